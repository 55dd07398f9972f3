package com.ibm.ram.internal.client.ant.types;

/**
 * A value of a link attribute: a URL.
 */
public class LinkValue extends Value {
}
