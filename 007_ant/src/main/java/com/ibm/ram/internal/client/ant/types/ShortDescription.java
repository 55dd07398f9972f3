package com.ibm.ram.internal.client.ant.types;

/**
 * The short description of an asset.
 */
public class ShortDescription extends TextElement {
}
