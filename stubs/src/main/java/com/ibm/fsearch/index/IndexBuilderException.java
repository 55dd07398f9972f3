/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * IndexBuilderException is thrown when a search index cannot be built.
 */
package com.ibm.fsearch.index;

public class IndexBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexBuilderException(String message) {
		super(message);
	}
}
