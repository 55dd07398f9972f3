package com.ibm.ram.internal.client.ant.types;

/**
 * One of the values an attribute allows.
 */
public class ValidValue extends TextElement {
}
