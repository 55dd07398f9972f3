package com.ibm.ram.common.util;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes comma-separated values (RFC 4180): one record a line, a value holding a comma, a quote or
 * a line break between quotes, with its quotes doubled.
 */
public class CSVExporter {

	/**
	 * RFC 4180 ends records with CRLF, whatever the platform's line separator.
	 */
	private static final String LINE_END = "\r\n"; //$NON-NLS-1$

	private final int columns;

	/**
	 * @param columns how many values a record has
	 */
	public CSVExporter(int columns) {
		this.columns = columns;
	}

	/**
	 * Makes an exporter for records like the header, and writes the title, if any, and the header.
	 * 
	 * @param title the title line, or null for none
	 * @param header the names of the columns
	 */
	public static CSVExporter create(PrintWriter out, String title, String[] header) throws IOException {
		CSVExporter exporter = new CSVExporter(header.length);
		if (title != null) {
			// The title is one value padded with empty ones to the header's width: with 3 columns,
			// "T" becomes "T,,".
			exporter.formatSeparator(out, title);
		}
		exporter.formatRecord(out, header);
		return exporter;
	}

	/**
	 * Writes a record; missing values are written empty.
	 */
	public void formatRecord(PrintWriter out, String[] values) throws IOException {
		StringBuilder line = new StringBuilder();
		// This runs to the larger of the column count and the values given: with 3 columns, {"a"}
		// writes "a,," and 4 values are all written.
		for (int i = 0; i < Math.max(columns, values.length); i++) {
			if (i > 0) {
				line.append(',');
			}
			if (i < values.length && values[i] != null) {
				line.append(quote(values[i]));
			}
		}
		out.write(line.append(LINE_END).toString());
	}

	/**
	 * Writes a line that starts a section: the title in the first column.
	 */
	public void formatSeparator(PrintWriter out, String title) throws IOException {
		formatRecord(out, new String[] { title });
	}

	private static String quote(String value) {
		// Only these four characters force quotes; leading and trailing spaces stay unquoted. For
		// example, say "hi" becomes "say ""hi""" in quotes.
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return '"' + value.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
