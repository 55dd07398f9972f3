package com.ibm.ram.internal.scm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Helpers for reference descriptions that hold a set of properties in the
 * java.util.Properties text format ("key=value" lines).
 */
public class Utilities {

	/**
	 * Writes the properties as "key=value" lines, escaped as by {@link Properties#store}, but
	 * without the comment and date lines.
	 */
	public static String serializeProperties(Properties properties) throws IOException {
		StringWriter writer = new StringWriter();
		// Even with a null comment, store writes a date line starting with '#'; the loop below
		// drops it.
		properties.store(writer, null);
		StringBuilder ret = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(writer.toString()));
		String line;
		while ((line = reader.readLine()) != null) {
			// store escapes a leading '#' in keys, so a key line never starts with '#' and only
			// comment lines are dropped.
			if (!line.startsWith("#")) { //$NON-NLS-1$
				// Lines end with '\n' whatever line separator store used.
				ret.append(line).append('\n');
			}
		}
		return ret.toString();
	}

	/**
	 * Reads properties written by {@link #serializeProperties(Properties)} (or any text in the
	 * Properties format); null gives an empty set.
	 */
	public static Properties deSerializeProperties(String serialized) throws IOException {
		Properties properties = new Properties();
		if (serialized != null) {
			properties.load(new StringReader(serialized));
		}
		return properties;
	}
}
