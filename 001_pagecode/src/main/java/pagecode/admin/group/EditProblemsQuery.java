/*
 * Backs an admin page that edits one saved problem-tracking query configuration and lets the user
 * browse the repository's queries, charts and reports as a folder tree. Edits go into a working
 * copy of the configuration, kept in the session under a key built from the query config id, so
 * form setters on later requests change the same object. The tree of names is fetched only when
 * the loadQueryNames request parameter is present, and is cached in the session per problems
 * config id. setQueryAction fills in ids, stores the copy and drops both session entries;
 * doCancelAction drops them without storing.
 */
package pagecode.admin.group;

import com.ibm.ram.defects.cq.CQQueryConfig;
import com.ibm.ram.defects.cq.CQQueryConfigMetadata;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemTrackingAdminService;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingQueryConfig;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.problems.admin.ProblemsConfig;
import com.ibm.ram.problems.cq.CQAdminService;
import com.ibm.ram.problems.cq.CQAdminServiceFactory;
import com.ibm.ram.problems.cq.CQAdminTeamConfig;
import com.ibm.ram.problems.cq.CQInstallException;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.problems.nodes.ChartNode;
import com.ibm.ram.repository.web.problems.nodes.FolderNode;
import com.ibm.ram.repository.web.problems.nodes.ProblemsNode;
import com.ibm.ram.repository.web.problems.nodes.QueryListRoot;
import com.ibm.ram.repository.web.problems.nodes.QueryNode;
import com.ibm.ram.repository.web.problems.nodes.ReportNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

public class EditProblemsQuery extends AdminGroupBase {

	private static Logger logger = Logger.getLogger(EditProblemsQuery.class);
	/**
	 * Tree of all query, chart and report names, filled at most once per instance, either from the
	 * session cache or from the admin service.
	 */
	private QueryListRoot fAllQueriesRoot;

	private CQQueryConfig fCQQueryConfig;

	/**
	 * Copy that the form getters and setters read and write; the stored configuration changes only
	 * when setQueryAction passes this copy to the admin service.
	 */
	private CQQueryConfig fCQQueryConfigWorkingCopy;

	private ProblemsConfig fProblemsConfig;

	private CQAdminService fAdminService;

	private ProblemTrackingAdminService fProblemTrackingAdminService;

	/**
	 * Prefix of the session key; the suffix is the query config id, or NEW_QUERY_PARAM when a new
	 * query is being created.
	 */
	static String WORKING_COPY_QUERY_CONFIG_KEY = "Query Configuration Working Copy:";//$NON-NLS-1$

	/**
	 * Prefix of the session key for the cached name tree; the suffix is the problems config id, so
	 * each problems config has its own cached tree.
	 */
	static String QUERY_NAMES_CACHE_KEY = "Query Names Cached for Connection : ";//$NON-NLS-1$

	/**
	 * Used as the query config id when no "qid" context value is set; it marks a new, unsaved
	 * query.
	 */
	static String NEW_QUERY_PARAM = "newQuery";//$NON-NLS-1$

	/**
	 * Request parameter whose presence alone turns on fetching names; its value is never read.
	 */
	private static String LOAD_QUERIES_FLAG = "loadQueryNames"; //$NON-NLS-1$

	private String fCurrentPath;

	/**
	 * Rows shown for the current folder; setCurrentPath nulls this when the path changes, so the
	 * next getCurrentNodes rebuilds it.
	 */
	private ProblemsNode[] fCurrentNodes;

	/**
	 * Returns the per-instance copy, else the session copy for this query id, else a new working
	 * copy of the selected config that is then put in the session.
	 */
	private CQQueryConfig getCQQueryConfigWorkingCopy() {

		if (fCQQueryConfigWorkingCopy == null) {
			String id = getSelectedQueryConfigId();
			String key = WORKING_COPY_QUERY_CONFIG_KEY + id;
			Object config = getSessionScope().get(key);
			if (config instanceof CQQueryConfig) {

				fCQQueryConfigWorkingCopy = (CQQueryConfig) config;
			} else {
				try {
					// Works on a copy so that form edits leave the fetched or new configuration
					// untouched until it is stored.
					fCQQueryConfigWorkingCopy = (CQQueryConfig) getCQQueryConfig().createWorkingCopy();
				} catch (Exception e) {
					e.printStackTrace();
				}

				getSessionScope().put(key, fCQQueryConfigWorkingCopy);
			}

		}
		return fCQQueryConfigWorkingCopy;
	}

