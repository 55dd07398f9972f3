package com.ibm.ram.repository.review.ramdefault;

import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.policy.Policy;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.policy.PolicyManager;
import com.ibm.ram.repository.review.ReviewConstants;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The configuration of a review or policy process of a community, kept as XML in its
 * {@link com.ibm.ram.repository.sdo.ReviewProcess} (see {@link #serialize()} and
 * {@link #create(Map)}): its name, the assets it applies to, its review board, the policies it runs
 * and on which events, and how long an asset it approves stays approved.
 * <p>
 * The assets it applies to are given by condition sets: an asset matches a set when it matches each
 * condition of the set (a set without conditions matches every asset), and the process applies to
 * an asset that matches one of its sets.
 */
public abstract class ReviewConfiguration implements ReviewConstants {

	/** The event of an asset being submitted (stored as a new asset or a new version). */
	public static final String EVENT_SUBMIT = "submit"; //$NON-NLS-1$
	/** The event of an asset being approved by its review. */
	public static final String EVENT_APPROVE = "approve"; //$NON-NLS-1$
	public static final String EVENT_PUBLISH = "publish"; //$NON-NLS-1$
	public static final String EVENT_RETIRE = "retire"; //$NON-NLS-1$
	public static final String EVENT_ARCHIVE = "archive"; //$NON-NLS-1$
	public static final String EVENT_DELETE = "delete"; //$NON-NLS-1$
	/** The policies are run again and again, after the time of the policy timer. */
	public static final String EVENT_TIMER = "timer"; //$NON-NLS-1$

	/**
	 * Only the presence of this key matters (see isReviewConfigurationXML(Map)), not its value.
	 */
	private static final String KEY_MARKER = "reviewConfiguration"; //$NON-NLS-1$
	private static final String KEY_TYPE = "processType"; //$NON-NLS-1$
	private static final String KEY_NAME = "name"; //$NON-NLS-1$
	private static final String KEY_REVISION = "revision"; //$NON-NLS-1$
	private static final String KEY_REVIEWS_PRIVATE = "reviewsPrivate"; //$NON-NLS-1$
	private static final String KEY_CONDITION_SETS = "conditionSets"; //$NON-NLS-1$
	private static final String KEY_REVIEW_BOARD = "reviewBoard"; //$NON-NLS-1$
	private static final String KEY_HAS_EXPIRATION = "hasExpirationDate"; //$NON-NLS-1$
	private static final String KEY_EXPIRATION_AMOUNT = "expirationAmount"; //$NON-NLS-1$
	private static final String KEY_EXPIRATION_FIELD = "expirationField"; //$NON-NLS-1$
	private static final String KEY_POLICIES = "policies"; //$NON-NLS-1$
	private static final String KEY_POLICY_CONFIGS = "policyConfigs"; //$NON-NLS-1$
	private static final String KEY_RUN_POLICIES = "runPolicies"; //$NON-NLS-1$
	private static final String KEY_POLICY_TIMER = "policyTimer"; //$NON-NLS-1$
	private static final String KEY_REMINDER_VALUE = "reminderValue"; //$NON-NLS-1$
	private static final String KEY_REMINDER_UNIT = "reminderUnit"; //$NON-NLS-1$

	/**
	 * A condition on the assets a process applies to: the asset is of a type, or is in a category
	 * (or a category below it).
	 */
	public static class ReviewCondition {

		/** The asset is of the condition's asset type. */
		public static final int TYPE_ASSET_TYPE = 1;
		/** The asset is in the condition's category, or in a category below it. */
		public static final int TYPE_CATEGORY = 2;

		private final int type;

		/**
		 * The asset type's URI, or the category's URI (see
		 * {@link Utilities#getClassificationSchemaURIString(URI, EObject)}).
		 */
		private final String key;

		public ReviewCondition(AssetType assetType) {
			this(TYPE_ASSET_TYPE, assetType.getURI());
		}

		public ReviewCondition(NodeDescriptor category) {
			this(TYPE_CATEGORY, getCategoryKey(category));
		}

		private ReviewCondition(int type, String key) {
			this.type = type;
			this.key = key;
		}

		/**
		 * @param id what {@link #getID()} gave
		 */
		static ReviewCondition fromID(String id) {
			// Splits at the first colon, so a key holding colons, as URIs do, stays whole: "2:a:b"
			// gives type 2 and key "a:b". An id without a colon throws
			// StringIndexOutOfBoundsException, and a non-number before it throws
			// NumberFormatException.
			int colon = id.indexOf(':');
			return new ReviewCondition(Integer.parseInt(id.substring(0, colon)), id.substring(colon + 1));
		}

		/**
		 * @return what names the condition within its set
		 */
		public String getID() {
			// The type comes first so that fromID can split at the first colon, however many
			// colons the key holds.
			return type + ":" + key; //$NON-NLS-1$
		}

		public boolean isConditionType(int conditionType) {
			return type == conditionType;
		}

		/**
		 * @return the condition's asset type, or null if it is a category condition or the type is no
		 *         longer there
		 */
		public AssetType getAssetType() {
			if (type != TYPE_ASSET_TYPE) {
				return null;
			}
			try {
				return AssetTypeManager.getInstance().getAssetType(key);
			} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
				return null;
			}
		}

		/**
		 * @return the condition's category, or null if it is an asset type condition or the category
		 *         is no longer there
		 */
		public NodeDescriptor getCategory() {
			if (type != TYPE_CATEGORY) {
				return null;
			}
			// The second argument lets the resource be loaded if need be. Anything found that is
			// not a NodeDescriptor counts as missing.
			EObject found = IRepositoryAccess.FACTORY.getInstance().getResourceSet().getEObject(URI.createURI(key), true);
			return found instanceof NodeDescriptor ? (NodeDescriptor) found : null;
		}

		/**
		 * @return true if the asset type or category the condition names is no longer there
		 */
		public boolean isMissingCondition() {
			// Looks the type or category up again on each call.
			return type == TYPE_ASSET_TYPE ? getAssetType() == null : getCategory() == null;
		}

		/**
		 * @return the name of the condition's asset type or category; the key if it is no longer
		 *         there
		 */
		public String getDisplayName() {
			if (type == TYPE_ASSET_TYPE) {
				AssetType assetType = getAssetType();
				return assetType == null ? key : assetType.getName();
			}
			NodeDescriptor category = getCategory();
			return category == null ? key : category.getName();
		}

		/**
		 * @param assetTypeURI the asset's type, or null
		 * @param categoryKeys the keys of the asset's categories and of the categories above them
		 */
		boolean matches(String assetTypeURI, Set<String> categoryKeys) {
			// An asset type is compared by exact URI, so a null assetTypeURI matches no asset type
			// condition. A category condition only looks for its key among the given keys, which
			// is why those must include the categories above the asset's own.
			return type == TYPE_ASSET_TYPE ? key.equals(assetTypeURI) : categoryKeys.contains(key);
		}
	}

	/**
	 * @return the key a category condition keeps for the category, which
	 *         {@link #matches(String, Set)} compares
	 */
	public static String getCategoryKey(NodeDescriptor category) {
		return Utilities.getClassificationSchemaURIString(EcoreUtil.getURI(category), category);
	}

	/**
	 * Conditions an asset must all match.
	 */
	public static class ReviewConditionSet {

		private final List<ReviewCondition> conditions = new ArrayList<ReviewCondition>();

		/**
		 * @return the conditions; none means every asset matches
		 */
		public List<ReviewCondition> getConditions() {
			return conditions;
		}

		/**
		 * A set without conditions returns true, so it matches every asset.
		 */
		boolean matches(String assetTypeURI, Set<String> categoryKeys) {
			for (ReviewCondition condition : conditions) {
				if (!condition.matches(assetTypeURI, categoryKeys)) {
					return false;
				}
			}
			return true;
		}
	}

	private final int processType;
	private String name;
	private long revision;
	private boolean reviewsPrivate;
	private final List<ReviewConditionSet> conditionSets = new ArrayList<ReviewConditionSet>();
	private final List<String> reviewBoard = new ArrayList<String>();
	private boolean hasExpirationDate;
	/**
	 * The default expiration is one year.
	 */
	private int expirationCalendarAmount = 1;
	private int expirationCalendarField = Calendar.YEAR;
	private final List<String> policies = new ArrayList<String>();
	private final Map<String, Map<String, String>> policyConfigs = new HashMap<String, Map<String, String>>();
	private final List<String> runPolicies = new ArrayList<String>();
	private String policyTimerValue;
	private Integer reminderValue;
	private String reminderUnit;

	/**
	 * A new configuration.
	 * 
	 * @param processType one of the {@link ReviewConstants}
	 */
	protected ReviewConfiguration(int processType) {
		this.processType = processType;
	}

	/**
	 * A configuration as {@link #serialize()} recorded it.
	 */
	protected ReviewConfiguration(Map map) {
		processType = ((Integer) map.get(KEY_TYPE)).intValue();
		name = (String) map.get(KEY_NAME);
		// A missing revision reads as 0.
		revision = map.get(KEY_REVISION) == null ? 0 : ((Long) map.get(KEY_REVISION)).longValue();
		// A missing value reads as false.
		reviewsPrivate = Boolean.TRUE.equals(map.get(KEY_REVIEWS_PRIVATE));
		List sets = (List) map.get(KEY_CONDITION_SETS);
		// A missing list gives no condition sets, and with none the process applies to no asset.
		for (int i = 0; sets != null && i < sets.size(); i++) {
			ReviewConditionSet set = new ReviewConditionSet();
			for (Object id : (List) sets.get(i)) {
				set.getConditions().add(ReviewCondition.fromID((String) id));
			}
			conditionSets.add(set);
		}
		addAll(reviewBoard, (List) map.get(KEY_REVIEW_BOARD));
		hasExpirationDate = Boolean.TRUE.equals(map.get(KEY_HAS_EXPIRATION));
		// The amount and field are read together, as write() always records both. When the amount
		// is missing, both keep the default of one year. An amount without a field throws
		// NullPointerException.
		if (map.get(KEY_EXPIRATION_AMOUNT) != null) {
			expirationCalendarAmount = ((Integer) map.get(KEY_EXPIRATION_AMOUNT)).intValue();
			expirationCalendarField = ((Integer) map.get(KEY_EXPIRATION_FIELD)).intValue();
		}
		addAll(policies, (List) map.get(KEY_POLICIES));
		Map configs = (Map) map.get(KEY_POLICY_CONFIGS);
		if (configs != null) {
			for (Iterator i = configs.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				policyConfigs.put((String) entry.getKey(), new HashMap<String, String>((Map) entry.getValue()));
			}
		}
		addAll(runPolicies, (List) map.get(KEY_RUN_POLICIES));
		policyTimerValue = (String) map.get(KEY_POLICY_TIMER);
		reminderValue = (Integer) map.get(KEY_REMINDER_VALUE);
		reminderUnit = (String) map.get(KEY_REMINDER_UNIT);
	}

	private static void addAll(List<String> to, List from) {
		for (int i = 0; from != null && i < from.size(); i++) {
			to.add((String) from.get(i));
		}
	}

	/**
	 * @return true if the map is a configuration {@link #serialize()} recorded
	 */
	public static boolean isReviewConfigurationXML(Map map) {
		return map != null && map.containsKey(KEY_MARKER);
	}

	/**
	 * @return the configuration the map records (see {@link #serialize()})
	 */
	public static ReviewConfiguration create(Map map) {
		// A missing process type throws NullPointerException. Any type other than ClearQuest or
		// custom is read as a UserAndUserGroupConfiguration.
		switch (((Integer) map.get(KEY_TYPE)).intValue()) {
		case PROCESS_TYPE_CLEARQUEST:
			return new ClearQuestReviewConfiguration(map);
		case PROCESS_TYPE_CUSTOM:
			return new CustomReviewConfiguration(map);
		default:
			return new UserAndUserGroupConfiguration(map);
		}
	}

	/**
	 * @return the configuration as a map of strings, numbers, lists and maps, which
	 *         {@link com.ibm.ram.repository.review.Utilities#encodeToString(HashMap)} writes as XML
	 */
	public HashMap serialize() {
		HashMap map = new HashMap();
		write(map);
		return map;
	}

	/**
	 * Puts the configuration's values in the map; a subclass adds its own.
	 */
	protected void write(Map map) {
		map.put(KEY_MARKER, Boolean.TRUE);
		map.put(KEY_TYPE, Integer.valueOf(processType));
		map.put(KEY_NAME, name);
		map.put(KEY_REVISION, Long.valueOf(revision));
		map.put(KEY_REVIEWS_PRIVATE, Boolean.valueOf(reviewsPrivate));
		// Each set is written as a list of its condition ids, in order. The reading constructor
		// rebuilds them with ReviewCondition.fromID(String).
		List sets = new ArrayList();
		for (ReviewConditionSet set : conditionSets) {
			List ids = new ArrayList();
			for (ReviewCondition condition : set.getConditions()) {
				ids.add(condition.getID());
			}
			sets.add(ids);
		}
		map.put(KEY_CONDITION_SETS, sets);
		map.put(KEY_REVIEW_BOARD, new ArrayList(reviewBoard));
		map.put(KEY_HAS_EXPIRATION, Boolean.valueOf(hasExpirationDate));
		// These are written even when hasExpirationDate is false, so the amount and unit are kept
		// if expiration is switched on again.
		map.put(KEY_EXPIRATION_AMOUNT, Integer.valueOf(expirationCalendarAmount));
		map.put(KEY_EXPIRATION_FIELD, Integer.valueOf(expirationCalendarField));
		map.put(KEY_POLICIES, new ArrayList(policies));
		HashMap configs = new HashMap();
		for (Map.Entry<String, Map<String, String>> entry : policyConfigs.entrySet()) {
			configs.put(entry.getKey(), new HashMap(entry.getValue()));
		}
		map.put(KEY_POLICY_CONFIGS, configs);
		map.put(KEY_RUN_POLICIES, new ArrayList(runPolicies));
		map.put(KEY_POLICY_TIMER, policyTimerValue);
		map.put(KEY_REMINDER_VALUE, reminderValue);
		map.put(KEY_REMINDER_UNIT, reminderUnit);
	}

	/**
	 * @return one of the {@link ReviewConstants}
	 */
	public int getProcessType() {
		return processType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return how many times the configuration was saved
	 */
	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	/**
	 * @return true if only the community's administrators and the review board see who reviews
	 */
	public boolean isReviewsPrivate() {
		return reviewsPrivate;
	}

	public void setReviewsPrivate(boolean reviewsPrivate) {
		this.reviewsPrivate = reviewsPrivate;
	}

	/**
	 * @return the condition sets, or null if there is none
	 */
	public ReviewConditionSet[] getConditionSets() {
		// Returns null rather than an empty array. The array is new, but its sets are the live
		// ones, so conditions added to them count.
		return conditionSets.isEmpty() ? null : conditionSets.toArray(new ReviewConditionSet[conditionSets.size()]);
	}

	/**
	 * @param set the set to add the condition to, or null for a new set
	 * @param condition the condition, or null to add none (a new set without a condition matches
	 *            every asset)
	 */
	public void addCondition(ReviewConditionSet set, ReviewCondition condition) {
		// A null set starts a new one, added even when condition is null, and that set matches
		// every asset.
		if (set == null) {
			set = new ReviewConditionSet();
			conditionSets.add(set);
		}
		if (condition != null) {
			set.getConditions().add(condition);
		}
	}

	/**
	 * Removes the condition with the id (see {@link ReviewCondition#getID()}) from the set; a set
	 * left without conditions is removed.
	 */
	public void removeCondition(ReviewConditionSet set, String conditionID) {
		// Removes every condition with the id, not just the first.
		for (Iterator<ReviewCondition> i = set.getConditions().iterator(); i.hasNext();) {
			if (i.next().getID().equals(conditionID)) {
				i.remove();
			}
		}
		// An emptied set is removed because an empty set would match every asset. A set passed in
		// already empty is removed as well.
		if (set.getConditions().isEmpty()) {
			conditionSets.remove(set);
		}
	}

	/**
	 * @param assetTypeURI the URI of the asset's type, or null
	 * @param categoryKeys the keys (see {@link #getCategoryKey(NodeDescriptor)}) of the asset's
	 *            categories and of the categories above them
	 * @return true if the asset matches one of the condition sets
	 */
	public boolean appliesTo(String assetTypeURI, Set<String> categoryKeys) {
		// With no sets this returns false. No sets means no asset, whereas one empty set means
		// every asset.
		for (ReviewConditionSet set : conditionSets) {
			if (set.matches(assetTypeURI, categoryKeys)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the user ids of the review board, who manage the reviews
	 */
	public List<String> getReviewBoardUids() {
		// This is the live list, so changes to it are what write() records.
		return reviewBoard;
	}

	/**
	 * @return the members of the review board the repository knows
	 */
	public IUserInformation[] getReviewBoardUsers() {
		List<IUserInformation> users = new ArrayList<IUserInformation>();
		for (String uid : reviewBoard) {
			// User ids the repository does not know are left out, so the array can be shorter than
			// the list.
			IUserInformation user = SecurityManager.getManager().getUserInfo(uid);
			if (user != null) {
				users.add(user);
			}
		}
		return users.toArray(new IUserInformation[users.size()]);
	}

	/**
	 * @return true if an asset the process approves expires after a time
	 */
	public boolean getHasExpirationDate() {
		return hasExpirationDate;
	}

	public void setHasExpirationDate(boolean hasExpirationDate) {
		this.hasExpirationDate = hasExpirationDate;
	}

	/**
	 * @return how many of {@link #getExpirationCalendarField()} an approved asset stays approved
	 */
	public int getExpirationCalendarAmount() {
		return expirationCalendarAmount;
	}

	public void setExpirationCalendarAmount(int expirationCalendarAmount) {
		this.expirationCalendarAmount = expirationCalendarAmount;
	}

	/**
	 * @return the unit of {@link #getExpirationCalendarAmount()}: Calendar.YEAR, MONTH or
	 *         WEEK_OF_YEAR
	 */
	public int getExpirationCalendarField() {
		return expirationCalendarField;
	}

	public void setExpirationCalendarField(int expirationCalendarField) {
		this.expirationCalendarField = expirationCalendarField;
	}

	/**
	 * @return the policies the process runs, in order; those whose extension is no longer there are
	 *         left out
	 */
	public Policy[] getPolicies() {
		List<Policy> found = new ArrayList<Policy>();
		for (String reference : policies) {
			// A reference without a policy is skipped here but stays in the list, so write()
			// records it again.
			Policy policy = PolicyManager.SOLE_INSTANCE.getPolicy(reference);
			if (policy != null) {
				found.add(policy);
			}
		}
		return found.toArray(new Policy[found.size()]);
	}

	public void setPolicies(Policy[] newPolicies) {
		// Replaces every reference, keeping the order of newPolicies.
		policies.clear();
		for (Policy policy : newPolicies) {
			policies.add(PolicyManager.SOLE_INSTANCE.getReference(policy));
		}
	}

	/**
	 * @return the values configured for the policies, by policy id and then by the keys of the
	 *         policies' configuration details
	 */
	public Map getPolicyConfigs() {
		return policyConfigs;
	}

	/**
	 * @param event one of the EVENT_ constants
	 * @return true if the policies are run on the event
	 */
	public boolean isRunPolicies(String event) {
		return runPolicies.contains(event);
	}

	public void setRunPolicies(String event, boolean run) {
		// Removing first means that calling this with true twice leaves the event in the list
		// once.
		runPolicies.remove(event);
		if (run) {
			runPolicies.add(event);
		}
	}

	/**
	 * @return the hours between two runs of the policies on the timer, as entered
	 */
	public String getPolicyTimerValue() {
		return policyTimerValue;
	}

	public void setPolicyTimerValue(String policyTimerValue) {
		this.policyTimerValue = policyTimerValue;
	}

	/**
	 * @return how many of {@link #getReminderUnit()} pass between two reminders to the reviewers, or
	 *         null for none
	 */
	public Integer getReminderValue() {
		return reminderValue;
	}

	public void setReminderValue(Integer reminderValue) {
		this.reminderValue = reminderValue;
	}

	/**
	 * @return "option_hours", "option_days" or "option_weeks"
	 */
	public String getReminderUnit() {
		return reminderUnit;
	}

	public void setReminderUnit(String reminderUnit) {
		this.reminderUnit = reminderUnit;
	}
}
