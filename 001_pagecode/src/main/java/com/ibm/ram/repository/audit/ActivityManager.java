package com.ibm.ram.repository.audit;

import com.ibm.ram.common.util.CSVExporter;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Records the activities of the repository's users and reads them back for the audit, the users'
 * dashboards and the repository's metrics. The records are held in memory while the server runs.
 * The names and descriptions of the activity types are the core messages
 * <code>activity.name_&lt;type&gt;</code> and <code>activity.description_&lt;type&gt;</code>.
 */
public class ActivityManager {

	/**
	 * The search type under a short name, for this package.
	 */
	static final int SEARCH = ActivityTypes.METRIC_TYPE_SEARCH;

	/**
	 * How many activities a user's dashboard shows.
	 */
	public static final int DEFAULT_MY_ACTIVITIES = 10;

	/**
	 * The activity types an administrator may audit: the ones recorded.
	 */
	public static final int[] AUDIT_ACTIVITIES = new int[] { ActivityTypes.METRIC_TYPE_SEARCH,
			ActivityTypes.METRIC_TYPE_ASSET_DOWNLOAD, ActivityTypes.METRIC_TYPE_ARTIFACT_BROWSE,
			ActivityTypes.METRIC_TYPE_ASSET_SUBSCRIPTION_CREATE, ActivityTypes.METRIC_TYPE_SUBMIT_ASSET,
			ActivityTypes.METRIC_TYPE_UPDATE, ActivityTypes.METRIC_TYPE_ASSET_NEW_VERSION,
			ActivityTypes.METRIC_TYPE_DELETE_ASSET, ActivityTypes.METRIC_TYPE_STATE_CHANGE,
			ActivityTypes.METRIC_TYPE_POLICY_COMPLIANCE_RESULTS, ActivityTypes.METRIC_TYPE_REVIEWER_REVIEW };

	/**
	 * The most activities an audit result holds.
	 */
	public static final int MAX_AUDIT_RESULTS = 1000;

	/**
	 * One manager holds every activity the server records.
	 */
	private static final ActivityManager instance = new ActivityManager();

	/**
	 * The activities recorded, oldest first.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	public String getActivityName(int type) {
		return getActivityName(type, null);
	}

	/**
	 * @param locale the language, or null for the session's
	 */
	public String getActivityName(int type, Locale locale) {
		// A type with no name message is named by its number: with no "activity.name_5", the name
		// is "5".
		return CoreMessages.getStringWithDefault("activity.name_" + type, String.valueOf(type), locale); //$NON-NLS-1$
	}

	public String getActivityDescription(int type) {
		return getActivityDescription(type, null);
	}

