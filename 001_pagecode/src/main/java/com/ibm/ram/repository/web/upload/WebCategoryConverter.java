package com.ibm.ram.repository.web.upload;

import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.repository.sdo.ClassificationSchemaCommunity;
import com.ibm.ram.repository.web.jsf.components.WebCategorySchema;

import java.util.Map;

/**
 * Makes the category schemas the pages show, marking the categories an asset is classified with.
 */
public class WebCategoryConverter {

	private final Map resultDescriptorNames;

	/**
	 * @param resultDescriptorNames the categories the asset is classified with: by schema name, a
	 *            map from each category's path (see {@link #getPathToNodeDescriptor(NodeDescriptor)}) to
	 *            the category
	 */
	public WebCategoryConverter(Map resultDescriptorNames) {
		this.resultDescriptorNames = resultDescriptorNames;
	}

	/**
	 * @param community the community that offers the schema, or null
	 * @return the schema, for a list of schemas
	 */
	public WebCategorySchema getSchemaName(ClassificationSchema schema, String uri, ClassificationSchemaCommunity community) {
		return getSchema(schema, uri, community, false);
	}

	/**
	 * @param community the community that offers the schema, or null
	 * @param all not used: every category of the schema is shown
	 * @return the schema with its categories
	 */
	@SuppressWarnings("unchecked")
	public WebCategorySchema getSchema(ClassificationSchema schema, String uri, ClassificationSchemaCommunity community,
			boolean all) {
		// A schema in which the asset has no categories passes null. The cast only checks that the
		// value is a Map; wrong key or value types fail later, where they are used.
		return new WebCategorySchema(schema, uri, community, (Map<String, NodeDescriptor>) resultDescriptorNames.get(schema
				.getName()));
	}

	/**
	 * @return the names of the categories from the schema's top category down to the given one,
	 *         joined by '/'
	 */
	public static String getPathToNodeDescriptor(NodeDescriptor node) {
		// String.valueOf and insert write a null name as "null". The chain of general categories
		// must end. Example: C under B under A gives "A/B/C".
		StringBuilder path = new StringBuilder(String.valueOf(node.getName()));
		for (NodeDescriptor general = node.getGeneral(); general != null; general = general.getGeneral()) {
			path.insert(0, '/').insert(0, general.getName());
		}
		return path.toString();
	}
}
