package com.ibm.ram.repository.metrics;

import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.util.FacetComparators;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.data.FacetSelectionSO;
import com.ibm.ram.internal.common.data.SearchNode;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.audit.Activity;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.audit.SearchActivity;
import com.ibm.ram.repository.security.IUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The repository's metrics, counted from the activities recorded ({@link ActivityManager}) and from
 * the stored assets: downloads, artifact browses, subscriptions, searches and the assets opened from
 * their results, sign-ins, and the assets by community, type and state.
 * <p>
 * A date range is "week", "month", "quarter" or "year": the time up to now.
 */
public class RepositoryMetricsManager {

	/**
	 * The count the asset metrics are sorted by.
	 */
	public enum SortCategory {
		/** the whole asset downloaded */
		DOWNLOADS,
		/** an artifact of the asset downloaded or viewed */
		ARTIFACT_BROWSE,
		/** a subscription to the asset */
		SUBSCRIPTIONS
	}

	/**
	 * The time the asset metrics count over, up to now.
	 */
	public enum SortRange {
		/**
		 * The order is used by position, as the range numbers 0 to 3 of getStart; reordering
		 * changes the ranges counted.
		 */
		WEEK, MONTH, QUARTER, YEAR
	}

	/**
	 * The searches made with the same terms and facet items, and how often.
	 */
	public static class RepositorySearchMetrics {
		private final String searchTerms;
		private final String[] facets;
		private long searchCount;
		private long searchViewCount;

		RepositorySearchMetrics(String searchTerms, String[] facets) {
			this.searchTerms = searchTerms;
			this.facets = facets;
		}

		/**
		 * @return the text searched for, or null
		 */
		public String getSearchTerms() {
			return searchTerms;
		}

		/**
		 * @return the facet items selected, each as "facet,item"; null for none
		 */
		public String[] getFacets() {
			return facets;
		}

		public long getSearchCount() {
			return searchCount;
		}

		/**
		 * @return how often an asset was opened from the search's results
		 */
		public long getSearchViewCount() {
			return searchViewCount;
		}
	}