	private CQAdminService getAdminService() {
		if (fAdminService == null) {
			fAdminService = CQAdminServiceFactory.SOLE_INSTANCE.createCQAdminService();
		}
		return fAdminService;
	}

	private CQQueryConfig getCQQueryConfig() throws IOException, ClassNotFoundException {

		if (fCQQueryConfig == null) {
			fCQQueryConfig = (CQQueryConfig) getSelectedDefectQueryConfig();
		}
		return fCQQueryConfig;
	}

	/**
	 * Uses the session cache when it holds a QueryListRoot; otherwise loads all three lists and
	 * caches the new root.
	 */
	public QueryListRoot getAllQueriesRoot() throws Exception {
		if (fAllQueriesRoot == null) {

			logger.debug("getAllQueriesRoot"); //$NON-NLS-1$
			Object cachedRoot = getSessionScope().get(
					EditProblemsQuery.QUERY_NAMES_CACHE_KEY + getSelectedProblemsConfigId());
			if (cachedRoot instanceof QueryListRoot) {
				fAllQueriesRoot = (QueryListRoot) cachedRoot;
				if (logger.isDebugEnabled()) {
					logger.debug("cached queries " + fAllQueriesRoot);//$NON-NLS-1$
				}

			} else {
				// A loader returns null when there is no repository, the load flag is absent or
				// the type does not match; each list then becomes an empty array.
				String[] allQueries = loadAllQueries();
				if (allQueries == null) {
					allQueries = new String[0];
				}
				if (logger.isDebugEnabled()) {
					logger.debug("loaded " + allQueries.length + " queries");//$NON-NLS-1$//$NON-NLS-2$
				}

				String[] allCharts = loadAllCharts();
				if (allCharts == null) {
					allCharts = new String[0];
				}
				if (logger.isDebugEnabled()) {
					logger.debug("loaded " + allCharts.length + " charts");//$NON-NLS-1$//$NON-NLS-2$
				}

				String[] allReports = loadAllReports();
				if (allReports == null) {
					allReports = new String[0];
				}
				if (logger.isDebugEnabled()) {
					logger.debug("loaded " + allReports.length + " reports");//$NON-NLS-1$//$NON-NLS-2$
				}

				fAllQueriesRoot = new QueryListRoot(allQueries, allCharts, allReports);
				getSessionScope().put(EditProblemsQuery.QUERY_NAMES_CACHE_KEY + getSelectedProblemsConfigId(),
						fAllQueriesRoot);
			}
		}
		return fAllQueriesRoot;
	}

