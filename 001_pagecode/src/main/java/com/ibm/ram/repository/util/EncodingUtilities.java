package com.ibm.ram.repository.util;

import java.util.regex.Pattern;

/**
 * Helpers for text that users enter.
 */
public class EncodingUtilities {

	/**
	 * DOTALL lets an element span lines. The lazy .*? removes each element on its own, keeping the
	 * text between two of them.
	 */
	private static final Pattern SCRIPT_ELEMENT = Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$
	/**
	 * Removes script tags left without a pair.
	 */
	private static final Pattern SCRIPT_TAG = Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern SCRIPT_LINK = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Group 1 keeps the tag up to the character before "on". For example, <img src=x onerror=f()>
	 * becomes <img src=x >.
	 */
	private static final Pattern EVENT_ATTRIBUTE = Pattern.compile("(<[^>]*?[\\s/\"'])on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	/**
	 * Cleans a text of script (cross site scripting): script elements, <code>javascript:</code> and
	 * <code>vbscript:</code> links and <code>on...</code> event attributes in tags are removed.
	 * 
	 * @return the text without script; null stays null.
	 */
	public static String cleanXSS(String value) {
		if (value == null) {
			return null;
		}
		// repeated until nothing is removed, so that removing one part cannot join the rest into a new one
		String cleaned = value;
		String before;
		// The loop ends, because every pass that changes the text makes it shorter.
		do {
			before = cleaned;
			cleaned = SCRIPT_ELEMENT.matcher(cleaned).replaceAll(""); //$NON-NLS-1$
			cleaned = SCRIPT_TAG.matcher(cleaned).replaceAll(""); //$NON-NLS-1$
			cleaned = SCRIPT_LINK.matcher(cleaned).replaceAll(""); //$NON-NLS-1$
			cleaned = EVENT_ATTRIBUTE.matcher(cleaned).replaceAll("$1"); //$NON-NLS-1$
		} while (!cleaned.equals(before));
		return cleaned;
	}

	/**
	 * Encodes a text for HTML content or a quoted attribute value: the characters &lt; &gt; &amp;
	 * &quot; and ' become entities.
	 * 
	 * @return the encoded text; null stays null.
	 */
	public static String htmlEncodeString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
				encoded.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				encoded.append("&gt;"); //$NON-NLS-1$
				break;
			// Every & is encoded, so an already encoded "&lt;" becomes "&amp;lt;".
			case '&':
				encoded.append("&amp;"); //$NON-NLS-1$
				break;
			case '"':
				encoded.append("&quot;"); //$NON-NLS-1$
				break;
			case '\'':
				// The numeric form is used because &apos; is not an HTML 4 entity.
				encoded.append("&#39;"); //$NON-NLS-1$
				break;
			default:
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
