package com.ibm.ram.internal.common.util;

import java.util.HashMap;

/**
 * Reads the maps that the repository's services answer with, written as XML.
 */
public class XMLSerializer {

	/**
	 * @return the map the XML holds; an empty map for empty text
	 * @see Utilities#decodeXML(String)
	 */
	public static HashMap decodeXML(String xml) {
		// Only forwards, so both names give the same map.
		return Utilities.decodeXML(xml);
	}
}
