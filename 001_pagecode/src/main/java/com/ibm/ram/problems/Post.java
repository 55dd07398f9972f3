package com.ibm.ram.problems;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.User;

import java.util.Date;
import java.util.List;

/**
 * A post of a discussion topic: its text, its author, a file attached to it and its links to Jazz
 * resources.
 */
public interface Post {

	/**
	 * @return the number the post is stored under
	 */
	long getID();

	/**
	 * @return the title of the post: that of its topic
	 */
	String getTitle();

	/**
	 * @return the text, as HTML
	 */
	String getDescription();

	/**
	 * @return the author, as the repository stores him or her
	 * @throws IRepositoryAccess.UserNotFoundException if the repository does not know the author
	 */
	User getUser() throws IRepositoryAccess.UserNotFoundException;

	/**
	 * @return when the post was made or last changed
	 */
	Date getLastUpdatedDate();

	/**
	 * @return the attached file, or null
	 */
	Attachment getAttachment();

	/**
	 * A topic numbered 0 is not stored yet. commitNewPost starts it.
	 */
	Topic getTopic();

	/**
	 * @return the links to Jazz resources (never null)
	 */
	List<ResourceLink> getResourceLinks();

	/**
	 * PostImpl turns null into an empty list, so getResourceLinks never returns null.
	 */
	void setResourceLinks(List<ResourceLink> links);
}
