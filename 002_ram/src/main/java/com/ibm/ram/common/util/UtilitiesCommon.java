package com.ibm.ram.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.NDC;

/**
 * Small helpers shared by the client and the server.
 */
public class UtilitiesCommon {

	/**
	 * @return true if the string is null or has no characters
	 */
	public static boolean isEmptyString(String teststring) {
		return teststring == null || teststring.length() == 0;
	}

	/**
	 * @return true if the string is null or holds only whitespace
	 */
	public static boolean isEmptyStringTrimmed(String teststring) {
		// trim drops every character up to and including the space, so tabs and newlines alone
		// also count as empty.
		return teststring == null || teststring.trim().length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean objectsEqual(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		}
		return o1.equals(o2);
	}

	/**
	 * Like {@link #objectsEqual(Object, Object)}, but null and "" count as the same value.
	 */
	public static boolean stringsEqualOrEmpty(String s1, String s2) {
		// An empty s1 matches both null and "", while a non-empty s1 never equals a null s2.
		if (isEmptyString(s1)) {
			return isEmptyString(s2);
		}
		return s1.equals(s2);
	}

	/**
	 * Appends "?name=value" (first parameter) or "&name=value" to the url, with the value
	 * URL-encoded in UTF-8.
	 */
	public static void appendQueryParm(String name, Object value, boolean first, StringBuffer url) {
		// The name goes in as given, without encoding; a null value leaves "name=" with nothing
		// after it.
		url.append(first ? '?' : '&').append(name).append('=');
		if (value != null) {
			try {
				url.append(URLEncoder.encode(value.toString(), "UTF-8")); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				url.append(value);
			}
		}
	}

	/**
	 * Copies everything from in to out.
	 * 
	 * @param buffer the buffer to copy through, or null to use a new 8K buffer
	 * @param closeIn close the input stream when done (also on error)
	 * @param closeOut close the output stream when done (also on error)
	 */
	public static void copyStreams(InputStream in, OutputStream out, byte[] buffer, boolean closeIn, boolean closeOut)
			throws IOException {
		if (buffer == null) {
			buffer = new byte[8192];
		}
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The flush runs only when the copy finishes without an exception.
			out.flush();
		} finally {
			// The nested finally closes out even when closing in throws; an exception from
			// out.close then replaces the earlier one.
			try {
				if (closeIn) {
					in.close();
				}
			} finally {
				if (closeOut) {
					out.close();
				}
			}
		}
	}

	/**
	 * @return the stack trace of t as printed by printStackTrace, or "" for null
	 */
	public static String getStacktrace(Throwable t) {
		if (t == null) {
			return ""; //$NON-NLS-1$
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Pushes a log4j nested diagnostic context.
	 * 
	 * @return the depth before the push, to be handed to {@link #popNDC(int)}
	 */
	public static int pushNDC(String context) {
		// The depth is read before the push, so popNDC can drop this context and anything pushed
		// after it.
		int depth = NDC.getDepth();
		NDC.push(context);
		return depth;
	}

	/**
	 * Restores the nested diagnostic context to the depth returned by {@link #pushNDC(String)}.
	 */
	public static void popNDC(int depth) {
		// Trimming to the saved depth also discards contexts pushed later and never popped.
		NDC.setMaxDepth(depth);
		if (depth == 0) {
			// At depth 0 the thread's context is removed entirely, so no per-thread entry stays
			// behind.
			NDC.remove();
		}
	}
}
