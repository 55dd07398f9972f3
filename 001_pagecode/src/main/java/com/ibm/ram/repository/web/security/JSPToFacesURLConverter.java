package com.ibm.ram.repository.web.security;

/**
 * Converts the path of a JSP page to the path of its JSF (faces) view.
 */
public interface JSPToFacesURLConverter {

	/**
	 * @param urlPath the path
	 * @param start where the part to convert starts (after the context root)
	 * @return true if the path must be converted
	 */
	boolean isConversionRequired(String urlPath, int start);

	/**
	 * Appends the converted path to <code>to</code>.
	 * 
	 * @param urlPath the path, without query
	 * @param start where the part to convert starts (after the context root)
	 * @param to where the converted path is appended
	 */
	void convert(String urlPath, int start, StringBuilder to);
}
