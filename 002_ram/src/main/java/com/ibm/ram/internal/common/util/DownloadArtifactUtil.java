package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.util.InputStreamInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadArtifactUtil {
	
	/**
	 * Allowed number of failed attempts to skip for a range request.
	 */
	public static final int MAXIMUM_RANGE_SKIP_FAILURES = 3;

	/**
	 * Build a content disposition header using the supplied values.
	 * 
	 * @param fileName the filename within the header if it should not be derived from the InputStream properties. Can be null.
	 * @param extension the extension within the header if it should not be derived from the InputStream properties. Can be null.
	 * @param ua the user agent (browser) making the retrieval, the header will be constructed differently for MSIE. Can be null.
	 * @param isInfo the information about the InputStream being retrieved
	 * @param skippedBytes the number of skippedBytes during streaming. Can be zero. Must be 0 if unknown size.
	 * @param attachment true for an attachment, false for inline content, null to omit the disposition type.
	 * @return a content disposition header.
	 */
	public static String getContentDisposition(
			String fileName,
			String extension,
			String ua,
			InputStreamInformation isInfo,
			long skippedBytes,
			Boolean attachment) {
		// MSIE is detected by substring match on the user agent; it always gets the quoted
		// filename form.
		boolean isMSIE = ua != null && ua.indexOf("MSIE") != -1; //$NON-NLS-1$
		StringBuilder contentDisposition = new StringBuilder();
		if(attachment != null){
			if(attachment) {
				contentDisposition.append("attachment; "); //$NON-NLS-1$
			} else {
				contentDisposition.append("inline; "); //$NON-NLS-1$
			}
		}
		if(isInfo.isKnownSize()){
			contentDisposition.append("size="); //$NON-NLS-1$
			// Reports the remaining size after a range skip: size 1000 with 200 skipped gives
			// "size=800".
			contentDisposition.append(isInfo.getSize() - skippedBytes);
			contentDisposition.append("; "); //$NON-NLS-1$
		}
		contentDisposition.append("filename"); //$NON-NLS-1$
		if (fileName == null) {
			fileName = isInfo.getFilenameBase();
		}
		if (extension == null) {
			extension = isInfo.getFilenameExtension();
		}
		if(fileName != null) {
			// Names with non-ASCII or reserved characters use the RFC 5987 filename* form with a
			// UTF-8 percent-encoded value.
			if(containsNonAscii(fileName) && !isMSIE) {
				contentDisposition.append("*=UTF-8''"); //$NON-NLS-1$
				appendFilename(contentDisposition, fileName);
				if(extension != null && extension.length() > 0) {
					// The extension is appended with exactly one dot whether or not it already has
					// one.
					if(!extension.startsWith(".")) //$NON-NLS-1$
					{
						contentDisposition.append('.');
					}
					appendFilename(contentDisposition, extension);
				}
			} else {
				contentDisposition.append("=\""); //$NON-NLS-1$
				appendFilename(contentDisposition, fileName);
				if(extension != null && extension.length() > 0) {
					if(!extension.startsWith(".")) //$NON-NLS-1$
					{
						contentDisposition.append('.');
					}
					appendFilename(contentDisposition, extension);
				}
				contentDisposition.append("\""); //$NON-NLS-1$
			}
		}
		return contentDisposition.toString();
	}
	
	/**
	 * Appends the name as-is when plain, otherwise URL-encoded; nothing is appended if UTF-8 is
	 * unsupported.
	 */
	private static void appendFilename(StringBuilder sb, String filename)
	{
		if (containsNonAscii(filename))
		{
			try
			{
				sb.append(URLEncoder.encode(filename, "UTF-8").replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			catch (UnsupportedEncodingException e)
			{
				// no-op
			}
		}
		else
		{
			sb.append(filename);
		}
	}
	
	public final static String INVALID_CHARACTERS = "\\/:*?\"<>|"; //$NON-NLS-1$
	
	private static boolean containsNonAscii(String s) 
	{
		boolean allASCII = true;
		for(int k=0; k<s.length(); k++) {
			char c = s.charAt(k);
			// Control characters and the characters in INVALID_CHARACTERS count as non-ASCII too,
			// so they force encoding.
			if (c > 127 || c < 32 || INVALID_CHARACTERS.indexOf(c) != -1) {
				allASCII = false;
			}
		}
		return !allASCII;
	}	
}
