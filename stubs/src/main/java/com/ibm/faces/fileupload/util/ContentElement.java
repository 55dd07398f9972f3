/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * ContentElement is the value of a file upload component after a file was posted: the bytes
 * of the file and the path of a temporary file that holds the same bytes (it keeps the
 * uploaded file's extension and is removed when the server stops).
 */
package com.ibm.faces.fileupload.util;

public class ContentElement {

	private final byte[] content;
	private final String path;

	public ContentElement(byte[] content, String path) {
		this.content = content;
		this.path = path;
	}

	/** The bytes of the uploaded file. */
	public byte[] getContentValue() {
		return content;
	}

	/** The path of the temporary file holding the uploaded bytes. */
	public String getContentValueAsString() {
		return path;
	}
}
