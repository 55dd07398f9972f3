package com.ibm.ram.repository.tasks;

import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.bundles.StoredMessage;
import com.ibm.ram.repository.security.IUser;

import java.sql.Timestamp;

/**
 * A to-do: something a user asks other users to do (such as to set up a friend server), with a
 * link to the page where it is done. An assignee completes it with a comment.
 */
public class TODOObject {

	private final int id;
	private final int type;
	private final String originator;
	private final String link;
	private final String message;
	/**
	 * The array is held and returned as given, so changes to it change isAssignedTo.
	 */
	private final String[] assignees;
	private final Timestamp created;
	private String completedBy;
	private String comments;
	/**
	 * Non-null exactly when the to-do is completed; isCompleted depends on this.
	 */
	private Timestamp completed;

	/**
	 * @param originator the user id of the user who asks
	 * @param link the page where it is done, from the server's path
	 * @param message what is asked, as a stored message
	 * @param assignees the user ids of the users asked
	 */
	TODOObject(int id, int type, String originator, String link, String message, String[] assignees) {
		this.id = id;
		this.type = type;
		this.originator = originator;
		this.link = link;
		this.message = message;
		this.assignees = assignees;
		this.created = new Timestamp(System.currentTimeMillis());
	}

	public int getId() {
		return id;
	}

	/**
	 * @return what kind of to-do it is (5: set up a friend server)
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the user id of the user who asks
	 */
	public String getOriginator() {
		return originator;
	}

	/**
	 * @return the page where it is done, from the server's path
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @return what is asked, in the session's language
	 */
	public String getMessage() {
		// The stored message is formatted each time it is asked for, and its lines are joined with
		// single spaces.
		StringBuilder text = new StringBuilder();
		for (String line : AbstractMessages.formatStoredMessage(StoredMessage.createFromSerializedStoredMessage(message))) {
			text.append(text.length() > 0 ? " " : "").append(line); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text.toString();
	}

	String getStoredMessage() {
		return message;
	}

	/**
	 * @return the user ids of the users asked
	 */
	public String[] getAssignees() {
		return assignees;
	}

	public Timestamp getCreated() {
		return created;
	}

	public boolean isCompleted() {
		return completed != null;
	}

	/**
	 * @return the user id of the user who completed it, or null
	 */
	public String getCompletedBy() {
		return completedBy;
	}

	public String getComments() {
		return comments;
	}

	/**
	 * Marks the to-do completed by the user; {@link #update(IUser)} keeps it so.
	 */
	public void setCompleted(IUser user, String comments) {
		// The change stays in this object only; update(IUser) has the manager check the user and
		// record it.
		this.completedBy = user.getUid();
		this.comments = comments;
		this.completed = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Stores the changes made to the to-do.
	 * 
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user is not asked to
	 *             do it
	 */
	public void update(IUser user) {
		// The check and the recording happen in the manager, under its lock.
		TODOManager.getInstance().update(this, user);
	}

	boolean isAssignedTo(String uid) {
		for (String assignee : assignees) {
			// Matched by equals on uids, so a null assignee in the array would throw.
			if (assignee.equals(uid)) {
				return true;
			}
		}
		return false;
	}
}
