package pagecode.admin.repository;

import com.ibm.faces.component.html.HtmlDataTableEx;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.license.LicenseKey;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.license.LicenseManager.FeatureId;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.IRepositoryAccess.LicenseAssignment;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;

import pagecode.PageCodeBase;
import pagecode.includes.UserSearchDialog;

/**
 * This page code class manage assignments of users to premium entitlements
 * which either allow the consumption of EE content or the ability to publish
 * content using this pools license.
 */
public class UserLicenseAssignment extends PageCodeBase {

	/** entry format used to display license assignments */
	@SuppressWarnings("unused")
	public static class AssignmentTableEntry {

		/** determines if the entry has been selected for some action */
		private boolean selected;

		/** the name of the assigned user */
		private String username;

		/** the login-id of the assigned user */
		private String userid;

		/** the email of the assigned user */
		private String email;

		/** DB-level user-ID of the user */
		private int userDBID;

		/** formated date/time of the last recorded usage */
		private String lastAllocation;

		/** indicates the premium content entitlement type */
		private Feature feature;

		/**
		 * creates and initializes the table entry with an assignment
		 * 
		 * @param assignment
		 * @param feature
		 * @param dateFormat
		 */
		public AssignmentTableEntry(LicenseAssignment assignment,
				Feature feature, DateFormat dateFormat) {
			this.userDBID = assignment.userDBID;
			// A missing allocation timestamp shows a localized "never used" text instead of a
			// formatted date.
			this.lastAllocation = (assignment.lastAllocation != null) ? dateFormat
					.format(assignment.lastAllocation) : WebMessages
					.getString("text_license_never_used"); //$NON-NLS-1$
			this.feature = feature;
			try {
				// A user that cannot be resolved keeps the exception message as both name and
				// login-id, so the row still renders; email stays null in that case.
				IUserInformation uinfo = SecurityManager.getManager()
						.getUserInfo(this.userDBID);
				this.username = uinfo.getName();
				this.userid = uinfo.getUid();
				this.email = uinfo.getEmail() ;
			} catch (IRepositoryAccess.UserNotFoundException e) {
				// problem resolving user
				this.username = e.getMessage();
				this.userid = e.getMessage() ;
			}
		}

		/**
		 * @return <code>true</code> if the user has been selected for some
		 *         action
		 */
		public boolean isSelected() {
			return this.selected;
		}

		/**
		 * marks the assignment as selected for some action
		 * 
		 * @param selected
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * @return the name of the feature
		 */
		public String getFeatureName() {
			return this.feature.name();
		}

		/**
		 * @return the name of the assigned user for the entitlement
		 */
		public String getUserName() {
			return this.username;
		}

                /**
                 * @return the email of the assigned user for the entitlement
                 */
                public String getEmail() {
                        return this.email;
                }

		/**
		 * @return the login-id of the assigned user for the entitlement
		 */
		public String getUserId() {
			return this.userid;
		}

		/**
		 * @return the DB-level user-ID of the assigned user
		 */
		public int getUserDBID() {
			return this.userDBID;
		}

		/**
		 * @return date/time string of the last recorded allocation
		 */
		public String getLastAllocation() {
			return this.lastAllocation;
		}
	}

	/** the premium entitlement managed on this page */
	private Feature feature;

	/** Human readable user-facing name of the license entitlement */
	private String licenseDisplayName;

	/** Number of licenses remaining */
	private Long remainingLicenses;

	/** contains the list of users with premium assignments */
	private List<AssignmentTableEntry> licenseAssignments = null;

	/** holds the reference to the user assignments data table */
	private HtmlDataTableEx assignmentsTable;

	/** holds the text search term */
	private String searchTerm;

