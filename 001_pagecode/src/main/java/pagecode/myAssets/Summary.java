package pagecode.myAssets;

import com.ibm.faces.component.UISortHeader;
import com.ibm.fsearch.search.Facet;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AbstractSearchAssetInformation;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetUIWrapper;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.audit.IActivity;
import com.ibm.ram.repository.core.CoreUtilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.Subscription;
import com.ibm.ram.repository.search.query.QueryUtilities;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.RAMAssetEntitlementException;
import com.ibm.ram.repository.subscription.SubscriptionManager;
import com.ibm.ram.repository.tasks.TODOManager;
import com.ibm.ram.repository.tasks.TODOObject;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.task.BulkOperationTask;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;
import pagecode.assetDetail.EventUIWrapper;

public class Summary extends PageCodeBase {
	
	private static final Logger logger = Logger.getLogger(Summary.class);

	/**
	 * Caps the rows kept for both the review table and the manage table, and is also the threshold
	 * the two size methods use to decide which count to report.
	 */
	public static final int ASSETS_TO_REVIEW_MAX_TABLE_SIZE = 5;

	private Facet tags;

	/**
	 * The arrays hold the wrapped, filtered and sorted table rows; the matching lists hold the raw
	 * index hits they were built from, cached separately so the size methods can count all hits.
	 */
	private AssetUIWrapper[]  assetsToReview;
	private List<AbstractSearchAssetInformation> assetsToReviewList;
	private AssetUIWrapper[]  assetsToManage;
	private List<AbstractSearchAssetInformation> assetsToManageList;
	
	/**
	 * Sort header ids matched by position in both comparators: 0 name, 1 version, 2 state, 3
	 * group, 4 last modified, 5 first owner's name.
	 */
	private static final String[] sortReviewAssetIDs = {"sortReviewAssetName", "sortReviewAssetVersion", "sortReviewAssetState", 
		                                            "sortReviewAssetTeamspace", "sortReviewAssetModified", "sortReviewAssetOwners"};
	
	
	private TODOObject[] myTodos;
	private TODOObject[] myRequests;
		
	private MyAssetWrapper[] recentlyUpdatedAssets;
	private SearchResults myAssets;
	private AssetManager.RecentDownload[] recentlyDownloadedAssets;
	private SubscriptionsHelper.TableEntry[] subscriptions;
	private SubscriptionsHelper helper;
	private EventUIWrapper[] myActivities;
	
	public String getPageTitle() {
		return MessageFormat.format(WebMessages.getString("text_users_dashboard"), getRAMUser().getName());
	}	
	
	/**
	 * Calls getMyAssets first so that myAssets is populated; the count is the total number of
	 * owned matches in the index, not the at most five shown, and is 0 when the index was busy.
	 */
	public String getMyAssetsViewletTitle(){

		getMyAssets();
		Integer totalMatches = (myAssets==null)?new Integer(0):new Integer(myAssets.getResult().getTotalMatches());
		
		// Ensures exactly one slash before the page path, e.g. "/ram" becomes
		// "/ram/search/index.faces" and "/ram/" is left as it is.
		StringBuffer link = new StringBuffer(getServerRequestPath());
		if (link.length() == 0 || link.charAt(link.length()-1) != '/')
			link.append('/');
		link.append("search/index.faces");
		
		// Filters on the owner field equal to the user's id and sorts by last modified,
		// descending; only the first parameter is appended with the flag set to true.
		Utilities.appendQueryParm("txt", QueryUtilities.createLuceneFieldQuery("owner", getUserId()), true, link); 
		Utilities.appendQueryParm("s", "_lastModified_", false, link); 
		Utilities.appendQueryParm("desc", "desc", false, link);
		
		return MessageFormat.format(WebMessages.getString("text_linked_viewlet_title_count"), link, WebMessages.getString("section_my_assets"), totalMatches);
		
	}
	
