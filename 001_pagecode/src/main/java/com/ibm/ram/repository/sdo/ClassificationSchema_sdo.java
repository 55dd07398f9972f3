package com.ibm.ram.repository.sdo;

import com.ibm.ram.defaultprofile.ClassificationSchema;

import java.util.Collections;
import java.util.List;

/**
 * A category schema of the repository: the schema with its categories, under the URI that
 * manifests and libraries name it by.
 */
public class ClassificationSchema_sdo {

	private final String uri;
	private final ClassificationSchema schema;

	/**
	 * @param uri the schema's URI
	 * @param schema the schema and its categories
	 */
	public ClassificationSchema_sdo(String uri, ClassificationSchema schema) {
		this.uri = uri;
		this.schema = schema;
	}

	public String getURI() {
		return uri;
	}

	public String getName() {
		// The name is read from the schema on each call, so a renamed schema shows its new name. A
		// null schema makes this throw NullPointerException.
		return schema.getName();
	}

	/**
	 * @return the schema and its categories
	 */
	public ClassificationSchema getSchema() {
		return schema;
	}

	/**
	 * @return the communities that offer the schema: none, as every community offers every schema
	 */
	public List<ClassificationSchemaCommunity> getCommunities() {
		// The list is immutable: adding to it throws UnsupportedOperationException.
		return Collections.emptyList();
	}

	/**
	 * @return 0: the schema is shared with every community (it is restricted to none)
	 */
	public int getSharedId() {
		return 0;
	}
}