	/**
	 * creates and initializes Page Code class
	 */
	public UserLicenseAssignment() {
		this.searchTerm = getRAMContext("search"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String checkRender() {
		getRAMUser().assertEntitled(
				SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		return null;
	}

	/**
	 * Returns corresponding <code>Feature</code> type for the current element
	 * passed in request parameters
	 * 
	 * @return <code>Feature</code> or <code>null</code> if an invalid property
	 *         was passed
	 */
	private Feature getFeature() {
		// The feature is resolved once from the "license" request parameter and cached; any value
		// other than the two known names leaves it null.
		if (this.feature == null) {
			String temp = getRAMContext("license"); //$NON-NLS-1$
			// just compare with entitlement names here since this is only used
			// internally
			if (Feature.eeConsumerCAL.name().equals(temp))
				this.feature = Feature.eeConsumerCAL;
			else if (Feature.authorizedPublisherCAL.name().equals(temp))
				this.feature = Feature.authorizedPublisherCAL;
		}
		return this.feature;
	}

	/**
	 * Returns the name of the currently monitored premium entitlement. These
	 * are restricted to the Consumer-CAL and the Authorized Publisher CAL.
	 * 
	 * @return the internal name of the feature
	 */
	public String getFeatureName() {
		return (getFeature() == null) ? null : getFeature().name();
	}

	/**
	 * @return human redeable user-centric text describing the license
	 *         entitlement
	 */
	public String getLicenseDisplayName() {
		if (this.licenseDisplayName == null) {
			// The FeatureId map for the current edition to obtain proper
			// display-names.
			Map featureIdMap = (Map) LicenseManager.FEATURE_IDS
					.get(LicenseManager.getManager().getServerEdition());
			FeatureId featureId = (FeatureId) featureIdMap.get(getFeature());
			// An unknown license, or one the edition does not offer, is named in a message.
			if (featureId == null) {
				this.licenseDisplayName = ""; //$NON-NLS-1$
				getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
						WebMessages.getString("text_license_unknown"), null)); //$NON-NLS-1$
			} else {
				this.licenseDisplayName = featureId.getFeatureDisplayName();
			}
		}
		return this.licenseDisplayName;
	}

	/**
	 * @return number of licenses available
	 */
	public Long getRemainingLicenses() {
		if (this.remainingLicenses == null) {
			int availableLicenses = 0;
			// Both license exceptions leave availableLicenses at 0, so the page reports zero
			// remaining rather than failing.
			try {
				availableLicenses = LicenseManager.getManager()
						.getAvailableLicenses(getFeature());
			} catch (LicenseKey.FeatureNotFoundException e) {
				// ignored, no licenses available
			} catch (LicenseManager.LicenseManagerException e) {
				// suppress this exception
			}
			// cap at 0
			this.remainingLicenses = new Long(availableLicenses > 0 ? (availableLicenses - getReposAccess()
					.getAssignedLicenseCounts(getFeature())) : 0);
		}
		return this.remainingLicenses;
	}

	/**
	 * @param assignments
	 *            the list of assignments to set
	 */
	public void setAssignments(List<AssignmentTableEntry> assignments) {
		// intentionally empty, the list is computed by getAssignments()
	}

	/**
	 * @return the list of users with assigned premium entitlements
	 */
	public List<AssignmentTableEntry> getAssignments() {
		if (this.licenseAssignments == null) {
			// Filtering and sorting happen once per cached list; setting licenseAssignments to
			// null is the only way to force a reload with the current search term.
			this.licenseAssignments = populateUserLicenseAssignments(getFeature());
			this.licenseAssignments = searchAssignments(licenseAssignments, getSearchTerm());
			// perform a default sort based on the display name
			Collections.sort(this.licenseAssignments, new Comparator<AssignmentTableEntry>(){
				public int compare(AssignmentTableEntry o1, AssignmentTableEntry o2) {
					// Assumes every entry has a non-null user name, which the constructor ensures
					// even for unresolved users.
					return o1.getUserName().compareToIgnoreCase(o2.getUserName());
				}});
		}
		return licenseAssignments;
	}

	/**
	 * fills the list of assigned user licenses with current items in repository
	 * 
	 * @param feature
	 *            the feature for which the assignments should be collected
	 */
	private List<AssignmentTableEntry> populateUserLicenseAssignments(
			Feature feature) {
		// build a list of current entries
		List<AssignmentTableEntry> la = new ArrayList<AssignmentTableEntry>();
		// an unknown license has no assignments
		if (feature == null)
			return la;
		ClosableIterator<LicenseAssignment> assignments = getReposAccess()
				.getLicenseAssignments(feature, false);
		// The repository iterator must be closed even if formatting or user lookup fails, hence
		// the finally block.
		try {
                    // One formatter is shared by all entries so every date uses the viewer's
                    // locale and time zone.
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getLocale()) ;
                    dateFormat.setTimeZone(getTimezone());
                    for (LicenseAssignment assign : assignments)
                            la.add(new AssignmentTableEntry(assign, feature, dateFormat));
                    return la;
		} finally {
			assignments.close();
		}
	}

