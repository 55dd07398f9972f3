package com.ibm.ram.internal.client.ant.types;

/**
 * The name given to an object.
 */
public class Name extends TextElement {
}
