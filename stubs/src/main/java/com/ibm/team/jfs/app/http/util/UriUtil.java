/*
 * Stand-in for the Jazz Foundation URI helper (com.ibm.team.jfs.app.http.util.UriUtil): reads the
 * parameters of a query string.
 */
package com.ibm.team.jfs.app.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UriUtil {

	/**
	 * @param query a query string without its '?', such as a=1&b=2&a=3
	 * @return each parameter's decoded name with its decoded values in order
	 */
	public static Map<String, String[]> parseQueryParameters(String query) {
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		if (query == null || query.length() == 0) {
			return result;
		}
		for (String pair : query.split("&")) { //$NON-NLS-1$
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1)); //$NON-NLS-1$
			String[] values = result.get(name);
			if (values == null) {
				values = new String[] { value };
			} else {
				String[] more = new String[values.length + 1];
				System.arraycopy(values, 0, more, 0, values.length);
				more[values.length] = value;
				values = more;
			}
			result.put(name, values);
		}
		return result;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
