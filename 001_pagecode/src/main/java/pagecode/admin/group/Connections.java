/*
 * Backs the group administration page that lists a group's connection configurations in three
 * tables: ordinary problem-tracking connections (every type except WSRR and CCMDB), WSRR
 * connections and CCMDB connections. Each table getter builds its entry array on first use and
 * keeps it, so the checkbox state the page binds onto those entries is still there when a delete
 * action walks the same array. Deletes go through one lazily created admin service. WSRR and CCMDB
 * deletes then set a recycle flag in a shared cache map, which the constructor makes sure exists.
 * Add actions redirect to editor pages, and WSRR and CCMDB rows can test their connection and
 * queue a synchronization.
 */
package pagecode.admin.group;

import com.ibm.faces.component.UIRequest;
import com.ibm.ram.cache.Cache;
import com.ibm.ram.ccmdb.CCMDBTeamConfig;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.extension.ConfigurationDetails;
import com.ibm.ram.extension.CustomReviewProcess;
import com.ibm.ram.extension.CustomReviewProcessAccessor;
import com.ibm.ram.problems.admin.ProblemTrackingAdminService;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.core.StaleCacheManager;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.wsrr.ALEConfigurationAssetManager;
import com.ibm.ram.repository.wsrr.TestWebServiceConnection;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

public class Connections extends AdminGroupBase {

	private static Logger logger = Logger.getLogger(Connections.class);
	/**
	 * Created on first use by getDefectTrackingAdminService, so read it through that getter rather
	 * than this field.
	 */
	private ProblemTrackingAdminService fProblemTrackingAdminService;
	/**
	 * The empty default does not equal CQ_CONNECTION_NAV_RULE, so doCreateNewRepo takes the
	 * custom-connection branch when nothing was chosen.
	 */
	private String fNewRepoDestination = "";
	/**
	 * Raw list of SelectItem values, built once by getConnectionTypes and reused for the life of
	 * the bean.
	 */
	private List connectionTypes;
	
	/**
	 * These three arrays stay null until their getter runs. After that they keep the entry objects
	 * whose selected flags the page updates.
	 */
	private DefectRepoTableEntry[] fDefectRepoConfigs;
	private WSRRRepoTableEntry[] fWSRRRepoConfigs;
	private CCMDBRepoTableEntry[] fCCMDBRepoConfigs;
	
	// Navigation constants
	public static final String CQ_CONNECTION_NAV_RULE     = "EDIT_CQ_DEFECT_TRACKING_CONFIG";
	public static final String CUSTOM_CONNECTION_NAV_RULE = "EDIT_CUSTOM_CONNECTION";
	
	/**
	 * Both cache maps are created here because markRecycleStale and markCCMDBRecycleStale call put
	 * on the fetched map without a null check.
	 */
	public Connections() {
		super();
		initCache();
		initCCMDBCache();
	}

	protected void clearContext() {
	}
	
