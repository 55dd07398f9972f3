package com.ibm.ram.opensocial.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

/**
 * Helpers for the container's servlets and for the answers of other servers.
 */
public class ServletUtil {

	/**
	 * @return a UTF-8 writer on the response, gzipped when the browser accepts it; the caller closes it
	 */
	public static Writer negotiateWriter(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Set before the stream is taken. The writer encodes UTF-8 itself, so this names the
		// charset in the Content-Type.
		resp.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		OutputStream out = resp.getOutputStream();
		String accepted = req.getHeader("Accept-Encoding"); //$NON-NLS-1$
		// Any Accept-Encoding that contains "gzip" turns compression on.
		if (accepted != null && accepted.indexOf("gzip") >= 0) { //$NON-NLS-1$
			// Must come before anything is written; headers cannot change once the response is
			// committed.
			resp.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only closing the writer writes the gzip trailer; a flush alone leaves the body
			// incomplete.
			out = new GZIPOutputStream(out);
		}
		return new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
	}

	/**
	 * @return the scheme, host and port the browser reached this server at, such as
	 *         http://host:8080
	 */
	public static String externalDomain(HttpServletRequest req) {
		StringBuilder result = new StringBuilder(req.getScheme()).append("://").append(req.getServerName()); //$NON-NLS-1$
		int port = req.getServerPort();
		if (!(port == 80 && "http".equals(req.getScheme())) && !(port == 443 && "https".equals(req.getScheme()))) { //$NON-NLS-1$ //$NON-NLS-2$
			result.append(':').append(port);
		}
		return result.toString();
	}

	/**
	 * @return the body of the answer, unzipped if it is gzipped
	 */
	public static InputStream negotiateInputStream(HttpResponse response) throws IOException {
		InputStream in = response.getEntity().getContent();
		Header encoding = response.getFirstHeader("Content-Encoding"); //$NON-NLS-1$
		// Other encodings are returned as they came.
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) { //$NON-NLS-1$
			in = new GZIPInputStream(in);
		}
		return in;
	}

	/**
	 * @return the charset the answer names in its Content-Type, or null
	 */
	public static String responseCharset(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		try {
			// ContentType.get throws on an unknown charset name; that is reported as no charset.
			ContentType type = entity == null ? null : ContentType.get(entity);
			return type == null || type.getCharset() == null ? null : type.getCharset().name();
		} catch (RuntimeException e) {
			/* an unknown or malformed charset */
			return null;
		}
	}
}
