package com.ibm.ram.repository.sdo;

import java.io.InputStream;

/**
 * A file attached to a discussion post.
 */
public interface Attachment {

	/**
	 * @return the number the attachment is stored under (0 while it is not stored)
	 */
	long getId();

	void setId(long id);

	/**
	 * @return where the file is kept in the storage folder
	 */
	String getFileURI();

	void setFileURI(String fileURI);

	/**
	 * @return the file name
	 */
	String getName();

	void setName(String name);

	/**
	 * @return the content of a file to attach, not yet stored; null once it is stored
	 */
	InputStream getFileInputStream();

	/**
	 * Meant only for a file not yet stored, since getFileInputStream returns null once the file is
	 * stored.
	 */
	void setFileInputStream(InputStream content);
}