	/**
	 * Builds the same search link as the viewlet title, but formats it as a "view all" link with
	 * no count.
	 */
	public String getMyAssetsViewAllLink(){
		
		StringBuffer link = new StringBuffer(getServerRequestPath());
		if (link.length() == 0 || link.charAt(link.length()-1) != '/')
			link.append('/');
		link.append("search/index.faces");
		
		Utilities.appendQueryParm("txt", QueryUtilities.createLuceneFieldQuery("owner", getUserId()), true, link); 
		Utilities.appendQueryParm("s", "_lastModified_", false, link); 
		Utilities.appendQueryParm("desc", "desc", false, link);
		
		return MessageFormat.format(WebMessages.getString("text_linked_view_all_count"), link, WebMessages.getString("link_view_all"));
		
	}
	
	/**
	 * Same link pattern as the owned-assets title, but the query matches the reviewer field; the
	 * count comes from getAssetsToReviewSize, which may trigger loading the table.
	 */
	public String getAssetsToReviewViewletTitle(){
		StringBuffer link = new StringBuffer(getServerRequestPath());
		if (link.length() == 0 || link.charAt(link.length()-1) != '/')
			link.append('/');
		link.append("search/index.faces");
		
		Utilities.appendQueryParm("txt", QueryUtilities.createLuceneFieldQuery("reviewer", getUserId()), true, link); 
		Utilities.appendQueryParm("s", "_lastModified_", false, link); 
		Utilities.appendQueryParm("desc", "desc", false, link);
		
		return MessageFormat.format(WebMessages.getString("text_linked_viewlet_title_count"), link, WebMessages.getString("section_assets_review"), getAssetsToReviewSize());
	}
	
	public String getAssetsToReviewViewAllLink(){
		StringBuffer link = new StringBuffer(getServerRequestPath());
		if (link.length() == 0 || link.charAt(link.length()-1) != '/')
			link.append('/');
		link.append("search/index.faces");
		
		Utilities.appendQueryParm("txt", QueryUtilities.createLuceneFieldQuery("reviewer", getUserId()), true, link); 
		Utilities.appendQueryParm("s", "_lastModified_", false, link); 
		Utilities.appendQueryParm("desc", "desc", false, link);
		
		return MessageFormat.format(WebMessages.getString("text_linked_view_all_count"), link, WebMessages.getString("link_view_all"));
	}
	
	/**
	 * Same pattern with the reviewBoard field; the count may trigger loading the manage table.
	 */
	public String getAssetsToManageViewletTitle(){
		
		StringBuffer link = new StringBuffer(getServerRequestPath());
		if (link.length() == 0 || link.charAt(link.length()-1) != '/')
			link.append('/');
		link.append("search/index.faces");
		
		Utilities.appendQueryParm("txt", QueryUtilities.createLuceneFieldQuery("reviewBoard", getUserId()), true, link); 
		Utilities.appendQueryParm("s", "_lastModified_", false, link); 
		Utilities.appendQueryParm("desc", "desc", false, link);
		
		return MessageFormat.format(WebMessages.getString("text_linked_viewlet_title_count"), link, WebMessages.getString("section_assets_to_manage"), getAssetsToManageSize());		
	}
	
	public String getAssetsToManageViewAllLink(){
		StringBuffer link = new StringBuffer(getServerRequestPath());
		if (link.length() == 0 || link.charAt(link.length()-1) != '/')
			link.append('/');
		link.append("search/index.faces");
		
		Utilities.appendQueryParm("txt", QueryUtilities.createLuceneFieldQuery("reviewBoard", getUserId()), true, link); 
		Utilities.appendQueryParm("s", "_lastModified_", false, link); 
		Utilities.appendQueryParm("desc", "desc", false, link);
		
		return MessageFormat.format(WebMessages.getString("text_linked_view_all_count"), link, WebMessages.getString("link_view_all"));
	}
	
	public String getToDosViewletTitle(){
		return MessageFormat.format(WebMessages.getString("text_linked_viewlet_title_count"), "todo.faces", WebMessages.getString("section_tasks"), getMyTodos().length);
	}
	
	/**
	 * Count is the number of recent downloads, which is at most five.
	 */
	public String getDownloadsViewletTitle(){
		return MessageFormat.format(WebMessages.getString("text_linked_downloads_viewlet_title_count"), getRecentlyDownloadedAssets().length);
	}
	
