package com.ibm.ram.repository.core;

import com.ibm.ram.common.emf.Attribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the custom attributes the repository defines, by URI.
 */
public class AssetTypeManager {

	/**
	 * Thrown when the repository defines no attribute with a given URI.
	 */
	public static class AttributeNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public AttributeNotFoundException(String message) {
			super(message);
		}
	}

	private static final AssetTypeManager instance = new AssetTypeManager();

	private final Map<String, Attribute> attributes = new HashMap<String, Attribute>();

	public static AssetTypeManager getInstance() {
		return instance;
	}

	/**
	 * @param uri the URI of the attribute
	 * @return the attribute
	 * @throws AttributeNotFoundException if the repository defines no attribute with the URI
	 */
	public synchronized Attribute getAttribute(String uri) throws AttributeNotFoundException {
		Attribute attribute = attributes.get(uri);
		if (attribute == null) {
			throw new AttributeNotFoundException("No attribute has the URI " + uri); //$NON-NLS-1$
		}
		return attribute;
	}
}
