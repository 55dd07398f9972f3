package com.ibm.ram.repository.web.filters;

import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.util.EncodingUtilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request so that its parameter values are cleaned of script (cross site scripting): script
 * elements, <code>javascript:</code> and <code>vbscript:</code> links and <code>on...</code> event
 * attributes in tags are removed. The cleaning is done while the setting
 * <code>com.ibm.ram.xss.filter</code> is true.
 */
public class JavascriptSecurityRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Read once when the request is wrapped, so a change to the setting applies only to requests
	 * wrapped after it.
	 */
	private final boolean clean;

	public JavascriptSecurityRequestWrapper(HttpServletRequest request) {
		super(request);
		clean = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.xss.filter").booleanValue(); //$NON-NLS-1$
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		return clean ? EncodingUtilities.cleanXSS(value) : value;
	}

	@Override
	public String[] getParameterValues(String name) {
		// Each value is cleaned on its own; a parameter the request lacks still gives null.
		return clean ? cleanXSS(super.getParameterValues(name)) : super.getParameterValues(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = super.getParameterMap();
		if (!clean) {
			return map;
		}
		// A LinkedHashMap keeps the parameters in the order of the request's map, and the result
		// cannot be changed, like the map it stands for.
		Map<String, String[]> cleaned = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			cleaned.put(entry.getKey(), cleanXSS(entry.getValue()));
		}
		return Collections.unmodifiableMap(cleaned);
	}

	/**
	 * Null gives null, and the cleaned values go into a new array, so the request's own array is
	 * left unchanged.
	 */
	private static String[] cleanXSS(String[] values) {
		if (values == null) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = EncodingUtilities.cleanXSS(values[i]);
		}
		return cleaned;
	}
}