	/**
	 * The position is the range number passed to getStart(int); it must match the order of
	 * SortRange.
	 */
	private static final String[] DATE_RANGES = new String[] { "week", "month", "quarter", "year" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final RepositoryMetricsManager instance = new RepositoryMetricsManager();

	private RepositoryMetricsManager() {
	}

	public static RepositoryMetricsManager getInstance() {
		return instance;
	}

	/**
	 * @param range 0 (week) to 3 (year)
	 * @return the start of the range: that long before now
	 */
	private static Timestamp getStart(int range) {
		Calendar start = new GregorianCalendar();
		// Months are added on the calendar: a month before the 31st of a month lands on the last
		// day of a shorter month.
		switch (range) {
		case 0:
			start.add(Calendar.DAY_OF_YEAR, -7);
			break;
		case 1:
			start.add(Calendar.MONTH, -1);
			break;
		case 2:
			start.add(Calendar.MONTH, -3);
			break;
		// Every number above 2 counts as a year.
		default:
			start.add(Calendar.YEAR, -1);
		}
		return new Timestamp(start.getTimeInMillis());
	}

	/**
	 * @return the start of the date range; a week before now for an unknown one
	 */
	private static Timestamp getStart(String dateRange) {
		int range = Arrays.asList(DATE_RANGES).indexOf(dateRange);
		// An unknown or null range gives -1 from indexOf, and so a week.
		return getStart(range < 0 ? 0 : range);
	}

	private static long count(int type, String dateRange) {
		return ActivityManager.getInstance().getActivities(new int[] { type }, getStart(dateRange), null).size();
	}

	/**
	 * @return how many times assets were downloaded in the date range
	 */
	public long getDownloadCount(String dateRange) {
		return count(ActivityTypes.METRIC_TYPE_ASSET_DOWNLOAD, dateRange);
	}

	/**
	 * @return how many subscriptions were made in the date range
	 */
	public long getSubscriptionCount(String dateRange) {
		return count(ActivityTypes.METRIC_TYPE_ASSET_SUBSCRIPTION_CREATE, dateRange);
	}

	/**
	 * @return how many searches were made in the date range
	 */
	public long getSearchCount(String dateRange) {
		return count(ActivityTypes.METRIC_TYPE_SEARCH, dateRange);
	}

	/**
	 * @return the assets counted in the query's time that were downloaded, browsed or subscribed
	 *         to, the highest count of the query's category first
	 */
	public MetricResults getMetrics(MetricsQueryBuilder query) {
		// Assets are keyed by database id. The map keeps the order first seen, which the stable
		// sort below keeps for equal counts.
		Map<Integer, MetricResults.AssetInformation> assets = new LinkedHashMap<Integer, MetricResults.AssetInformation>();
		for (Activity activity : ActivityManager.getInstance().getActivities(
				new int[] { ActivityTypes.METRIC_TYPE_ASSET_DOWNLOAD, ActivityTypes.METRIC_TYPE_ARTIFACT_BROWSE,
						ActivityTypes.METRIC_TYPE_ASSET_SUBSCRIPTION_CREATE }, getStart(query.getSortRange().ordinal()),
				null)) {
			if (activity.getAssetId() == null) {
				continue; // a subscription to a search
			}
			MetricResults.AssetInformation asset = assets.get(Integer.valueOf(activity.getAssetDbId()));
			if (asset == null) {
				asset = new MetricResults.AssetInformation(activity.getTarget());
				assets.put(Integer.valueOf(activity.getAssetDbId()), asset);
			}
			// Each activity type fetched above maps to its count; nothing else reaches this line.
			asset.count(activity.getActivityTypeId() == ActivityTypes.METRIC_TYPE_ASSET_DOWNLOAD ? SortCategory.DOWNLOADS
					: activity.getActivityTypeId() == ActivityTypes.METRIC_TYPE_ARTIFACT_BROWSE ? SortCategory.ARTIFACT_BROWSE
							: SortCategory.SUBSCRIPTIONS);
		}
		List<MetricResults.AssetInformation> sorted = new ArrayList<MetricResults.AssetInformation>(assets.values());
		final SortCategory category = query.getSortCategory();
		Collections.sort(sorted, new Comparator<MetricResults.AssetInformation>() {
			public int compare(MetricResults.AssetInformation a1, MetricResults.AssetInformation a2) {
				// The counts are never negative, so the subtraction cannot overflow; the highest
				// comes first.
				return a2.getCount(category) - a1.getCount(category);
			}
		});
		return new MetricResults(sorted);
	}

	/**
	 * @param sortField "licensesWeek", "licensesMonth", "licensesQuarter" or "licensesYear": the
	 *            sign-in count the users are sorted by
	 * @param sortDirection "desc" for the highest count first, else the lowest
	 * @param offset the position of the first user to hand out
	 * @param maxResults the most users to hand out; negative for all
	 * @return the users who signed in in the last year, with their sign-in counts
	 */
	public UserStatistics getUserStatistics(String sortField, String sortDirection, int offset, int maxResults) {
		// These are the starts of the week, month, quarter and year before now. Only sign-ins of
		// the last year are fetched.
		Timestamp[] starts = new Timestamp[] { getStart(0), getStart(1), getStart(2), getStart(3) };
		Map<String, UserStatistics.UserStatisticInformation> users = new LinkedHashMap<String, UserStatistics.UserStatisticInformation>();
		for (Activity login : ActivityManager.getInstance().getActivities(
				new int[] { ActivityTypes.METRIC_TYPE_USER_LOGGED_IN }, starts[3], null)) {
			if (login.getUser() == null) {
				continue;
			}
			UserStatistics.UserStatisticInformation user = users.get(login.getUser().getUid());
			if (user == null) {
				user = new UserStatistics.UserStatisticInformation(login.getUser().getName());
				users.put(login.getUser().getUid(), user);
			}
			int range = 0;
			// The walk goes outward from the week, giving the narrowest range the sign-in falls
			// in: one 10 days ago is before starts[0] but not starts[1], so it gets range 1.
			while (login.getTimestamp().before(starts[range])) {
				range++;
			}
			user.count(range);
		}
		List<UserStatistics.UserStatisticInformation> sorted = new ArrayList<UserStatistics.UserStatisticInformation>(
				users.values());
		// An unknown sort field gives -1, and so sorting by the week.
		final int range = Math.max(0, Arrays.asList(new String[] { "licensesWeek", "licensesMonth", //$NON-NLS-1$ //$NON-NLS-2$
				"licensesQuarter", "licensesYear" }).indexOf(sortField)); //$NON-NLS-1$ //$NON-NLS-2$
		// Any direction but "desc" sorts the lowest count first.
		final int sign = "desc".equals(sortDirection) ? -1 : 1; //$NON-NLS-1$
		Collections.sort(sorted, new Comparator<UserStatistics.UserStatisticInformation>() {
			public int compare(UserStatistics.UserStatisticInformation u1, UserStatistics.UserStatisticInformation u2) {
				return sign * (u1.getCount(range) - u2.getCount(range));
			}
		});
		// An offset past the end gives an empty page. With 10 users, offset 8 and 5 results, users
		// 8 and 9 are handed out.
		int from = Math.min(offset, sorted.size());
		int to = maxResults < 0 ? sorted.size() : Math.min(sorted.size(), from + maxResults);
		// The page is copied out of the sorted list rather than kept as a view of it.
		return new UserStatistics(new ArrayList<UserStatistics.UserStatisticInformation>(sorted.subList(from, to)));
	}

	/**
	 * @return the searches of the date range, the most made first; the searches counted are all
	 *         recorded, so the counts are exact
	 */
	public List<RepositorySearchMetrics> getApproxRepositorySearchMetrics(IUser user, String dateRange) {
		return getSearchMetrics(getStart(dateRange), null);
	}

	/**
	 * @param from the earliest time, or null
	 * @param to the latest time, or null
	 * @return the searches of the time, the most made first
	 */
	public List<RepositorySearchMetrics> getRepositorySearchMetrics(IUser user, Date from, Date to) {
		return getSearchMetrics(from == null ? null : new Timestamp(from.getTime()), to == null ? null : new Timestamp(to
				.getTime()));
	}

	/**
	 * Records that the user opened the asset from the results of a search.
	 * 
	 * @param search the search, as a search node ("ramSearch:(...)")
	 */
	public void recordSearchView(IUser user, IAsset asset, String search) {
		ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_SEARCH_VIEW, user,
				((IInternalAsset) asset).getAssetSDO(), search);
	}

