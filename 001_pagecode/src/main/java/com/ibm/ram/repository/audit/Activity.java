package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * A recorded activity. One on an asset names the asset version (its number, GUID, version and
 * name), which stays named when the asset is later deleted.
 */
public class Activity implements IActivity {

	private final long activityId;
	private final int activityTypeId;
	private final Timestamp timestamp;
	private final IUserInformation user;
	/**
	 * The asset fields stay 0 or null for an activity on no asset, so getLink and getTarget then
	 * give null.
	 */
	private int assetDbId;
	private String assetId;
	private String assetVersion;
	private String assetName;
	private String description;

	/**
	 * @param user who did it, or null
	 */
	Activity(long activityId, int activityTypeId, Timestamp timestamp, IUserInformation user) {
		this.activityId = activityId;
		this.activityTypeId = activityTypeId;
		this.timestamp = timestamp;
		this.user = user;
	}

	public long getActivityId() {
		return activityId;
	}

	public int getActivityTypeId() {
		return activityTypeId;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public IUserInformation getUser() {
		return user;
	}

	/**
	 * @return the number of the asset version the activity was on; 0 for none
	 */
	public int getAssetDbId() {
		return assetDbId;
	}

	/**
	 * @return the GUID of the asset the activity was on, or null
	 */
	public String getAssetId() {
		return assetId;
	}

	public String getAssetVersion() {
		return assetVersion;
	}

	public String getAssetName() {
		return assetName;
	}

	void setAsset(int assetDbId, String assetId, String assetVersion, String assetName) {
		this.assetDbId = assetDbId;
		this.assetId = assetId;
		this.assetVersion = assetVersion;
		this.assetName = assetName;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return getName(null);
	}

	public String getName(Locale locale) {
		return ActivityManager.getInstance().getActivityName(activityTypeId, locale);
	}

	/**
	 * @return the description recorded, else the description of the activity's type
	 */
	public String getDescription() {
		return getDescription(null);
	}

	public String getDescription(Locale locale) {
		// A recorded description wins; without one, the type's description is used, "" if it has
		// none.
		return description != null ? description : ActivityManager.getInstance().getActivityDescription(activityTypeId,
				locale);
	}

	/**
	 * @return the name of the activity's type, followed by its target, if any
	 */
	public String getTitle() {
		return getTitle(null);
	}

	public String getTitle(Locale locale) {
		// With no target, the title is the name alone; otherwise "activity.title" gets the name as
		// {0} and the target as {1}.
		return getTarget() == null ? getName(locale) : MessageFormat.format(CoreMessages.getString("activity.title", locale), //$NON-NLS-1$
				getName(locale), getTarget());
	}

	/**
	 * @return the asset detail page of the asset version, or null
	 */
	public String getLink() {
		// Without a GUID there is no asset to link to.
		if (assetId == null) {
			return null;
		}
		StringBuffer link = new StringBuffer("/assetDetail/generalDetails.faces"); //$NON-NLS-1$
		Utilities.appendQueryParm("guid", assetId, true, link); //$NON-NLS-1$
		// The version is added after the GUID, so the link opens that version of the asset.
		Utilities.appendQueryParm("v", assetVersion, false, link); //$NON-NLS-1$
		return link.toString();
	}

	/**
	 * @return the asset's name and version, or null
	 */
	public String getTarget() {
		// For the name "Parser" and the version "1.0", the target is "Parser 1.0".
		return assetName == null ? null : assetName + ' ' + assetVersion;
	}
}
