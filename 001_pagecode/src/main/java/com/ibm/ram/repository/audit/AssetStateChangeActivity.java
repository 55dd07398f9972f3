package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;

/**
 * A change of an asset's state.
 */
public class AssetStateChangeActivity extends Activity {

	private final String toState;
	private final String toStateId;

	/**
	 * @param toState the name of the new state
	 * @param toStateId the new state's identifier in its lifecycle workflow (workflow and state)
	 */
	AssetStateChangeActivity(long activityId, int activityTypeId, Timestamp timestamp, IUserInformation user,
			String toState, String toStateId) {
		super(activityId, activityTypeId, timestamp, user);
		this.toState = toState;
		// The name is for showing; the id names the workflow and the state together.
		this.toStateId = toStateId;
	}

	public String getToState() {
		return toState;
	}

	public String getToStateId() {
		return toStateId;
	}
}
