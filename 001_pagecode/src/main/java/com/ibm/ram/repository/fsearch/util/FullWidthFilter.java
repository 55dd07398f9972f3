package com.ibm.ram.repository.fsearch.util;

/**
 * Turns full-width characters, as East Asian input methods type them, into the normal-width ones
 * the search indexes.
 */
public class FullWidthFilter {

	private static final char FULL_WIDTH_FIRST = '\uFF01';
	private static final char FULL_WIDTH_LAST = '\uFF5E';
	private static final int FULL_WIDTH_OFFSET = 0xFEE0;
	private static final char IDEOGRAPHIC_SPACE = '\u3000';

	/**
	 * @param text the text, or null
	 * @param lowerCase true to lower the case of the result too
	 * @return the text with the full-width forms of the ASCII characters (U+FF01 to U+FF5E) and the
	 *         ideographic space (U+3000) in their normal width; null for null
	 */
	public static String toNormalWidth(String text, boolean lowerCase) {
		if (text == null) {
			return null;
		}
		StringBuilder normal = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= FULL_WIDTH_FIRST && c <= FULL_WIDTH_LAST) {
				// The block maps onto ASCII '!' to '~': for example, U+FF21 minus 0xFEE0 gives
				// U+0041, 'A'.
				c = (char) (c - FULL_WIDTH_OFFSET);
			} else if (c == IDEOGRAPHIC_SPACE) {
				c = ' ';
			}
			normal.append(c);
		}
		// The lowering uses the JVM's default locale.
		return lowerCase ? normal.toString().toLowerCase() : normal.toString();
	}
}
