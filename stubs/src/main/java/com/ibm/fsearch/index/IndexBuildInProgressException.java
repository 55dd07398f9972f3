/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * IndexBuildInProgressException is thrown when an index build is asked for while one is running.
 */
package com.ibm.fsearch.index;

public class IndexBuildInProgressException extends IndexBuilderException {

	private static final long serialVersionUID = 1L;

	public IndexBuildInProgressException(String message) {
		super(message);
	}
}
