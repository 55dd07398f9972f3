package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.core.AssetTypeManager;

import java.util.Map;

/**
 * Helpers for the custom attributes the pages show and edit.
 */
public class AttributeUtil {

	/**
	 * @param attr a custom attribute of an asset
	 * @return the settings of the attribute's definition (keys such as "default value", "minimum
	 *         number"), or null if they cannot be read
	 * @throws AssetTypeManager.AttributeNotFoundException if the repository does not define the
	 *         attribute
	 */
	public static Map getAttributeConfig(ManifestAccessor.CustomAttribute attr) throws AssetTypeManager.AttributeNotFoundException {
		return Utilities.decodeXML(AssetTypeManager.getInstance().getAttribute(attr.getURIString()).getConfiguration());
	}
}
