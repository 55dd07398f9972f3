package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.Date;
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
		// Throws when the repository does not define the attribute. The decoded settings may be
		// null.
		return Utilities.decodeXML(AssetTypeManager.getInstance().getAttribute(attr.getURIString()).getConfiguration());
	}

	/**
	 * @param useDefault true to give the default value of the attribute's definition when it has no
	 *            value
	 * @return the value, or null if there is none (or it cannot be read)
	 */
	private static Object getValue(ManifestAccessor.CustomAttribute attr, boolean useDefault) {
		String value = attr.getUnrestrictedAttributeValue();
		// An empty string counts as no value.
		if (value != null && value.length() > 0) {
			return value;
		}
		if (useDefault) {
			try {
				Map config = getAttributeConfig(attr);
				// The default is read from the definition's "default value" setting.
				return config == null ? null : config.get("default value"); //$NON-NLS-1$
			} catch (AssetTypeManager.AttributeNotFoundException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * @param useDefault see {@link #getValue(ManifestAccessor.CustomAttribute, boolean)}
	 * @return the date the attribute holds (kept as milliseconds), or null
	 */
	public static Date getAttributeValueAsDate(ManifestAccessor.CustomAttribute attr, boolean useDefault) {
		Object value = getValue(attr, useDefault);
		try {
			// The value holds milliseconds since 1970, not trimmed. For example, "86400000" gives
			// 2 January 1970 UTC. Text that is not a number gives null.
			return value == null ? null : new Date(Long.parseLong(value.toString()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the truth value the attribute holds, or null
	 */
	public static Boolean getAttributeValueAsBoolean(ManifestAccessor.CustomAttribute attr, boolean useDefault) {
		Object value = getValue(attr, useDefault);
		// Only "true", in any case, gives true. Any other value gives false, never null.
		return value == null ? null : Boolean.valueOf(value.toString());
	}

	/**
	 * @return the number the attribute holds, or null
	 */
	public static Integer getAttributeValueAsInteger(ManifestAccessor.CustomAttribute attr, boolean useDefault) {
		Object value = getValue(attr, useDefault);
		try {
			// The value is trimmed first, so " 42 " gives 42. Text that is not a number, or a
			// number outside the int range, gives null.
			return value == null ? null : Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the value to show for the attribute: for a user id, the user's name; null if it has
	 *         no value
	 */
	public static String getAttributeDisplayValue(ManifestAccessor.CustomAttribute attr, boolean useDefault) {
		Object value = getValue(attr, useDefault);
		if (value == null) {
			return null;
		}
		// Every value is looked up as a user id. It is shown as a name only when a user with a
		// name is found.
		IUserInformation user = SecurityManager.getManager().getUserInfo(value.toString());
		return user != null && user.getName() != null ? user.getName() : value.toString();
	}
}
