package com.ibm.ram.repository.review.ramdefault;

import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.review.ReviewConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of a review run by a ClearQuest record: the ClearQuest connection, the record
 * type (entity), its states that mean approved and rejected, which record fields the review's
 * values go to, and in which states each user group and policy takes part.
 */
public class ClearQuestReviewConfiguration extends UserAndUserGroupConfiguration {

	private static final String KEY_BACKEND = "backendId"; //$NON-NLS-1$
	private static final String KEY_ENTITY = "entityName"; //$NON-NLS-1$
	private static final String KEY_APPROVED = "approvedStateName"; //$NON-NLS-1$
	private static final String KEY_REJECTED = "rejectedStateName"; //$NON-NLS-1$
	private static final String KEY_FIELDS = "fieldsMap"; //$NON-NLS-1$
	private static final String KEY_USER_GROUP_STATES = "userGroupStateRestricted"; //$NON-NLS-1$
	private static final String KEY_POLICY_STATES = "policyStateRestricted"; //$NON-NLS-1$

	private String backendId;
	private String entityName;
	private String approvedStateName;
	private String rejectedStateName;
	private final Map fieldsMap;
	private final Map userGroupStateRestricted;
	private final Map policyStateRestricted;
	private ProblemTrackingRepoConfig defectRepoConfig;

	public ClearQuestReviewConfiguration() {
		super(ReviewConstants.PROCESS_TYPE_CLEARQUEST);
		fieldsMap = new HashMap();
		userGroupStateRestricted = new HashMap();
		policyStateRestricted = new HashMap();
	}

	ClearQuestReviewConfiguration(Map map) {
		super(map);
		backendId = (String) map.get(KEY_BACKEND);
		entityName = (String) map.get(KEY_ENTITY);
		approvedStateName = (String) map.get(KEY_APPROVED);
		rejectedStateName = (String) map.get(KEY_REJECTED);
		// A missing map is read as an empty one, so the getters never return null.
		fieldsMap = copy((Map) map.get(KEY_FIELDS));
		userGroupStateRestricted = copy((Map) map.get(KEY_USER_GROUP_STATES));
		policyStateRestricted = copy((Map) map.get(KEY_POLICY_STATES));
	}

	/**
	 * Gives an empty map for null and a shallow copy otherwise. CustomReviewConfiguration reads
	 * its maps through it too.
	 */
	static Map copy(Map map) {
		return map == null ? new HashMap() : new HashMap(map);
	}

	protected void write(Map map) {
		super.write(map);
		map.put(KEY_BACKEND, backendId);
		map.put(KEY_ENTITY, entityName);
		map.put(KEY_APPROVED, approvedStateName);
		map.put(KEY_REJECTED, rejectedStateName);
		// Only the maps are copied, not their values. Later changes through the getters do not
		// reach a map already serialized, but changes to a value list do.
		map.put(KEY_FIELDS, new HashMap(fieldsMap));
		map.put(KEY_USER_GROUP_STATES, new HashMap(userGroupStateRestricted));
		map.put(KEY_POLICY_STATES, new HashMap(policyStateRestricted));
	}

	/**
	 * @return the number of the ClearQuest connection, as text
	 */
	public String getBackendId() {
		return backendId;
	}

	/**
	 * @return the ClearQuest connection chosen in this session, or null
	 */
	public ProblemTrackingRepoConfig getDefectRepoConfig() {
		return defectRepoConfig;
	}

	/**
	 * Chooses the ClearQuest connection.
	 */
	public void setDefectRepoConfig(ProblemTrackingRepoConfig defectRepoConfig) {
		this.defectRepoConfig = defectRepoConfig;
		// This keeps backendId in step with the connection, and null clears both. The connection
		// object itself is not written. After reading a recorded configuration only backendId is
		// known, and getDefectRepoConfig() is null until the connection is set again.
		backendId = defectRepoConfig == null ? null : Integer.toString(defectRepoConfig.getId());
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getApprovedStateName() {
		return approvedStateName;
	}

	public void setApprovedStateName(String approvedStateName) {
		this.approvedStateName = approvedStateName;
	}

	public String getRejectedStateName() {
		return rejectedStateName;
	}

	public void setRejectedStateName(String rejectedStateName) {
		this.rejectedStateName = rejectedStateName;
	}

	/**
	 * @return the record field each of the review's values goes to, by the value's name
	 */
	public Map getFieldsMap() {
		// This is the live map, so changes made through it are what write() records.
		return fieldsMap;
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
