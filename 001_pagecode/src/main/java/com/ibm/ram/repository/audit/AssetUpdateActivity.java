package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;

/**
 * An update of an asset, with the sections of it that changed.
 */
public class AssetUpdateActivity extends Activity {

	/** the general information (name, descriptions) changed */
	public static final long GENERAL_INFORMATION = 0x10L;
	/** the version changed */
	public static final long VERSION = 0x20L;
	/** the categories changed */
	public static final long CATEGORIZATION = 1L;
	/** the related assets changed */
	public static final long RELATED_ASSETS = 2L;
	/** the artifacts changed */
	public static final long CONTENT = 4L;

	/**
	 * A sum of the section bits. Test one with a bitwise AND, as in (changedMap & CONTENT) != 0.
	 * For example, 0x15 means general information (0x10), content (4) and categorization (1)
	 * changed.
	 */
	private final long changedMap;

	AssetUpdateActivity(long activityId, int activityTypeId, Timestamp timestamp, IUserInformation user, long changedMap) {
		super(activityId, activityTypeId, timestamp, user);
		this.changedMap = changedMap;
	}

	/**
	 * @return the sections changed, as the sum of their bits
	 */
	public long getChangedMap() {
		return changedMap;
	}
}
