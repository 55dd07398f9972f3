package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;

/**
 * A discussion forum, topic or post made on an asset.
 */
public class AssetDiscussionActivity extends Activity {

	private final String discussionName;

	AssetDiscussionActivity(long activityId, int activityTypeId, Timestamp timestamp, IUserInformation user,
			String discussionName) {
		super(activityId, activityTypeId, timestamp, user);
		// Holds the forum's name for a forum, or the title for a topic or post.
		this.discussionName = discussionName;
	}

	/**
	 * @return the name of the forum, or the title of the topic or post
	 */
	public String getDiscussionName() {
		return discussionName;
	}
}
