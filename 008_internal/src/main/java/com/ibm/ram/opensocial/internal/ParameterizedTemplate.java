package com.ibm.ram.opensocial.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link MasterTemplate} being filled: each slot has a buffer to append to.
 */
public class ParameterizedTemplate {

	private final MasterTemplate master;

	private final Map<String, StringBuilder> parameters = new HashMap<String, StringBuilder>();

	ParameterizedTemplate(MasterTemplate master) {
		this.master = master;
	}

	/**
	 * @return the buffer of the named slot
	 */
	public StringBuilder getParameter(String name) {
		StringBuilder parameter = parameters.get(name);
		if (parameter == null) {
			parameter = new StringBuilder();
			parameters.put(name, parameter);
		}
		return parameter;
	}

	/**
	 * @return the text with each slot replaced by its buffer (empty slots by nothing)
	 */
	public String getResult() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < master.pieces.size(); i++) {
			// Even indexes are text and odd ones slot names, as MasterTemplate splits them.
			if (i % 2 == 0) {
				result.append(master.pieces.get(i));
			} else {
				// getParameter makes an empty buffer for a slot never filled, so it adds nothing.
				// A slot used twice gives the same text both times.
				result.append(getParameter(master.pieces.get(i)));
			}
		}
		return result.toString();
	}
}