	/**
	 * performs a search on the user-id, name and email of the assignments
	 * 
	 * @param assignments
	 *            the license assignments to shrink
	 * @param termParam
	 *            search term to use
	 * @return reduced list of assignments
	 */
	private List<AssignmentTableEntry> searchAssignments(
			List<AssignmentTableEntry> assignments, String termParam) {
		// do nothing for empty parameters
		if (termParam == null || termParam.length() == 0)
			return assignments;

		// build a pattern to escape special regex characters
		StringBuffer sb = new StringBuffer(".*"); //$NON-NLS-1$
		// Escaping first makes regex metacharacters in the term match literally; only whitespace
		// then becomes a wildcard, so "john smith" matches "John A. Smith".
		String term = Utilities.escapeRegexChars(termParam);
		// substitute whitespace-expressions with a match-all wildcard pattern
		term = term.replaceAll("\\s", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(term);
		sb.append(".*"); //$NON-NLS-1$
		// The leading and trailing ".*" make matches() behave as a case-insensitive contains test.
		Pattern matchPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);

		// now perform the actual shrink
		List<AssignmentTableEntry> results = new ArrayList<AssignmentTableEntry>();
		Iterator<AssignmentTableEntry> assignIt = assignments.iterator();
		while (assignIt.hasNext()) {
			AssignmentTableEntry assignment = assignIt.next();
			// only shrink the list to item that match UID, displayname or
			// email
			boolean uidMatch = assignment.getUserId() != null && assignment.getUserId().length() > 0 ? matchPattern
					.matcher(assignment.getUserId()).matches() : false;
			boolean nameMatch = assignment.getUserName() != null && assignment.getUserName().length() > 0 ? matchPattern
					.matcher(assignment.getUserName()).matches() : false;
			boolean emailMatch = assignment.getEmail() != null && assignment.getEmail().length() > 0 ? matchPattern
					.matcher(assignment.getEmail()).matches() : false;
			if (uidMatch || nameMatch || emailMatch)
				results.add(assignment);
		}
		return results;
	}

	/**
	 * @return the reposAccess
	 */
	public IRepositoryAccess getReposAccess() {
		return IRepositoryAccess.FACTORY.getInstance();
	}

	/**
	 * implements the handler for the <code>UserSearchDialog</code> for the list of license panel
	 *
	 */
	public class SearchResultHandler implements UserSearchDialog.UserSearchDialogHandler {

		public String handleSearchResults(SearchUserResultEntry[] results, boolean replace) throws Exception {
			// Default result for successful operations.
			// A non-empty string is interpreted as the page to go to next.
			String result = ""; //$NON-NLS-1$

			// get the user names
			IUser[] users = UserSearchUtilities.getTargetUsers(results);
			// check feature type for validility and check if we have any
			// users to assign
			Feature feature = getFeature();
			if (feature == null || users.length <= 0)
				return result;

			// merge feature with existing features
			for (int i = 0; i < users.length; i++) {
				// make sure we know this user
				UserSearchUtilities.registerUser(users[i]);

				// get the DB-index and merge (or reset existing) feature
				int userid = ((IInternalUser) users[i]).getDBUserId();
				// The two CALs are mutually exclusive: assigning one removes the other if present.
				Feature removeFeature = null;
				if (feature == Feature.authorizedPublisherCAL
						&& getReposAccess().isLicenseAssigned(userid,
								Feature.eeConsumerCAL))
					removeFeature = Feature.eeConsumerCAL;
				if (feature == Feature.eeConsumerCAL
						&& getReposAccess().isLicenseAssigned(userid,
								Feature.authorizedPublisherCAL))
					removeFeature = Feature.authorizedPublisherCAL;
				// finally assign licence
				getReposAccess().assignLicenses(userid,
							new Feature[] { feature });

				// Remove other licence if there is one to remove.
				if ( removeFeature != null ){					
					getReposAccess().removeLicenses(userid, new Feature[] { removeFeature }) ;				
				}
			}
			// the table need an update
			UserLicenseAssignment.this.licenseAssignments = null;
			return result;
		}
	}

