package com.ibm.ram.internal.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class provides a method for converting descriptors and names to a format that has no spaces and is lowercase.
 */
public class FacetConverter {
	
	// Facet titles
	public static final String CATEGORY_SCHEMA_FACET_NAME = "Classification";	//$NON-NLS-1$
	/**
	 * The "~" prefix marks the related form of a facet name.
	 */
	public static final String PEER_CATEGORY_SCHEMA_FACET_NAME = "~Classification";	//$NON-NLS-1$
	public static final String STATE_FACET_NAME = "fState";	//$NON-NLS-1$
	public static final String ASSET_TYPE_FACET_NAME = "fType"; //$NON-NLS-1$
	public static final String COMMUNITY_FACET_NAME = "fGroup"; //$NON-NLS-1$
	public static final String TAG_FACET_NAME = "fTag"; //$NON-NLS-1$
	public static final String PEER_TAG_FACET_NAME = "~fTag"; //$NON-NLS-1$
	public static final String RATING_FACET_NAME = "fRate"; //$NON-NLS-1$
	
	public static final String SCHEMA_FACET_KEY = "facet_category"; //$NON-NLS-1$
	public static final String RELATED_SCHEMA_FACET_KEY = "related_facet_category"; //$NON-NLS-1$
	public static final String STATE_FACET_KEY = "facet_state"; //$NON-NLS-1$ 
	public static final String TYPE_FACET_KEY = "facet_type"; //$NON-NLS-1$
	/**
	 * Not marked for externalization like its neighbours.
	 */
	public static final String GROUP_FACET_KEY = "facet_team_space";
	public static final String TAG_FACET_KEY = "facet_tag"; //$NON-NLS-1$
	public static final String RATING_FACET_KEY = "facet_rating"; //$NON-NLS-1$
	
	/**
	 * Matches any whitespace, the ideographic space U+3000, and '/', all of which become '_'.
	 */
	public static final Pattern FACET_SPACE_PATTERN = Pattern.compile("\\s|\\u3000|\\/"); //$NON-NLS-1$
	
	/**
	 * Maps facet titles to their search keys; the anonymous subclass is why it declares a
	 * serialVersionUID.
	 */
	public static final Map<String, String> FACET_TITLE_KEY_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		
		{
			put(CATEGORY_SCHEMA_FACET_NAME, SCHEMA_FACET_KEY);
			put(PEER_CATEGORY_SCHEMA_FACET_NAME, RELATED_SCHEMA_FACET_KEY);
			put(STATE_FACET_NAME, STATE_FACET_KEY);
			put(ASSET_TYPE_FACET_NAME, TYPE_FACET_KEY);
			put(COMMUNITY_FACET_NAME, GROUP_FACET_KEY);
			put(TAG_FACET_NAME, TAG_FACET_KEY);
			put(RATING_FACET_NAME, RATING_FACET_KEY);
		}
		
	};
	
	/**
	 * Rating values "1" to "4" map to keys; any other value has no entry.
	 */
	public static final Map<String, String> RATING_FACET_KEY_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		
		{
			put("1", "facet_rating_1");
			put("2", "facet_rating_2");
			put("3", "facet_rating_3");
			put("4", "facet_rating_4");
		}
		
	};
	

	/**
	 * Convert the Facet name into a format that has no spaces and is lowercase.
	 * This conversion is intended to convert descriptorName attributes in categorization mappings
	 * into names used in the search engine (when combined with the dimension).
	 * 
	 * @param descriptorName the descriptor
	 * @return descriptor in lowercase, with spaces as '_'
	 */
	public static String convertFacetName(String descriptorName) 
	{
		return createIntervalValue(descriptorName);
	}
	
	/**
	 * Convert the Facet value into a format that has no spaces and is lowercase.
	 * This conversion is intended to convert descriptorValue attributes in categorization mappings. 
	 * 
	 * @param descriptorValue the descriptorValue
	 * @return descriptorValue in lowercase, with spaces as '_'
	 */
	public static String convertFacetValue(String descriptorValue) 
	{
		return createIntervalValue(descriptorValue);
	}
	
	/**
	 * Convert spaces to '_' and convert all characters to lowercase
	 * 
	 * @param value the value to be converted
	 * @return value in lowercase, with spaces as '_'
	 */
	private static String createIntervalValue(String value)
	{
		// A null value throws NullPointerException. Lowercasing uses the default locale. Example:
		// "Asset Type/Sub" becomes "asset_type_sub".
		return FACET_SPACE_PATTERN.matcher(value).replaceAll("_").toLowerCase();
	}
	
}
