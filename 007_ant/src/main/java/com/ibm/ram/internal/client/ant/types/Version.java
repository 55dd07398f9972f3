package com.ibm.ram.internal.client.ant.types;

/**
 * The version of a new asset or asset version.
 */
public class Version extends TextElement {
}
