package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;

/**
 * A new version made of an asset; the activity is on the new version, whose page it links to.
 */
public class AssetCreateVersionActivity extends Activity {

	AssetCreateVersionActivity(long activityId, int activityTypeId, Timestamp timestamp, IUserInformation user) {
		super(activityId, activityTypeId, timestamp, user);
	}

	/**
	 * @return the new version
	 */
	public String getNewVersion() {
		// The activity is recorded on the new version, so the asset version it carries is that new
		// version.
		return getAssetVersion();
	}
}
