package com.ibm.ram.internal.client.ant.types;

/**
 * A comment on the current state of an asset.
 */
public class Comment extends TextElement {
}