	public String getSubscriptionsViewletTitle(){
		return MessageFormat.format(WebMessages.getString("text_linked_viewlet_title_count"), "subscriptions.faces", WebMessages.getString("section_subscriptions"), getSubscriptionsSize());
	}
	
	/**
	 * Queries the index once for assets where the user is a reviewer and keeps the list for both
	 * the table build and the size calculation.
	 */
	public List<AbstractSearchAssetInformation> getAssetsToReviewList() {
		if(assetsToReviewList == null) {
		    assetsToReviewList = com.ibm.ram.repository.review.Utilities.getAssetsToReviewFromIndex(getRAMUser());
	    }
		return assetsToReviewList;			
	}
	
	/**
	 * Walks index hits in order, loads each full asset and keeps those the review filter accepts,
	 * stopping at five rows. Hits that were deleted, or that the user is not entitled to, are
	 * skipped silently. When the list query itself reports a busy indexer, the outer catch logs it
	 * and the field stays unset, so the next call retries.
	 */
	public AssetUIWrapper[] getAssetsToReview() {

		if(assetsToReview == null) {
		
			try{
				List<AbstractSearchAssetInformation> searchResults = getAssetsToReviewList();
				List<AssetUIWrapper> assetsList = new ArrayList<AssetUIWrapper>();
				try {
					// Stops on whichever comes first, five kept rows or the end of the hits; e.g.
					// with 12 hits where five of the first 7 pass the filter, the loop ends after
					// the 7th.
					for(int i = 0; i < searchResults.size() && assetsList.size() < ASSETS_TO_REVIEW_MAX_TABLE_SIZE; i++) { 
						try {
							IAsset asset = AssetManager.getInstance().getAsset(getRAMUser(), (IAssetInformation) searchResults.get(i));
							
							if (com.ibm.ram.repository.review.Utilities.shouldAddToReviewTable(asset, getRAMUser())) {
								assetsList.add(new AssetUIWrapper((RAMAsset)asset));
							}
						} catch (IRepositoryAccess.AssetNotFoundException e) {
							// Do nothing. Just means that the asset has been deleted for some reason.
						} catch (RAMAssetEntitlementException e) {
							// User is not entitled for that asset	
						}
					}
				} catch(AssetManager.IndexerBusy e) {
					// The empty result is returned without being cached, so the next request tries
					// again.
					return new AssetUIWrapper[0];				
				}
				assetsToReview = assetsList.toArray(new AssetUIWrapper[assetsList.size()]);
				// Sorting runs once, after the array is built, so the cached rows keep whatever
				// order the current sort header gave them.
				doAssetsToReviewSort();
				
			} catch(AssetManager.IndexerBusy e) {
				logger.info("The index has not been created.  Unable to display assets to review", e);
			}
		}
		return assetsToReview;
	}
	
	/**
	 * Fewer than five rows means every hit was checked, so the row count is exact; otherwise the
	 * total hit count is reported, including hits never checked against the filter. E.g. 3 rows
	 * gives 3, while 5 rows out of 40 hits gives 40.
	 */
	public int getAssetsToReviewSize() {
		return (getAssetsToReview().length < ASSETS_TO_REVIEW_MAX_TABLE_SIZE) ? getAssetsToReview().length : getAssetsToReviewList().size(); 
	}
	
