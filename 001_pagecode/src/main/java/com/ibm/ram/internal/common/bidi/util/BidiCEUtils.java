package com.ibm.ram.internal.common.bidi.util;

/**
 * Helpers for text in right-to-left languages.
 */
public class BidiCEUtils {

	/**
	 * @return the text without the Unicode marks and embeddings that set the direction of text
	 *         (LRM, RLM, LRE, RLE, PDF, LRO, RLO), which browsers may add to what users type
	 */
	public static String stripSpecialCharacters(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder stripped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// U+200E and U+200F are LRM and RLM. U+202A to U+202E are LRE, RLE, PDF, LRO and RLO.
			// Every other character is kept.
			if (c != '\u200E' && c != '\u200F' && (c < '\u202A' || c > '\u202E')) {
				stripped.append(c);
			}
		}
		return stripped.toString();
	}
}
