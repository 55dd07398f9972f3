package com.ibm.ram.repository.search.query;

import org.apache.lucene.queryParser.QueryParser;

/**
 * Helpers to write queries.
 */
public class QueryUtilities {

	/**
	 * @return a query that the field holds the value, for example <code>owner:(alice)</code>; the
	 *         query syntax's special characters in the value are escaped
	 */
	public static String createLuceneFieldQuery(String field, String value) {
		// Escaping keeps characters such as ':' in the value literal. For example, field owner and
		// value a:b give owner:(a\:b).
		return field + ":(" + QueryParser.escape(value) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