	/**
	 * Sorts only when a sort header id is set: "sortbi" keeps index order, "sortbiup" sorts
	 * ascending and any other order sorts descending.
	 */
	private void doAssetsToReviewSort() {
		if (assetsToReview == null)
			return;
				
		final String sortID   = UISortHeader.getSortHeaderId();
		if(sortID != null){
			final String sortType = getSortType();
			final Locale locale = getLocale();			
			// A collator for the page locale, so strings such as names compare by locale rules
			// rather than by raw char codes.
			final Collator c     = Collator.getInstance(locale);			
			String sType = sortType;
			
			if(sType.equals("sortbi")){
				// unsorted state, keep the current order
			}else {
				Arrays.sort(assetsToReview, new Comparator<AssetUIWrapper>(){

					// Maps the active header id to the value compared; an id not in the list
					// yields null for every row.
					private Object getVal(AssetUIWrapper a) {
						if (sortID.equals(sortReviewAssetIDs[0])){
							return a.getName();
						}else if (sortID.equals(sortReviewAssetIDs[1])){
							return a.getVersion();
						}else if (sortID.equals(sortReviewAssetIDs[2])){
							return a.getStateName();
						}else if (sortID.equals(sortReviewAssetIDs[3])){
							return a.getGroup();
						}else if (sortID.equals(sortReviewAssetIDs[4])){
							return a.getLastModified();
						}else if (sortID.equals(sortReviewAssetIDs[5])) {
							// Rows without owners sort by an empty string, so the collator still
							// gets a String to compare.
							if (a.getOwners() != null && a.getOwners().length > 0) {
								return a.getOwners()[0].getName();
							} else {
								return "";
							}
						} else {
							return null;
						}
					}
					
					public int compare(AssetUIWrapper o1, AssetUIWrapper o2) {
						
						Object val1 = getVal(o1);
						Object val2 = getVal(o2);
						
						// The comparison is chosen by the runtime type of the first value: Strings
						// go through the collator, Dates compare directly and anything else is
						// cast to Double. The descending branch swaps the arguments.
						if(sType.equals("sortbiup")){
							if(val1 instanceof String) 
								return c.compare(val1, val2);
							else if(val1 instanceof Date)
								return ((Date) val1).compareTo((Date) val2);
							else 
								return ((Double) val1).compareTo((Double) val2);
						}else{
							if(val1 instanceof String) 
								return c.compare(val2, val1);
							else if(val1 instanceof Date)
								return ((Date) val2).compareTo((Date) val1);
							else 
								return ((Double) val2).compareTo((Double) val1);
						} 
					}	
				});
			}
		}
	}
	
	/**
	 * Queries the index once for assets on the user's review board, cached for the table build and
	 * the size calculation.
	 */
	public List<AbstractSearchAssetInformation> getAssetsToManageList() {
		if(assetsToManageList == null) {
			assetsToManageList = com.ibm.ram.repository.review.Utilities.getAssetsToManageFromIndex(getRAMUser());
		}
		return assetsToManageList;
		
	}
	
	/**
	 * Mirrors getAssetsToReview, but uses the manage-table filter and the same five-row cap; a
	 * busy indexer is handled the same way.
	 */
	public AssetUIWrapper[] getAssetsToManage() {
		if(assetsToManage == null) {
		
			try{						
				List<AbstractSearchAssetInformation> searchResults = getAssetsToManageList();
				List<AssetUIWrapper> assetsList = new ArrayList<AssetUIWrapper>();
				try {
					for(int i = 0; i < searchResults.size() && assetsList.size() < ASSETS_TO_REVIEW_MAX_TABLE_SIZE; i++) { 
						try {
							IAsset asset = AssetManager.getInstance().getAsset(getRAMUser(), (IAssetInformation) searchResults.get(i));
							
							if (com.ibm.ram.repository.review.Utilities.shouldAddToReviewManageTable(asset, getRAMUser())) {
								assetsList.add(new AssetUIWrapper((RAMAsset)asset));
							}
						} catch (IRepositoryAccess.AssetNotFoundException e) {
							// Do nothing. Just means that the asset has been deleted for some reason.
						} catch (RAMAssetEntitlementException e) {
							// User is not entitled for that asset	
						}
					}
				} catch(AssetManager.IndexerBusy e) {
					return new AssetUIWrapper[0];				
				}
				assetsToManage = assetsList.toArray(new AssetUIWrapper[assetsList.size()]);
				doAssetsToManageSort();
				
			} catch(AssetManager.IndexerBusy e) {
				logger.info("The index has not been created.  Unable to display assets to manage", e);
			}
		}
		return assetsToManage;
	}
	
