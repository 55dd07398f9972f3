package com.ibm.ram.repository.web.filters;

import com.ibm.ram.repository.configuration.ConfigurationManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request so that its parameter values are cleaned of script (cross site scripting): script
 * elements, <code>javascript:</code> and <code>vbscript:</code> links and <code>on...</code> event
 * attributes in tags are removed. The cleaning is done while the setting
 * <code>com.ibm.ram.xss.filter</code> is true.
 */
public class JavascriptSecurityRequestWrapper extends HttpServletRequestWrapper {

	private static final Pattern SCRIPT_ELEMENT = Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$
	private static final Pattern SCRIPT_TAG = Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern SCRIPT_LINK = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern EVENT_ATTRIBUTE = Pattern.compile("(<[^>]*?)\\s+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private final boolean clean;

	public JavascriptSecurityRequestWrapper(HttpServletRequest request) {
		super(request);
		clean = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.xss.filter").booleanValue(); //$NON-NLS-1$
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		return clean ? cleanXSS(value) : value;
	}

	@Override
	public String[] getParameterValues(String name) {
		return clean ? cleanXSS(super.getParameterValues(name)) : super.getParameterValues(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = super.getParameterMap();
		if (!clean) {
			return map;
		}
		Map<String, String[]> cleaned = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			cleaned.put(entry.getKey(), cleanXSS(entry.getValue()));
		}
		return Collections.unmodifiableMap(cleaned);
	}

	private static String[] cleanXSS(String[] values) {
		if (values == null) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = cleanXSS(values[i]);
		}
		return cleaned;
	}

	/**
	 * @return the value without script; null stays null.
	 */
	private static String cleanXSS(String value) {
		if (value == null) {
			return null;
		}
		// repeated until nothing is removed, so that removing one part cannot join the rest into a new one
		String cleaned = value;
		String before;
		do {
			before = cleaned;
			cleaned = SCRIPT_ELEMENT.matcher(cleaned).replaceAll(""); //$NON-NLS-1$
			cleaned = SCRIPT_TAG.matcher(cleaned).replaceAll(""); //$NON-NLS-1$
			cleaned = SCRIPT_LINK.matcher(cleaned).replaceAll(""); //$NON-NLS-1$
			cleaned = EVENT_ATTRIBUTE.matcher(cleaned).replaceAll("$1"); //$NON-NLS-1$
		} while (!cleaned.equals(before));
		return cleaned;
	}
}
