package com.ibm.ram.internal.client.ant.types;

/**
 * How many valid values of an attribute an asset may take: single or multi.
 */
public class Select extends TextElement {
}
