package com.ibm.ram.internal.client.ant.types;

/**
 * A tag (or several separated by commas) to add to an asset.
 */
public class Tag extends TextElement {
}
