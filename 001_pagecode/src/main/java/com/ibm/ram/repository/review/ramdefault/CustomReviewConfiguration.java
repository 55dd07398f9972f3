package com.ibm.ram.repository.review.ramdefault;

import com.ibm.ram.repository.review.ReviewConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of a review run by a custom review process (an uploaded extension): the
 * extension and its class, the values of its configuration details, the connection it uses, and in
 * which of its states each user group and policy takes part.
 */
public class CustomReviewConfiguration extends UserAndUserGroupConfiguration {

	private static final String KEY_EXTENSION = "extensionID"; //$NON-NLS-1$
	private static final String KEY_CLASS = "processClassName"; //$NON-NLS-1$
	private static final String KEY_DETAILS = "processConfigurationDetails"; //$NON-NLS-1$
	private static final String KEY_REPO = "repoId"; //$NON-NLS-1$
	private static final String KEY_USER_GROUP_STATES = "userGroupStateRestricted"; //$NON-NLS-1$
	private static final String KEY_POLICY_STATES = "policyStateRestricted"; //$NON-NLS-1$

	private final int extensionID;
	private final String processClassName;
	private Map processConfigurationDetails;
	private Integer repoId;
	private final Map userGroupStateRestricted;
	private final Map policyStateRestricted;

	/**
	 * @param extensionID the number of the custom extension
	 * @param processClassName its class
	 */
	public CustomReviewConfiguration(int extensionID, String processClassName) {
		super(ReviewConstants.PROCESS_TYPE_CUSTOM);
		this.extensionID = extensionID;
		this.processClassName = processClassName;
		processConfigurationDetails = new HashMap();
		userGroupStateRestricted = new HashMap();
		policyStateRestricted = new HashMap();
	}

	/**
	 * Reached through ReviewConfiguration.create(Map) when the recorded process type is
	 * PROCESS_TYPE_CUSTOM.
	 */
	CustomReviewConfiguration(Map map) {
		super(map);
		// The recorded map must hold the extension number. A missing one throws
		// NullPointerException on unboxing.
		extensionID = ((Integer) map.get(KEY_EXTENSION)).intValue();
		processClassName = (String) map.get(KEY_CLASS);
		processConfigurationDetails = ClearQuestReviewConfiguration.copy((Map) map.get(KEY_DETAILS));
		repoId = (Integer) map.get(KEY_REPO);
		userGroupStateRestricted = ClearQuestReviewConfiguration.copy((Map) map.get(KEY_USER_GROUP_STATES));
		policyStateRestricted = ClearQuestReviewConfiguration.copy((Map) map.get(KEY_POLICY_STATES));
	}

	protected void write(Map map) {
		super.write(map);
		map.put(KEY_EXTENSION, Integer.valueOf(extensionID));
		map.put(KEY_CLASS, processClassName);
		// The details must not be null here, since copying a null map throws NullPointerException.
		map.put(KEY_DETAILS, new HashMap(processConfigurationDetails));
		// A null repoId is written as is, and reading it back gives null, meaning no connection.
		map.put(KEY_REPO, repoId);
		map.put(KEY_USER_GROUP_STATES, new HashMap(userGroupStateRestricted));
		map.put(KEY_POLICY_STATES, new HashMap(policyStateRestricted));
	}

	/**
	 * @return the number of the custom extension that holds the process
	 */
	public int getExtensionID() {
		return extensionID;
	}

	public String getProcessClassName() {
		return processClassName;
	}

	/**
	 * @return the values of the process's configuration details, by their keys
	 */
	public Map getProcessConfigurationDetails() {
		return processConfigurationDetails;
	}

	/**
	 * This keeps the given map itself, not a copy as the reading constructor makes.
	 */
	public void setProcessConfigurationDetails(Map processConfigurationDetails) {
		this.processConfigurationDetails = processConfigurationDetails;
	}

	/**
	 * @return the number of the connection the process uses, or null
	 */
	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	/**
	 * @return the states a user group takes no part in (a list of state names), by the group's id
	 */
	public Map getUserGroupStateRestricted() {
		return userGroupStateRestricted;
	}

	/**
	 * @return the states a policy is not run in (a list of state names), by the policy's id
	 */
	public Map getPolicyStateRestricted() {
		return policyStateRestricted;
	}
}
