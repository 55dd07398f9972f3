package com.ibm.ram.jazz;

/**
 * The data the Jazz client needs about the repository when its context starts. No Jazz server is
 * reached in this build (see {@link com.ibm.ram.rtc.access.JazzClient}), so it carries none.
 */
public class DefaultGetContextData {
}
