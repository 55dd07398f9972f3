/*
 * Backs the repository administration metrics dashboard. It pulls asset, user, search and
 * repository-content metrics from RepositoryMetricsManager for a chosen date range and runs
 * activity audits through ActivityManager. It turns both into canvas markup, inline JavaScript
 * arrays for pie charts, and CSV downloads. Many getters compute once and cache the result in a
 * field, and setDateRange clears the range-dependent caches so the next render queries again. The
 * selected report, the audit results and the audit inputs (dates and selected activity types) are
 * kept in the session map, so a later request such as the CSV export can reuse or repeat the
 * audit. Audit sorting reads the current column and order from UISortHeader each time getAudit is
 * read.
 */
package pagecode.admin.metrics;

import com.ibm.faces.component.UISortHeader;
import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.ram.common.util.CSVExporter;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.audit.ActivityAuditResult;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.audit.IActivity;
import com.ibm.ram.repository.metrics.MetricResults;
import com.ibm.ram.repository.metrics.MetricResults.AssetInformation;
import com.ibm.ram.repository.metrics.MetricsQueryBuilder;
import com.ibm.ram.repository.metrics.RepositoryMetricsManager;
import com.ibm.ram.repository.metrics.RepositoryMetricsManager.RepositorySearchMetrics;
import com.ibm.ram.repository.metrics.UserStatistics;
import com.ibm.ram.repository.metrics.UserStatistics.UserStatisticInformation;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import pagecode.admin.repository.RepositoryAdministrationPageCodeBase;

public class Dashboard extends RepositoryAdministrationPageCodeBase {	
	private static final Logger LOGGER = Logger.getLogger( Dashboard.class );
	
	public Dashboard() {
		super();
	}
	
	/**
	 * Request-parameter and session-map key for the selected report; getReportId checks the
	 * request first, then the session.
	 */
	public static final String REPORT_ID_PARAM = "reportId";
	/**
	 * Report ids compared against getReportId by writeExporter and createExporter to choose which
	 * CSV to write.
	 */
	private final String REPORT_SEARCH = "searchReport";
	private final String REPORT_DOWNLOADS = "downloadsReport";
	private final String REPORT_USERS = "usersReport";
	private final String REPORT_REPOSITORY_CONTENTS = "repositoryContentsReport";
	private final String REPORT_AUDIT = "activityAudit";
	/**
	 * Passing this value to setReportId drops the cached audit results from the session and
	 * selects the audit report.
	 */
	private final String REPORT_AUDIT_RESET = "activityAuditReset";

	/**
	 * Stays null until getDateRange reads the "dateRange" request parameter or falls back to
	 * "week".
	 */
	private String dateRange = null;
	private java.util.Date fromDate;
	private java.util.Date toDate;
	private MetricResults assetActivityMetrics;
	private UserStatistics userActivityMetrics;
	
	private List<RepositorySearchMetrics> searchList;
	
	/**
	 * -1 marks a count not yet fetched. A fetched 0 is cached, because only a negative value
	 * triggers a new query.
	 */
	private long numberOfSearches = -1;
	private long numberOfDownloads = -1;
	private long numberOfSubscriptions = -1;
	
	/**
	 * Counters appended to canvas ids, so each pie key rendered in a table row gets its own id,
	 * e.g. "searches0", then "searches1".
	 */
	private int searchPieKey = 0;
	private int downloadsPieKey = 0;
	private int groupsPieKey = 0;
	private int typesPieKey = 0;
	private int statesPieKey = 0;
	
	private List<MetricMappedFacetItem> mappedGroupList;
	private List<MetricMappedFacetItem> mappedTypeList;
	private List<MetricMappedFacetItem> mappedStateList;

	private TableEntry[] tableEntries;
	private int[] activityTypes;
	private AuditResultsWrapper audit;
	private String reportId;
	private String sort;
	private String sortDirection;
	
	/**
	 * Values of the "s" request parameter that getSort accepts; each one picks the metric used for
	 * ordering, the top-ten cut-off and the chart data.
	 */
	private final String SORT_DOWNLOADS = "downloads";
	private final String SORT_ARTIFACT_BROWSES = "artifactBrowses";
	private final String SORT_SUBSCRIPTIONS = "subscriptions";
	
	private ColumnSort assetNameSort;
	private ColumnSort assetVersionSort;
	/**
	 * Built while the page object is being constructed, so each column's active state is fixed
	 * from getSort at that moment. getSort then caches the "s" parameter, or the downloads
	 * default, in the sort field.
	 */
	private ColumnSort assetDownloadSort = new ColumnSort( SORT_DOWNLOADS, this );
	private ColumnSort assetArtifactBrowseSort = new ColumnSort( SORT_ARTIFACT_BROWSES, this );
	private ColumnSort assetSubscriptionSort = new ColumnSort( SORT_SUBSCRIPTIONS, this );
	
	/**
	 * Session key under which getAudit keeps the AuditResultsWrapper between requests.
	 */
	public static final String RESULT_KEY = "auditResults";
	/**
	 * Its only use is as a session-map key, in getSelectedItemsArray and writeAudit.
	 */
	public static final int[] SELECTED_TYPES = new int[0];
	
	/**
	 * Session keys for the audit dates. setFromDate and setToDate store the dates under them so
	 * that writeAudit can restore them during export.
	 */
	public final String TO_TIME_SESSION_PARAM = "TO_TIME";
	public final String FROM_TIME_SESSION_PARAM = "FROM_TIME";

	/**
	 * Parallel arrays: sortIDs[i] is a sort-header id and sortHeader[i] is its localized column
	 * title. The same index picks the field that doSort compares.
	 */
	private static String[] sortIDs = {"sortUser", "sortAction", "sortTarget", "sortDescription", "sortTime"};
	private static String[] sortHeader = {WebMessages.getString("column_user"), WebMessages.getString("column_action"),
										  WebMessages.getString("column_target"), WebMessages.getString("column_description"),
										  WebMessages.getString("column_time")};

	/**
	 * Pairs a raw FacetItem with the facet it came from, so the page can show the repository's
	 * display name for the item instead of its stored value.
	 */
	public static class MetricMappedFacetItem {
		private String facetName;
		private FacetItem item;
		private FacetMappings mappingSet;
		
		public MetricMappedFacetItem( String facetName, FacetItem item ) {
			this.facetName = facetName;
			this.item = item;
			// The mapping set is fetched once per item at construction and reused by every
			// getItemName call.
			this.mappingSet = AssetManager.getInstance().getFacetMappingsSet().getMappings();
        }
		
		public String getItemName() {
			// Looks up the display name under this item's facet name (for example "fType") and raw
			// item name.
			return mappingSet.getMapping( facetName, item.getItemName() );
		}
		
		public int getCount() {
			return item.getCount();
		}
	}
	
