/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. OutputStreamBookWriter writes the book's text, in UTF-8, to a stream the
 * caller opened and closes.
 */
package com.ibm.dl.production.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class OutputStreamBookWriter {

	private Writer writer;

	private OutputStreamBookWriter(OutputStream out) throws IOException {
		this.writer = new OutputStreamWriter(out, "UTF-8");
	}

	public static OutputStreamBookWriter create(OutputStream out) throws IOException {
		return new OutputStreamBookWriter(out);
	}

	public void write(CharSequence text) throws IOException {
		writer.append(text);
	}

	public void flush() throws IOException {
		writer.flush();
	}
}