	/**
	 * Without the load flag this returns an empty array each call; otherwise it lists the children
	 * of the folder at the current path, with an extra ".." row when that folder is not the root.
	 */
	public ProblemsNode[] getCurrentNodes() throws Exception {
		if (!getLoadQueries()) {
			fCurrentNodes = new ProblemsNode[0];
		}

		else if (fCurrentNodes == null) {

			QueryListRoot rootNode = getAllQueriesRoot();
			ProblemsNode currentNode = rootNode;
			if (getCurrentPath() != null) {
				// With no current path the root itself is listed.
				currentNode = rootNode.getChildNode(getCurrentPath());
			}

			// Example: a non-root folder with three children gives four slots, the first for the
			// ".." row.
			int size = currentNode.getChildren().length;
			if (!currentNode.isRoot()) {
				size++;
			}

			fCurrentNodes = new ProblemsNode[size];

			int childIndex = 0;

			if (!currentNode.isRoot()) {
				// The postfix increment moves childIndex past the ".." slot only after its icon is
				// set.
				fCurrentNodes[childIndex] = new FolderNode("..", currentNode); //$NON-NLS-1$
				fCurrentNodes[childIndex++].setIconPath("../../theme/images/icons/obj16/closed.gif");//$NON-NLS-1$
			}

			for (int i = 0; i < currentNode.getChildren().length; i++) {
				fCurrentNodes[childIndex] = currentNode.getChildren()[i];
				// Children that are none of these four node types keep whatever icon path they
				// already had.
				if (fCurrentNodes[childIndex] instanceof FolderNode) {
					fCurrentNodes[childIndex].setIconPath("../../theme/images/icons/obj16/closed.gif");//$NON-NLS-1$
				} else if (fCurrentNodes[childIndex] instanceof QueryNode) {
					fCurrentNodes[childIndex].setIconPath("../../theme/images/icons/obj16/query.gif");//$NON-NLS-1$
				} else if (fCurrentNodes[childIndex] instanceof ChartNode) {
					fCurrentNodes[childIndex].setIconPath("../../theme/images/icons/obj16/chart.gif");//$NON-NLS-1$
				} else if (fCurrentNodes[childIndex] instanceof ReportNode) {
					fCurrentNodes[childIndex].setIconPath("../../theme/images/icons/obj16/report.gif");//$NON-NLS-1$
				}
				childIndex++;
			}

			// Sorts ".." first, then folders before other nodes, then by name using the page
			// locale's collation.
			Collator c = Collator.getInstance(getLocale());
			Arrays.sort(fCurrentNodes, new Comparator() {
				int LESS_THAN = -1;
				int GREATER_THAN = 1;
				int EQUALS = 0;

				public int compare(Object o1, Object o2) {
					int ret = EQUALS;
					ProblemsNode p1 = (ProblemsNode) o1;
					ProblemsNode p2 = (ProblemsNode) o2;
					if (p1.getName().equals("..")) { //$NON-NLS-1$
						ret = LESS_THAN;
					} else if (p2.getName().equals("..")) { //$NON-NLS-1$
						ret = GREATER_THAN;
					} else if (p1.isFolder() && !p2.isFolder()) {
						ret = LESS_THAN;
					} else if (!p1.isFolder() && p2.isFolder()) {
						ret = GREATER_THAN;
					} else {
						ret = c.compare(p1.getName(), p2.getName());
					}
					return ret;
				}
			});
		}
		return fCurrentNodes;
	}

	/**
	 * Fetches the query names only for a repository of the "ClearQuest" type and only when the
	 * load flag is set; in every other case it returns null.
	 */
	private String[] loadAllQueries() throws Exception {
		String[] ret = null;
		ProblemTrackingRepoConfig repo = getProblemTrackingRepo();
		if (repo != null && getLoadQueries() && "ClearQuest".equals(repo.getType())) { //$NON-NLS-1$

			// The cast relies on repositories of this type being CQAdminTeamConfig instances.
			CQAdminTeamConfig config = (CQAdminTeamConfig) repo;
			ret = getAdminService().fetchQueryList(config);
		}
		return ret;
	}

	/**
	 * Same conditions as loadAllQueries, returning chart names.
	 */
	private String[] loadAllCharts() throws Exception {
		String[] ret = null;
		ProblemTrackingRepoConfig repo = getProblemTrackingRepo();
		if (repo != null && getLoadQueries() && "ClearQuest".equals(repo.getType())) { //$NON-NLS-1$

			CQAdminTeamConfig config = (CQAdminTeamConfig) repo;
			ret = getAdminService().fetchChartList(config);
		}
		return ret;
	}

	/**
	 * Same conditions as loadAllQueries, returning report names.
	 */
	private String[] loadAllReports() throws Exception {
		String[] ret = null;
		ProblemTrackingRepoConfig repo = getProblemTrackingRepo();
		if (repo != null && getLoadQueries() && "ClearQuest".equals(repo.getType())) { //$NON-NLS-1$

			CQAdminTeamConfig config = (CQAdminTeamConfig) repo;
			ret = getAdminService().fetchReportList(config);
		}
		return ret;
	}

	private ProblemTrackingRepoConfig getProblemTrackingRepo() throws ProblemException, IOException,
			ClassNotFoundException {
		return getSelectedProblemsConfig().getDefectRepoConfig();
	}

