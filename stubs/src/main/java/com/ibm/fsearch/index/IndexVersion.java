/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * IndexVersion gives the format version of the search index. The stand-in keeps no index files (it
 * searches what it is given), so there is never an index of an older format to migrate.
 */
package com.ibm.fsearch.index;

public class IndexVersion {

	/**
	 * The format version of the index this engine writes.
	 */
	public static final String INDEX_VERSION = "1.0"; //$NON-NLS-1$

	/**
	 * Migrates the index to this format; there is none to migrate.
	 * 
	 * @param user the user who asks for it
	 */
	public static void migrate(Object user) {
	}
}
