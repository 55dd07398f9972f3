package com.ibm.ram.internal.client.ant.types;

/**
 * A value of an asset's attribute.
 */
public class Value extends TextElement {
}
