package com.ibm.ram.opensocial.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A UTF-8 text with named slots written as ${name}. Each {@link #newInstance()} is filled
 * separately.
 */
public class MasterTemplate {

	/* the text split at the slots: text, slot name, text, slot name, ..., text */
	final List<String> pieces = new ArrayList<String>();

	public MasterTemplate(InputStream input) {
		StringBuilder text = new StringBuilder();
		try {
			Reader reader = new InputStreamReader(input, "UTF-8"); //$NON-NLS-1$
			try {
				char[] buffer = new char[4096];
				for (int read; (read = reader.read(buffer)) > 0;) {
					text.append(buffer, 0, read);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		int start = 0;
		for (int open; (open = text.indexOf("${", start)) >= 0;) { //$NON-NLS-1$
			// An unclosed "${" ends the splitting and stays text, e.g. "a ${b" gives the one piece
			// "a ${b".
			int close = text.indexOf("}", open); //$NON-NLS-1$
			if (close < 0) {
				break;
			}
			pieces.add(text.substring(start, open));
			// The name is everything up to the first "}", untrimmed.
			pieces.add(text.substring(open + 2, close));
			start = close + 1;
		}
		// There is always an odd number of pieces, with text at even indexes, e.g. "x${a}y" gives
		// "x", "a", "y". ParameterizedTemplate relies on this.
		pieces.add(text.substring(start));
	}

	public ParameterizedTemplate newInstance() {
		return new ParameterizedTemplate(this);
	}
}