	/**
	 * Users who are neither community nor forum admins get an error message and the
	 * "entitlementError" outcome. Returning null lets the page render normally.
	 */
	public String checkRender() {
		if (! isCommunityAdmin() && ! isForumAdmin()) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("errorMessage_entitlement_admin"), null));
			return "entitlementError";
		}
		
		return null;
	}
	
	/**
	 * @return The DefectTrackingAdminService object, which will be created lazily.
	 */
	private ProblemTrackingAdminService getDefectTrackingAdminService() {
		
		// One service instance is shared by every fetch and delete made through this bean.
		if (fProblemTrackingAdminService == null) {
			fProblemTrackingAdminService = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService();
		}
			
		return fProblemTrackingAdminService;
	}
	
	/**
	 * @return An array of DefectRepoTableEntry objects.
	 */
	public DefectRepoTableEntry[] getDefectRepoConfigs() {
				
		if (fDefectRepoConfigs == null) {
			
			int groupId = getSelectedGroup().getId();

			// A negative group id returns a fresh empty array and leaves the field null, so the
			// next call checks the group again.
			if (groupId < 0) {
				return new DefectRepoTableEntry[] {};
			}

			ProblemTrackingRepoConfig[] rawConfigs = getDefectTrackingAdminService().fetchAllProblemTrackingRepoConfigs(getSelectedGroup());
			List list = new ArrayList();
			
			// For example, raw types ClearQuest, WSRR, CUSTOM_REVIEW and CCMDB produce two entries
			// (ClearQuest and CUSTOM_REVIEW), because WSRR and CCMDB rows belong to their own
			// tables.
			for(int i = 0; i < rawConfigs.length; i++) {
				
				//Filter OUT WSRR & CCMDB
				if(rawConfigs[i].getType().equals("WSRR")) {
					continue;
				}
				if(rawConfigs[i].getType().equals("CCMDB")) {
					continue;
				}
				
				list.add(new DefectRepoTableEntry(rawConfigs[i], false));
			}
			
			// Every entry starts unselected, and the page's checkboxes change these same cached
			// objects.
			fDefectRepoConfigs = (DefectRepoTableEntry[]) list.toArray(new DefectRepoTableEntry[list.size()]);
		}
		
		return fDefectRepoConfigs;
	}

	/**
	 * Goes through the getter, so asking for the count also builds and caches the table.
	 */
	public int getDefectReposCount() {
		return getDefectRepoConfigs().length;
	}

	/**
	 * @return The repository type to create in the navigation rule.
	 */
	public String getNewRepoDestination() {
		return fNewRepoDestination;
	}

	/**
	 * @param newRepoDestination
	 *            The type of repo to create in the navigation rule.
	 */
	public void setNewRepoDestination(String newRepoDestination) {
		fNewRepoDestination = newRepoDestination;
	}

	/**
	 * @return The navigation rule for the editor of the selected connection type.
	 */
	public String doCreateNewRepo() {

		String navigation = null;

		// ClearQuest has its own editor rule. Any other value is a custom type key from
		// getConnectionTypes, so it is put in session scope under CUSTOM_CONNECTION_NAV_RULE for
		// the custom editor to read.
		if (getNewRepoDestination().equals(CQ_CONNECTION_NAV_RULE)) {

			navigation = CQ_CONNECTION_NAV_RULE;

		} else {
			getSessionScope().put(CUSTOM_CONNECTION_NAV_RULE, getNewRepoDestination());
			navigation = CUSTOM_CONNECTION_NAV_RULE;
		}

		return navigation;
	}

	/**
	 * @return The empty string so that the table is regenerated.
	 */
	public String doDeleteProblemTrackingConnections() {
		
		// Reads the cached array so the selected flags set by the submitted form are the ones
		// checked here.
		DefectRepoTableEntry[] repos = getDefectRepoConfigs();
		
		for (int i = 0; i < repos.length; i++) {
			
			// only the selected connections are deleted
			if (repos[i].isSelected()) {
				getDefectTrackingAdminService().deleteRepo(getSelectedGroup(), repos[i].getConfig());
			}
		}
		
		return "";
	}
	
	/**
	 * removes a single tracking connection
	 * @return The empty string so that the table is regenerated.
	 */
	public String doDeleteProblemTrackingConnection(){
		
		// The id comes from the request parameter "dtid" and is compared with the config id as
		// text. For example, "12" matches a config whose id is 12, and every matching entry is
		// deleted.
		DefectRepoTableEntry[] repos = getDefectRepoConfigs();
		
		//get the id of the repo we want to delete
		String id =  (String) UIRequest.getParameter("dtid");
		
		for(int i = 0; i < repos.length; i++){
			
			if( id.equals("" + repos[i].getConfig().getId()) )
				getDefectTrackingAdminService().deleteRepo(getSelectedGroup(), repos[i].getConfig());
		}
		
		return "";
	}
	
	/**
	 * @return A list of connection types.
	 */
	public List getConnectionTypes() {

		// ClearQuest is always the first option. Custom review processes are added after it, in
		// the order the review manager returns them.
		if (connectionTypes == null) {

			connectionTypes = new ArrayList();
			connectionTypes.add(new SelectItem(CQ_CONNECTION_NAV_RULE, "ClearQuest"));

			try {
				// A process is offered only if at least one of its configuration details is
				// flagged as connection information. The break adds it once even when several
				// details are flagged.
				CustomReviewProcess[] customReviewProcess = ReviewManager.getInstance().createCustomReviewProcesses();

				for (int i = 0; i < customReviewProcess.length; i++) {

					if (customReviewProcess[i] != null) {

						ConfigurationDetails[] configDetails = customReviewProcess[i].getConfigurationDetails();

						if (configDetails != null) {
							for (int j = 0; j < configDetails.length; j++) {
								if (configDetails[j].isConnectionInformation()) {
									// The display name falls back to the class name when the
									// process has no name.
									String name = customReviewProcess[i].getName() != null ? customReviewProcess[i].getName() : customReviewProcess[i].getClass().getName();

									// The key joins the extension id and the class name with a
									// colon, e.g. extension "ext" and class "a.B" give "ext:a.B".
									// doCreateNewRepo passes this key on through the session.
									String key = CustomReviewProcessAccessor.getExtensionID(customReviewProcess[i]) + ":" + customReviewProcess[i].getClass().getName();
									connectionTypes.add(new SelectItem(key, name));
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure is logged, and the list keeps ClearQuest plus any items added before
				// the failure. Because the list is no longer null, the load is not retried.
				logger.error("Error loading custom review process types: ", e);
			}
		}

		return connectionTypes;
	}
	
	/**
	 * Gets the configured config servers for the group
	 * @param configType the config type to retrive from
	 * @return an array of problem tracking repo configs
	 */
	private ProblemTrackingRepoConfig[] getConfigServers(String configType){
		
		// Fetches every config for the selected group and keeps only those whose type matches
		// configType exactly. A null or empty result becomes an empty array.
		ProblemTrackingRepoConfig[] configs = getDefectTrackingAdminService().fetchAllProblemTrackingRepoConfigs(getSelectedGroup());
		
		if (configs == null || configs.length == 0) { return new ProblemTrackingRepoConfig[] {}; }
		
		List list = new ArrayList();
		if ( configs != null ) {
			
			for ( int y = 0; y < configs.length; y++ ) {
				if ( ( configs[y] ).getType().equals( configType ) ) {
					list.add( configs[y] );
				}
			}
		}
		
		return (ProblemTrackingRepoConfig[]) list.toArray(new ProblemTrackingRepoConfig[list.size()]);
	}
	
	//============================================================================
	//
	// WSRR Connections table
	//
	//============================================================================
	
	/**
	 * @return An array of WSRRRepoTableEntry objects.
	 */
	public WSRRRepoTableEntry[] getWSRRRepoConfigs() {
				
		// Uses the same lazy caching and negative-group handling as getDefectRepoConfigs, but
		// filters through getConfigServers.
		if (fWSRRRepoConfigs == null) {
			
			int groupId = getSelectedGroup().getId();

			if (groupId < 0) {
				return new WSRRRepoTableEntry[] {};
			}

			ProblemTrackingRepoConfig[] rawConfigs = getConfigServers("WSRR");
			
			fWSRRRepoConfigs = new WSRRRepoTableEntry[rawConfigs.length];
			
			for(int i = 0; i < rawConfigs.length; i++) {
				
				fWSRRRepoConfigs[i] = new WSRRRepoTableEntry(rawConfigs[i], false);
			}
		}
		
		return fWSRRRepoConfigs;
	}

	public int getWSRRReposCount() {
		return getWSRRRepoConfigs().length;
	}

	/**
	 * @return The empty string so that the table is regenerated.
	 */
	public String doDeleteWSRRConnections() {
		
		WSRRRepoTableEntry[] repos = getWSRRRepoConfigs();
		
		for (int i = 0; i < repos.length; i++) {
			
			// only the selected connections are deleted
			if (repos[i].isSelected()) {
				getDefectTrackingAdminService().deleteRepo(getSelectedGroup(), repos[i].getConfig());
				// WSRR deletes also remove the matching configuration asset. A failure there is
				// only logged, so the loop goes on to the next selected row.
				deleteConfigurationAsset(repos[i].getConfig());
			}
		}
		
		// The recycle flag is set once after the loop, even when no row was selected.
		markRecycleStale();
		
		return "";
	}
	
	/**
	 * removes a single tracking connection
	 * @return The empty string so that the table is regenerated.
	 */
	public String doDeleteWSRRConnection(){
		
		WSRRRepoTableEntry[] repos = getWSRRRepoConfigs();
		
		//get the id of the repo we want to delete
		String id =  (String) UIRequest.getParameter("dtid");
		
		for(int i = 0; i < repos.length; i++){
			
			if( id.equals("" + repos[i].getConfig().getId()) ) {
				getDefectTrackingAdminService().deleteRepo(getSelectedGroup(), repos[i].getConfig());
				deleteConfigurationAsset(repos[i].getConfig());
				// Unlike the batch delete, this sets the recycle flag only when an entry actually
				// matched the id.
				markRecycleStale();
			}
		}
		
		return "";
	}
	
	private void deleteConfigurationAsset(ProblemTrackingRepoConfig config) {
		
		try {
			// The cast and the delete share one Throwable handler, so a config that is not a
			// WSRRAdminTeamConfig is logged rather than thrown.
			ALEConfigurationAssetManager.getInstance().deleteConfigurationAsset(getRepositoryAdmin(), getSelectedGroup(), (WSRRAdminTeamConfig) config);
		} 
		catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}
	
	public String doAddConnectionAction(){

		// redirect to the editor page with a dtid paramater of 'newRepo'

		StringBuffer URL = new StringBuffer("/admin/group/editWSRRRepo.faces");

		// The editor URL carries the group id as "gid" and "newRepo" as "dtid". The action then
		// returns null, so JSF adds no navigation of its own after the redirect.
		UtilitiesCommon.appendQueryParm("gid", getSelectedGroup().getId(), true, URL);
		Utilities.appendQueryParm("dtid"	, "newRepo"					, false, URL);
		
		redirectToPage(URL);

		return null;
	}
	
	/**
	 * Sets "wsrr.recycle" to true in the "com.ibm.ram.wsrr" cache map, which initCache created
	 * when this bean was built.
	 */
	private void markRecycleStale(){
		Cache cache = RepositorySessionHandler.getRepositorySessionHandler().getCache();
		Cache.CacheMap<Boolean> cachedMap = cache.getCachedMap("com.ibm.ram.wsrr");
		
		cachedMap.put("wsrr.recycle", true);
	}
	
	/**
	 * If another request registers the map between the lookup and setCachedMap, the exception is
	 * caught and the registered map is fetched again, so both callers end up with the same map.
	 * The constructor ignores the return value.
	 */
	private Cache.CacheMap<Boolean> initCache(){
		Cache cache = RepositorySessionHandler.getRepositorySessionHandler().getCache();
		
		Cache.CacheMap<Boolean> map = cache.getCachedMap("com.ibm.ram.wsrr");
		if(map == null){
			map = cache.createMap();
			try{
				cache.setCachedMap("com.ibm.ram.wsrr", map, true);	
			}catch(Cache.CachedMapAlreadyExistsException e){
				 logger.warn("Map already exsits: ", e);
				 map = cache.getCachedMap("com.ibm.ram.wsrr");
			}
			
		}
		return map;
	}
	
	//============================================================================
	//
	// CCMDB Connections table
	//
	//============================================================================
	
	/**
	 * @return An array of CCMDBRepoTableEntry objects.
	 */
	public CCMDBRepoTableEntry[] getCCMDBRepoConfigs() {
				
		// Works like the WSRR table, filtered to the "CCMDB" type.
		if (fCCMDBRepoConfigs == null) {
			
			int groupId = getSelectedGroup().getId();

			if (groupId < 0) {
				return new CCMDBRepoTableEntry[] {};
			}

			ProblemTrackingRepoConfig[] rawConfigs = getConfigServers("CCMDB");
			
			fCCMDBRepoConfigs = new CCMDBRepoTableEntry[rawConfigs.length];
			
			for(int i = 0; i < rawConfigs.length; i++) {
				
				fCCMDBRepoConfigs[i] = new CCMDBRepoTableEntry(rawConfigs[i], false);
			}
		}
		
		return fCCMDBRepoConfigs;
	}

	public int getCCMDBReposCount() {
		return getCCMDBRepoConfigs().length;
	}

	/**
	 * @return The empty string so that the table is regenerated.
	 */
	public String doDeleteCCMDBConnections() {
		
		CCMDBRepoTableEntry[] repos = getCCMDBRepoConfigs();
		
		for (int i = 0; i < repos.length; i++) {
			
			// only the selected connections are deleted
			if (repos[i].isSelected()) {
				// CCMDB deletes remove only the repository config. No configuration asset is
				// deleted here, unlike WSRR.
				getDefectTrackingAdminService().deleteRepo(getSelectedGroup(), repos[i].getConfig());
			}
		}
		
		// Sets the CCMDB recycle flag once after the loop, whether or not any row was deleted.
		markCCMDBRecycleStale();
		
		return "";
	}
	
	/**
	 * removes a single tracking connection
	 * @return The empty string so that the table is regenerated.
	 */
	public String doDeleteCCMDBConnection(){
		
		CCMDBRepoTableEntry[] repos = getCCMDBRepoConfigs();
		
		//get the id of the repo we want to delete
		String id =  (String) UIRequest.getParameter("dtid");
		
		for(int i = 0; i < repos.length; i++){
			
			if( id.equals("" + repos[i].getConfig().getId()) ) {
				getDefectTrackingAdminService().deleteRepo(getSelectedGroup(), repos[i].getConfig());
				
				// The flag is set for each id match, after that config has been deleted.
				markCCMDBRecycleStale();
			}
		}
		
		return "";
	}
	
	public String doAddCCMDBConnectionAction(){

		// redirect to the editor page with a dtid paramater of 'newRepo'

		StringBuffer URL = new StringBuffer("/admin/group/editCCMDBRepo.faces");

		// Same redirect pattern as doAddConnectionAction, but to the CCMDB editor.
		UtilitiesCommon.appendQueryParm("gid", getSelectedGroup().getId(), true, URL);
		Utilities.appendQueryParm("dtid"	, "newRepo"					, false, URL);
		
		redirectToPage(URL);

		return null;
	}
	
	/**
	 * This redirect carries only the group id and no "dtid" parameter.
	 */
	public String doAddJazzConnectionAction(){

		// redirect to the editor page

		StringBuffer URL = new StringBuffer("/admin/repository/crossServerCommunication.faces");
		UtilitiesCommon.appendQueryParm("gid", getSelectedGroup().getId(), true, URL);
		redirectToPage(URL);

		return null;
	}
	
	/**
	 * Relies on the "com.ibm.ram.ccmdb" map created by initCCMDBCache in the constructor.
	 */
	private void markCCMDBRecycleStale(){
		Cache cache = RepositorySessionHandler.getRepositorySessionHandler().getCache();
		Cache.CacheMap<Boolean> cachedMap = cache.getCachedMap("com.ibm.ram.ccmdb");
		
		cachedMap.put("ccmdb.recycle", true);
	}
	
	/**
	 * Same create-or-fetch logic as initCache, but under the CCMDB map name.
	 */
	private Cache.CacheMap<Boolean> initCCMDBCache(){
		Cache cache = RepositorySessionHandler.getRepositorySessionHandler().getCache();
		
		Cache.CacheMap<Boolean> map = cache.getCachedMap("com.ibm.ram.ccmdb");
		if(map == null){
			map = cache.createMap();
			try{
				cache.setCachedMap("com.ibm.ram.ccmdb", map, true);	
			}catch(Cache.CachedMapAlreadyExistsException e){
				 logger.warn("Map already exsits: ", e);
				 map = cache.getCachedMap("com.ibm.ram.ccmdb");
			}
			
		}
		return map;
	}
	
	//============================================================================
	//
	// Table Entries
	//
	//============================================================================

	/**
	 * Representation of the table entry
	 */
	public static class DefectRepoTableEntry {
		
		/**
		 * Wraps one config with its checkbox state. The class is static because it uses nothing
		 * from the page bean.
		 */
		private ProblemTrackingRepoConfig config = null;
		private boolean selected = false;
		
		/**
		 * Initializing constructor
		 * @param config
		 */
		public DefectRepoTableEntry(ProblemTrackingRepoConfig config, boolean selected){
			this.config = config;
			setSelected(selected);
		}
		/**
		 * @return the config
		 */
		public ProblemTrackingRepoConfig getConfig() {
			return config;
		}
		/**
		 * @return the selected
		 */
		public boolean isSelected() {
			return selected;
		}
		/**
		 * @param selected the selected to set
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public String getIcon() {
			
			// Only the exact type "ClearQuest" gets the ClearQuest icon. Every other type shows
			// the custom-connection icon.
			if( config.getType().equals("ClearQuest") )
				return "../../theme/images/icons/obj16/cq_repository.gif";
			else
				return "../../theme/images/icons/obj16/custom-connection.gif";
		}
		
		public String getEditURL() {
			
			// Any type other than "ClearQuest" or "CUSTOM_REVIEW" opens the Bugzilla editor page.
			if( config.getType().equals("ClearQuest") )
				return "editCQRepo.faces";
			else if ( config.getType().equals("CUSTOM_REVIEW") )
				return "editCustomReviewRepo.faces";
			else
				return "editBugzillaRepo.faces";
		}
	}
	
	/**
	 * Representation of the table entry
	 */
	public class WSRRRepoTableEntry {
		
		/**
		 * This is an inner class so its actions can use the page's facesContext and
		 * doTestConnection.
		 */
		private ProblemTrackingRepoConfig config = null;
		private boolean selected = false;
		
		/**
		 * Initializing constructor
		 * @param config
		 */
		public WSRRRepoTableEntry(ProblemTrackingRepoConfig config, boolean selected){
			this.config = config;
			setSelected(selected);
		}
		/**
		 * @return the config
		 */
		public ProblemTrackingRepoConfig getConfig() {
			return config;
		}
		/**
		 * @return the selected
		 */
		public boolean isSelected() {
			return selected;
		}
		/**
		 * @param selected the selected to set
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public String getIcon() {
			return "../../theme/images/icons/obj16/webservice_repo.gif";
		}
		
		public String getEditURL() {
			return "editWSRRRepo.faces";
		}
		
		public String doSynchronizeWSSRTORAM(){
			
			FacesMessage fmsg = new FacesMessage();
			
			try{
				WSRRAdminTeamConfig wsrrConfig = (WSRRAdminTeamConfig)getConfig();
				// doTestConnection has already added an error message on every failure path, so
				// this method only adds the success message.
				String result = doTestConnection(wsrrConfig.getLogin(), wsrrConfig.getPassword(), wsrrConfig.getURL());
				
				// The synchronization is queued only after a successful connection test. A failed
				// test leaves just the error message from doTestConnection.
				if( "TEST_CONNECTION_SUCCESS".equals(result) ){
					//add to the queue
					addToSynchronizeWSSRQueue();
					
					fmsg.setSummary(WebMessages.getString("admin_repository_tools_wsrr_success"));
					fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
					facesContext.addMessage(null, fmsg);
				}
			}catch(Exception ex){
				logger.error("Error attempting to synchronize", ex);
				fmsg.setSummary(WebMessages.getString("Tools.22"));
				fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, fmsg);
			}
			
			return null;
		}
		
		private void addToSynchronizeWSSRQueue(){
			StaleCacheManager manager = StaleCacheManager.getManager();
			// Takes the current stale record for the WSRR synchronize key and stores this config's
			// id in it as text, e.g. id 7 becomes "7", before marking it stale.
			IRepositoryAccess.StaleData currentStaleData = manager.getCurrentStaleData("com.ibm.wsrr.synchronize");
			
			String shortData = "" + ( getConfig()).getId();
			currentStaleData.setShortData(shortData);
			try {
				// A collision from markStale is swallowed, so the success message is still shown.
				manager.markStale(currentStaleData);
			}catch(IRepositoryAccess.CollisionDetectedException e){
				//ignore, do nothing
			}
		}
	}
	
	/**
	 * Representation of the table entry
	 */
	public class CCMDBRepoTableEntry extends WSRRRepoTableEntry {
		
		/**
		 * Initializing constructor
		 * @param config
		 */
		public CCMDBRepoTableEntry(ProblemTrackingRepoConfig config, boolean selected){
			// Reuses the WSRR entry's config and selection handling. The icon, editor page and
			// synchronize queue are overridden or added below.
			super(config, selected);
		}
		
		public String getIcon() {
			// CCMDB rows return an empty icon path.
			return "";
		}
		
		public String getEditURL() {
			return "editCCMDBRepo.faces";
		}
		
		public String doSynchronizeCCMDBTORAM(){
			
			FacesMessage fmsg = new FacesMessage();
			
			try{
				CCMDBTeamConfig ccmdbConfig = (CCMDBTeamConfig)getConfig();
				// Same flow as the WSRR synchronize, but it casts to CCMDBTeamConfig and sends
				// success to the CCMDB queue.
				String result = doTestConnection(ccmdbConfig.getLogin(), ccmdbConfig.getPassword(), ccmdbConfig.getURL());
				
				if( "TEST_CONNECTION_SUCCESS".equals(result) ){
					//add to the queue
					addToSynchronizeCCMDBQueue();
					
					fmsg.setSummary(WebMessages.getString("admin_repository_tools_ccmdb_success"));
					fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
					facesContext.addMessage(null, fmsg);
				}
			}catch(Exception ex){
				logger.error("Error attempting to synchronize", ex);
				fmsg.setSummary(WebMessages.getString("Tools.22"));
				fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, fmsg);
			}
			
			return null;
		}
		
		/**
		 * Only posts the DLA success message, and the finally block adds whichever message was
		 * built.
		 */
		public String doDLAOutput(){
			
			FacesMessage fmsg = new FacesMessage();
			
			try{
				fmsg.setSummary(WebMessages.getString("admin_repository_tools_ccmdb_dla_success"));
				fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
			}catch(Exception ex){
				logger.error("Error attempting to generate dla output", ex);
				fmsg.setSummary(WebMessages.getString("Tools.22"));
				fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
			}finally{
				facesContext.addMessage(null, fmsg);
			}
			
			return null;
		}
		
		private void addToSynchronizeCCMDBQueue(){
			StaleCacheManager manager = StaleCacheManager.getManager();
			// Uses the "com.ibm.ccmdb.synchronize" stale key with the config id as short data. A
			// collision is ignored, as in the WSRR queue.
			IRepositoryAccess.StaleData currentStaleData = manager.getCurrentStaleData("com.ibm.ccmdb.synchronize");
			
			String shortData = "" + ( getConfig()).getId();
			currentStaleData.setShortData(shortData);
			try {
				manager.markStale(currentStaleData);
			}catch(IRepositoryAccess.CollisionDetectedException e){
				//ignore, do nothing
			}
		}
	}
	
	
	
	/**
	 * Returns "TEST_CONNECTION_SUCCESS" only when testConnection returns normally. Every failure
	 * path posts an error message, logs it and returns null.
	 */
	private String doTestConnection(String username, String password, String url){

		String returnVal = null;
		FacesMessage msg = new FacesMessage();

		// A blank URL (null, empty or whitespace only) fails before any network call.
		if (url == null || url.trim().length() == 0) {
			returnVal = WebMessages.getString("admin_repository_configuration_bean_101");

			msg.setSummary(returnVal);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);

			logger.error(returnVal, null);

			return null;
		}

		try{
			
			TestWebServiceConnection.testConnection(url, username, password);
			return "TEST_CONNECTION_SUCCESS";

		} catch(UnknownHostException e) {
				
			// An unknown host gets a bundle prefix followed by the exception text. A missing
			// resource gets a different prefix.
			returnVal = WebMessages.getString("admin_repository_configuration_bean_104") + e.getMessage();
			msg.setSummary(returnVal);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);

			logger.error(returnVal, e);

		} catch(FileNotFoundException e) {

			returnVal = WebMessages.getString("admin_repository_configuration_bean_105") + e.getMessage();
			msg.setSummary(returnVal);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);

			logger.error(returnVal, e);
			
		} catch(Exception e) {
				
			// Other exceptions use their own message, falling back to a bundle text when that
			// message is null or empty.
			returnVal = e.getMessage();
			if ( returnVal == null || returnVal.length() == 0 ) {
				returnVal = WebMessages.getString("admin_repository_configuration_bean_106");
			}

			msg.setSummary(returnVal);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);

			logger.error(returnVal, e);
		}
		
		return null;
	}

}
