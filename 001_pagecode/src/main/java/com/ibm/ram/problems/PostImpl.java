package com.ibm.ram.problems;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A post, as it is stored or as a page makes or changes it before handing it to the
 * {@link ProblemService}.
 */
public class PostImpl implements Post {

	/**
	 * This is 0 until the service stores the post. Stored posts are numbered from 1.
	 */
	private long id;
	private String description;
	private int userDbId;
	private Date lastUpdatedDate;
	private Attachment attachment;
	private Topic topic;
	/**
	 * Never null, because setResourceLinks replaces null with an empty list.
	 */
	private List<ResourceLink> resourceLinks = new ArrayList<ResourceLink>();

	/**
	 * How many times the stored post was changed when this one was read: an update of a post read
	 * before another change is a collision.
	 */
	private int modification;

	public long getID() {
		return id;
	}

	void setID(long id) {
		this.id = id;
	}

	public String getTitle() {
		// A post with no topic has a null title.
		return topic == null ? null : topic.getTitle();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public User getUser() throws IRepositoryAccess.UserNotFoundException {
		// Each call asks the repository again and takes the first user it returns.
		return IRepositoryAccess.FACTORY.getInstance().getUser(userDbId).getUsers().get(0);
	}

	/**
	 * @param userDbId the number the repository knows the author by
	 */
	void setUserDbId(int userDbId) {
		this.userDbId = userDbId;
	}

	public Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	/**
	 * @param lastUpdatedDate when the post was last changed; null to have the change's time set when
	 *            the post is stored
	 */
	public void setLastUpdatedDate(Date lastUpdatedDate) {
		this.lastUpdatedDate = lastUpdatedDate;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	/**
	 * @param attachment a file to attach (made by SDOFactory, with its content), the post's stored
	 *            attachment, or null for none
	 */
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public List<ResourceLink> getResourceLinks() {
		return resourceLinks;
	}

	public void setResourceLinks(List<ResourceLink> links) {
		// The given list is kept itself, so the caller's later changes to it show here.
		this.resourceLinks = (links == null) ? new ArrayList<ResourceLink>() : links;
	}

	int getModification() {
		return modification;
	}

	void setModification(int modification) {
		this.modification = modification;
	}

	/**
	 * @return a copy to hand out, which a page may change without changing the stored post
	 */
	PostImpl copy() {
		PostImpl copy = new PostImpl();
		copy.id = id;
		copy.description = description;
		copy.userDbId = userDbId;
		copy.lastUpdatedDate = lastUpdatedDate;
		// The copy shares the attachment and topic objects with the original.
		copy.attachment = attachment;
		copy.topic = topic;
		// Only the list is new. Adding or removing links on the copy leaves the stored list as it
		// was, but the link objects are shared.
		copy.resourceLinks = new ArrayList<ResourceLink>(resourceLinks);
		// Carrying the count over lets updatePost tell whether the stored post changed after this
		// copy was taken.
		copy.modification = modification;
		return copy;
	}
}