	/**
	 * Same rule as getAssetsToReviewSize: the exact row count below five, otherwise the total
	 * number of index hits.
	 */
	public int getAssetsToManageSize() {
		return (getAssetsToManage().length < ASSETS_TO_REVIEW_MAX_TABLE_SIZE) ? getAssetsToManage().length : getAssetsToManageList().size(); 
	}
	
	/**
	 * Same sorting rules as the review table, sharing its header ids, so both tables react to the
	 * same sort header.
	 */
	private void doAssetsToManageSort() {
		if (assetsToManage == null)
			return;
				
		final String sortID   = UISortHeader.getSortHeaderId();
		if(sortID != null){
			final String sortType = getSortType();
			final Locale locale = getLocale();			
			final Collator c     = Collator.getInstance(locale);			
			String sType = sortType;
			
			if(sType.equals("sortbi")){
				// unsorted state, keep the current order
			}else {
				Arrays.sort(assetsToManage, new Comparator<AssetUIWrapper>(){

					private Object getVal(AssetUIWrapper a) {
						if (sortID.equals(sortReviewAssetIDs[0])){
							return a.getName();
						}else if (sortID.equals(sortReviewAssetIDs[1])){
							return a.getVersion();
						}else if (sortID.equals(sortReviewAssetIDs[2])){
							return a.getStateName();
						}else if (sortID.equals(sortReviewAssetIDs[3])){
							return a.getGroup();
						}else if (sortID.equals(sortReviewAssetIDs[4])){
							return a.getLastModified();
						}else if (sortID.equals(sortReviewAssetIDs[5])){
							if (a.getOwners() != null && a.getOwners().length > 0) {
								return a.getOwners()[0].getName();
							} else {
								return "";
							}
						}else {
							return null;
						}
					}
					
					public int compare(AssetUIWrapper o1, AssetUIWrapper o2) {
						
						Object val1 = getVal(o1);
						Object val2 = getVal(o2);
						
						if(sType.equals("sortbiup")){
							if(val1 instanceof String) 
								return c.compare(val1, val2);
							else if(val1 instanceof Date)
								return ((Date) val1).compareTo((Date) val2);
							else 
								return ((Double) val1).compareTo((Double) val2);
						}else{
							if(val1 instanceof String) 
								return c.compare(val2, val1);
							else if(val1 instanceof Date)
								return ((Date) val2).compareTo((Date) val1);
							else 
								return ((Double) val2).compareTo((Double) val1);
						} 
					}	
				});
			}
		}
	}
	
	/**
	 * With no current sort order, ascending is assumed, so a header click with no order set sorts
	 * upward.
	 */
	private String getSortType(){
		String type = UISortHeader.getCurrentSortOrder();
		if ( type == null)
			type = "sortbiup";
		return type;
	}
	
	/**
	 * Created on first use and reused, so entry creation and sorting go through one helper
	 * instance.
	 */
	public SubscriptionsHelper getHelper() {
		if (helper == null) {
			helper = new SubscriptionsHelper();
		}
		return helper;
	}
	
	/**
	 * Fetches the user's subscriptions, passing the user both as the one asking and as the
	 * subject, turns each into a table entry, sorts them with the flag false, and caches the
	 * array.
	 */
	public SubscriptionsHelper.TableEntry[] getSubscriptions() {
		if (subscriptions == null) {
			List<Subscription> subs = SubscriptionManager.getInstance().getSubscriptions(getRAMUser(), getRAMUser());
			List<SubscriptionsHelper.TableEntry> temp2 = new ArrayList<SubscriptionsHelper.TableEntry>(subs.size());
			for (int i=0;i < subs.size();i++) {
				temp2.add(getHelper().createEntry(subs.get(i)));
			}			
			getHelper().sortSubscriptions(temp2, false);
			subscriptions = (SubscriptionsHelper.TableEntry[])temp2.toArray(new SubscriptionsHelper.TableEntry[temp2.size()]);
		}
		return subscriptions;
	}
	
	public int getSubscriptionsSize() {
		return getSubscriptions().length;
	}
	
