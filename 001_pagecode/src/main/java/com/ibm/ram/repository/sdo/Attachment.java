package com.ibm.ram.repository.sdo;

/**
 * A file attached to a discussion post.
 */
public interface Attachment {

	/**
	 * @return where the file is kept in the storage folder
	 */
	String getFileURI();

	/**
	 * @return the file name
	 */
	String getName();
}
