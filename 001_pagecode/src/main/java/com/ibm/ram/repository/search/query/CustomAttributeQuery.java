package com.ibm.ram.repository.search.query;

import com.ibm.ram.common.util.UtilitiesCommon;

/**
 * A query on the custom attributes of assets: the names go to the field {@link #NAME_FIELD}, the
 * values to the field {@link #VALUE_FIELD}.
 */
public class CustomAttributeQuery {

	/**
	 * The field holding the names of an asset's custom attributes.
	 */
	public static final String NAME_FIELD = "attributeName"; //$NON-NLS-1$

	/**
	 * The field holding the values of an asset's custom attributes.
	 */
	public static final String VALUE_FIELD = "attributeValue"; //$NON-NLS-1$

	private final QueryAttribute[] attributes;
	private final boolean required;

	/**
	 * @param required true if an asset must match every name and value given, false if one is
	 *            enough
	 */
	public CustomAttributeQuery(QueryAttribute[] attributes, boolean required) {
		this.attributes = attributes;
		this.required = required;
	}

	/**
	 * @return the query text, each clause followed by a space; for example
	 *         <code>+attributeName:(Owner) +attributeValue:(bob) </code>
	 */
	public String getOriginalQuery() {
		StringBuilder query = new StringBuilder();
		// Each attribute's name and value become two separate clauses, so nothing ties a value to
		// its own name. An empty array gives an empty query.
		for (QueryAttribute attribute : attributes) {
			append(query, NAME_FIELD, attribute.getName());
			append(query, VALUE_FIELD, attribute.getValue());
		}
		return query.toString();
	}

	private void append(StringBuilder query, String field, String value) {
		// A null or empty name or value adds no clause. An attribute with both empty adds nothing.
		if (!UtilitiesCommon.isEmptyString(value)) {
			if (required) {
				// Without '+' each clause is optional, so one match is enough.
				query.append('+');
			}
			query.append(QueryUtilities.createLuceneFieldQuery(field, value)).append(' ');
		}
	}
}