	/**
	 * returns the user-search GUI handler
	 * @return a new <code>UserSearchDialogHandler</code>
	 */
	public SearchResultHandler getUserSearchDialogHandler() {
		return new SearchResultHandler();
	}

	/**
	 * handles removal request for selected users from license assignment
	 */
	public String doRemoveSelectedUsers() {
		Feature feature = getFeature();
		// check feature type for validility
		if (feature == null)
			return null;

		// remove this specific feature from the assignments
		Iterator<AssignmentTableEntry> assignIt = getAssignments().iterator();
		while (assignIt.hasNext()) {
			AssignmentTableEntry assignment = assignIt.next();
			if (assignment.isSelected()) {
				getReposAccess().removeLicenses(assignment.getUserDBID(),
						new Feature[] { feature });
			}
		}
		// the table need an update
		this.licenseAssignments = null;
		// After removals the current page may lie past the end, so the start row is recomputed.
		calculateFirstTableElement();
		return null;
	}

	/**
	 * @return number of assigned user entitlements
	 */
	public int getUserCount() {
		return getAssignments().size();
	}

	/**
	 * @return number of rows on the table
	 */
	@Override
	public int getRowsPerPage() {
		return 50;
	}

	/**
	 * @return the assignmentsTable
	 */
	public HtmlDataTableEx getAssignmentsTable() {
		return this.assignmentsTable;
	}

	/**
	 * @param table
	 *            the assignmentsTable to set
	 */
	public void setAssignmentsTable(HtmlDataTableEx table) {
		this.assignmentsTable = table;
		calculateFirstTableElement();
	}

	/**
	 * Calculates to which user displayed on the table, the display should start
	 * from. Start might be reset to zero(display first user first)<br>
	 * This method should be called after the number/content of users change, in
	 * order to set the table start to a valid value.
	 */
	private void calculateFirstTableElement() {
		int rowsPerPage = this.assignmentsTable.getRows();
		int size = getUserCount();
		// Only adjusts when the first row is beyond the last entry; a zero page size means all
		// rows show and is skipped.
		if (this.assignmentsTable.getFirst() > size - 1 && rowsPerPage != 0) {
			// Moves to the start of the last page: size 120 with 50 rows gives 100, size 100 gives
			// 50, and size 30 gives 0.
			int remainder = size % rowsPerPage;
			int first;
			if (size < rowsPerPage)
				first = 0;
			else if (remainder == 0)
				first = size - rowsPerPage;
			else
				first = size - remainder;
			this.assignmentsTable.setFirst(first);
		}
	}

	/**
	 * @return the searchTerm
	 */
	public String getSearchTerm() {
		return this.searchTerm;
	}

	/**
	 * @param term
	 *            the searchTerm to set
	 */
	public void setSearchTerm(String term) {
		// Equal or both-empty terms keep the old value, so a blank submit does not replace null
		// with an empty string.
		if (UtilitiesCommon.stringsEqualOrEmpty(this.searchTerm, term)) {
			return;
		}
		this.searchTerm = term;					
	}

	/**
	 * Handles search request by redirecting the browser to the URL with the
	 * given search term.<br>
	 * The license property is also encoded in the path.
	 */
	public void doSearchUsers() {
		// redirect to the page with the license and search parameters
		StringBuffer sb = new StringBuffer("admin/repository/userLicenseAssignment.faces?license="); //$NON-NLS-1$
		sb.append(getFeatureName());
		sb.append("&search="); //$NON-NLS-1$

		try {
			// The term is URL-encoded so spaces and reserved characters survive the redirect; null
			// becomes an empty parameter.
			sb.append(URLEncoder.encode(
					getSearchTerm() == null ? "" : getSearchTerm(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this fallback should not be reached.
			sb.append(getSearchTerm());
		}
		redirectToPage(sb.toString());
	}
}