	/**
	 * @param facets the facet items selected, each as "facet,item"
	 * @return the key of the searches with the terms and facet items
	 */
	private static String key(String searchTerms, List<String> facets) {
		// Terms "java" with facet items "type,Component" give "java\n[type,Component]". The order
		// of the facet items is part of the key, and views are matched by building the same key.
		return searchTerms + '\n' + facets;
	}

	private static List<RepositorySearchMetrics> getSearchMetrics(Timestamp from, Timestamp to) {
		Map<String, RepositorySearchMetrics> searches = new LinkedHashMap<String, RepositorySearchMetrics>();
		for (Activity activity : ActivityManager.getInstance().getActivities(new int[] { ActivityTypes.METRIC_TYPE_SEARCH },
				from, to)) {
			SearchActivity search = (SearchActivity) activity;
			// No facets counts as an empty list, so such a search matches views that selected no
			// facet item.
			String key = key(search.getSearchTerms(), search.getFacets() == null ? Collections.<String> emptyList()
					: Arrays.asList(search.getFacets()));
			RepositorySearchMetrics metrics = searches.get(key);
			if (metrics == null) {
				metrics = new RepositorySearchMetrics(search.getSearchTerms(), search.getFacets());
				searches.put(key, metrics);
			}
			metrics.searchCount++;
		}
		// a view counts for the search of the same terms and facet items (as the search was recorded)
		for (Activity view : ActivityManager.getInstance().getActivities(
				new int[] { ActivityTypes.METRIC_TYPE_SEARCH_VIEW }, from, to)) {
			SearchNode node = new SearchNode(view.getDescription());
			StringBuilder terms = new StringBuilder();
			for (Object text : node.getTextQueries()) {
				if (!UtilitiesCommon.isEmptyString((String) text)) {
					// Terms are joined by single spaces, and none gives null. A view is matched
					// only when its search was recorded with the same joined text.
					terms.append(terms.length() > 0 ? " " : "").append(text); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			List<String> facets = new ArrayList<String>();
			for (Object selection : node.getFacetSelections()) {
				facets.add(((FacetSelectionSO) selection).getFacetName() + ',' + ((FacetSelectionSO) selection).getItem());
			}
			RepositorySearchMetrics metrics = searches.get(key(terms.length() > 0 ? terms.toString() : null, facets));
			// A view whose search is not among those counted in the time is dropped.
			if (metrics != null) {
				metrics.searchViewCount++;
			}
		}
		List<RepositorySearchMetrics> sorted = new ArrayList<RepositorySearchMetrics>(searches.values());
		Collections.sort(sorted, new Comparator<RepositorySearchMetrics>() {
			public int compare(RepositorySearchMetrics s1, RepositorySearchMetrics s2) {
				// Longs are compared rather than subtracted, so large counts cannot overflow; the
				// most made comes first.
				return Long.valueOf(s2.getSearchCount()).compareTo(Long.valueOf(s1.getSearchCount()));
			}
		});
		return sorted;
	}

	/**
	 * @return how many asset versions the user may find
	 */
	public int getNumberOfAssets(IUser user) {
		return AssetManager.getInstance().searchSplashPageResults(user).getTotalMatches();
	}

	/**
	 * @return the communities of the assets the user may find, the most assets first
	 */
	public List<FacetItem> getGroupFacetList(IUser user) {
		return getFacetList(user, FacetConverter.COMMUNITY_FACET_NAME);
	}

	/**
	 * @return the types of the assets the user may find, the most assets first
	 */
	public List<FacetItem> getTypeFacetList(IUser user) {
		return getFacetList(user, FacetConverter.ASSET_TYPE_FACET_NAME);
	}

	/**
	 * @return the states of the assets the user may find, the most assets first
	 */
	public List<FacetItem> getStateFacetList(IUser user) {
		return getFacetList(user, FacetConverter.STATE_FACET_NAME);
	}

	private static List<FacetItem> getFacetList(IUser user, String facetName) {
		Facet facet = AssetManager.getInstance().searchSplashPageResults(user).getFacet(facetName);
		List<FacetItem> items = new ArrayList<FacetItem>();
		// A facet the results lack gives an empty list.
		if (facet != null) {
			// The items are copied, so sorting does not reorder the facet's own list.
			items.addAll(facet.getItems());
			Collections.sort(items, FacetComparators.FACET_ITEM_COUNT_COMPARATOR);
		}
		return items;
	}
}
