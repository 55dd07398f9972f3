package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;

/**
 * A rating of an asset, with the feedback written with it.
 */
public class AssetFeedbackActivity extends Activity {

	private final int rating;
	private final String feedback;

	AssetFeedbackActivity(long activityId, int activityTypeId, Timestamp timestamp, IUserInformation user, int rating,
			String feedback) {
		super(activityId, activityTypeId, timestamp, user);
		this.rating = rating;
		// Kept as given, so callers must treat both null and "" as no feedback written.
		this.feedback = feedback;
	}

	public int getRating() {
		return rating;
	}

	/**
	 * @return the feedback, or null or "" if none was written
	 */
	public String getFeedback() {
		return feedback;
	}
}
