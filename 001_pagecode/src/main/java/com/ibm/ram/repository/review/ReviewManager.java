package com.ibm.ram.repository.review;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.extension.CustomReviewProcess;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.Policy;
import com.ibm.ram.policy.Result;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetReviews;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.extension.ExtensionManager;
import com.ibm.ram.repository.policy.PolicyManager;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.review.ramdefault.AbstractReviewGroup;
import com.ibm.ram.repository.review.ramdefault.ReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.ReviewProcess;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMAssetEntitlementException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The review and policy processes of the communities at work on their assets (see
 * {@link ReviewConfiguration}). A community's processes are tried in their order; the first review
 * process (not a policy process) that applies to an asset reviews it, and every policy process that
 * applies runs its policies too.
 * <ul>
 * <li>When an asset is submitted (stored as a new asset or a new version, as a draft), the
 * processes that run their policies on submission run them.</li>
 * <li>When a draft is submitted for approval ({@link #processInitialState(IAsset, IUser)}), the
 * repository's own review (a built-in review process) puts it under review; an as-is process takes
 * it as it is.</li>
 * <li>Under review, the reviewers vote ({@link #castVote(IUser, IAsset, boolean, String)}): each
 * group of reviewers (the individual reviewers, each reviewing user group) must approve the asset
 * with as many votes as its threshold asks. Once every group has, the asset is approved, the
 * process's policies that run on approval run, and the asset gets its expiration date, if the
 * process gives one; once a group can no longer reach its threshold, the asset goes back to
 * draft.</li>
 * </ul>
 * The reviews and the results of the policies are held in memory while the server runs.
 */
public class ReviewManager implements ReviewConstants {

	private static final Logger LOGGER = Logger.getLogger(ReviewManager.class);

	/**
	 * The only instance. Its reviews, comments and review ids last only while the server runs.
	 */
	private static final ReviewManager instance = new ReviewManager();

	/**
	 * A review of an asset version by a process, with the votes cast and the results of the
	 * policies run, the latest first.
	 */
	private static class Review {
		final long id;
		final int processId;
		/** true while the asset is under this review */
		boolean active;
		/** true (approve) or false (reject), by the reviewer's user id */
		final Map<String, Boolean> votes = new LinkedHashMap<String, Boolean>();
		/**
		 * Newest first, since runPolicies inserts each result at index 0.
		 */
		final List<AssetReviews.AssetPolicyComplianceResult> results = new ArrayList<AssetReviews.AssetPolicyComplianceResult>();

		Review(long id, int processId) {
			this.id = id;
			this.processId = processId;
		}
	}

	/**
	 * A comment on an asset version: who made it, when, and what it says.
	 */
	public static class StateComment {
		public final String uid;
		/**
		 * Stamped when the comment is made, not when it is shown.
		 */
		public final long time = System.currentTimeMillis();
		public final String text;

		StateComment(String uid, String text) {
			this.uid = uid;
			this.text = text;
		}
	}

	/**
	 * The reviews, by the number of the asset version, the first first.
	 */
	private final Map<Integer, List<Review>> reviews = new HashMap<Integer, List<Review>>();

	/**
	 * The comments on the asset versions (those given with votes too), by the number of the asset
	 * version, the first first: each is kept with its version's current state history, the one state
	 * history the repository keeps.
	 */
	private final Map<Integer, List<StateComment>> comments = new HashMap<Integer, List<StateComment>>();

	/**
	 * Guarded by this object's lock. The first review gets 1, because newReview pre-increments.
	 */
	private long lastReviewId;

	private ReviewManager() {
	}

	public static ReviewManager getInstance() {
		return instance;
	}

	/**
	 * @param asset the asset updated, or null for a new one
	 * @return the review options the user may choose among for the submission (272: store the asset
	 *         as it is, 274: submit it for review): none is offered, the asset is submitted for the
	 *         review of the process that applies to it
	 */
	public int[] getSubmitReviewOptions(ManifestBuilder builder, ResourceGroup group, AssetType type, IUser user,
			IAsset asset) {
		// Null, not an empty array, means no option is offered; callers must allow for null.
		return null;
	}

	/**
	 * @return the text that names a review option (see
	 *         {@link #getSubmitReviewOptions(ManifestBuilder, ResourceGroup, AssetType, IUser, IAsset)})
	 */
	public static String getSubmitReviewOptionDescription(int option) {
		// Example: option 272 reads the message "review_option_272".
		return CoreMessages.getString("review_option_" + option); //$NON-NLS-1$
	}

	/**
	 * @return whether the user may submit the asset for approval: a draft he or she may update, to
	 *         which a review process (built-in or as is) of its community applies
	 */
	public static boolean reviewSubmitForApproval(IUser user, IAsset asset) {
		// Only a draft the user may update qualifies, whatever its process.
		if (!AssetManager.getInstance().canUpdate(user, asset) || asset.getStateId() != State.DRAFT.getId()) {
			return false;
		}
		ProcessInfo process = getInstance().getReviewProcess(sdo(asset));
		return process != null
				&& (process.config.getProcessType() == PROCESS_TYPE_BUILTIN || process.config.getProcessType() == PROCESS_TYPE_ASIS);
	}

	/**
	 * Puts an asset submitted for approval in the first state of its review: the review process that
	 * applies puts it under review (a built-in review, which approves it at once if it has no
	 * reviewers) or takes it as it is (an as-is process); with no such process it stays as it is.
	 * 
	 * @return the asset as it is now
	 */
	public IAsset processInitialState(IAsset asset, IUser user) throws IRepositoryAccess.AssetLockedException {
		// This takes the same lock as castVote, so a submission and a vote on assets never
		// interleave. This manager's own lock is taken inside it, never the other way round.
		synchronized (AssetManager.getInstance()) {
			// The version is read again, so the state change applies to what the repository holds
			// now.
			Asset_sdo stored = stored(asset);
			ProcessInfo process = getReviewProcess(stored);
			if (process != null && process.config.getProcessType() == PROCESS_TYPE_ASIS) {
				// STATES[6] is state 7, "As is".
				changeState(user, stored, STATES[6]);
			} else if (process != null && process.config.getProcessType() == PROCESS_TYPE_BUILTIN) {
				// Any earlier active review ends first, so a version has at most one active
				// review.
				endReview(stored);
				Review review = newReview(stored, process.id);
				// The review is active before evaluate runs. A process whose groups need no votes
				// approves the asset at once.
				review.active = true;
				changeState(user, stored, State.REVIEW);
				evaluate(user, stored, review, process);
			}
			return new RAMAsset(stored);
		}
	}

	/**
	 * Runs the policies that apply when the asset is published.
	 * 
	 * @return true if they refuse the publication: never, as no policy runs on it
	 */
	public boolean reviewPublishAsset(IAsset asset, IUser user) {
		return false;
	}

	/**
	 * @return a new instance of each custom review process the repository has as an extension; one
	 *         that cannot be made is left out (and logged)
	 */
	public CustomReviewProcess[] createCustomReviewProcesses() {
		List<CustomReviewProcess> processes = new ArrayList<CustomReviewProcess>();
		for (ExtensionPoint extensionPoint : ExtensionManager.getInstance().getExtensionPoints(
				com.ibm.ram.repository.sdo.ExtensionPointKind.CUSTOM_REVIEW_LITERAL)) {
			try {
				CustomReviewProcess process = ExtensionManager.getInstance().createInstance(extensionPoint, CustomReviewProcess.class);
				// The extension id is the extension point's number as a decimal string.
				com.ibm.ram.extension.CustomReviewProcessAccessor.setExtensionID(process, String.valueOf(extensionPoint.getId()));
				processes.add(process);
			} catch (Exception e) {
				LOGGER.error("The custom review process " + extensionPoint.getConfiguration() + " could not be made", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return processes.toArray(new CustomReviewProcess[processes.size()]);
	}

	/**
	 * @return the reasons the asset could not be approved: none, as the review processes validate
	 *         nothing beyond what a submission is validated for
	 */
	public Message[] getValidationMessages(IAsset asset) {
		// Null, not an empty array, means no messages.
		return null;
	}

	/**
	 * The states of the review processes, by their number less one: Draft, Plan review, Review,
	 * Evaluate review, Approved, Retired, As is and Archived.
	 */
	private static final State[] STATES = new State[] { State.DRAFT, new State(2), State.REVIEW, new State(4),
			State.APPROVED, new State(6), new State(7), new State(8) };

	/**
	 * The names the states have in the lifecycle workflow of the review processes (the legacy
	 * workflow), by their number less one; the state icons are found by them.
	 */
	private static final String[] STATE_IDENTIFIERS = new String[] { "Draft", "Plan review", "Review", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"Evaluate review", "Approved", "Retired", "As is", "Archived" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * @param name the name shown for a state, or its name in the legacy workflow (in any case)
	 * @return the state, or null if no state has the name
	 */
	public static State getStateNamed(String name) {
		for (int i = 0; i < STATES.length; i++) {
			// The shown name is read from "asset_state_<number>", e.g. "asset_state_3". Both names
			// match in any case.
			if (CoreMessages.getString("asset_state_" + STATES[i].getId()).equalsIgnoreCase(name) //$NON-NLS-1$
					|| STATE_IDENTIFIERS[i].equalsIgnoreCase(name)) {
				return STATES[i];
			}
		}
		return null;
	}

	// --- the processes that apply to an asset

	/**
	 * A process of a community with its configuration.
	 */
	private static class ProcessInfo {
		final int id;
		final ReviewConfiguration config;

		ProcessInfo(int id, ReviewConfiguration config) {
			this.id = id;
			this.config = config;
		}
	}

	private static Asset_sdo sdo(IAsset asset) {
		return ((IInternalAsset) asset).getAssetSDO();
	}

	/**
	 * @return the asset version as the repository holds it now
	 * @throws IRepositoryAccess.AssetLockedException if it is no longer there
	 */
	private static Asset_sdo stored(IAsset asset) throws IRepositoryAccess.AssetLockedException {
		try {
			// The first version for the number is taken. A version that is gone is reported as
			// locked, so callers handle one exception.
			return IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new IRepositoryAccess.AssetLockedException(e.getMessage());
		}
	}

	/**
	 * @return the configurations of the community's processes, in their order
	 */
	private static List<ProcessInfo> getProcesses(ResourceGroup group) {
		List<ProcessInfo> found = new ArrayList<ProcessInfo>();
		for (ReviewProcess process : IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(group).getReviewProcesses()) {
			HashMap map = Utilities.decodeXML(process.getReviewInfoXML());
			// Stored processes whose XML is not a review configuration are skipped.
			if (ReviewConfiguration.isReviewConfigurationXML(map)) {
				found.add(new ProcessInfo(process.getId(), ReviewConfiguration.create(map)));
			}
		}
		return found;
	}

	/**
	 * @return the processes of the asset's community that apply to it, in their order
	 */
	private static List<ProcessInfo> getApplyingProcesses(Asset_sdo asset) {
		List<ProcessInfo> found = new ArrayList<ProcessInfo>();
		ResourceGroup group;
		try {
			group = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(asset.getResourceGroupId()).getResourceGroups()
					.get(0);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			// An asset in no community has no process.
			return found; // in no community
		}
		AssetType type = new RAMAsset(asset).getType();
		Set<String> categories = getCategoryKeys(asset.getManifest());
		for (ProcessInfo process : getProcesses(group)) {
			// An asset with no type is matched with a null type URI.
			if (process.config.appliesTo(type == null ? null : type.getURI(), categories)) {
				found.add(process);
			}
		}
		return found;
	}

	/**
	 * @return the keys of the asset's categories and of the categories above them (see
	 *         {@link ReviewConfiguration#getCategoryKey(NodeDescriptor)})
	 */
	private static Set<String> getCategoryKeys(com.ibm.ram.defaultprofile.Asset manifest) {
		Set<String> keys = new HashSet<String>();
		if (manifest.getClassification() != null) {
			for (DescriptorGroup group : manifest.getClassification().getDescriptorGroup()) {
				if (!ManifestAccessor.isStandardDescriptorGroup(group.getName())) {
					for (NodeDescriptor node : group.getNodeDescriptor()) {
						// Each category and all categories above it are keys, so a process set on
						// a parent category applies to assets in its children.
						for (NodeDescriptor n = node; n != null; n = n.getGeneral()) {
							keys.add(ReviewConfiguration.getCategoryKey(n));
						}
					}
				}
			}
		}
		return keys;
	}

	/**
	 * @return the first review process (not a policy process) that applies to the asset, or null
	 */
	private ProcessInfo getReviewProcess(Asset_sdo asset) {
		for (ProcessInfo process : getApplyingProcesses(asset)) {
			// Policy processes are passed over. Only the first applying review process counts,
			// even if later ones also apply.
			if (process.config.getProcessType() != PROCESS_TYPE_POLICY) {
				return process;
			}
		}
		return null;
	}

	/**
	 * @param group the community, or null
	 * @return true if the first review process (not a policy process) of the community that applies
	 *         to an asset of the type with the manifest's categories is a built-in review
	 */
	static boolean isSubjectToBuiltInReview(ManifestAccessor manifest, ResourceGroup group, AssetType type) {
		if (group == null) {
			return false;
		}
		Set<String> categories = getCategoryKeys(manifest.getManifest());
		for (ProcessInfo process : getProcesses(group)) {
			if (process.config.getProcessType() != PROCESS_TYPE_POLICY
					&& process.config.appliesTo(type == null ? null : type.getURI(), categories)) {
				// This returns at the first applying review process, so a built-in process later
				// in the order does not count.
				return process.config.getProcessType() == PROCESS_TYPE_BUILTIN;
			}
		}
		return false;
	}

	// --- reviews, votes and policies

	private synchronized Review newReview(Asset_sdo asset, int processId) {
		Integer key = Integer.valueOf(asset.getId());
		List<Review> held = reviews.get(key);
		if (held == null) {
			held = new ArrayList<Review>();
			reviews.put(key, held);
		}
		Review review = new Review(++lastReviewId, processId);
		held.add(review);
		return review;
	}

	/**
	 * @return the review the asset is under, or null
	 */
	private synchronized Review getActiveReview(Asset_sdo asset) {
		List<Review> held = reviews.get(Integer.valueOf(asset.getId()));
		// Returns the first active review. processInitialState keeps at most one active.
		for (int i = 0; held != null && i < held.size(); i++) {
			if (held.get(i).active) {
				return held.get(i);
			}
		}
		return null;
	}

	/**
	 * Ends the review the asset is under, if any.
	 */
	private void endReview(Asset_sdo asset) {
		Review review = getActiveReview(asset);
		if (review != null) {
			review.active = false;
		}
	}

	private static void changeState(IUser user, Asset_sdo asset, State state) {
		asset.setState(state);
		recordStateChange(user, asset);
	}

	private static void recordStateChange(IUser user, Asset_sdo asset) {
		State state = asset.getState();
		ActivityManager.getInstance().recordStateChange(user, asset, CoreMessages.getString("asset_state_" + state.getId()), //$NON-NLS-1$
				"/" + STATE_IDENTIFIERS[state.getId() - 1]); //$NON-NLS-1$
	}

	/**
	 * Records that an administrator put the asset in its state without its review: the review it was
	 * under, if any, ends.
	 */
	public void stateForced(IUser user, Asset_sdo asset) {
		// The review ends first, so the asset is no longer reported as under review once its
		// forced state is recorded.
		endReview(asset);
		recordStateChange(user, asset);
	}

	/**
	 * Runs the policies of the processes that apply to the asset and run their policies on
	 * submission. The results are kept with a review of the asset by each such process.
	 */
	public void assetSubmitted(IUser user, IAsset asset) {
		for (ProcessInfo process : getApplyingProcesses(sdo(asset))) {
			// Each process that runs policies on submission and has at least one policy gets a new
			// inactive review, kept only to hold the results.
			if (process.config.isRunPolicies(ReviewConfiguration.EVENT_SUBMIT) && process.config.getPolicies().length > 0) {
				runPolicies(user, asset, process, newReview(sdo(asset), process.id));
			}
		}
	}

	/**
	 * Runs the process's policies on the asset and keeps their results with the review; each result
	 * is recorded as an activity on the asset too.
	 */
	private void runPolicies(IUser user, IAsset asset, ProcessInfo process, Review review) {
		String base = RestUtils.getServerBaseURL();
		// The asset is made into its REST form once, against the server's base URL, and every
		// policy gets that same object.
		com.ibm.ram.internal.jaxb.Asset pojo = RestUtils.getAsset(asset, RestUtils.getUser(user, base),
				AssetPropOptions.FULL, base);
		for (Policy policy : process.config.getPolicies()) {
			// Only asset policies are run; any other kind of policy is skipped.
			if (policy instanceof AssetPolicy) {
				Map<String, String> parameters = (Map<String, String>) process.config.getPolicyConfigs().get(policy.getID());
				Result result = PolicyManager.SOLE_INSTANCE.runPolicy((AssetPolicy) policy,
						parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters), pojo);
				synchronized (this) {
					// Inserted at 0 so the latest result comes first.
					review.results.add(0, new AssetReviews.AssetPolicyComplianceResult(new Timestamp(System.currentTimeMillis()),
							result));
				}
				ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_POLICY_COMPLIANCE_RESULTS, user,
						sdo(asset), java.text.MessageFormat.format(CoreMessages.getString("policy_result_" + result.getReturnCode()), //$NON-NLS-1$
								policy.getName(null), result.getMessage()));
			}
		}
	}

	/**
	 * Casts the user's vote on the asset under review (a later vote of the same reviewer replaces
	 * the earlier one), then approves the asset or sends it back to draft if the votes decide it.
	 * The vote is recorded as an activity on the asset, with the comment, which is kept with the
	 * asset's current state history too.
	 * 
	 * @param approve true to approve the asset, false to reject it
	 * @param comment what the reviewer says, or null
	 * @return the asset as it is now
	 * @throws IllegalStateException if the asset is not under review
	 * @throws RAMAssetEntitlementException if the user is not one of its reviewers
	 */
	public IAsset castVote(IUser user, IAsset asset, boolean approve, String comment)
			throws IRepositoryAccess.AssetLockedException {
		synchronized (AssetManager.getInstance()) {
			Asset_sdo stored = stored(asset);
			Review review = getActiveReview(stored);
			if (review == null) {
				throw new IllegalStateException("The asset " + asset.getName() + ' ' + asset.getVersion() + " is not under review"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The process must still apply. If the asset's type or categories changed so that it
			// no longer applies, no one can vote.
			ProcessInfo process = getProcess(stored, review.processId);
			if (process == null || !isReviewer(user, process)) {
				throw new RAMAssetEntitlementException(user.getUid(), 0, "User " + user.getUid() //$NON-NLS-1$
						+ " is not a reviewer of the asset " + asset.getName() + ' ' + asset.getVersion(), asset); //$NON-NLS-1$
			}
			synchronized (this) {
				// A later vote of the same reviewer replaces the earlier one.
				review.votes.put(user.getUid(), Boolean.valueOf(approve));
			}
			if (comment != null) {
				// The comment is kept before the votes are evaluated, so it stays with this
				// review's history even if the asset leaves review.
				addComment(user, asset, comment);
			}
			ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_REVIEWER_REVIEW, user, stored,
					java.text.MessageFormat.format(CoreMessages.getString(approve ? "review_vote_approve" : "review_vote_reject"), //$NON-NLS-1$ //$NON-NLS-2$
							comment == null ? "" : comment)); //$NON-NLS-1$
			evaluate(user, stored, review, process);
			return new RAMAsset(stored);
		}
	}

	/**
	 * @return the process of the asset's community with the number, if it still applies to the
	 *         asset; else null
	 */
	private static ProcessInfo getProcess(Asset_sdo asset, int processId) {
		for (ProcessInfo process : getApplyingProcesses(asset)) {
			if (process.id == processId) {
				return process;
			}
		}
		return null;
	}

	private static boolean isReviewer(IUser user, ProcessInfo process) {
		// The cast holds only for a user and user group configuration; any other configuration
		// throws a ClassCastException.
		for (AbstractReviewGroup group : ((UserAndUserGroupConfiguration) process.config).getReviewGroups()) {
			for (String uid : group.getReviewerUids()) {
				if (uid.equals(user.getUid())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps the user's comment with the asset's current state history.
	 */
	public synchronized void addComment(IUser user, IAsset asset, String text) {
		Integer key = Integer.valueOf(sdo(asset).getId());
		if (!comments.containsKey(key)) {
			comments.put(key, new ArrayList<StateComment>());
		}
		comments.get(key).add(new StateComment(user.getUid(), text));
	}

	/**
	 * @return the comments kept with the asset's current state history, the first first
	 */
	public synchronized List<StateComment> getComments(IAsset asset) {
		List<StateComment> held = comments.get(Integer.valueOf(sdo(asset).getId()));
		// A copy is returned, so callers can iterate it outside the lock and cannot change what is
		// kept.
		return held == null ? new ArrayList<StateComment>() : new ArrayList<StateComment>(held);
	}

	/**
	 * Approves the asset under review once each group of reviewers approved it with as many votes as
	 * it must; sends it back to draft once a group can no longer.
	 */
	private void evaluate(IUser user, Asset_sdo asset, Review review, ProcessInfo process) {
		// Starts true: a process with no review groups approves the asset at once.
		boolean approved = true;
		boolean rejected = false;
		synchronized (this) {
			for (AbstractReviewGroup group : ((UserAndUserGroupConfiguration) process.config).getReviewGroups()) {
				String[] uids = group.getReviewerUids();
				int approvals = 0;
				int rejections = 0;
				for (String uid : uids) {
					// Votes of users outside the group are ignored for that group.
					Boolean vote = review.votes.get(uid);
					if (vote != null) {
						if (vote.booleanValue()) {
							approvals++;
						} else {
							rejections++;
						}
					}
				}
				// Example: a group of 5 needing 3 approves with 3 approvals. It rejects at 3
				// rejections, because then at most 2 can approve.
				approved &= approvals >= group.getRequiredApprovals();
				// A group needing more approvals than it has reviewers rejects with no votes at
				// all, since 0 > a negative number.
				rejected |= rejections > uids.length - group.getRequiredApprovals();
			}
			// approved needs every group while rejected needs only one, so a rejecting group wins
			// over the others' approvals.
			if (rejected || approved) {
				// The review ends under this lock, before the state changes and before any policy
				// runs.
				review.active = false;
			}
		}
		if (rejected) {
			changeState(user, asset, State.DRAFT);
		} else if (approved) {
			changeState(user, asset, State.APPROVED);
			if (process.config.getHasExpirationDate()) {
				setExpirationDate(user, asset, process.config);
			}
			if (process.config.isRunPolicies(ReviewConfiguration.EVENT_APPROVE)) {
				// The approval policies run on the asset in its new state, and their results join
				// this review's results.
				runPolicies(user, new RAMAsset(asset), process, review);
			}
		}
	}

	/**
	 * Gives the approved asset the date it expires (a metric record of type 150, as the asset's
	 * general details page keeps it): the process's time from now.
	 */
	private static void setExpirationDate(IUser user, Asset_sdo asset, ReviewConfiguration config) {
		Calendar expires = Calendar.getInstance();
		// Example: field MONTH and amount 6 give six months from now.
		expires.add(config.getExpirationCalendarField(), config.getExpirationCalendarAmount());
		Timestamp timestamp = new Timestamp(expires.getTimeInMillis());
		long now = System.currentTimeMillis();
		ClosableIterator<IRepositoryAccess.MetricsQueryResult> itr = IRepositoryAccess.FACTORY.getInstance()
				.getMetricsQueryIterator(null, null, asset.getId(), false,
						new int[] { ActivityTypes.METRIC_TYPE_ASSET_EXPIRATION });
		try {
			// An existing expiration record is updated, not added again. Only the first one found
			// is changed.
			if (itr.hasNext()) {
				ActivityManager.UpdateMetricFields fields = new ActivityManager.UpdateMetricFields(itr.next().getMetricId());
				fields.setTimestamp(timestamp);
				fields.setUser(user);
				// The number data holds the time the date was set, in milliseconds.
				fields.setNumberData(now);
				ActivityManager.getInstance().updateActivity(fields);
				return;
			}
		} finally {
			// The iterator is closed before any new record is written.
			itr.close();
		}
		ActivityManager.getInstance().recordActivitySDO(ActivityTypes.METRIC_TYPE_ASSET_EXPIRATION, timestamp, asset,
				((IInternalUser) user).getDBUser(), now, null, null);
	}

	/**
	 * Retires the assets whose expiration date (see
	 * {@link #setExpirationDate(IUser, Asset_sdo, ReviewConfiguration)}) has passed; retired and
	 * archived assets stay as they are. An asset that cannot be changed now is passed over.
	 * 
	 * @param user the administrator
	 */
	public void expireOldAssets(IUser user) {
		// Only an administrator of the console group may expire assets; anyone else gets an
		// exception.
		user.assertEntitled(com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup(),
				com.ibm.ram.repository.sdo.Entitlement.ADMIN_LITERAL);
		// STATES[5] is state 6, Retired; STATES[7] below is state 8, Archived.
		State retired = STATES[5];
		Timestamp now = new Timestamp(System.currentTimeMillis());
		IRepositoryAccess access = IRepositoryAccess.FACTORY.getInstance();
		for (Asset_sdo stored : access.getAllAssets().getAssets()) {
			int state = stored.getState().getId();
			if (state == retired.getId() || state == STATES[7].getId()) {
				continue;
			}
			// The query is bounded by now, so it finds the asset only once its expiration date has
			// passed.
			ClosableIterator<IRepositoryAccess.MetricsQueryResult> itr = access.getMetricsQueryIterator(null, now,
					stored.getId(), false, new int[] { ActivityTypes.METRIC_TYPE_ASSET_EXPIRATION });
			try {
				if (!itr.hasNext()) {
					continue;
				}
			} finally {
				// The iterator is closed before the state changes.
				itr.close();
			}
			try {
				AssetManager.getInstance().forceStateChange(user, new RAMAsset(stored), retired);
				LOGGER.info("The asset " + stored.getId() + " expired and was retired"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				LOGGER.warn("The expired asset " + stored.getId() + " cannot be retired now", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * @return the asset versions under review, as the repository holds them now; one that is gone is
	 *         left out
	 */
	public List<IAsset> getAssetsUnderReview() {
		List<Integer> ids = new ArrayList<Integer>();
		// Ids are collected under the lock. The repository is read outside it.
		synchronized (this) {
			for (Map.Entry<Integer, List<Review>> held : reviews.entrySet()) {
				for (Review review : held.getValue()) {
					if (review.active) {
						ids.add(held.getKey());
					}
				}
			}
		}
		List<IAsset> assets = new ArrayList<IAsset>();
		for (Integer id : ids) {
			try {
				assets.add(new RAMAsset(IRepositoryAccess.FACTORY.getInstance().getAssetForId(id.intValue()).getAssets().get(0)));
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				// deleted while under review
			}
		}
		return assets;
	}

	/**
	 * @return true if the asset is under a review the user reviews and he or she has not voted yet
	 */
	public boolean isAwaitingVote(IAsset asset, IUser user) {
		Review review = getActiveReview(sdo(asset));
		// A reviewer who has voted is not awaited, though castVote still lets him or her change
		// the vote.
		if (review == null || review.votes.containsKey(user.getUid())) {
			return false;
		}
		ProcessInfo process = getProcess(sdo(asset), review.processId);
		return process != null && isReviewer(user, process);
	}

	/**
	 * @return true if the asset is under a review whose review board the user is on
	 */
	public boolean isManagedBy(IAsset asset, IUser user) {
		Review review = getActiveReview(sdo(asset));
		if (review == null) {
			return false;
		}
		ProcessInfo process = getProcess(sdo(asset), review.processId);
		return process != null && process.config.getReviewBoardUids().contains(user.getUid());
	}

	/**
	 * @return the reviews the asset has been through, with the results of the policies run
	 */
	public synchronized AssetReviews getAssetReviews(IAsset asset) {
		List<Review> held = reviews.get(Integer.valueOf(sdo(asset).getId()));
		List<AssetReviews.AssetReviewInstance> instances = new ArrayList<AssetReviews.AssetReviewInstance>();
		Map<Long, AssetReviews.AssetPolicyComplianceResult[]> results = new HashMap<Long, AssetReviews.AssetPolicyComplianceResult[]>();
		AssetReviews.AssetReviewInstance current = null;
		for (int i = 0; held != null && i < held.size(); i++) {
			Review review = held.get(i);
			AssetReviews.AssetReviewInstance instance = new AssetReviews.AssetReviewInstance(review.id);
			instances.add(instance);
			// Each review's results are keyed by its id. current stays null if no review is
			// active.
			results.put(Long.valueOf(review.id), review.results.toArray(new AssetReviews.AssetPolicyComplianceResult[review.results
					.size()]));
			if (review.active) {
				current = instance;
			}
		}
		return new AssetReviews(instances, current, results);
	}

	/**
	 * Makes a custom review process of an extension.
	 * 
	 * @param extensionId the number of the custom extension
	 * @param className the process's class
	 * @throws IllegalStateException if the extension is no longer there or its class cannot be made
	 */
	public CustomReviewProcess createExternalReviewProcess(int extensionId, String className) {
		try {
			ExtensionPoint extensionPoint = IRepositoryAccess.FACTORY.getInstance().getExtensionPoint(extensionId)
					.getExtensionPoints().get(0);
			// The class name must equal the extension's configuration exactly.
			if (!extensionPoint.getConfiguration().equals(className)) {
				throw new IllegalStateException("The extension " + extensionId + " is not the class " + className); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return ExtensionManager.getInstance().createInstance(extensionPoint, CustomReviewProcess.class);
		} catch (Exception e) {
			LOGGER.error("The custom review process " + className + " could not be made", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