	/**
	 * Holds the audit activities together with the sort column and order last applied to them, so
	 * that doSort can skip re-sorting an array already in the requested order.
	 */
	public static class AuditResultsWrapper {
		private IActivity[] audit;
		private String sortedId;
		private String sortDirection;
		/**
		 * Kept apart from the array length so the page can show the count the result reports, even
		 * when the result was truncated and the array holds fewer entries.
		 */
		private int totalCount;
		
		private AuditResultsWrapper(ActivityAuditResult result) {
			this.audit = result.getActivities();
		}
		
		public IActivity[] getResults() {
			return audit;
		}

		public void setResults(IActivity[] audit) {
			this.audit = audit;
		}
		
		protected String getSortColumn() {
			return sortedId;
		}
		
		protected void setSortColumn(String sortId) {
			this.sortedId = sortId; 
		}
		
		protected void setSortDirection(String sortType) {
			this.sortDirection = sortType; 
		}
			
		protected String getSortDirection() {
			return sortDirection; 
		}
		
		public int getTotalCount() {
			return totalCount;
		}
		
		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}		
	}	
	
	/**
	 * Resolves the report id once per page object: the request parameter wins, then the value
	 * saved in the session, and otherwise the activity audit report.
	 */
	public String getReportId() {
		if( reportId == null ) {
			if( getFacesContext().getExternalContext().getRequestParameterMap().containsKey( REPORT_ID_PARAM ) ) {
				reportId = (String)getFacesContext().getExternalContext().getRequestParameterMap().get( REPORT_ID_PARAM );
			}
			else if (getFacesContext().getExternalContext().getSessionMap().containsKey(REPORT_ID_PARAM)) {
				reportId = (String) getFacesContext().getExternalContext().getSessionMap().get(REPORT_ID_PARAM);
			}
			else {
				reportId = REPORT_AUDIT;
			}
		}
		return reportId;
	}

	public void setReportId( String reportId ) {
		// The reset id is never stored as such. It clears the saved audit results so the next
		// getAudit runs a new query, and then acts as the audit id.
		if (reportId.equals(REPORT_AUDIT_RESET)) {
			getFacesContext().getExternalContext().getSessionMap().remove(RESULT_KEY);
			reportId = REPORT_AUDIT;
		}
		this.reportId = reportId;
		// Saved in the session so later requests without a reportId parameter, such as the CSV
		// export, keep the same report.
		getFacesContext().getExternalContext().getSessionMap().put(REPORT_ID_PARAM, reportId);
	}
	
	/**
	 * The option values are the same strings that getFromDate, getAssetActivityMetrics,
	 * getUserActivityMetrics and getLicenses test for.
	 */
	public SelectItem[] getDateRanges() {
		SelectItem[] si = {
			new SelectItem( "week", WebMessages.getString("admin_metrics_lastWeek") ),
			new SelectItem( "month", WebMessages.getString("admin_metrics_lastMonth") ),
			new SelectItem( "quarter", WebMessages.getString("admin_metrics_lastQuarter") ),
			new SelectItem( "year", WebMessages.getString("admin_metrics_lastYear") ),
		};

		return si;
	}
	
	public String getDateRange() {
		if( dateRange == null ) {
			if( getFacesContext().getExternalContext().getRequestParameterMap().containsKey( "dateRange" ) ) {
				dateRange = (String)getFacesContext().getExternalContext().getRequestParameterMap().get( "dateRange" );
			}
			else {
				dateRange = "week";
			}
		}

		return dateRange;
	}

	/**
	 * Only a changed range clears the cached metrics, counts, dates and sort, so the next getters
	 * query again for the new range. The facet lists are left alone because their queries take no
	 * date range. Setting sort to null makes getSort read the "s" parameter again.
	 */
	public void setDateRange( String range ) {
		if( !dateRange.equals( range ) ) {
			dateRange = range;
			assetActivityMetrics = null;
			userActivityMetrics = null;
			searchList = null;
			numberOfSearches = -1;
			numberOfSubscriptions = -1;
			numberOfDownloads = -1;
			fromDate = null;
			toDate = null;
			sort = null;
		}
	}

	/**
	 * Also saved in the session so writeAudit can repeat the same audit query during CSV export.
	 */
	public void setFromDate(java.util.Date date) {
		fromDate = date;
		getFacesContext().getExternalContext().getSessionMap().put(FROM_TIME_SESSION_PARAM, fromDate);
	}

	public java.util.Date getFromDate() {
		// Derives the start date from the range when none was set. For example, "week" on a
		// Thursday afternoon gives midnight at the start of the previous Thursday.
		if( fromDate == null ) {
			if( getDateRange().equals( "week" ) ) {
				fromDate = getDate( Calendar.DAY_OF_YEAR, -7 );
			}
			else if( getDateRange().equals( "month" ) ) {
				fromDate = getDate( Calendar.MONTH, -1 );
			}
			else if( getDateRange().equals( "quarter" ) ) {
				fromDate = getDate( Calendar.MONTH, -3 );
			}
			else if( getDateRange().equals( "year" ) ) {
				fromDate = getDate( Calendar.YEAR, -1 );
			}
			else {
				// A range outside the four known values leaves the start date null.
				fromDate = null;
			}
		}

		return fromDate;		
	}
	
	/**
	 * The time is moved to 23:59:59 of the chosen day so that activity later on that day is inside
	 * the range. The milliseconds of the given date are kept, since only hour, minute and second
	 * are set.
	 */
	public void setToDate(java.util.Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Make sure the selected day is included in the search
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		toDate = cal.getTime();
		getFacesContext().getExternalContext().getSessionMap().put(TO_TIME_SESSION_PARAM, toDate);
	}

	public java.util.Date getToDate() {
		if( toDate == null ) {
			// Defaults to the current moment. Unlike setToDate, this path neither rounds to the
			// end of the day nor writes to the session.
			toDate = new java.util.Date();
		}
		return toDate;
	}
	
	/**
	 * Keeps the wall-clock fields (year through second) read in the server's default zone and
	 * reinterprets them in the user's zone. For example, 10:00 on a UTC server for a user at UTC+2
	 * becomes 10:00 at UTC+2, which is 08:00 UTC.
	 */
	private java.util.Date convertFromLocalToUserTimezone(java.util.Date indate) {
		// Same rules means the wall-clock fields name the same instant, so the input is returned
		// unchanged.
		if (TimeZone.getDefault().hasSameRules(getTimezone())) {
			return indate;
		}
		Calendar clocal = Calendar.getInstance();
		clocal.setTime(indate);
		Calendar preferred = Calendar.getInstance(getTimezone());
		// clear() zeroes every field first, so the result has 0 milliseconds instead of the
		// milliseconds of the current time.
		preferred.clear();
		preferred.set(clocal.get(Calendar.YEAR), clocal.get(Calendar.MONTH), clocal.get(Calendar.DAY_OF_MONTH),
			clocal.get(Calendar.HOUR_OF_DAY), clocal.get(Calendar.MINUTE), clocal.get(Calendar.SECOND));
		return preferred.getTime();
	}

	
	/**
	 * Builds one MetricsQueryBuilder from the current sort and date range and caches the asset
	 * metrics until setDateRange clears them. getDownloadMetricsTopTen, the downloads CSV and the
	 * downloads chart all read this same list.
	 */
	public MetricResults getAssetActivityMetrics() {
		if( assetActivityMetrics == null ) {
			MetricsQueryBuilder query = new MetricsQueryBuilder();

			// A sort value other than the three known ones leaves the builder's sort category
			// unset.
			if (SORT_DOWNLOADS.equals(getSort())) {
				query.setSortCategory(RepositoryMetricsManager.SortCategory.DOWNLOADS);
			}
			else if (SORT_ARTIFACT_BROWSES.equals(getSort())) {
				query.setSortCategory(RepositoryMetricsManager.SortCategory.ARTIFACT_BROWSE);
			}
			else if (SORT_SUBSCRIPTIONS.equals(getSort())) {
				query.setSortCategory(RepositoryMetricsManager.SortCategory.SUBSCRIPTIONS);
			}

			if( "week".equals( getDateRange() ) ) {
				query.setSortRange( RepositoryMetricsManager.SortRange.WEEK );
			}
			else if( "month".equals( getDateRange() ) ) {
				query.setSortRange( RepositoryMetricsManager.SortRange.MONTH );
			}
			else if( "quarter".equals( getDateRange() ) ) {
				query.setSortRange( RepositoryMetricsManager.SortRange.QUARTER );
			}
			else if( "year".equals( getDateRange() ) ) {
				query.setSortRange( RepositoryMetricsManager.SortRange.YEAR );
			}

			assetActivityMetrics = RepositoryMetricsManager.getInstance().getMetrics( query );
		}

		return assetActivityMetrics;
	}
	
	public UserStatistics getUserActivityMetrics() {
		if(userActivityMetrics == null) {
			String sortDirection = "desc";
			int offset = 0;
			int maxResults = -1;
		
			// Each range selects its own statistics key, and any range other than week, month or
			// quarter falls through to the year key.
			if( getDateRange().equals( "week" ) ) {
				userActivityMetrics = RepositoryMetricsManager.getInstance().getUserStatistics( "licensesWeek", sortDirection, offset, maxResults );
			}
			else if( getDateRange().equals( "month" ) ) {
				userActivityMetrics = RepositoryMetricsManager.getInstance().getUserStatistics( "licensesMonth", sortDirection, offset, maxResults );
			}
			else if( getDateRange().equals( "quarter" ) ) {
				userActivityMetrics = RepositoryMetricsManager.getInstance().getUserStatistics( "licensesQuarter", sortDirection, offset, maxResults );
			}
			else {
				userActivityMetrics = RepositoryMetricsManager.getInstance().getUserStatistics( "licensesYear", sortDirection, offset, maxResults );
			}		
		}
		return userActivityMetrics;
	}
	
	/**
	 * Queried with the range string itself; cached until setDateRange resets it to -1.
	 */
	public long getDownloadCount() {
		if( numberOfDownloads < 0 ) {
			numberOfDownloads = RepositoryMetricsManager.getInstance().getDownloadCount( getDateRange() );
		}
		
		return numberOfDownloads;
	}

	/**
	 * Returns the total count of subscriptions for the specified date range
	 */
	public long getSubscriptionCount() {
		if (numberOfSubscriptions < 0) {
			numberOfSubscriptions = RepositoryMetricsManager.getInstance().getSubscriptionCount(getDateRange());
		}
		return numberOfSubscriptions;
	}

	public long getSearchCount() {
		if( numberOfSearches < 0 ) {
			numberOfSearches = RepositoryMetricsManager.getInstance().getSearchCount( getDateRange() );
		}
		
		return numberOfSearches;
	}

	/**
	 * Chooses between an approximate query by range and an exact query by dates, then drops
	 * entries that have neither search terms nor facets. The filtered list is cached.
	 */
	public List<RepositorySearchMetrics> getSearchMetrics() {
		if( searchList == null ) {
			// if start and end date are null then return approximate metrics, otherwise, use from/to date to filter results
			if( fromDate == null && toDate == null ) {
				searchList = RepositoryMetricsManager.getInstance().getApproxRepositorySearchMetrics( getRAMUser(), getDateRange() );
			}
			else {
				searchList = RepositoryMetricsManager.getInstance().getRepositorySearchMetrics( getRAMUser(), fromDate, toDate );
			}

			// remove search metrics that have neither a search term nor a facet value
			if (searchList == null) return Collections.emptyList();
			// Removing through the iterator edits the returned list in place without a
			// ConcurrentModificationException.
			for (Iterator<RepositorySearchMetrics> it = searchList.iterator(); it.hasNext(); ) {
				RepositorySearchMetrics rsm = it.next();
				if (rsm.getSearchTerms() == null && rsm.getFacets() == null ) {
					it.remove();
				}
			}
		}

		return searchList;		
	}

	/**
	 * Not cached: each call runs a new query.
	 */
	public int getNumberOfAssets() {
		return RepositoryMetricsManager.getInstance().getNumberOfAssets( getRAMUser() );
	}

	public String getFromDateParam() {
		return getRAMContext( "sdt" );
	}

	public String getToDateParam() {
		return getRAMContext( "edt" );
	}
	
	/**
	 * Moves the given field by value, then subtracts the current hour, minute, second and
	 * millisecond to reach midnight of that day. For example, 14:35:20.500 three months back
	 * becomes 00:00:00.000 on that day.
	 */
	private Date getDate( int field, int value ) {
		Calendar cal = new GregorianCalendar();
		cal.add( field, value );
		cal.add( Calendar.HOUR_OF_DAY, -cal.get( Calendar.HOUR_OF_DAY ) );
		cal.add( Calendar.MINUTE, -cal.get( Calendar.MINUTE ) );
		cal.add( Calendar.SECOND, -cal.get( Calendar.SECOND ) );
		cal.add( Calendar.MILLISECOND, -cal.get( Calendar.MILLISECOND ) );
		
		Date date = cal.getTime();
		
		return date;
	}

	/**
	 * Collects asset names in the order of the cached metrics for the legend. It stops at nine
	 * names, or at the first asset whose count for the current sort is zero.
	 */
	public List<String> getDownloadMetricsTopTen() {
		List<MetricResults.AssetInformation> allList = getAssetActivityMetrics().getAssets();
		List<String> topTen = new ArrayList<String>();
		
		int i = 0;
		boolean isDownloads = SORT_DOWNLOADS.equals(getSort());
		boolean isArtifactBrowses = SORT_ARTIFACT_BROWSES.equals(getSort());
		boolean isSubscriptions = SORT_SUBSCRIPTIONS.equals(getSort());

		for (MetricResults.AssetInformation asset : allList) {
			// With a sort outside the three known values, every flag is false and only the
			// nine-name limit stops the loop.
			if (i == 9 || (isDownloads ? asset.getDownloadCount() == 0 : isArtifactBrowses ? asset.getArtifactBrowseCount() == 0 : isSubscriptions && asset.getSubscriptionCount() == 0)) {
				break;
			}
			topTen.add(asset.getName());
			i++;
		}
		
		// "other" is appended whenever nine names were taken, even when the list had exactly nine
		// assets.
		if (i == 9) {
			topTen.add(WebMessages.getString("other"));
		}
		
		return topTen;
	}
	
	/**
	 * Returns up to ten search entries for the legend. Entries past the ninth are represented by
	 * the tenth entry itself, or by a null placeholder when there are more than ten.
	 */
	public List getSearchMetricsTopTen() {
		List<RepositorySearchMetrics> allList = getSearchMetrics();
		List<RepositorySearchMetrics> topTen = new ArrayList<RepositorySearchMetrics>();
		
		Iterator<RepositorySearchMetrics> it = allList.iterator();
		for( int i = 0; it.hasNext() && i < 9; i++ ) {
			RepositorySearchMetrics metricItem = it.next();
			topTen.add( metricItem );
		}
		
		// For example, with exactly 10 entries the tenth is added as is; with 12 entries the
		// result is the first nine plus null.
		if( allList.size() == 10 ) {
			topTen.add(it.next());
		}
		else if( allList.size() > 10 ) {
			topTen.add(null);
		}
		
		return topTen;
	}

	/**
	 * Wraps every item in order, so list positions line up with the JavaScript chart arrays built
	 * from the same list.
	 */
	private List<MetricMappedFacetItem> getMappedFacetList( String facetName, List<FacetItem> facetItemList ) {
		List<MetricMappedFacetItem> mappedList = new ArrayList<MetricMappedFacetItem>(facetItemList.size());
		for( FacetItem item : facetItemList ) {
			mappedList.add( new MetricMappedFacetItem( facetName, item ) );
		}
		
		return mappedList;
	}
	
	/**
	 * Cached for the life of the page object; setDateRange does not clear it.
	 */
	public List<MetricMappedFacetItem> getGroupFacetList() {
		if( mappedGroupList == null ) {
			mappedGroupList = getMappedFacetList( "fGroup", RepositoryMetricsManager.getInstance().getGroupFacetList( getRAMUser() ) );
		}

		return mappedGroupList;
	}
	
	public List<String> getTopTenGroups() {
		return getFacetTopTen( getGroupFacetList() );
	}

	public List<MetricMappedFacetItem> getTypeFacetList() {
		if( mappedTypeList == null ) {
			mappedTypeList = getMappedFacetList( "fType", RepositoryMetricsManager.getInstance().getTypeFacetList( getRAMUser() ) );
		}

		return mappedTypeList;
	}
	
	public List<String> getTopTenTypes() {
		return getFacetTopTen(getTypeFacetList());
	}
	
	public List<MetricMappedFacetItem> getStateFacetList() {
		if (mappedStateList == null) {
			mappedStateList = getMappedFacetList("fState", RepositoryMetricsManager.getInstance().getStateFacetList( getRAMUser()));
		}
		
		return mappedStateList;
	}
	
	public List<String> getTopTenStates() {
		return getFacetTopTen( getStateFacetList() );
	}
	
	/**
	 * Same cut-off as the search top ten, but returns display names and uses the localized "other"
	 * label. For example, 11 items give nine names plus "other", and 10 items give all ten names.
	 */
	private List<String> getFacetTopTen( List<MetricMappedFacetItem> allList ) {
		if (allList == null) return Collections.emptyList();
		List<String> topTen = new ArrayList<String>();
		
		Iterator<MetricMappedFacetItem> it = allList.iterator();
		for( int i = 0; it.hasNext() && i < 9; i++ ) {
			MetricMappedFacetItem metricItem = it.next();
			topTen.add( metricItem.getItemName() );
		}
		
		if( allList.size() == 10 ) {
			topTen.add(it.next().getItemName());
		}
		else if( allList.size() > 10) {
			topTen.add( WebMessages.getString( "other" ) );
		}
		
		return topTen;		
	}

	public String getSearchViewsHeader() {	
		return "<a href=\"javascript:void(0)\" onClick=\"drawSearchViews(false)\";>Views</a>";
	}

	public String getSearchesHeader() {	
		return "<a href=\"javascript:void(0)\" onClick=\"drawSearches(false)\";>Searches</a>";
	}
	
	/**
	 * For example, ("groups", 3) yields a 10x10 canvas with id "groups3".
	 */
	private String getPieKey( String canvasId, int value ) {
		return new StringBuilder( "<canvas id=\"" ).append(canvasId ).append( value ).append( "\" width=\"10\" height=\"10\"></canvas>" ).toString();
	}

	/**
	 * Each call advances the counter, so the page gets a fresh id for every legend row it renders.
	 */
	public String getSearchPieKey() {
		return getPieKey( "searches", searchPieKey++ );
	}

	/**
	 * The canvas id matches the name that the JavaScript blocks pass to drawPieChart.
	 */
	public String getSearchChart() {
		return "<canvas id=\"searches\" class=\"pieChart\" width=\"200\" height=\"200\"></canvas>";
	}

	public String getDownloadsChart() {
		return "<canvas id=\"downloads\" class=\"pieChart\" width=\"200\" height=\"200\"></canvas>";
	}
	
	public String getDownloadsPieKey() {
		return getPieKey( "downloads", downloadsPieKey++ );
	}

	public String getGroupsPieKey() {
		return getPieKey( "groups", groupsPieKey++ );
	}

	public String getGroupsChart() {
		return "<canvas id=\"groups\" class=\"pieChart\" width=\"200\" height=\"200\"></canvas>";
	}
	
	public String getTypesPieKey() {
		return getPieKey("types", typesPieKey++);
	}
	
	public String getTypesChart() {
		return "<canvas id=\"types\" class=\"pieChart\" width=\"200\" height=\"200\"></canvas>";
	}
	
	public String getStatesPieKey() {
		return getPieKey("states", statesPieKey++);
	}
	
	public String getStatesChart() {
		return "<canvas id=\"states\" class=\"pieChart\" width=\"200\" height=\"200\"></canvas>";
	}
	
	/**
	 * Runs an audit for the checked activity types over the from/to dates and replaces the cached
	 * wrapper. With no type checked, nothing is queried and the audit field keeps whatever
	 * getAudit just read.
	 */
	public void generateAudit() {
		int[] types = getSelectedItemsArray();
		if (types.length > 0) {
			// specified time is in user timezone, need to get this converted to the local time
			Timestamp from = new Timestamp(convertFromLocalToUserTimezone(getFromDate()).getTime());
			Timestamp to = new Timestamp(convertFromLocalToUserTimezone(getToDate()).getTime());
	
			ActivityAuditResult result = ActivityManager.getInstance().getActivityAuditResult(getRAMUser(), from, to, types);
			if (result != null) {
				audit = new AuditResultsWrapper(result);
				// A truncated result still gets wrapped and shown; the user only gets an info
				// message about the cap.
				if (result.isTruncated()) {
					FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("admin_metrics_audit_results_activity_cap_msg"), null));
				}
				audit.setTotalCount(result.getCount());
			}
		}
	}
	
	/**
	 * Reads the wrapper from the session on every call, generates it if absent, applies the
	 * current sort, then writes it back. The stored value can be null when no type was selected.
	 */
	public AuditResultsWrapper getAudit() {
		audit = (AuditResultsWrapper)getFacesContext().getExternalContext().getSessionMap().get(RESULT_KEY);
		if (audit == null) {
			generateAudit();
		}

		doSort();
		getFacesContext().getExternalContext().getSessionMap().put(RESULT_KEY, audit);
		return audit;
	}
	
	/**
	 * Each getAudit call here repeats the session read and the sort check.
	 */
	public int getNumberOfAuditResults() {
		return getAudit() == null ? 0 : getAudit().getResults().length;
	}
	
	public String getTotalAuditResults() {
		int count = getAudit() == null ? 0 : getAudit().getTotalCount();
		return MessageFormat.format(WebMessages.getString("text_audit_results_found_total"), new Integer(count));
	}
	
	/**
	 * Walks the entries in table order, so the selected types come out in the order of
	 * getActivityTypes.
	 */
	private List<Integer> getSelectedItems() {
		List<Integer> selectedTypes = new ArrayList<Integer>();
		for(int i = 0; i < getTableEntries().length; i++) {
			if(tableEntries[i].isSelected()) {
				selectedTypes.add(new Integer(tableEntries[i].getType()));
			}
		}
		return selectedTypes;
	}
	
	/**
	 * Converts the selected types to an int array for ActivityManager and stores them in the
	 * session for the export path.
	 */
	private int[] getSelectedItemsArray() {
		List<Integer> list = getSelectedItems();
		int[] array = new int[list.size()];
		for(int i = 0; i < array.length; i++) {
			array[i] = list.get(i).intValue();
		}
		// The selected types are also stored in the session so that writeAudit can repeat the same
		// query during CSV export.
		// The session map names its entries by text: the key is the text of the SELECTED_TYPES array,
		// the same text the map's get(SELECTED_TYPES) reads by (JSF reads a key by its toString).
		getFacesContext().getExternalContext().getSessionMap().put(SELECTED_TYPES.toString(), array);
		return array;
	}
	
	/**
	 * Lazily taken from ActivityManager.AUDIT_ACTIVITIES; the table rows are built from this array
	 * in the same order.
	 */
	public int[] getActivityTypes() {
		if(activityTypes == null) {
			activityTypes = ActivityManager.AUDIT_ACTIVITIES;
		}
		return activityTypes;
	}
	
	/**
	 * One row of the activity-type selection table: the activity type, its localized name and
	 * description, and whether its checkbox is ticked.
	 */
	public static class TableEntry {
		private boolean selected;
		private int type;
		private String name;
		private String description;
		
		private TableEntry(int type) {
			this.type = type;
			ActivityManager am = ActivityManager.getInstance();
			this.name = am.getActivityName(type);
			this.description = am.getActivityDescription(type);
		}
		
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
			name = ActivityManager.getInstance().getActivityName(type);
			// Changing the type refreshes the name but blanks the description rather than looking
			// it up again.
			description = ""; //$NON-NLS-1$
		}
		public String getName() {
			return name;
		}
		public String getDescription() {
			return description;
		}
	}
	
	/**
	 * Built once, so checkbox selections made on the rows persist on this page object and feed
	 * getSelectedItems.
	 */
	public TableEntry[] getTableEntries() {
		if(tableEntries == null) {
			tableEntries = new TableEntry[getActivityTypes().length];
			for(int i = 0; i < tableEntries.length; i++) {
				tableEntries[i] = new TableEntry(getActivityTypes()[i]);
			}
		}
		return tableEntries;
	}
	

	
	/**
	 * Sorts the wrapped activities in place by the header column and order currently chosen in
	 * UISortHeader, then records both on the wrapper.
	 */
	public void doSort() {
		if (audit == null || audit.getResults() == null) return;
		
		String sortID = getSortID();
		String sortType = getSortType();
		// Skips the work when the wrapper already records the current column and order.
		if ((sortID == audit.getSortColumn()) && (sortType == audit.getSortDirection())) {
			return;
		} else {			
			final String sType = sortType;				
			// the "sortbi" order leaves the results unsorted
			if (!sortType.equals("sortbi")) {
				final Locale locale = getLocale();
				final Collator c = Collator.getInstance(locale);

				Arrays.sort(audit.getResults(), new Comparator<IActivity>() {
					// Index into sortIDs for the chosen column. An unknown id leaves -1, so getVal
					// returns null for every row, every row compares equal, and the order is
					// unchanged.
					private int sTypeNdx = -1;
					{
						if (sortID.equals(sortIDs[0]))
							sTypeNdx = 0; 
						else if (sortID.equals(sortIDs[1]))
							sTypeNdx = 1; 
						else if (sortID.equals(sortIDs[2]))
							sTypeNdx = 2; 
						else if (sortID.equals(sortIDs[3]))
							sTypeNdx = 3; 
						else if (sortID.equals(sortIDs[4]))
							sTypeNdx = 4; 
					}
					private Object getVal(IActivity a) {
						switch (sTypeNdx) {
						case 0:
							try {
								// An activity with no user sorts as an empty name instead of
								// failing the whole sort.
								return a.getUser().getName(locale);
							} catch(NullPointerException e) {
								return "";
							}
						case 1:
							return a.getName();
						case 2:
							return a.getTarget();
						case 3:
							return a.getDescription();
						case 4:
							return a.getTimestamp();
						}
						return null;
					}
					@SuppressWarnings("unchecked")
					public int compare(IActivity e1, IActivity e2) {
						Object val1 = getVal(e1);
						Object val2 = getVal(e2);
						if (val1 == null) { // safety
							val1 = "";
						}
						if (val2 == null) { // safety
							val2 = "";
						}
						// "sortbiup" sorts ascending. Any other order, including the default
						// "sortdesc", sorts descending by swapping the arguments. Values that are
						// not Strings are cast to Timestamp, which only the time column yields.
						if (sType.equals("sortbiup")) {
							if (val1 instanceof String)
								return c.compare(val1, val2);
							else
								return ((Timestamp) val1).compareTo((Timestamp) val2);
						} else {
							if (val1 instanceof String)
								return c.compare(val2, val1);
							else
								return ((Timestamp) val2).compareTo((Timestamp) val1);
						}
					}
				});
			}			
			// Recorded so the next doSort call with the same column and order returns early.
			audit.setSortDirection(sortType);
			audit.setSortColumn(getSortID());
		}
	}	

	/**
	 * With no order chosen, "sortdesc" is used, which makes doSort sort descending.
	 */
	private String getSortType() {
		String type = UISortHeader.getCurrentSortOrder();
		if (type == null) {
			type = "sortdesc";
		}
		return type;
	}

	/**
	 * With no column chosen, the time column is used. Together with the default order, audits list
	 * newest first.
	 */
	private String getSortID() {
		String id = UISortHeader.getSortHeaderId();
		if (id == null) {
			id = sortIDs[4];
		}
		return id;
	}

	/**
	 * Returns the localized title for the current sort column, or null for an id outside sortIDs.
	 */
	public String getHeaderSorted() {
		String id = getSortID();
		for(int i = 0; i < sortIDs.length; i++){
			if (id.equals(sortIDs[i])) { 
				return sortHeader[i];
			}
		} 
		return null;
	}

	
	/**
	 * The time column starts ascending on its first click; the other columns start unsorted.
	 */
	public String getNameDefaultSortOrder() {
		if (sortIDs[4].equals(getSortID())) {
			return "sortbiup";
		} else {
			return "sortbi";
		}
	}
	
	/**
	 * Streams the selected report as a UTF-8 CSV attachment instead of rendering the page.
	 */
	public String doExportToCSV() {
		HttpServletResponse response = (HttpServletResponse)facesContext.getExternalContext().getResponse();
		// The content type and header are set before getWriter, so the writer uses the UTF-8
		// charset.
		response.setContentType("text/csv;charset=utf-8");
		response.setHeader("Content-Disposition", "attachment; filename=\"ram_report.csv\""); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			PrintWriter sos = response.getWriter();
			sos = writeExporter(sos);
			sos.flush();
		} catch (IOException e) {
		    // On failure the error is only logged; the finally block still marks the response
		    // complete, so JSF does not render a page after a partial download.
		    LOGGER.error("", e); //$NON-NLS-1$
		    return null;
		} finally {
			// at the end of processing, we want the JSF framework to not
			// get called any further
			getFacesContext().responseComplete();
		}
		
		return null;
	}
	
	private PrintWriter writeExporter(PrintWriter sos) throws IOException {
		if (sos != null) {
			// The audit report is written by repeating the query through ActivityManager; every
			// other report is written from this page's cached metrics.
			if (getReportId().equals(REPORT_AUDIT)) {
				sos = writeAuditExporter(sos);
			} else {
				createExporter(sos);
			}
		}
		return sos;
	}
	
	/**
	 * Writes the audit column headings, then a line break, and flushes before ActivityManager
	 * appends the records to the same writer.
	 */
	private PrintWriter writeAuditExporter(PrintWriter sos) throws java.io.IOException {
		CSVExporter exporter = CSVExporter.create(sos, null, 
			new String[] {WebMessages.getString("column_action"), WebMessages.getString("column_target"),
						  WebMessages.getString("column_user"), WebMessages.getString("column_description"),
						  WebMessages.getString("column_date")});
		sos.println();
		sos.flush();
		return writeAudit(sos, exporter);
	
	}
	
	/**
	 * Repeats the audit for export using the activity types and dates saved in the session by the
	 * last audit request, so the file matches that query rather than this request's form state.
	 */
	public PrintWriter writeAudit(PrintWriter sos, CSVExporter exporter) {		
		int[] types = (int[])getFacesContext().getExternalContext().getSessionMap().get(SELECTED_TYPES);

		if (types.length > 0) {
			java.util.Date fromTimestamp = (java.util.Date)getFacesContext().getExternalContext().getSessionMap().get(FROM_TIME_SESSION_PARAM);
			java.util.Date toTimestamp = (java.util.Date)getFacesContext().getExternalContext().getSessionMap().get(TO_TIME_SESSION_PARAM);
			// Restoring through the setters moves the end date to 23:59:59 again and writes both
			// dates back to the session.
			setFromDate(fromTimestamp);
			setToDate(toTimestamp);

			// specified time is in the user timezone, need to convert to local time
			Timestamp from = new Timestamp(convertFromLocalToUserTimezone(getFromDate()).getTime());
			Timestamp to = new Timestamp(convertFromLocalToUserTimezone(getToDate()).getTime());
	
			// Returns the writer that ActivityManager hands back, cast to PrintWriter, so the
			// caller flushes that one.
			sos = (PrintWriter) (ActivityManager.getInstance().writeActivityAudit(getRAMUser(), from, to, types, sos, exporter));
		}
		return sos;
	}	

	/**
	 * Dispatches on the report id to the writer that builds the matching CSV.
	 */
	private void createExporter( PrintWriter sos ) throws IOException {
		if( getReportId().equals( REPORT_REPOSITORY_CONTENTS ) ) {
			getRepositoryContentsExporter( sos );
		}
		else if( getReportId().equals( REPORT_USERS ) ) {
			getUsersExporter( sos );
		}
		else if( getReportId().equals( REPORT_DOWNLOADS ) ) {
			getDownloadsExporter( sos );
		}
		else if( getReportId().equals( REPORT_SEARCH ) ) {
			getSearchExporter( sos );
		}
		else if( getReportId().equals( REPORT_AUDIT ) ) {
			getAuditExporter( sos );
		}
	}
	
	/**
	 * One CSV row per user: the name, then the sign-in count for the current range, taken from
	 * getLicenses.
	 */
	private void getUsersExporter(PrintWriter sos) throws IOException {
		List list = getUserActivityMetrics().getUserStatistics();
		CSVExporter exporter = CSVExporter.create( sos, null, new String[] { WebMessages.getString( "column_user" ), WebMessages.getString( "column_num_logins" ) } );

		Iterator it = list.iterator();
		while (it.hasNext()) {
			UserStatisticInformation si = (UserStatisticInformation)it.next();
			exporter.formatRecord( sos, new String[] { si.getName(), String.valueOf( getLicenses( si ) ) } );
		}
	}

	/**
	 * @return the user's sign-ins in the date range, as the users report and its export show them
	 */
	public int getLicenses(UserStatisticInformation si) {
		// Turns the range string into a switch index, with -1 for anything else.
		int switchVal = -1;
		if ("week".equals(getDateRange())) {
			switchVal = 0;
		} else if ("month".equals(getDateRange())) {
			switchVal = 1;
		} else if ("quarter".equals(getDateRange())) {
			switchVal = 2;
		} else if ("year".equals(getDateRange())) {
			switchVal = 3;
		}
		
		int licenses = 0;
			// A date range outside the four known values gives 0 licenses for every user.
			switch(switchVal) {
			case 0:
				licenses = si.getNumberOfLicensesAcquiredLastWeek();
				break;
			case 1:
				licenses = si.getNumberOfLicensesAcquiredLastMonth();
				break;
			case 2:
				licenses = si.getNumberOfLicensesAcquiredLastQuarter();
				break;
			case 3:
				licenses = si.getNumberOfLicensesAcquiredLastYear();
				break;
			default:
				licenses = 0;
				break;
			}
		return licenses;
	}

	/**
	 * One row per asset in the cached metrics order, with all three counts whatever the current
	 * sort is.
	 */
	private void getDownloadsExporter(PrintWriter sos) throws IOException {
		List<AssetInformation> list = getAssetActivityMetrics().getAssets();
		CSVExporter exporter = CSVExporter.create( sos, null, new String[] { WebMessages.getString( "column_asset" ),
				WebMessages.getString( "column_downloads" ), WebMessages.getString( "column_artifact_browses" ), WebMessages.getString( "column_subscriptions" ) } );

		for( AssetInformation asset : list ) {
			exporter.formatRecord( sos, new String[] { asset.getName(), String.valueOf( asset.getDownloadCount() ), String.valueOf( asset.getArtifactBrowseCount() ), String.valueOf( asset.getSubscriptionCount() ) } );
		}
	}
	
	/**
	 * One row per filtered search entry: the formatted search, how many times it ran, and its view
	 * count.
	 */
	private void getSearchExporter(PrintWriter sos) throws IOException {
		List<RepositorySearchMetrics> list = getSearchMetrics();
		CSVExporter exporter = CSVExporter.create( sos, null, new String[] { WebMessages.getString("column_search"), WebMessages.getString("column_search_count"), WebMessages.getString("column_views") } );

		for( RepositorySearchMetrics rsm : list ) {
			exporter.formatRecord( sos, new String[] { formatSearchString( rsm.getSearchTerms(), rsm.getFacets() ), String.valueOf( rsm.getSearchCount() ), String.valueOf( rsm.getSearchViewCount() ) } );			
		}
	}

	/**
	 * Puts the terms first, then each facet on its own line, and trims the result. For example,
	 * null terms with facets ["a","b"] build "\na\nb", which trims to "a\nb".
	 */
	private String formatSearchString( String searchTerms, String[] facets ) {
		StringBuilder sb = new StringBuilder();
		if( searchTerms != null && searchTerms.length() > 0 ) {
			sb.append( searchTerms );
		}
		if( facets != null && facets.length > 0 ) {
			for( int i = 0; i < facets.length; i++ ) {
				sb.append( "\n" );
				sb.append( facets[i] );
			}
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * Exports the audit results held in the session in their current sorted order. Missing target,
	 * user or description values become empty cells.
	 */
	private void getAuditExporter(PrintWriter sos) throws IOException {
		if (getAudit() == null) return;
		IActivity[] array = getAudit().getResults();

		CSVExporter exporter = CSVExporter.create(sos, null, 
		new String[] { WebMessages.getString("column_action"), WebMessages.getString("column_target"),
					  WebMessages.getString("column_user"), WebMessages.getString("column_description"),
					  WebMessages.getString("column_date")});

		for(int i = 0; i < array.length; i++){
			// Dates use the short English date-time format, so the export does not depend on the
			// viewer's locale.
			exporter.formatRecord(sos, new String[] {
					array[i].getName(), 
					array[i].getTarget() == null ? "" : array[i].getTarget(), //$NON-NLS-1$ 
					array[i].getUser() == null ? "" : array[i].getUser().getName(), //$NON-NLS-1$ 
					array[i].getDescription() == null ? "" : array[i].getDescription(), //$NON-NLS-1$ 
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH).format(array[i].getTimestamp()) 
				}
			);
		}
	}
	
	/**
	 * Writes three sections (team space, type, state). Each section has a separator line, a
	 * heading record and one row per facet item.
	 */
	private void getRepositoryContentsExporter(PrintWriter sos) throws IOException {
		// Built with the constructor rather than create, so each section writes its own heading
		// record.
		CSVExporter exporter = new CSVExporter( 2 );

		exporter.formatSeparator( sos, WebMessages.getString( "section_assets_team_space" ) );
		exporter.formatRecord( sos, new String[] { WebMessages.getString( "column_teamspace" ), WebMessages.getString( "column_count" ) } );
		formatFacetItems( sos, exporter, getGroupFacetList() );

		exporter.formatSeparator( sos, WebMessages.getString( "section_assets_type" ) );
		exporter.formatRecord( sos, new String[] { WebMessages.getString( "column_type" ), WebMessages.getString( "column_count" ) } );
		formatFacetItems( sos, exporter, getTypeFacetList() );

		exporter.formatSeparator( sos, WebMessages.getString( "section_assets_state" ) );
		exporter.formatRecord( sos, new String[] { WebMessages.getString( "column_state" ), WebMessages.getString( "column_count" ) } );
		formatFacetItems( sos, exporter, getStateFacetList() );
	}
	
	private void formatFacetItems( PrintWriter sos, CSVExporter exporter, List<MetricMappedFacetItem> facetList ) throws IOException {
		for( MetricMappedFacetItem item : facetList ) {
			exporter.formatRecord( sos, new String[] { item.getItemName(), String.valueOf( item.getCount() ) } );
		}
	}
		
	/**
	 * Emits one script that declares the three count arrays and draws each legend and pie chart.
	 * The arrays come from the same cached lists as the legends, so positions match.
	 */
	public String getRepositoryContentsJavascriptBlock() {
		StringBuffer sb = new StringBuffer();
		sb.append( "<script type=\"text/javascript\">" );
		getFacetJavascriptBlock( getGroupFacetList(), "groupArray", sb );
		sb.append( "drawPieChartKey('groups', groupArray);" );
		sb.append( "drawPieChart('groups', groupArray, true);" );
		getFacetJavascriptBlock( getTypeFacetList(), "typeArray", sb );
		sb.append( "drawPieChartKey('types', typeArray);" );
		sb.append( "drawPieChart('types', typeArray, true);" );	
		getFacetJavascriptBlock( getStateFacetList(), "stateArray", sb );
		sb.append( "drawPieChartKey('states', stateArray);" );
		sb.append( "drawPieChart('states', stateArray, true);" );	
		sb.append( "</script>" );
		
		return sb.toString();
	}

	/**
	 * For example, counts 5 and 2 under "groupArray" produce "var groupArray= new
	 * Array();groupArray[0]=5;groupArray[1]=2;".
	 */
	private void getFacetJavascriptBlock( List list, String arrayName, StringBuffer sb ) {
		sb.append( "var " );
		sb.append( arrayName );
		sb.append( "= new Array();" );
		
		for( int i = 0; i < list.size(); i++ ) {
			MetricMappedFacetItem item = (MetricMappedFacetItem)list.get( i );
			sb.append( arrayName );
			sb.append( "[" );
			sb.append( i );
			sb.append( "]=" );
			sb.append( item.getCount() );
			sb.append( ";" );
		}
	}

	/**
	 * Charts every filtered search entry by its search count, not only the top ten shown in the
	 * legend.
	 */
	public String getSearchJavascriptBlock() {
		StringBuffer sb = new StringBuffer();
		sb.append( "<script type=\"text/javascript\">" );
		sb.append( "var searchArray = new Array();" );
		
		List list = getSearchMetrics();
		for( int i = 0; i < list.size(); i++ ) {
			RepositorySearchMetrics item = (RepositorySearchMetrics)list.get( i );
			sb.append( "searchArray[" );
			sb.append( i );
			sb.append( "]=" );
			sb.append( item.getSearchCount() );
			sb.append( ";" );
		}
		
		sb.append( "drawPieChartKey('searches', searchArray);" );
		sb.append( "drawPieChart('searches', searchArray, true);" );
		sb.append( "</script>" );
		
		return sb.toString();
	}

	/**
	 * Feeds the downloads canvas with whichever count matches the current sort. A sort outside the
	 * three known values yields an empty string.
	 */
	public String getDownloadJavascriptBlock() {
		StringBuilder sb = new StringBuilder();

		if (SORT_DOWNLOADS.equals(getSort())) {
			// An empty string means no script is written, so no pie chart is drawn when the range
			// has no downloads.
			if (getDownloadCount() == 0) {
				return "";
			}
			sb.append("<script type=\"text/javascript\">");
			sb.append("var downloadsArray = new Array();");
	
			List<AssetInformation> list = getAssetActivityMetrics().getAssets();
			for (int i = 0; i < list.size(); i++) {
				AssetInformation item = list.get(i);
				sb.append("downloadsArray[");
				sb.append(i);
				sb.append("]=");
				sb.append(item.getDownloadCount());
				sb.append(";");
			}
	
			sb.append("drawPieChartKey('downloads', downloadsArray);");
			sb.append("drawPieChart('downloads', downloadsArray, true);");
			sb.append("</script>");
		} else if (SORT_ARTIFACT_BROWSES.equals(getSort())) {
			// Unlike the other two branches, browses have no zero-total check, so the script is
			// always written.
			sb.append("<script type=\"text/javascript\">");
			sb.append("var downloadsArray = new Array();");

			List<AssetInformation> list = getAssetActivityMetrics().getAssets();
			for (int i = 0; i < list.size(); i++) {
				AssetInformation item = list.get(i);
				sb.append("downloadsArray[");
				sb.append(i);
				sb.append("]=");
				sb.append(item.getArtifactBrowseCount());
				sb.append(";");
			}
			sb.append("drawPieChartKey('downloads', downloadsArray);");
			sb.append("drawPieChart('downloads', downloadsArray, true);");
			sb.append("</script>");
		} else if (SORT_SUBSCRIPTIONS.equals(getSort())) {
			if (getSubscriptionCount() == 0) {
				return "";
			}

			sb.append("<script type=\"text/javascript\">");
			sb.append("var downloadsArray = new Array();");

			List<AssetInformation> list = getAssetActivityMetrics().getAssets();
			for (int i = 0; i < list.size(); i++) {
				AssetInformation item = list.get(i);
				sb.append("downloadsArray[");
				sb.append(i);
				sb.append("]=");
				sb.append(item.getSubscriptionCount());
				sb.append(";");
			}
			sb.append("drawPieChartKey('downloads', downloadsArray);");
			sb.append("drawPieChart('downloads', downloadsArray, true);");
			sb.append("</script>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Emits calls that enable the download button and date menu by report type. The second
	 * argument tells the page whether audit results are absent.
	 */
	public String getAuditJavascriptBlock() {
		StringBuffer sb = new StringBuffer();
		sb.append( "<script type=\"text/javascript\">" );
		sb.append( "toggleDownloadButton(" );
		sb.append( REPORT_AUDIT.equals(getReportId() ) );
		sb.append( ", " );
		sb.append(getAudit() == null);
		sb.append( ");" );
		sb.append( "toggleDateMenu(" );
		sb.append( REPORT_AUDIT.equals( getReportId() ) );
		sb.append( ");" );
		sb.append( "</script>" );
		return sb.toString();
	}

	/**
	 * Same image numbers that ColumnSort uses for the unsorted, ascending and descending states,
	 * but resolved as absolute paths.
	 */
	public String getSortBiImage() {
		return RAMImageRegistry.getAbsoluteImagePath(11);
	}
	
	public String getSortBiUpImage() {
		return RAMImageRegistry.getAbsoluteImagePath(9);
	}

	public String getSortBiDownImage() {
		return RAMImageRegistry.getAbsoluteImagePath(10);
	}	
	
	/**
	 * Resolves the sort once: the cached value, else the "s" request parameter, else downloads. An
	 * empty string counts as unset at each step.
	 */
	public String getSort() {
		if( UtilitiesCommon.isEmptyString( sort ) ) {
			sort = (String)getFacesContext().getExternalContext().getRequestParameterMap().get( "s" );
			if( UtilitiesCommon.isEmptyString( sort ) ) {
				sort = SORT_DOWNLOADS;
			}
		}

		return sort;
	}
	
	/**
	 * Maps two internal sort keys to readable labels; any other key is shown as is.
	 */
	public String getSortLabel() {
		if( getSort().equals( "score" ) ) {
			return "relevance";
		}
		if (getSort().equals("_lastModified_")) {
			return "last modified";
		}
		return getSort();
	}
	
	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * Always "desc", whatever setSortDirection stored.
	 */
	public String getSortDirection() {
		return "desc";
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}
	
	/**
	 * Describes one sortable column header: whether it is the page's current sort, which arrow
	 * image to show, and which direction a click should request.
	 */
	public static class ColumnSort {
		private boolean active;
		private String sortField;
		private String sortImage;
		private String sortDirection;
		private Dashboard page;
		
		public ColumnSort( String sortField, Dashboard page ) {
			// Active only when this column's field equals the page's current sort value.
			this.active = sortField.equals( page.getSort() );
			this.page = page;
			this.sortField = sortField;
			
			initialize();
		}
		
		private void initialize() {
			if( active ) {
				// Image 9 is ascending and 10 descending (as in search Index and getSortBi*Image),
				// so "desc" shows 10.
				if( page.getSortDirection().equals( "desc" ) ) {
					sortImage = RAMImageRegistry.getImagePath( 10 );
					sortDirection = "desc";
				}
				else {
					sortImage = RAMImageRegistry.getImagePath( 9 );
					sortDirection = "asc";
				}
			}
			else {
				sortImage = RAMImageRegistry.getImagePath( 11 );
				// Inactive columns show the neutral image and take the direction that AssetManager
				// defines as the default for the field.
				sortDirection = AssetManager.getDefaultSortDirection( sortField );
			}			
		}
		
		public String getSortField() {
			return sortField;
		}

		public String getSortImage() {
			return sortImage;
		}

		public String getSortDirection() {
			return sortDirection;
		}

		/**
		 * Recomputes the image and direction so they follow the new active state.
		 */
		public void setActive( boolean active ) {
			this.active = active;
			initialize();
		}
	}

	/**
	 * Created on first request, unlike the download, browse and subscription sorts, which are
	 * built with the page object.
	 */
	public ColumnSort getAssetNameSort() {
		if( assetNameSort == null ) {
			assetNameSort = new ColumnSort( AssetManager.SORT_NAME, this );
		}
		
		return assetNameSort;
	}

	public ColumnSort getAssetVersionSort() {
		return assetVersionSort;
	}

	public ColumnSort getAssetDownloadSort() {
		return assetDownloadSort;
	}

	public ColumnSort getAssetArtifactBrowseSort() {
		return assetArtifactBrowseSort;
	}

	public ColumnSort getAssetSubscriptionSort() {
		return assetSubscriptionSort;
	}
}