	/**
	 * @param locale the language, or null for the session's
	 */
	public String getActivityDescription(int type, Locale locale) {
		// A type with no description message has the description "".
		return CoreMessages.getStringWithDefault("activity.description_" + type, "", locale); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IUserInformation information(IUser user) {
		// Anonymous users, and users with no information, are recorded as null, so an activity's
		// user may be null.
		return user instanceof IUserInformation && !user.isAnonymous() ? (IUserInformation) user : null;
	}

	private long nextId() {
		// Ids are positions in the list counted from 1, so the first activity gets 1. This holds
		// only while activities are never removed and ids are taken under the lock.
		return activities.size() + 1;
	}

	/**
	 * Records an activity on an asset version.
	 * 
	 * @param type the activity's type (ActivityTypes)
	 * @param user who did it
	 */
	public synchronized void recordAssetActivity(int type, IUser user, Asset_sdo asset) {
		// An activity of the new version type gets its own class; every other type gets a plain
		// Activity.
		Activity activity = type == ActivityTypes.METRIC_TYPE_ASSET_NEW_VERSION ? new AssetCreateVersionActivity(nextId(),
				type, now(), information(user)) : new Activity(nextId(), type, now(), information(user));
		add(activity, asset);
	}

	/**
	 * Records an activity on an asset version, with what it was about.
	 * 
	 * @param type the activity's type (ActivityTypes)
	 * @param user who did it
	 * @param description what it was about
	 */
	public synchronized void recordAssetActivity(int type, IUser user, Asset_sdo asset, String description) {
		// The description given replaces the type's description when the activity is shown.
		Activity activity = new Activity(nextId(), type, now(), information(user));
		activity.setDescription(description);
		add(activity, asset);
	}

	/**
	 * Records a change of the state of an asset version (to the state it is in).
	 * 
	 * @param toState the name shown for the state
	 * @param toStateId the state's identifier in its lifecycle workflow, "workflow/state" (an empty
	 *            workflow for the workflow of the review processes)
	 */
	public synchronized void recordStateChange(IUser user, Asset_sdo asset, String toState, String toStateId) {
		add(new AssetStateChangeActivity(nextId(), ActivityTypes.METRIC_TYPE_STATE_CHANGE, now(), information(user), toState,
				toStateId), asset);
	}

	/**
	 * Records an update of an asset version.
	 * 
	 * @param changedMap the sections that changed (AssetUpdateActivity's bits)
	 */
	public synchronized void recordAssetUpdate(IUser user, Asset_sdo asset, long changedMap) {
		add(new AssetUpdateActivity(nextId(), ActivityTypes.METRIC_TYPE_UPDATE, now(), information(user), changedMap), asset);
	}

	private void add(Activity activity, Asset_sdo asset) {
		// The asset's identity is copied now, so the activity still names the version after the
		// asset is deleted; asset must not be null.
		activity.setAsset(asset.getId(), asset.getManifest().getId(), asset.getManifest().getVersion(), asset
				.getManifest().getName());
		// Appending keeps the list oldest first, which getActivities relies on when it reads
		// backwards.
		activities.add(activity);
	}

	/**
	 * Records an activity on no asset.
	 * 
	 * @param type the activity's type (ActivityTypes)
	 * @param user who did it
	 * @param description what it was about, or null
	 */
	public synchronized void recordActivity(int type, IUser user, String description) {
		Activity activity = new Activity(nextId(), type, now(), information(user));
		activity.setDescription(description);
		// No asset is set, so the asset fields stay 0 or null.
		activities.add(activity);
	}

	/**
	 * Records a search.
	 * 
	 * @param searchTerms the text searched for, or null
	 * @param facets the facet items selected, each as "facet,item"; null for none
	 */
	public synchronized void recordSearch(IUser user, String searchTerms, String[] facets) {
		// The search activity sets its own type.
		activities.add(new SearchActivity(nextId(), now(), information(user), searchTerms, facets));
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * @param types the types, or null for all
	 * @param from the earliest time, or null
	 * @param to the latest time, or null
	 * @return the activities recorded, newest first
	 */
	public synchronized List<Activity> getActivities(int[] types, Timestamp from, Timestamp to) {
		List<Activity> found = new ArrayList<Activity>();
		// Reading from the end gives the newest first.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			// Both bounds are inclusive: an activity at exactly from or to is kept.
			if (isOfType(activity, types) && (from == null || !activity.getTimestamp().before(from))
					&& (to == null || !activity.getTimestamp().after(to))) {
				found.add(activity);
			}
		}
		return found;
	}

	private static boolean isOfType(Activity activity, int[] types) {
		// null matches every type; an empty array matches none.
		if (types == null) {
			return true;
		}
		for (int type : types) {
			if (activity.getActivityTypeId() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param user the user asking
	 * @param from the earliest time, or null
	 * @param to the latest time, or null
	 * @param subject the user whose activities are asked for
	 * @param max the most activities to hand out
	 * @return the subject's activities, newest first
	 */
	public IActivity[] getActivityAudit(IUser user, Timestamp from, Timestamp to, IUser subject, int max) {
		// getActivities copies the matches under the lock, so this loop runs over a copy without
		// holding it.
		List<IActivity> found = new ArrayList<IActivity>();
		for (Activity activity : getActivities(null, from, to)) {
			// The check comes before adding, so a max of 0 gives none; a negative max never equals
			// the size, so it sets no limit.
			if (found.size() == max) {
				break;
			}
			// Activities with no user never match.
			if (activity.getUser() != null && activity.getUser().getUid().equals(subject.getUid())) {
				found.add(activity);
			}
		}
		return found.toArray(new IActivity[found.size()]);
	}

	/**
	 * @param user the user asking
	 * @param from the earliest time, or null
	 * @param to the latest time, or null
	 * @param types the types of the activities asked for
	 * @return the activities of those types on the asset version, newest first
	 */
	public IAssetActivity[] getActivityAudit(IUser user, Timestamp from, Timestamp to, IAsset asset, int[] types) {
		// The asset must be an IInternalAsset, else the cast throws ClassCastException.
		int assetDbId = ((IInternalAsset) asset).getAssetSDO().getId();
		List<IAssetActivity> found = new ArrayList<IAssetActivity>();
		for (final Activity activity : getActivities(types, from, to)) {
			// Activities on no asset have the number 0, so they never match an asset with another
			// number.
			if (activity.getAssetDbId() == assetDbId) {
				// Only the time of each matching activity is handed out.
				found.add(new IAssetActivity() {
					public Timestamp getTimestamp() {
						return activity.getTimestamp();
					}
				});
			}
		}
		return found.toArray(new IAssetActivity[found.size()]);
	}

	/**
	 * The fields of a record of the repository's metrics to change; the fields not set stay as they
	 * are.
	 */
	public static class UpdateMetricFields {

		private final long metricId;
		private Timestamp timestamp;
		/**
		 * The boxed fields are null until set; null fields are passed on as they are.
		 */
		private Integer userDbId;
		private Long numberData;

		/**
		 * @param metricId the number of the record
		 */
		public UpdateMetricFields(long metricId) {
			this.metricId = metricId;
		}

		public void setTimestamp(Timestamp timestamp) {
			this.timestamp = timestamp;
		}

		public void setUser(IUser user) {
			// The user must be an IInternalUser, else the cast throws ClassCastException.
			this.userDbId = Integer.valueOf(((IInternalUser) user).getDBUserId());
		}

		public void setNumberData(long numberData) {
			this.numberData = Long.valueOf(numberData);
		}
	}

	/**
	 * Records a value of an asset in the repository's metrics (see
	 * {@link IRepositoryAccess#getMetricsQueryIterator(java.util.Date, java.util.Date, int, boolean, int[])}),
	 * such as the date the asset expires (type 150, the date as the time).
	 * 
	 * @param type the record's type (ActivityTypes)
	 * @param user who recorded it
	 * @param numberData a number the record keeps
	 * @param data a text the record keeps, or null
	 * @param detail a further text, or null; a record keeps one text only, so it is not kept
	 */
	public void recordActivitySDO(int type, Timestamp timestamp, Asset_sdo asset, User user, long numberData,
			String data, String detail) {
		// asset and user must not be null.
		IRepositoryAccess.FACTORY.getInstance().addMetric(type, timestamp, asset.getId(), user.getId(), numberData, data);
	}

	/**
	 * Changes a record of the repository's metrics.
	 */
	public void updateActivity(UpdateMetricFields fields) {
		IRepositoryAccess.FACTORY.getInstance().updateMetric(fields.metricId, fields.timestamp, fields.userDbId,
				fields.numberData);
	}

	/**
	 * @param user the administrator asking
	 * @param types the types of the activities asked for
	 * @return the activities of those types in the time, newest first, at most
	 *         {@link #MAX_AUDIT_RESULTS}
	 */
	public ActivityAuditResult getActivityAuditResult(IUser user, Timestamp from, Timestamp to, int[] types) {
		List<Activity> found = getActivities(types, from, to);
		// At most MAX_AUDIT_RESULTS are held, the newest; the count keeps the full number: with
		// 1500 found, 1000 are held and the count is 1500.
		List<Activity> held = found.size() > MAX_AUDIT_RESULTS ? found.subList(0, MAX_AUDIT_RESULTS) : found;
		// toArray copies the held view, so the result does not depend on the list found.
		return new ActivityAuditResult(held.toArray(new IActivity[held.size()]), found.size());
	}

	/**
	 * Writes the activities of those types in the time, newest first, as CSV records: action,
	 * target, user, description, date.
	 * 
	 * @return the writer written to
	 */
	public Writer writeActivityAudit(IUser user, Timestamp from, Timestamp to, int[] types, PrintWriter out,
			CSVExporter exporter) {
		// The dates are written in English in the short style, whatever the server's language.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH);
		try {
			for (Activity activity : getActivities(types, from, to)) {
				// Names and descriptions come in the session's language; a missing target, user or
				// description is written as "".
				exporter.formatRecord(out, new String[] { activity.getName(),
						activity.getTarget() == null ? "" : activity.getTarget(), //$NON-NLS-1$
						activity.getUser() == null ? "" : activity.getUser().getName(), //$NON-NLS-1$
						activity.getDescription() == null ? "" : activity.getDescription(), //$NON-NLS-1$
						format.format(activity.getTimestamp()) });
			}
		} catch (IOException e) {
			// a print writer throws none
		}
		return out;
	}
}