	/**
	 * Asks for at most five downloads within 28 days of the repository's clock: 28L*24*60*60*1000
	 * = 2,419,200,000 ms, which needs the long literal because it exceeds Integer.MAX_VALUE
	 * (2,147,483,647). Each download's asset is replaced in place by a UI wrapper. A busy indexer
	 * returns an empty array without caching it.
	 */
	public AssetManager.RecentDownload[] getRecentlyDownloadedAssets() {
		if (recentlyDownloadedAssets == null) {
			try {
				recentlyDownloadedAssets = AssetManager.getInstance().getUserRecentDownloads(getRAMUser(), new Timestamp(IRepositoryAccess.FACTORY.getInstance().getCurrentRepositoryTime().getTime() - (28L*24*60*60*1000)), 5); // in the last four weeks
				for (int i=0;i < recentlyDownloadedAssets.length;i++) {
					AbstractSearchAsset wrapper = new SearchAssetUIWrapper(recentlyDownloadedAssets[i].getAsset());
					recentlyDownloadedAssets[i].setAsset(wrapper);
				}
			} catch (AssetManager.IndexerBusy busy) {
				return new AssetManager.RecentDownload[0];
			}
		}
		return recentlyDownloadedAssets;
	}
	
	/**
	 * Wraps each owned asset; an asset that fails the entitlement check is logged at debug level
	 * and dropped, so this array can be shorter than getMyAssets().
	 */
	public MyAssetWrapper[] getRecentlyUpdatedAssets() {
		if (recentlyUpdatedAssets == null) {
			List<MyAssetWrapper> tempList = new ArrayList<MyAssetWrapper>();
			// getMyAssets() is called on each pass, but after the first call it only reads the
			// cached search result.
			for (int i=0;i < getMyAssets().length;i++) {
				try {
					tempList.add(new MyAssetWrapper(getMyAssets()[i], getRAMUser()));
				} catch (RAMAssetEntitlementException e) {
					logger.debug(e.getMessage());
				}
			}
			recentlyUpdatedAssets = (MyAssetWrapper[])tempList.toArray(new MyAssetWrapper[tempList.size()]);
		}
		return recentlyUpdatedAssets;
	}

	/**
	 * Fetches at most five recently updated owned assets. A busy indexer is swallowed, leaving
	 * myAssets null, so an empty array is returned and the next call searches again.
	 */
	public IAssetInformation[] getMyAssets() {
		if (myAssets == null) {
			try {
				myAssets = AssetManager.getInstance().getRecentlyUpdatedOwnedAssets(getRAMUser(), 5);
			} catch (AssetManager.IndexerBusy busy) {
				
			}
		}
		if (myAssets == null) {
			return new AbstractSearchAsset[0];
		}
		return myAssets.getAssets();
	}
	
	/**
	 * Reports the total number of owned matches from the search, not the number of rows shown.
	 */
	public String getNumberOfMyAssetsShowing() {
		getMyAssets(); //make sure search has occured
		Integer totalMatches = (myAssets==null)?0:myAssets.getResult().getTotalMatches();
		return MessageFormat.format(WebMessages.getString("text_num_assets"), totalMatches);
	}

	/**
	 * Resets the session's submit handler, records the current request path as its referrer, then
	 * redirects to the submit page under the context path. Without a handler bean, nothing
	 * happens; a failed redirect is only logged.
	 */
	public void doSubmitAssetAction() {
		try {
			String contextPath = getFacesContext().getExternalContext().getRequestContextPath();
			SubmitAssetHandler handler = (SubmitAssetHandler)getManagedBean("#{submitAssetHandler}");
			if (handler != null) {
				handler.reset();
				handler.setReferrer(getRequestPath());

				//Go to special handler page
				StringBuffer url = new StringBuffer(contextPath);
				url.append("/submit/index.faces");
				getFacesContext().getExternalContext().redirect(url.toString());
			}
		} catch (IOException e) {
			logger.error("Redirection failed getting to submit/index.faces");
		}
	}
	
