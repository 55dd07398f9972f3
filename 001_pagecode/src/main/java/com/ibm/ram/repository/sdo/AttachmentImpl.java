/*
 * Keeps each value exactly as set, without checks, so one made by the factory has id 0 and a null
 * URI, name and content until its setters run.
 */
package com.ibm.ram.repository.sdo;

import java.io.InputStream;

/**
 * A file attached to a discussion post (made by {@link SDOFactory#createAttachment()}).
 */
public class AttachmentImpl implements Attachment {

	private long id;
	private String fileURI;
	private String name;
	/**
	 * Only the reference is held; this class never reads or closes the stream.
	 */
	private InputStream content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFileURI() {
		return fileURI;
	}

	public void setFileURI(String fileURI) {
		this.fileURI = fileURI;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InputStream getFileInputStream() {
		return content;
	}

	public void setFileInputStream(InputStream content) {
		this.content = content;
	}
}