	/**
	 * Created on first use and reused for the rest of this instance.
	 */
	private ProblemTrackingAdminService getDefectTrackingAdminService() {
		if (fProblemTrackingAdminService == null) {
			fProblemTrackingAdminService = ProblemTrackingAdminServiceFactory.soleInstance
					.createDefectTackingAdminService();
		}
		return fProblemTrackingAdminService;
	}

	public boolean getLoadQueries() throws FileNotFoundException, IOException, ClassNotFoundException {

		return getRequestParam().containsKey(LOAD_QUERIES_FLAG);
	}

	/**
	 * Removes the working copy for both the selected id and the new-query key, and the cached name
	 * tree, so the next visit starts from the stored state.
	 */
	public String doCancelAction() {

		getSessionScope().remove(WORKING_COPY_QUERY_CONFIG_KEY + getSelectedQueryConfigId());
		getSessionScope().remove(WORKING_COPY_QUERY_CONFIG_KEY + NEW_QUERY_PARAM);
		getSessionScope().remove(QUERY_NAMES_CACHE_KEY + getSelectedProblemsConfigId());

		return "BACK_TO_REPOS";//$NON-NLS-1$
	}

	/**
	 * Steps run in order: creator, problems config, team space, then the CQ query id fetched from
	 * the now-filled copy, then the store. Session entries are removed only after a store that did
	 * not throw, so a failure keeps the edits; a query id that cannot be fetched gives the page its
	 * message.
	 */
	public String setQueryAction() throws Exception {
		// Set internal user to query working copy
		getCQQueryConfigWorkingCopy().setCreatorId(((IInternalUser) getRAMUser()).getDBUser().getId());

		// Set problems configuration Id
		int configId = Integer.parseInt(getSelectedProblemsConfigId());
		// parseInt throws NumberFormatException when the "pcid" context is missing or not a
		// number.
		getCQQueryConfigWorkingCopy().setProblemsConfigId(configId);

		// Set team space id from the selected group
		getCQQueryConfigWorkingCopy().setTeampaceId(getSelectedGroup().getId());
		// Set CQ query id; a query not chosen (or not found) stays on the page with the message

		try {
			String id = getAdminService().fetchCQQueryId(getCQQueryConfigWorkingCopy());
			getCQQueryConfigWorkingCopy().setCQQueryId(id);
		} catch (ProblemException e) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), e
					.getLocalizedMessage()));
			return null;
		}

		// Save configuration
		if (NEW_QUERY_PARAM.equals(getSelectedQueryConfigId())) {
			getCQQueryConfigWorkingCopy().setId(-1);
		}
		getDefectTrackingAdminService().storeProblemQueryConfigChanges(getCQQueryConfigWorkingCopy());

		// Both working-copy keys are removed, because the same copy may sit under the real id or
		// under the new-query key.
		getSessionScope().remove(WORKING_COPY_QUERY_CONFIG_KEY + getSelectedQueryConfigId());
		getSessionScope().remove(WORKING_COPY_QUERY_CONFIG_KEY + NEW_QUERY_PARAM);
		getSessionScope().remove(QUERY_NAMES_CACHE_KEY + getSelectedProblemsConfigId());

		return "BACK_TO_REPOS";//$NON-NLS-1$
	}

	public String getSelectedQueryName() {
		return getCQQueryConfigWorkingCopy().getCQQueryName();
	}

	public String getSelectedQueryType() {
		return getCQQueryConfigWorkingCopy().getType();
	}

	public void setSelectedQueryName(String selectedQueryName) {
		getCQQueryConfigWorkingCopy().setCQQueryName(selectedQueryName);
	}

	public void setSelectedQueryType(String selectedQueryType) {
		getCQQueryConfigWorkingCopy().setType(selectedQueryType);
	}

	public String getSelectedName() {
		return getCQQueryConfigWorkingCopy().getName();
	}

	public void setSelectedName(String selectedName) {
		getCQQueryConfigWorkingCopy().setName(selectedName);
	}

	public String getSelectedDescription() {
		return getCQQueryConfigWorkingCopy().getDescription();
	}

	public void setSelectedDescription(String selectedDescription) {
		getCQQueryConfigWorkingCopy().setDescription(selectedDescription);
	}

	/**
	 * Fetched once per instance from the id in the "pcid" context.
	 */
	public ProblemsConfig getSelectedProblemsConfig() throws IOException, ClassNotFoundException {
		if (fProblemsConfig == null) {
			int configId = Integer.parseInt(getSelectedProblemsConfigId());
			fProblemsConfig = getDefectTrackingAdminService().fetchProblemsConfigById(configId);
		}
		return fProblemsConfig;
	}

	public String getSelectedProblemsConfigId() {
		String ret = getRAMContext("pcid"); //$NON-NLS-1$
		return ret;
	}

	/**
	 * Returns the "qid" context value, or NEW_QUERY_PARAM when none is set.
	 */
	public String getSelectedQueryConfigId() {
		String ret = getRAMContext("qid"); //$NON-NLS-1$
		if (ret == null) {
			ret = NEW_QUERY_PARAM;
		}
		return ret;
	}

	/**
	 * For a new query this builds an empty config whose problems config id is -1 and whose creator
	 * is the current user; setQueryAction later sets the real problems config id. Otherwise it
	 * fetches the stored config by the numeric "qid".
	 */
	protected ProblemTrackingQueryConfig getSelectedDefectQueryConfig() throws FileNotFoundException, IOException,
			ClassNotFoundException {
		ProblemTrackingQueryConfig ret;
		if (NEW_QUERY_PARAM.equals(getSelectedQueryConfigId())) {
			CQQueryConfigMetadata metadata = new CQQueryConfigMetadata();
			metadata.setProblemsConfigId(-1);
			metadata.setCreatorId(((IInternalUser) getRAMUser()).getDBUser().getId());
			ret = new CQQueryConfig(metadata);
		} else {
			int id = Integer.parseInt(getSelectedQueryConfigId());
			ret = getDefectTrackingAdminService().fetchProblemTrackingQueryConfigById(getSelectedProblemsConfig(), id);
		}
		return ret;
	}

	@Override
	protected void clearContext() {
		// purposefully blank
	}

	/**
	 * @return null for success, entitlementError, or error
	 */
	@Override
	public String checkRender() {
		try {

			// The install check runs before the entitlement check, so an install failure returns
			// "error" even for a user who is not an admin.
			getAdminService().validateCQInstall();
		} catch (CQInstallException e) {

			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), e
					.getLocalizedMessage());
			message.setDetail(e.getDetailedHelp());
			facesContext.addMessage(null, message);

			return "error"; //$NON-NLS-1$
		} catch (Throwable e) {

			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), e
					.getLocalizedMessage());
			facesContext.addMessage(null, message);

			return "error"; //$NON-NLS-1$
		}

		// The user must be a community admin or a forum admin to use the page.
		if (!isCommunityAdmin() && !isForumAdmin()) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages
					.getString("errorMessage_entitlement_admin"), null)); //$NON-NLS-1$
			return "entitlementError";//$NON-NLS-1$
		}
		return null;
	}

	/**
	 * On first use, takes the path from the "currentPath" request parameter when present;
	 * otherwise the value set earlier, or null.
	 */
	public String getCurrentPath() {
		if (fCurrentPath == null && getRequestParam().containsKey("currentPath")) { //$NON-NLS-1$
			setCurrentPath(getRequestParam().get("currentPath").toString()); //$NON-NLS-1$
		}
		return fCurrentPath;
	}

	/**
	 * The change check runs on the raw argument, so a path ending in "/.." always clears the
	 * cached rows.
	 */
	public void setCurrentPath(String currentPath) {
		if (!currentPath.equals(fCurrentPath)) {
			fCurrentNodes = null;
		}
		// A path ending in "/.." goes up one level: "/a/b/.." becomes "/a/b" and then "/a", while
		// "/a/.." becomes "/a", where the last slash is at index 0, so it becomes "".
		if (currentPath.endsWith("/..")) { //$NON-NLS-1$
			currentPath = currentPath.substring(0, currentPath.length() - 3);
			int index = currentPath.lastIndexOf('/');
			if (index > 0) {
				currentPath = currentPath.substring(0, index);
			} else {
				currentPath = ""; //$NON-NLS-1$
			}
		}
		this.fCurrentPath = currentPath;
	}

}