	/**
	 * Prepares the submit handler to update the current asset and redirects with the asset's query
	 * parameters appended; a failed redirect is ignored.
	 */
	public void doUpdateAction() {
		try
		{
			IAsset asset = getAsset();
			SubmitAssetHandler handler = (SubmitAssetHandler) getManagedBean("#{submitAssetHandler}");
			if (handler != null)
			{
				handler.initializeForUpdate(asset);
				StringBuffer url = new StringBuffer(getFacesContext().
						getExternalContext().getRequestContextPath());
						url.append("/submit/index.faces");
				CoreUtilities.appendAssetQueryParms(asset, true, url);
				facesContext.getExternalContext().redirect(url.toString());
			}
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Current asset, fetched once through the inherited getRAMAsset and reused by the permission
	 * checks and the three submit actions.
	 */
	private IAsset ramAsset;

	public IAsset getAsset() {
		if(ramAsset == null)
			ramAsset = getRAMAsset();
		return ramAsset;
	}
	
	/**
	 * Both permission checks are asked of the asset manager for the current user and the cached
	 * asset.
	 */
	public boolean isCanCreateNewVersion() {
		return AssetManager.getInstance().canCreateNewVersion(getRAMUser(), getAsset());
	}

	public boolean isCanCreateDuplicate() {
		return AssetManager.getInstance().canDuplicate(getRAMUser(), getAsset());
	}
	
	/**
	 * Same flow as doUpdateAction, but the handler is initialised to create a new version of the
	 * asset.
	 */
	public void doCreateNewVersionAction() {
		try
		{
			IAsset asset = getAsset();
			SubmitAssetHandler handler = (SubmitAssetHandler) getManagedBean("#{submitAssetHandler}");
			if (handler != null)
			{
				handler.initializeForCreateNewVersionAsset(asset);
				StringBuffer url = new StringBuffer(getFacesContext().
						getExternalContext().getRequestContextPath());
						url.append("/submit/index.faces");
				CoreUtilities.appendAssetQueryParms(asset, true, url);
				facesContext.getExternalContext().redirect(url.toString());
			}
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Same flow again, with the handler initialised to submit a new asset modelled on the current
	 * one.
	 */
	public void doSubmitLikeThisAction() {
		try
		{
			IAsset asset = getAsset();
			SubmitAssetHandler handler = (SubmitAssetHandler) getManagedBean("#{submitAssetHandler}");
			if (handler != null)
			{
				handler.initializeForSubmitLikeAnotherAsset(asset);
				StringBuffer url = new StringBuffer(getFacesContext().
						getExternalContext().getRequestContextPath());
						url.append("/submit/index.faces");
				CoreUtilities.appendAssetQueryParms(asset, true, url);
				facesContext.getExternalContext().redirect(url.toString());
			}
		}
		catch (IOException e)
		{
		}
	}
	 
	/**
	 * Tag counts for the user's assets, fetched once per bean.
	 */
	public Facet getTags() {
		if(tags == null) {
			tags = AssetManager.getInstance().getTagCountsByUser(getRAMUser());
		}
		return tags;
	}
	
	public TODOObject[] getMyTodos() {
		
		if (myTodos == null) {
			myTodos = TODOManager.getInstance().getMyToDos(getRAMUser());
		}
		return myTodos;		
	}
	
	public String doCompleteTodo() {
		StringTokenizer st = new StringTokenizer(getTodoCompleted(), ":");
		st.nextToken();
		st.nextToken();
		int id = Integer.parseInt(st.nextToken());
		TODOObject todo = getMyTodos()[id];
		todo.setCompleted(getRAMUser(), getComments());
		todo.update(getRAMUser());
		myTodos = null;
		return null;
	}
	
	public String doRemoveTodo() {
		StringTokenizer st = new StringTokenizer(getTodoCompleted(), ":");
		st.nextToken();
		st.nextToken();
		int id = Integer.parseInt(st.nextToken());		
		TODOObject todo = getMyRequests()[id];
		TODOManager.getInstance().deleteToDo(todo, getRAMUser());
		myRequests = null;
		return null;
	}
	
	public TODOObject[] getMyRequests() {
		
		if (myRequests == null) {
			myRequests = TODOManager.getInstance().getMyOriginatedToDos(getRAMUser());
		}
		return myRequests;		
	}
	
	public void setMyRequests(TODOObject[] myRequests) {
		this.myRequests = myRequests;
	}
	
	/**
	 * Loads the user's own activity audit, with the two middle filters left null and the default
	 * count limit, and wraps each event for display.
	 */
	public EventUIWrapper[] getMyRecentActivity() {
		
		if (myActivities == null) {
			IActivity[] a =  ActivityManager.getInstance().getActivityAudit(getRAMUser(), null, null, getRAMUser(), ActivityManager.DEFAULT_MY_ACTIVITIES);
			myActivities = new EventUIWrapper[a.length];
			for (int i=0; i < myActivities.length; i++) {
				myActivities[i] = new EventUIWrapper(a[i]);
			}			
		}
		return myActivities;
	}
	
	public int getNumberOfMyActivities() {
		if(getMyRecentActivity() != null) {
			return getMyRecentActivity().length;
		} else {
			return 0;
		}
	}
	
	private String comments = WebMessages.getString("mam_todo_default_comment");
	private String todoCompleted = "";
	
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getTodoCompleted() {
		return todoCompleted;
	}
	public void setTodoCompleted(String todoCompleted) {
		this.todoCompleted = todoCompleted;
	}
	
	public String getSortBiImage() {
		return RAMImageRegistry.getAbsoluteImagePath(11);
	}
	public String getSortBiUpImage() {
		return RAMImageRegistry.getAbsoluteImagePath(9);
	}
	public String getSortBiDownImage() {
		return RAMImageRegistry.getAbsoluteImagePath(10);
	}
	
	public String getUserImageURL() {
		
		return PreferenceManager.getUserImageURL(getRAMUser()) ;
	}
	
	/**
	 * Fixed outcome names returned to the page for JSF navigation.
	 */
	public String getUserPreferencesActionString() {
		
		return "userPreferences";
	}
	
	public String getTaggedAssetsActionString() {
		return "taggedAssets";
	}
	
	public String getAssetDetailsActionString() {
		
		return "assetDetails";
	}
	
	public String getSearchActionString() {
		
		return "search";
	}
	
	public String getReviewActionString() {
		
		return "assetReview";
	}
	
	public String getLifecycleActionString() {
		
		return "lifecycleReview";
	}
	
	public String getUserDetailActionString() {
		return "userDetail";
	}
	
	/**
	 * The user id is what the owner, reviewer and reviewBoard search filters match against.
	 */
	public String getUserId() {
		return getRAMUser().getUid();
	}
	
	/**
	 * Cached result of the create-entitlement check; null means it has not been computed yet.
	 */
	private Boolean isSubmitter;
	
	public boolean isSubmitter() {
		if (isSubmitter == null) {
			//Check if user in at least one group that can create
			//This is done as optimization for jsf page since it shows different
			//information based on this value
			Object[] groups = getRAMUser().getEntitledGroups(Entitlement.CREATE_ASSET_LITERAL);
			isSubmitter = new Boolean (groups.length > 0);
		}
		return isSubmitter.booleanValue();
	}

	/**
	 * The session keeps an ITask array under "TASK_KEY". A BulkOperationTask is appended only when
	 * none is present, e.g. [t1] becomes [t1, bulk], and a second call leaves it as is. The
	 * redirect to the bulk operation page happens either way.
	 */
	public void doStartBulkOperationsTask() {

		//check if task already exists
		ITask[] tasks = (ITask[]) getSessionScope().get("TASK_KEY");
		if (null == tasks)
			tasks = new ITask[0];
		boolean exists = false;
		for(int i=0;i < tasks.length;i++){
			if ( tasks[i] instanceof BulkOperationTask){
				exists = true;
				break;
			}
		}
		if(!exists){
			// Arrays cannot grow, so a longer copy is built and stored back into the session under
			// the same key.
			ITask [] newTask = new ITask[tasks.length + 1];
			System.arraycopy(tasks, 0, newTask, 0, tasks.length);
			newTask[tasks.length] =  new BulkOperationTask();
			getSessionScope().put("TASK_KEY", newTask);
		}
		redirectToPage("/secure/bulkOperation.faces");
	}
}
