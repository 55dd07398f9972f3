/*
 * Acts as the backing bean for the asset search page and turns request parameters into a
 * repository search. The constructor copies the request's "txt", "n", "a", "r", "s", "d", "page",
 * the advanced-search fields and date parameters into fields. initializeSelections then parses the
 * encoded node string, applies the add and remove requests and builds one SearchNode of text
 * queries and facet selections. search() picks a full query, the splash page or a facet-count-only
 * query, and may offer a spelling or escaped alternative. The node and flags are saved in the view
 * root and read back on a postback. Column visibility is kept in a per-user preference string, and
 * ColumnSort describes one sortable column header.
 */
package pagecode.search;

import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.emf.SubscriptionFrequency;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.SearchUtil;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.fsearch.assets.SearchNode;
import com.ibm.ram.repository.fsearch.util.FullWidthFilter;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.CustomAttributeQuery;
import com.ibm.ram.repository.search.query.QueryAttribute;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.search.spell.SpellCheckerEngine;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.subscription.SubscriptionManager;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.jsf.components.UIFacetCounts2;
import com.ibm.ram.repository.web.task.BulkOperationTask;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIData;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.lucene.search.BooleanQuery;

import pagecode.PageCodeBase;
import pagecode.myAssets.WebUISearchResults;

/**
 * Request parameters, context values, the faces context, the current user, redirects and the
 * rows-per-page property are all inherited from PageCodeBase, since none of them is declared here.
 */
public class Index extends PageCodeBase {

	private static final Logger logger = Logger.getLogger(Index.class);
	/**
	 * These six keys are written together by saveResults and read back by restoreResults, so the
	 * two methods must use the same set.
	 */
	private static final String SEARCH_NODE_KEY = "searchNode"; //$NON-NLS-1$
	private static final String SEARCH_SORT_KEY = "searchSort"; //$NON-NLS-1$
	private static final String SEARCH_SORT_DIRECTION_KEY = "searchSortDirection"; //$NON-NLS-1$
	private static final String SEARCH_ARTIFACTS_KEY = "searchArtifacts"; //$NON-NLS-1$
	private static final String SEARCH_SHADOW_ASSETS_KEY = "searchShadowAssets"; //$NON-NLS-1$
	private static final String SEARCH_FORUMS_KEY = "searchForums"; //$NON-NLS-1$
	/**
	 * getFeedUrl puts one of these two path segments between the configured web-service path and
	 * the encoded node, choosing by whether the current user is anonymous.
	 */
	public static final String ANON_FEED_URL = "/feed/search/"; //$NON-NLS-1$
	public static final String SECURE_FEED_URL = "/feed/secure/search/"; //$NON-NLS-1$

	/**
	 * The constructor only sets a flag on when its parameter's value equals "true"; any other
	 * value, such as "TRUE" or "1", sets it off.
	 */
	public static final String SEARCH_ARTIFACT_PARAM = "sart"; //$NON-NLS-1$
	public static final String SEARCH_SHADOW_PARAM = "sshdw"; //$NON-NLS-1$
	public static final String SEARCH_FORUM_PARAM = "forum"; //$NON-NLS-1$

    /**
     * After a text search, an alternative query is only tried when the first result's asset list
     * has at most this many entries. With 5 assets an alternative is tried; with 6 it is not.
     */
    public static final int MAX_RESULTS_NEEDED_FOR_SUGGESTION = 5;
	
	/**
	 * Stays null until search, restoreResults or setResults fills it. getResults treats null as
	 * "not yet searched", and getPagerMessage reads it without a null check.
	 */
	private SearchResults results;

	/**
	 * Zero-based page index. search multiplies it by rowsPerPage to get the offset, so page 2 with
	 * 25 rows starts at result 50.
	 */
	private int page;
	private String sort;
	private String sortDirection;
	
	private SearchNode node;
	/**
	 * Cached "ramSearch:(...)" form of the current node, built once by getCrumbNode.
	 */
	private String crumbNode;
	private String txtSearch;
	/**
	 * Holds the normal-width form of txtSearch. It is filled on the first getTxtSearch call and is
	 * then returned as it is.
	 */
	private String filteredTxtSearch;
	/**
	 * Raw "a" request value, a "facetName,value" pair that initializeSelections adds to the facet
	 * parameters.
	 */
	private String addSearch;
	/**
	 * Raw "r" request value, also "name,value". A name of "txt" removes a text query; any other
	 * name removes facet parameters.
	 */
	private String removeSearch;
	
	/**
	 * Each sort descriptor is created lazily by its getter and reads this page's sort and
	 * direction at the moment it is created.
	 */
	private ColumnSort nameSort;
	private ColumnSort versionSort;
	private ColumnSort serverSort;
	private ColumnSort typeSort;
	private ColumnSort stateSort;
	private ColumnSort groupSort;
	private ColumnSort ratingSort;
	private ColumnSort lastModifiedSort;
	private ColumnSort relevanceSort;

	private ColumnSort submitDateSort;
	private ColumnSort submitterSort;
	private ColumnSort approveDateSort;
	private ColumnSort archiveDateSort;
	private ColumnSort asIsDateSort;
	private ColumnSort draftDateSort;
	private ColumnSort evalReviewDateSort;
	private ColumnSort planReviewDateSort;
	private ColumnSort retireDateSort;
	private ColumnSort reviewDateSort;
	
	/**
	 * Loaded in the constructor and handed to the SearchNode that initializeSelections builds. The
	 * empty default node from getNode gets null instead.
	 */
	private FacetMappings mappings;

	private String feedUrl;
	/**
	 * The encoded search node taken from a "ramSearch:(" text parameter or from the "n" context
	 * value. initializeSelections parses it, and isRAMSearch classifies it.
	 */
	private String nodeString;

	private String idSearch;
	private String nameSearch;
	private String versionSearch;
	private String descriptionSearch;
	private String ownerSearch;
	private String artifactSearch;
	private String andSearch;
	private String exactSearch;
	private String orSearch;
	private String notSearch;
	private String ratingSearch;
	private String artifactId;
	private String artifactVersion;
	/**
	 * Set by the action methods. When it is true, initializeSelections rebuilds txtSearch from the
	 * advanced fields before it collects text parameters.
	 */
	private boolean advancedSearch = false;
	/**
	 * Set from the "sart" parameter, from an "art" entry in the node string, or from the view
	 * root. The value it holds when initializeSelections runs is baked into the new node.
	 */
	private boolean searchArtifacts = false;
	private String subscriptionName;
	private SubscriptionFrequency subscriptionFrequency;
	private List subscriptionFrequencies;

	private Date fromDate;
	private Date toDate;

	private String modifierSearch;
	private String attributeNameSearch;
	private String attributeValueSearch;
	
	//Format from search index
	private SimpleDateFormat lastModifiedFormat;
	// Desired format
	private DateFormat fromToFormat;
	
	/**
	 * Bound results table. saveResults moves it back to its first row after every new search.
	 */
	private UIData searchResults;
	
	/**
	 * Page size used for the search offset and for the pager message. It defaults to 25 rows.
	 */
	private int rowsPerPage = 25;
	
	/**
	 * Makes the body of initializeSelections run only once per bean, so later add, remove or text
	 * changes do not rebuild the node.
	 */
	private boolean selectionsInitialized = false;
	/**
	 * Each cached flag stays null until its isShow...Column getter first reads it from columnPref.
	 * The setters then keep the flag and the string in step.
	 */
	private Boolean showColumnName;
	private Boolean showVersionColumn;
	private Boolean showStateColumn;
	private Boolean showTypeColumn;
	private Boolean showTeamspaceColumn;
	private Boolean showRatingColumn;
	private Boolean showDateModifiedColumn;
	
	private Boolean showSubmitDateColumn;
	private Boolean showSubmitterColumn;
	private Boolean showApproveDateColumn;
	private Boolean showArchiveDateColumn;
	private Boolean showAsIsDateColumn;
	private Boolean showDraftDateColumn;
	private Boolean showEvalReviewDateColumn;
	private Boolean showPlanReviewDateColumn;
	private Boolean showRetireDateColumn;
	private Boolean showReviewDateColumn;
	
	/**
	 * Preference string in which each column has an entry of the form ":" + id + "," followed by
	 * one '1' (shown) or '0' (hidden) character.
	 */
	private String columnPref;
	{
		// The instance initializer runs after super() and before the constructor body, so the
		// current user's column preference is already loaded when the request is read.
		columnPref =  PreferenceManager.getSearchResultColumns(getRAMUser()) ;
	}
	
	// FACETS

	private boolean initialized;
	/**
	 * True when the request carries any text-bearing field: txt, all, exact, or, none, id, name,
	 * ver, desc, owner, mod, attrName, attrValue, from or to. It makes getResults search afresh on
	 * a POST, and it makes initializeSelections ignore "txt," entries in the node string in favour
	 * of txtSearch.
	 */
	private boolean textSearch;
	private boolean searchShadowAssets;
	private boolean searchForums;
	/**
	 * fullNode and facetNode are computed once from whatever node exists at their first call and
	 * are not recomputed afterwards.
	 */
	private String fullNode = null;
	private String facetNode = null;
	/**
	 * Lazily cached result of isRAMSearchQuery on nodeString; see isRAMSearch.
	 */
	private Boolean ramSearch = null;
	/**
	 * Set only when an alternative query finds more assets than the user's query. It stays null
	 * otherwise.
	 */
	private String correctedQuery = null;
	private String visualBrowseURL = null;
	/**
	 * Built once from the first results' facets; see getFacetResults.
	 */
	private UIFacetCounts2.FacetResults facetResults;
	
	/**
	 * flag representing whether category facet flyouts should be
	 * rendered.
	 */
	private Boolean renderCategoryFacetFilterFlyout = null;
	/**
	 * Lazily cached answer of isIndexingErrorQuery.
	 */
	private Boolean errorQuery = null;
	
	/**
	 * Copies request parameters and context values into fields. It does no searching; the search
	 * happens later through getResults or an action method.
	 */
	public Index() {
		super();
		initialized = false;
		
		textSearch = false;
		
		// Both formats use the request locale. The first writes index range bounds as eight
		// digits, year then month then day; the second parses the "from" and "to" parameters.
		lastModifiedFormat = new SimpleDateFormat("yyyyMMdd", getLocale()); //$NON-NLS-1$
		fromToFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,getLocale());
		// The same "txt" value is read again further down. Both readings apply: it can serve as
		// the node string and also as the search text.
		String txt = (String) getRequestParam().get("txt");	 //$NON-NLS-1$
		// A full search node passed as text takes precedence over the "n" context value
		if (txt != null && txt.startsWith("ramSearch:(")) { //$NON-NLS-1$
			// A "txt" value that starts with "ramSearch:(" is a whole encoded node, for example
			// one produced by getCrumbNode, so its wrapper is stripped and it replaces the "n"
			// context value.
			nodeString = com.ibm.ram.internal.common.data.SearchNode.removePrefixAndSuffix(txt);
		} else {
			if(getRAMContext("n") != null) { //$NON-NLS-1$
				nodeString = getRAMContext("n"); //$NON-NLS-1$
			} 
		}
		
		// A null check is enough to accept the value here; empty values are filtered later by
		// initializeSelections.
		if(getRequestParam().get("a") != null) { //$NON-NLS-1$
			addSearch = (String) getRequestParam().get("a"); //$NON-NLS-1$
			
		}
		
		if(getRequestParam().get("r") != null) { //$NON-NLS-1$
			removeSearch = (String) getRequestParam().get("r"); //$NON-NLS-1$
		}
		
		// Sort field and direction come from the context rather than the request parameters. A
		// null sort later falls back to getSort's defaults.
		if(getRAMContext("s") != null) { //$NON-NLS-1$
			setSort(getRAMContext("s")); //$NON-NLS-1$
		}

		if(getRAMContext("d") != null) { //$NON-NLS-1$
			setSortDirection(getRAMContext("d")); //$NON-NLS-1$
		}

		// Setting textSearch makes initializeSelections add "txt," + txtSearch as a text
		// parameter. setTxtSearch trims the value.
		if(getRequestParam().get("txt") != null) { //$NON-NLS-1$
			setTxtSearch((String) getRequestParam().get("txt")); //$NON-NLS-1$
			textSearch = true;
		}
		
		// The four word-group fields only reach the query through buildAdvancedSearchQuery. That
		// method runs when advancedSearch is true or an owner is given.
		if (getRequestParam().get("all") != null) {
			setAndSearch((String) getRequestParam().get("all"));
			textSearch = true;
		}
		
		if (getRequestParam().get("exact") != null) {
			setExactSearch((String) getRequestParam().get("exact"));
			textSearch = true;
		}
		
		if (getRequestParam().get("or") != null) {
			setOrSearch((String) getRequestParam().get("or"));
			textSearch = true;
		}
		
		if (getRequestParam().get("none") != null) {
			setNotSearch((String) getRequestParam().get("none"));
			textSearch = true;
		}

		// The field searches set textSearch as well, so a request that carries only "id" still
		// runs a fresh search in getResults.
		if(getRequestParam().get("id") != null){
			setIdSearch((String)getRequestParam().get("id"));
			textSearch = true;
		}
		
		if(getRequestParam().get("name") != null){
			setNameSearch((String)getRequestParam().get("name"));
			textSearch = true;
		}
		
		if(getRequestParam().get("ver") != null){
			setVersionSearch((String)getRequestParam().get("ver"));
			textSearch = true;
		}
		
		if(getRequestParam().get("desc") != null){
			setDescriptionSearch((String)getRequestParam().get("desc"));
			textSearch = true;
		}
		
		if(getRequestParam().get("owner") != null){
			setOwnerSearch((String)getRequestParam().get("owner"));
			textSearch = true;
		}
		
		// "art" is the only field search that does not set textSearch.
		if (getRequestParam().get("art") != null) { //$NON-NLS-1$
			setArtifactSearch((String) getRequestParam().get("art")); //$NON-NLS-1$
		}
		
		if(getRequestParam().get(SEARCH_ARTIFACT_PARAM) != null){
			setSearchArtifacts(getRequestParam().get(SEARCH_ARTIFACT_PARAM).equals("true")); //$NON-NLS-1$
		}
		
		if(getRequestParam().get("mod") != null){ //$NON-NLS-1$
			setModifierSearch((String) getRequestParam().get("mod")); //$NON-NLS-1$
			textSearch = true;
		}
		
		if(getRequestParam().get("attrName") != null){ //$NON-NLS-1$
			setAttributeNameSearch((String) getRequestParam().get("attrName")); //$NON-NLS-1$
			textSearch = true;
		}
		
		if(getRequestParam().get("attrValue") != null){ //$NON-NLS-1$
			setAttributeValueSearch((String) getRequestParam().get("attrValue")); //$NON-NLS-1$
			textSearch = true;
		}
		// A "page" value that is not a number falls back to page 0 instead of failing the request.
		if(getRequestParam().get("page")!= null){ //$NON-NLS-1$
			try {
				setPage(Integer.parseInt((String)getRequestParam().get("page"))); //$NON-NLS-1$
			} catch (NumberFormatException nfe){
				setPage(0);
			}
		}
		if(getRequestParam().get(SEARCH_SHADOW_PARAM) != null){
			setSearchShadowAssets(getRequestParam().get(SEARCH_SHADOW_PARAM).equals("true")); //$NON-NLS-1$
		}
		
		if(getRequestParam().get(SEARCH_FORUM_PARAM) != null){
			setSearchForums(getRequestParam().get(SEARCH_FORUM_PARAM).equals("true")); //$NON-NLS-1$
		}
		
		// Both dates share one try block, so a "from" value that cannot be parsed also skips "to".
		// A date that fails to parse leaves its field unset and only logs a warning.
		try {
			if(getRequestParam().get("from") != null ){ //$NON-NLS-1$
				setFromDate(fromToFormat.parse((String)getRequestParam().get("from"))); //$NON-NLS-1$
				textSearch = true;
			}
			if(getRequestParam().get("to") != null ){ //$NON-NLS-1$
				setToDate(fromToFormat.parse((String)getRequestParam().get("to"))); //$NON-NLS-1$
				textSearch = true;
			}
		} catch (ParseException pe){
			logger.warn("Invalid date passed in via parameters", pe); //$NON-NLS-1$
		}
		// A non-null "aid" makes getResults restore the saved view state instead of searching
		// afresh, even on a GET.
		artifactId = (String) getRequestParam().get("aid"); //$NON-NLS-1$
		artifactVersion = (String) getRequestParam().get("aver"); //$NON-NLS-1$
		mappings = AssetManager.getInstance().getFacetMappingsSet().getMappings(); 		
	}

	/**
	 * Runs the search right away and returns null so that the same view is shown with the new
	 * results.
	 */
	public String basicSearch(){
		advancedSearch = false;
		return search();
	}
	
	/**
	 * Only switches on advanced mode. The query is built from the advanced fields the next time
	 * initializeSelections runs.
	 */
	public String advancedSearch(){
		advancedSearch = true;
		return null;
	}
	
	/**
	 * The two global variants return the "search" navigation outcome instead of searching here.
	 */
	public String globalSearch(){
		advancedSearch = false;
		return "search"; //$NON-NLS-1$
	}
	
	public String globalAdvancedSearch(){
		advancedSearch = true;
		return "search"; //$NON-NLS-1$
	}
	
	/**
	 * Chooses one of three paths. With facets or text queries it runs a paged full search. With no
	 * criteria at all it loads the splash page. With only flags or selections it fetches facet
	 * counts alone. Whatever it finds is saved to the view root, and it always returns null.
	 */
	public String search() {
		// Builds the node first, because isRenderResults and every query value below read from it.
		if (!initialized)
			initializeSelections();
		try
		{
			if (isRenderResults()) {
				QueryBuilder searchQueryBuilder = new QueryBuilder(getRAMUser());
				// the search text is added as the first query
				searchQueryBuilder.addQuery(new BasicQuery(getTxtSearch()));
				searchQueryBuilder.setFacetSelections(getFacetSelections());
				searchQueryBuilder.setSort(getSort());
				searchQueryBuilder.setSortDirection(getSortDirection());
				searchQueryBuilder.setSearchArtifacts(isSearchArtifacts());
				searchQueryBuilder.setRecordSearch(true);
				searchQueryBuilder.setSearchShadowAssets(isSearchShadowAssets());
				searchQueryBuilder.setSearchForums(isSearchForums());
				// Only the offset is sent here; rowsPerPage is not passed to the builder.
				searchQueryBuilder.setOffSet(getPage() * getRowsPerPage());
				results = new WebUISearchResults(AssetManager.getInstance()
				        .searchAssets(searchQueryBuilder));
                // Only a search with text whose asset list has at most 5 entries looks for a
                // better query.
                if (getTxtSearch() != null && (results.getAssetList().size() <= MAX_RESULTS_NEEDED_FOR_SUGGESTION)) {
           
                    // Text without special characters goes to the spell checker. Text with special
                    // characters may instead be retried in escaped form in the else-if branch
                    // below.
                    if (!SearchUtil.hasSpecialCharacter(getTxtSearch())) {
                        String correctedQuery = SpellCheckerEngine.getInstance().getSuggestion(getTxtSearch());
                        // An empty suggestion, or one that only differs in letter case, is
                        // ignored.
                        if (correctedQuery != null && (correctedQuery.length() > 0) && !correctedQuery.equalsIgnoreCase(getTxtSearch())) {
                            // Run the suggested query and only offer it if it finds more assets
                            QueryBuilder qb = new QueryBuilder(getRAMUser());
                            qb.setFacetSelections(getFacetSelections());
                            qb.setSearchArtifacts(isSearchArtifacts());
                            qb.setSearchShadowAssets(isSearchShadowAssets());
                            qb.setSearchForums(isSearchForums());
                            qb.setCalculateFacetMatches(false);
                            qb.addQuery(new BasicQuery(correctedQuery));
                            SearchResults correctedResults = AssetManager.getInstance().searchAssets(qb);
                            // For example, 2 assets for the typed text and 7 for the suggestion
                            // offers the suggestion; 7 and 7 does not.
                            if (correctedResults.getAssetList().size() > results.getAssetList().size()) {
                                this.correctedQuery = correctedQuery;
                            }
                        }
                    } else if (SearchUtil.hasSpecialCharacterWithEscapeCheck(getTxtSearch())) {
                        // The escaped retry uses the same sort, offset and flags as the main
                        // query. If it finds more assets, the escaped text is offered as the
                        // corrected query.
                        String escapedQuery = SearchUtil.escapeLuceneCharacters(getTxtSearch());
                        QueryBuilder escapedLuceneQuery = new QueryBuilder(getRAMUser());
                        escapedLuceneQuery.addQuery(new BasicQuery(escapedQuery));
                        escapedLuceneQuery.setFacetSelections(getFacetSelections());
                        escapedLuceneQuery.setSort(getSort());
                        escapedLuceneQuery.setSortDirection(getSortDirection());
                        escapedLuceneQuery.setSearchArtifacts(isSearchArtifacts());
                        escapedLuceneQuery.setRecordSearch(true);
                        escapedLuceneQuery.setSearchShadowAssets(isSearchShadowAssets());
                        escapedLuceneQuery.setSearchForums(isSearchForums());
                        escapedLuceneQuery.setOffSet(getPage() * getRowsPerPage());
                        SearchResults correctedResults = new WebUISearchResults(AssetManager.getInstance()
                                .searchAssets(escapedLuceneQuery));
                        if (correctedResults.getAssetList().size() > results.getAssetList().size()) {
                            this.correctedQuery = escapedQuery;
                        }
                    }
                }
				

			} else if(getTextQueries().isEmpty() && getFacetSelections().isEmpty() && 
			        getAllSelections().isEmpty() && !isSearchArtifacts() && !isSearchShadowAssets() && !isSearchForums()){
				// Runs only when there is no text, no facet or other selection, and the artifact,
				// shadow-asset and forum flags are all off.
				results = AssetManager.getInstance().searchSplashPageResults(getRAMUser());
			} else {
				// no text queries but other search parameters, so only get the facet counts
				results = AssetManager.getInstance().searchForFacetCountsOnly(getRAMUser(), getTextQueries(),
						getFacetSelections(), getAllSelections(), isSearchArtifacts(), isSearchShadowAssets(), false,isSearchForums());
			}
		} catch (AssetManager.IndexerBusy ib){
			// index is not ready
			results = new WebUISearchResults(SearchResults.EMPTY_RESULTS);
		}catch (RAMRuntimeException e)
		{
			// Too many boolean clauses gives empty results plus an error message for the page. Any
			// other runtime failure is only logged and leaves results as it was, which the null
			// check below then covers.
			if (e.getCause() instanceof BooleanQuery.TooManyClauses)
			{
				results = new WebUISearchResults(SearchResults.EMPTY_RESULTS);
				FacesMessage msg = new FacesMessage();
				msg.setSummary(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				this.facesContext.addMessage(null, msg);
			}
			else
				logger.debug("Error while searching asset index.  The index may be building", e); //$NON-NLS-1$
		} catch(InvalidQueryException i){
			
			FacesMessage msg = new FacesMessage();
			if (i.getInvalidFacetSelection() == null)
				msg.setSummary(WebMessages.getString("search_bean_47"));
			else
				msg.setSummary(WebMessages.getString("search_bean_48"));
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			msg.setDetail(i.getLocalizedMessage());
			this.facesContext.addMessage(null, msg);
			
			// the invalid selection was either a facet or a text query;
			// remove it and re-initialize the selections
			
			if (i.getInvalidFacetSelection() == null && getTextQueries().size() > 0)
			{
				// text search problem: remove the last text query
				String lastQuery = getTextQueries().remove(getTextQueries().size() - 1);
				// Records the dropped query in the same "txt,value" form that initializeSelections
				// uses for removals.
				removeSearch = "txt,"+lastQuery;
			}
			else
			{
				// bad facet: flush all the searches
				addSearch = null;
				// A bad facet clears the add and remove requests and forgets both the node and the
				// node string.
				removeSearch = null;
				node = null;
				nodeString = null;
			}
			
			initializeSelections();
			
			// Retries with the multi-argument searchAssets overload. Too many clauses, or a second
			// invalid query, ends in empty results; any other runtime failure is rethrown.
			try {
				if(isRenderResults()){
					results = new WebUISearchResults(AssetManager.getInstance().searchAssets(getRAMUser(),
							getTextQueries(), getFacetSelections(), getAllSelections(), getSort(), getSortDirection(), isSearchArtifacts(),true, isSearchShadowAssets(), false,isSearchForums()));
				} else {
					// no text queries but other search parameters, so only get the facet counts
					results = AssetManager.getInstance().searchForFacetCountsOnly(getRAMUser(), getTextQueries(),
							getFacetSelections(), getAllSelections(), isSearchArtifacts(), isSearchShadowAssets(), false,isSearchForums());
				}
			}catch (RAMRuntimeException rre){
			    if (rre.getCause() instanceof BooleanQuery.TooManyClauses)
			    {
			        results = new WebUISearchResults(SearchResults.EMPTY_RESULTS);
			    }
			    else
			        throw rre;
			}catch ( InvalidQueryException iqe){
				results = new WebUISearchResults(SearchResults.EMPTY_RESULTS);
			}
			
		}
		// Gives callers such as getPagerMessage and the facet getters a non-null result even when
		// a failure left nothing behind.
		if (results == null){
			logger.warn("There are no results, the index may be building"); //$NON-NLS-1$
			results = new WebUISearchResults(SearchResults.EMPTY_RESULTS);
		}
		// Saving happens on every path, including failures that ended with empty results.
		saveResults();
		return null;
	}
	
	/**
	 * Before initializeSelections has run, this reads the empty default node and so returns an
	 * empty list.
	 */
	public List getAllSelections() {
		return getNode().getAllSelections();
	}

	/**
	 * Stores columnPref for a signed-in user, writes the user back and drops the cached user. It
	 * then redirects to the search page with the n, s, d and sart context values so that the same
	 * search is shown. An anonymous user gets a RAMEntitlementException.
	 */
	public void persistSearchResultColumns() throws IRepositoryAccess.CollisionDetectedException {
		IUser user = getRAMUser();
		if (!getRAMUser().isAnonymous()) {

			PreferenceManager.setSearchResultColumns(user, columnPref);

			try {
				com.ibm.ram.repository.security.SecurityManager.getManager().modifyUser(user);
			} catch (UserSynchronizeWarningException e) {				
			}
			this.clearRAMUser();
			String n = getRAMContext("n"); //$NON-NLS-1$
			String s = getRAMContext("s"); //$NON-NLS-1$
			String d = getRAMContext("d"); //$NON-NLS-1$
			String sart = getRAMContext("sart"); //$NON-NLS-1$
			StringBuffer url = new StringBuffer("/search/index.faces"); //$NON-NLS-1$
			Utilities.appendQueryParm("n", n, true, url); //$NON-NLS-1$
			Utilities.appendQueryParm("s", s, false, url); //$NON-NLS-1$
			Utilities.appendQueryParm("d", d, false, url); //$NON-NLS-1$
			Utilities.appendQueryParm("sart", sart, false, url); //$NON-NLS-1$
			redirectToPage(url.toString());
		} else {
			throw new RAMEntitlementException(user.getUid(), 0,
					"");

		}

	}

	/**
	 * Returns the position of the flag character that follows ":" + id + ",", or -1 if there is
	 * none. For ":0,1:1,0" and id "1" the pattern ":1," is found at 4, so the result is 4 + 3 = 7,
	 * where the flag is '0'. The trailing comma keeps id "1" from matching ":10,".
	 */
	private int getColumnPrefIndex(String id) {

		String s = ":" + id + ","; //$NON-NLS-1$ //$NON-NLS-2$
		int i = columnPref.indexOf(s);
		if (i == -1) {
			return -1;
		}
		i += s.length();
		return i;
	}

	/**
	 * Replaces exactly one flag character in place. An id missing from the string leaves the
	 * preference unchanged.
	 */
	private void setColumnPref(String id, boolean value) {
		int i = getColumnPrefIndex(id);
		if (i < 0)
			return;
		String pref = (value) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
		columnPref = columnPref.substring(0, i) + pref
				+ columnPref.substring(i + 1);
	}

	private Boolean getColumnPref(String id) {
		int i = getColumnPrefIndex(id);
		// Guarded like setColumnPref: a stored preference without this (newer) column hides it
		// instead of throwing StringIndexOutOfBoundsException.
		if (i < 0)
			return false;
		if (columnPref.charAt(i) == '1')
			return true;
		return false;
	}

	/**
	 * Every column uses the same pattern: the flag is read once from columnPref, and the setter
	 * writes both the string and the cached flag, so persistSearchResultColumns saves what the
	 * page shows. Ids run from "0" for name to "16" for review date.
	 */
	public boolean isShowNameColumn() {
		if (showColumnName == null) {
			showColumnName = getColumnPref("0"); //$NON-NLS-1$
		}
		return showColumnName;
	}

	public void setShowNameColumn(boolean value) {
		setColumnPref("0", value); //$NON-NLS-1$
		showColumnName = value;
	}

	public boolean isShowVersionColumn() {
		if (showVersionColumn == null) {
			showVersionColumn = getColumnPref("1"); //$NON-NLS-1$
		}
		return showVersionColumn;
	}

	public void setShowVersionColumn(boolean value) {
		setColumnPref("1", value); //$NON-NLS-1$
		showVersionColumn = value;
	}

	public boolean isShowStateColumn() {
		if (showStateColumn == null) {
			showStateColumn = getColumnPref("2"); //$NON-NLS-1$
		}
		return showStateColumn;
	}

	public void setShowStateColumn(boolean value) {
		setColumnPref("2", value); //$NON-NLS-1$
		showStateColumn = value;
	}

	public boolean isShowTypeColumn() {
		if (showTypeColumn == null) {
			showTypeColumn = getColumnPref("3"); //$NON-NLS-1$
		}
		return showTypeColumn;
	}

	public void setShowTypeColumn(boolean value) {
		setColumnPref("3", value); //$NON-NLS-1$
		showTypeColumn = value;
	}

	public boolean isShowTeamspaceColumn() {
		if (showTeamspaceColumn == null) {
			showTeamspaceColumn = getColumnPref("4"); //$NON-NLS-1$
		}
		return showTeamspaceColumn;
	}

	public void setShowTeamspaceColumn(boolean value) {
		setColumnPref("4", value); //$NON-NLS-1$
		showTeamspaceColumn = value;
	}

	public boolean isShowRatingColumn() {
		if (showRatingColumn == null) {
			showRatingColumn = getColumnPref("5"); //$NON-NLS-1$
		}
		return showRatingColumn;
	}

	public void setShowRatingColumn(boolean value) {
		setColumnPref("5", value); //$NON-NLS-1$
		showRatingColumn = value;
	}

	public boolean isShowDateModifiedColumn() {
		if (showDateModifiedColumn == null) {
			showDateModifiedColumn = getColumnPref("6"); //$NON-NLS-1$
		}
		return showDateModifiedColumn;
	}

	public void setShowDateModifiedColumn(boolean value) {
		setColumnPref("6", value); //$NON-NLS-1$
		showDateModifiedColumn = value;
	}

	/**
	 * Ids 7 to 16 cover the lifecycle date and submitter columns. The two-digit ids from "10" up
	 * work because the comma ends each id in columnPref.
	 */
	public boolean isShowSubmitDateColumn() {
		if (showSubmitDateColumn == null) {
			showSubmitDateColumn = getColumnPref("7"); //$NON-NLS-1$
		}
		return showSubmitDateColumn;
	}

	public void setShowSubmitDateColumn(boolean value) {
		setColumnPref("7", value); //$NON-NLS-1$
		showSubmitDateColumn = value;
	}

	public boolean isShowSubmitterColumn() {
		if (showSubmitterColumn == null) {
			showSubmitterColumn = getColumnPref("8"); //$NON-NLS-1$
		}
		return showSubmitterColumn;
	}

	public void setShowSubmitterColumn(boolean value) {
		setColumnPref("8", value); //$NON-NLS-1$
		showSubmitterColumn = value;
	}

	public boolean isShowApproveDateColumn() {
		if (showApproveDateColumn == null) {
			showApproveDateColumn = getColumnPref("9"); //$NON-NLS-1$
		}
		return showApproveDateColumn;
	}

	public void setShowApproveDateColumn(boolean value) {
		setColumnPref("9", value); //$NON-NLS-1$
		showApproveDateColumn = value;
	}

	public boolean isShowArchiveDateColumn() {
		if (showArchiveDateColumn == null) {
			showArchiveDateColumn = getColumnPref("10"); //$NON-NLS-1$
		}
		return showArchiveDateColumn;
	}

	public void setShowArchiveDateColumn(boolean value) {
		setColumnPref("10", value); //$NON-NLS-1$
		showArchiveDateColumn = value;
	}

	public boolean isShowAsIsDateColumn() {
		if (showAsIsDateColumn == null) {
			showAsIsDateColumn = getColumnPref("11"); //$NON-NLS-1$
		}
		return showAsIsDateColumn;
	}

	public void setShowAsIsDateColumn(boolean value) {
		setColumnPref("11", value); //$NON-NLS-1$
		showAsIsDateColumn = value;
	}

	public boolean isShowDraftDateColumn() {
		if (showDraftDateColumn == null) {
			showDraftDateColumn = getColumnPref("12"); //$NON-NLS-1$
		}
		return showDraftDateColumn;
	}

	public void setShowDraftDateColumn(boolean value) {
		setColumnPref("12", value); //$NON-NLS-1$
		showDraftDateColumn = value;
	}

	public boolean isShowEvalReviewDateColumn() {
		if (showEvalReviewDateColumn == null) {
			showEvalReviewDateColumn = getColumnPref("13"); //$NON-NLS-1$
		}
		return showEvalReviewDateColumn;
	}

	public void setShowEvalReviewDateColumn(boolean value) {
		setColumnPref("13", value); //$NON-NLS-1$
		showEvalReviewDateColumn = value;
	}

	public boolean isShowPlanReviewDateColumn() {
		if (showPlanReviewDateColumn == null) {
			showPlanReviewDateColumn = getColumnPref("14"); //$NON-NLS-1$
		}
		return showPlanReviewDateColumn;
	}

	public void setShowPlanReviewDateColumn(boolean value) {
		setColumnPref("14", value); //$NON-NLS-1$
		showPlanReviewDateColumn = value;
	}

	public boolean isShowRetireDateColumn() {
		if (showRetireDateColumn == null) {
			showRetireDateColumn = getColumnPref("15"); //$NON-NLS-1$
		}
		return showRetireDateColumn;
	}

	public void setShowRetireDateColumn(boolean value) {
		setColumnPref("15", value); //$NON-NLS-1$
		showRetireDateColumn = value;
	}

	public boolean isShowReviewDateColumn() {
		if (showReviewDateColumn == null) {
			showReviewDateColumn = getColumnPref("16"); //$NON-NLS-1$
		}
		return showReviewDateColumn;
	}

	public void setShowReviewDateColumn(boolean value) {
		setColumnPref("16", value); //$NON-NLS-1$
		showReviewDateColumn = value;
	}

	/**
	 * Like getAllSelections, this reads whatever node is current, so it is empty until
	 * initializeSelections or restoreResults has set one.
	 */
	public List getFacetSelections() {
		return getNode().getFacetSelections();
	}

	/**
	 * Stores the node, sort, direction and the three flags as view-root attributes so that a later
	 * postback can rebuild the same search. When the session already holds tasks under "TASK_KEY",
	 * the node is also stored under "RESULTS_KEY".
	 */
	private void saveResults() {
		if (results != null) {
			this.getFacesContext().getViewRoot().getAttributes().put(SEARCH_NODE_KEY,
					getNode());
			this.getFacesContext().getViewRoot().getAttributes().put(SEARCH_SORT_KEY, getSort());
			this.getFacesContext().getViewRoot().getAttributes().put(SEARCH_SORT_DIRECTION_KEY, getSortDirection());
			this.getFacesContext().getViewRoot().getAttributes().put(SEARCH_ARTIFACTS_KEY, isSearchArtifacts());
			this.getFacesContext().getViewRoot().getAttributes().put(SEARCH_SHADOW_ASSETS_KEY, isSearchShadowAssets());
			this.getFacesContext().getViewRoot().getAttributes().put(SEARCH_FORUMS_KEY, isSearchForums());
	
			// Reset the pager to the first page
			if (searchResults != null){
				// A new result set always starts on the first row of the bound table.
				searchResults.setFirst(0);
			}
			
			if(getSessionScope().containsKey("TASK_KEY")){ //$NON-NLS-1$
				getSessionScope().put("RESULTS_KEY", getNode()); //$NON-NLS-1$
			}
		}	
	}

	/**
	 * Used on a postback. It reloads the saved node, sort and flags, sets initialized so that
	 * search does not rebuild the node from the request, and reruns the search. Without a saved
	 * node, search builds the node from the request as usual.
	 */
	private void restoreResults() {
		node = (SearchNode) this.getFacesContext().getViewRoot().getAttributes().get(SEARCH_NODE_KEY);
		sort = (String) this.getFacesContext().getViewRoot().getAttributes().get(SEARCH_SORT_KEY);
		sortDirection = (String) this.getFacesContext().getViewRoot().getAttributes().get(SEARCH_SORT_DIRECTION_KEY);
		Boolean searchArtifactsBool = (Boolean) this.getFacesContext().getViewRoot().getAttributes().get(SEARCH_ARTIFACTS_KEY);
		Boolean searchShadowAssetsBool = (Boolean) this.getFacesContext().getViewRoot().getAttributes().get(SEARCH_SHADOW_ASSETS_KEY);
		Boolean searchForumBool = (Boolean) this.getFacesContext().getViewRoot().getAttributes().get(SEARCH_FORUMS_KEY);

		if (node != null) {
			initialized = true;
			
			if (searchArtifactsBool != null) {
				this.searchArtifacts = searchArtifactsBool;
			}
			if (node.getTextQueries().size() > 0) {
				// The first text query becomes the search text again, so the spelling check and
				// the text box both see it.
				this.setTxtSearch( (String) node.getTextQueries().get(0));
			}
			if (searchShadowAssetsBool != null) {
				this.searchShadowAssets = searchShadowAssetsBool;
			}
			
			if (searchForumBool != null) {
				this.searchForums = searchForumBool;
			}
		}
		// Call search again to reset results
		search();
	}

	/**
	 * These two CSS classes are opposites of each other: the splash tags show when there are no
	 * results to render and the sidebar tags show when there are.
	 */
	public String getSplashTagsClass(){
		if(!isRenderResults()){
			return "moreTagsShow"; //$NON-NLS-1$
		}
		return "moreTagsHidden";//$NON-NLS-1$
	}
	
	public String getSideBarTagsClass(){
		if(!isRenderResults()){
			return "moreTagsHidden";//$NON-NLS-1$
		} 
		return "moreTagsShow";//$NON-NLS-1$
	}
	
	/**
	 * Results are rendered only when the node has current facets or text queries. The artifact,
	 * shadow-asset and forum flags alone give the facet-count path in search instead.
	 */
	public boolean isRenderResults() {
		if( !initialized )
			initializeSelections();
		if (!getCurrentFacets().isEmpty() || !getTextQueries().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Searches lazily on the first call. A GET, or a POST with text-bearing parameters, searches
	 * afresh unless "aid" is present; every other case restores the saved state. Later calls
	 * return the cached results.
	 */
	public SearchResults getResults() {
		if (results == null) {
			
			// A plain GET, or a post of the advanced search form (whose criteria were typed on this
			// request), with no artifact id runs a fresh search. Any other POST, or a request with
			// "aid", restores the saved view state instead.
			if( (((HttpServletRequest)this.getFacesContext().getExternalContext().getRequest() ).getMethod().equals("GET") || textSearch) && artifactId == null) {  //$NON-NLS-1$
				search();
			} else {
				//Restore search results from current node and then reinit search
				restoreResults();
			}
		}
		return results;
	}
	
	/**
	 * Results are always held as WebUISearchResults, wrapping any other SearchResults that is
	 * passed in.
	 */
	public void setResults(SearchResults results) {
	    if (results instanceof WebUISearchResults){
	        this.results = results;
	    } else {
	        this.results = new WebUISearchResults(results);
	    }
	}

	/**
	 * With no explicit sort, text searches sort by "score" and searches without text by "doc". An
	 * empty string counts as no sort.
	 */
	public String getSort() {
		if (sort == null || sort.length() == 0) {
			if (getTextQueries() != null && getTextQueries().size() > 0) {
				return "score";
			} else {
				return "doc";
			}
		}
		return sort;
	}
	
	/**
	 * Turns the two internal sort keys "score" and "_lastModified_" into labels; any other key is
	 * returned unchanged.
	 */
	public String getSortLabel(){
		if(getSort().equals("score")){
			return "relevance";
		} 
			if(getSort().equals("_lastModified_")){
				return "last modified";
			}
		return getSort();
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * The list comes straight from the node, so search's error path removes its last text query
	 * from this list.
	 */
	@SuppressWarnings("unchecked") public List<String> getTextQueries() {
		return getNode().getTextQueries();
	}

	/**
	 * Builds the SearchNode from the node string, the request text and the add and remove
	 * requests, only once per bean. Facet parameters become FacetSelection objects. Primary
	 * selections are kept once per facet name, and peer selections are kept apart. Text parameters
	 * become the node's text queries.
	 */
	private void initializeSelections() {		
		if (!selectionsInitialized) {
			List facetSelections = new ArrayList();
			List textQueries = new ArrayList();
			List allSelections = new ArrayList();
			HashMap primarySelections = new HashMap();
			String upgradedPeerParam = null;
			List peerFacetSelections = new ArrayList();
			List textParameters = new ArrayList();			
		    List facetParameters = new ArrayList();
			initialized = true;
			String localNodeString = nodeString;
			if (localNodeString != null && localNodeString.length() > 0) {
			    localNodeString = com.ibm.ram.internal.common.data.SearchNode.removePrefixAndSuffix(localNodeString);
                // Two encodings are read. A node starting with "1" is URL-decoded, loses that
                // marker and is split on "$"; its art, frm and sdw entries set flags only for RAM
                // search queries. Any other node is split on "|", where only "art" is recognized.
                if(localNodeString.startsWith("1")) {
                    try {
                        // If decoding fails, the undecoded string is used as it is.
                        localNodeString = URLDecoder.decode(localNodeString, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                    } catch (IllegalArgumentException iae) {
                    }
                    localNodeString = localNodeString.substring("1".length());
                    String[] facets = localNodeString.split("\\$");
                    for (int i = 0; i < facets.length; i++) {
                        // When the request has its own text, text entries stored in the node are
                        // dropped so that the new text replaces them.
                        if (facets[i].startsWith("txt,")) {
                            if (!textSearch) {
                                textParameters.add(facets[i]);
                                setTxtSearch(facets[i].substring("txt,"
                                        .length()));
                            }
                        } else if (facets[i].startsWith("art")
                                && isRAMSearch()) {
                            searchArtifacts = true;
                        } else if (facets[i].startsWith("frm")
                                && isRAMSearch()) {
                            searchForums = true;
                        } else if (facets[i].startsWith("sdw")
                                && isRAMSearch()) {
                            searchShadowAssets = true;
                        } else {
                            facetParameters.add(facets[i]);
                        }
                    }
                } else {
        			String[] facets = localNodeString.split("\\|"); //$NON-NLS-1$
        			// populate all the parameters
        			for (int i = 0; i < facets.length; i++) {
        				if (facets[i].startsWith("txt,") ) { //$NON-NLS-1$
        					if (!textSearch){
        						textParameters.add(facets[i]);
        						setTxtSearch(facets[i].substring("txt,".length())); //$NON-NLS-1$
        					}
        				} else if (facets[i].startsWith("art") ) { //$NON-NLS-1$
        					searchArtifacts = true;
        				} else {
        					facetParameters.add(facets[i]);
        				}
        			}
                }
			}
			
			// An owner value alone is enough to build the advanced query, even without advanced
			// mode.
			if (advancedSearch || getOwnerSearch() != null){
				buildAdvancedSearchQuery();
			}
			
			// add the text search param
			if (textSearch && getTxtSearch() != null && getTxtSearch().length() > 0) {
				textParameters.add("txt,"+ getTxtSearch()); //$NON-NLS-1$
			}
			
			// add any new search parameter
			if (addSearch != null && addSearch.length() > 0){
				facetParameters.add(addSearch);
			}

			// remove the requested parameter
			if (removeSearch != null && removeSearch.length() > 0) {
				String[] tokens = removeSearch.split(",", 2);
				if (!tokens[0].equals("txt")){
				    String primaryFacetRemoved = null;
				    List removedParams = new ArrayList();
				    // Scans the facet parameters in order. An exact name-and-value match is
				    // removed and marks that facet as the removed primary. Later parameters with
				    // the same name are removed too. A peer parameter with the same value is
				    // dropped at once and ends the scan. A peer with another value, found after
				    // the primary was removed, trims the removal list to its last entry. The first
				    // such peer is remembered as upgradedPeerParam.
				    Iterator iter = facetParameters.iterator();
				    while (iter.hasNext()) {
				        String param = (String)iter.next();
	                    String[] paramTokens = param.split(",", 2);
	                    if (paramTokens[0].equals(tokens[0]) && paramTokens[1].equals(tokens[1])) {
	                        removedParams.add(param);
	                        primaryFacetRemoved = paramTokens[0];
	                    } else if (primaryFacetRemoved != null && paramTokens[0].equals(tokens[0])) {
	                        removedParams.add(param);
	                    } else if (paramTokens[0].equals(FacetSelection.getPeerFacetName(tokens[0]))) {
	                        if (paramTokens[1].equals(tokens[1])) {
	                            iter.remove();
	                            break; 
	                        } else if (primaryFacetRemoved != null) {
	                            if (removedParams.size() > 1) {
	                                Object lastParam = removedParams.get(removedParams.size() - 1);
	                                removedParams.clear();
	                                removedParams.add(lastParam);
	                            }
	                            if (upgradedPeerParam == null) {
	                                upgradedPeerParam = param;
	                            }
	                        }
	                    }
                    }
				    // The matches are removed after the loop because the iterator is only used to
				    // drop the peer that ends the scan.
				    facetParameters.removeAll(removedParams);

				} else {
					// A text removal must equal the stored "txt,value" string exactly, including
					// any trimming.
					textParameters.remove(removeSearch);
				}
			}
			
			Iterator iter = facetParameters.iterator();
			while (iter.hasNext()) {
				String param = (String)iter.next();
                // Parameters without a comma are skipped. Only the first comma splits, so
                // "fType,a,b" gives the facet name "fType" and the value "a,b".
                String[] tokens = param.split(",", 2); //$NON-NLS-1$
                if (tokens.length >= 2) {
                    FacetSelection selection = new FacetSelection(tokens[0], tokens[1]);
                    // The upgraded peer is turned into a primary selection. The map is keyed by
                    // facet name, so a later primary with the same name replaces an earlier one,
                    // while allSelections keeps every parameter.
                    if (selection.isPeer() && (upgradedPeerParam == null || !upgradedPeerParam.equals(param))) {
                        peerFacetSelections.add(selection);
                    } else {
                        selection.setPeer(false);
                        primarySelections.put(selection.getFacetName(), selection);
                    }
                    allSelections.add(selection);
                }
			}
			
            // Primaries come first, in HashMap order, and peers follow in the order they were
            // found.
            facetSelections.addAll(primarySelections.values());
            facetSelections.addAll(peerFacetSelections);

			Iterator iter1 = textParameters.iterator();
			while (iter1.hasNext()) {
				String param = (String)iter1.next();
				String[] tokens = param.split(",", 2); //$NON-NLS-1$
				// Only the part after "txt," is kept as the query text.
				textQueries.add(tokens[1]);
			}

			// now build the new node
			setNode(new SearchNode(textQueries, facetSelections, allSelections, mappings, isSearchArtifacts(), isSearchForums(), isSearchShadowAssets()));
			selectionsInitialized = true;
		}
	}
	
	/**
	 * Builds the query string equivalent to the advanced search fields.
	 */
	private void buildAdvancedSearchQuery() {
		// Joins the filled fields into one query. For example, all "a b", any "x y", exact "p q"
		// and none "m n" give a b (x OR y) "p q" -m -n, followed by any field clauses.
		// setTxtSearch trims the trailing space.
		StringBuilder advancedSearch = new StringBuilder();
		if ((getAndSearch() != null) && (getAndSearch().length() > 0)) {
			advancedSearch.append(getAndSearch());
			advancedSearch.append(' ');
		}
		if ((getOrSearch() != null) && (getOrSearch().length() > 0)) {
			// Parentheses and OR are only added when a space follows the first character; a
			// leading space leaves the text unchanged.
			if (getOrSearch().indexOf(' ') > 0) {
				advancedSearch.append('(');
				advancedSearch.append(getOrSearch().trim().replaceAll("\\s+", " OR "));
				advancedSearch.append(") ");
			}
			else
				advancedSearch.append(getOrSearch());
			advancedSearch.append(' ');
		}
		if ((getExactSearch() != null) && (getExactSearch().length() > 0)) {
			advancedSearch.append('"');
			advancedSearch.append(getExactSearch());
			advancedSearch.append('"');
			advancedSearch.append(' ');
		}
		if ((getNotSearch() != null) && (getNotSearch().length() > 0)) {
			advancedSearch.append('-');
			// Every word gets a minus sign, so "m n" becomes "-m -n".
			advancedSearch.append(getNotSearch().trim().replaceAll("\\s+", " -"));
			advancedSearch.append(' ');
			
		}
		
		if ((getIdSearch() != null) && (getIdSearch().length() > 0)) {
			// Only the id value has its special characters escaped; the other field values are
			// passed through as typed.
			buildFieldSearch(advancedSearch, "id", getIdSearch(), true);
		}
		
		if ((getNameSearch() != null) && (getNameSearch().length() > 0)) {
			buildFieldSearch(advancedSearch, "name", getNameSearch(), false);
		}
		
		if ((getVersionSearch() != null) && (getVersionSearch().length() > 0)) {
			buildFieldSearch(advancedSearch, "version", getVersionSearch(), false);
		}
		
		if ((getDescriptionSearch() != null) && (getDescriptionSearch().length() > 0)) {
			buildFieldSearch(advancedSearch, "description", getDescriptionSearch(), false);
		}
		
		if ((getOwnerSearch() != null) && (getOwnerSearch().length() > 0)) {
			buildFieldSearch(advancedSearch, "owner", getOwnerSearch(), false);
		}
		
		if ((getArtifactSearch() != null) && (getArtifactSearch().length() > 0)) {
			buildFieldSearch(advancedSearch, "artifact", getArtifactSearch(), false);
		}

		// An open range end is filled in: a missing end date becomes now, and a missing start
		// becomes the Date(0) epoch. Both bounds are written as yyyyMMdd inside "[... TO ...]".
		if ((getFromDate() != null) || (getToDate() != null)) {
			Date fromDate = getFromDate();
			Date toDate = getToDate();
			
			if (toDate == null)
				toDate = new Date();
			if (fromDate == null)
				fromDate = new Date(0);
			StringBuffer dateSearch = new StringBuffer();
			dateSearch.append('[');
			dateSearch.append(fixSpanishLocaleDateFormat(lastModifiedFormat.format(fromDate)));
			dateSearch.append(" TO ");
			dateSearch.append(fixSpanishLocaleDateFormat(lastModifiedFormat.format(toDate)));
			dateSearch.append("] ");
			
			buildFieldSearch(advancedSearch, "lastModified", dateSearch.toString(), false);
		}
		if ((getRatingSearch() != null) && (getRatingSearch().length() > 0)) {

			// Rating "5" becomes an exact match on "5.00". Any other value n becomes the range
			// "[n.00 TO 5.00]", so "3" gives [3.00 TO 5.00].
			if (getRatingSearch().equals("5")) {
				buildFieldSearch(advancedSearch, "rating", "5.00", false);
			}
			else {
				StringBuffer rateSearch = new StringBuffer();
				rateSearch.append('[');
				rateSearch.append(getRatingSearch());
				rateSearch.append(".00 TO 5.00]");
				buildFieldSearch(advancedSearch, "rating", rateSearch.toString(), false);
			}
		}
		
		if ((getModifierSearch() != null) && (getModifierSearch().length() > 0)) {
			buildFieldSearch(advancedSearch, "lastModifiedBy", getModifierSearch(), false);
		}
		
		if (((getAttributeNameSearch() != null) && (getAttributeNameSearch().length() > 0)) ||
		    ((getAttributeValueSearch() != null) && (getAttributeValueSearch().length() > 0))) {
		    // A name or a value alone is enough; the missing part is passed to QueryAttribute as
		    // null.
		    QueryAttribute attribute = new QueryAttribute(getAttributeNameSearch(), getAttributeValueSearch());
		    CustomAttributeQuery attributeQuery = new CustomAttributeQuery(new QueryAttribute[] {attribute}, true);
	        advancedSearch.append(attributeQuery.getOriginalQuery());
        }
				
		// The built text replaces txtSearch, and initializeSelections then adds it as a "txt,"
		// parameter when textSearch is set.
		setTxtSearch(advancedSearch.toString());
	}

	/**
	 * Builds the Search String using the specified field name and search text
	 * and appends it to the Advanced Search StringBuilder.
	 * @param advancedSearch StringBuilder in which search string to appended.
	 * @param field Name of the search field.
	 * @param searchTxt Search text.
	 * @param escape whether Lucene special characters in the value are escaped.
	 */
	private void buildFieldSearch(StringBuilder advancedSearch, String field, String searchTxt, boolean escape) {
		// Writes field:(value) followed by a space, and skips values that are only whitespace.
		// With escaping on, each special character or the pairs && and || gets a backslash in
		// front, so "ab:1" becomes id:(ab\:1).
		if (searchTxt.trim().length() > 0) {
			advancedSearch.append(field);
			advancedSearch.append(":(");
			if (escape) {
				advancedSearch.append(searchTxt.replaceAll("(\\+|\\-|\\&\\&|\\|\\||\\!|\\(|\\)|\\{|\\}|\\[|\\]|\\^|\\\"|\\~|\\*|\\?|\\:|\\\\)", "\\\\$1"));
			}
			else {
				advancedSearch.append(searchTxt);
			}
			advancedSearch.append(") ");
		}
	}
	
	/**
	 * Full-width characters are turned into normal width before any query is built, and the result
	 * is cached in filteredTxtSearch.
	 */
	public String getTxtSearch() {	
		//convert full width for search
		if( filteredTxtSearch == null ) {
			filteredTxtSearch = FullWidthFilter.toNormalWidth(txtSearch,false);
		}
		return filteredTxtSearch;
	}

	/**
	 * The value is trimmed before it is stored, so a null argument throws NullPointerException.
	 */
	public void setTxtSearch(String addSearch) {
		this.txtSearch = addSearch.trim();
	}

	public String getAndSearch() {
		return andSearch;
	}
	
	public void setAndSearch(String andSearch) {
		this.andSearch = andSearch;
	}
	
	public String getExactSearch() {
		return exactSearch;
	}
	
	public void setExactSearch(String exactSearch) {
		this.exactSearch = exactSearch;
	}
	
	public String getNotSearch() {
		return notSearch;
	}
	
	public void setNotSearch(String notSearch) {
		this.notSearch = notSearch;
	}

	public String getOrSearch() {
		return orSearch;
	}
	
	public void setOrSearch(String orSearch) {
		this.orSearch = orSearch;
	}
	/**
	 * The default node has no text, no selections and null mappings, and it takes the flags as
	 * they stand when it is first created.
	 */
	public SearchNode getNode() {		
		if (node == null) {
			node = new SearchNode(Collections.EMPTY_LIST, Collections.EMPTY_LIST,
					Collections.EMPTY_LIST, null, isSearchArtifacts(), isSearchForums(),isSearchShadowAssets());			
		}
		return node;
	}
	
	/**
	 * Builds the node first so that the crumb reflects the request. The "ramSearch:(" wrapper
	 * matches the prefix the constructor checks for, so the crumb can be sent back later as the
	 * "txt" value.
	 */
	public String getCrumbNode(){
		if (crumbNode == null) {
			initializeSelections();
			StringBuffer sb = new StringBuffer("ramSearch:("); //$NON-NLS-1$
			sb.append(getFullNode());
			sb.append(")");	 //$NON-NLS-1$
			crumbNode = sb.toString();
		}
		return crumbNode;
	}

	public void setNode(SearchNode node) {
		this.node = node;
	}

	/**
	 * Uses the full form of the node, URL-encoded as UTF-8; if UTF-8 is not supported, the
	 * unencoded text is used.
	 */
	public String getFullNode() {
        if (fullNode == null) {
            try {
                fullNode = URLEncoder.encode(getNode().toString(true), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                fullNode = getNode().toString(true);
            }
        }
        return fullNode;
	}
	
	public void setFullNode(String fullNode) {		
	}
	
	public String getFacetNode() {
		if (facetNode == null) {
			// The facet node uses the short form of the node string, toString(false), and is not
			// URL-encoded.
			facetNode = getNode().toString(false);
		}
		return facetNode;
	}
	
	public void setFacetNode() {
	}

	@SuppressWarnings("unchecked")
	public List<SearchNode.SearchEntry> getCurrentFacets() {
		return getNode().getCurrentFacets();
	}

	/**
	 * With no direction given, AssetManager's default for the current sort field is used and kept.
	 */
	public String getSortDirection() {
		if( sortDirection == null ) {
			// choose an appropriate default sort direction
			sortDirection = AssetManager.getDefaultSortDirection(getSort());
		}
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}
	
	/**
	 * Describes one sortable column header. It holds the field name, an image path and the
	 * direction a click should request.
	 */
	public static class ColumnSort {

		private boolean active;
		private String sortField;
		private String sortImage;
		private String sortDirection;
		private Index page;
		
		public ColumnSort( String sortField, Index page ) {
			// Whether the column is active is decided once, against the page's sort at
			// construction time. Only setActive recalculates it.
			active = sortField.equals(page.getSort());
			this.page = page;
			this.sortField = sortField;
			initialize();
		}
		
		/**
		 * An active column offers the opposite of the current direction, so clicking it toggles;
		 * for example the current "asc" gives "desc". An inactive column offers its field's
		 * default direction. Each case takes a different image from the registry.
		 */
		private void initialize() {
			if( active ) {
				//show sort direction
				if( page.getSortDirection().equals("asc")){ //$NON-NLS-1$
					sortImage = RAMImageRegistry.getImagePath(9); 
					sortDirection = "desc"; //$NON-NLS-1$
				} else {
					sortImage = RAMImageRegistry.getImagePath(10); 
					sortDirection = "asc"; //$NON-NLS-1$
				}
			} else {
				//show both possible sort directions
				sortImage = RAMImageRegistry.getImagePath(11); 
				sortDirection = AssetManager.getDefaultSortDirection(sortField);
			}
		}
		
		public String getSortField(){
			return sortField;
		}
		
		public String getSortImage(){
			return sortImage;
		}
		
		public String getSortDirection(){
			return sortDirection;
		}
		
		public void setActive(boolean active) {
			this.active = active;
			initialize();
		}
	}
	
	public ColumnSort getGroupSort(){
		if(groupSort == null){
			// Every column getter builds its descriptor once and keeps it, so a later sort change
			// does not affect descriptors that already exist.
			groupSort = new ColumnSort(AssetManager.SORT_GROUP, this);
		}
		return groupSort;
	}

	public ColumnSort getRatingSort(){
		if(ratingSort == null){
			ratingSort = new ColumnSort("_rating_", this);
		}
		return ratingSort;
	}

	public ColumnSort getLastModifiedSort(){
		if(lastModifiedSort == null){
			lastModifiedSort = new ColumnSort("_lastModified_", this);
		}
		return lastModifiedSort;
	}
	
	public ColumnSort getNameSort(){
		if(nameSort == null){
			nameSort = new ColumnSort(AssetManager.SORT_NAME, this);
		}
		return nameSort;
	}

	public ColumnSort getRelevanceSort(){
		if(relevanceSort == null){
			relevanceSort = new ColumnSort("score", this);
		}
		return relevanceSort;
	}
	
	public ColumnSort getStateSort(){
		if(stateSort == null){
			stateSort = new ColumnSort(AssetManager.SORT_STATE, this);
		}
		return stateSort;
	}

	public ColumnSort getVersionSort() {
		if(versionSort == null){
			versionSort = new ColumnSort(AssetManager.SORT_VERSION, this);
		}
		return versionSort;	
	} 
	
	public ColumnSort getServerSort() {
		if(serverSort == null){
			serverSort = new ColumnSort(AssetManager.SORT_SERVER, this);
		}
		return serverSort;	
	} 

	public ColumnSort getTypeSort() {
		if(typeSort == null){
			typeSort = new ColumnSort(AssetManager.SORT_TYPE, this);
		}
		return typeSort;	
	} 
	
	public ColumnSort getSubmitDateSort() {
		if(submitDateSort == null){
			submitDateSort = new ColumnSort("_submitDateTime_", this);
		}
		return submitDateSort;	
	} 
	
	public ColumnSort getSubmitterSort() {
		if(submitterSort == null){
			submitterSort = new ColumnSort("_submitter_", this);
		}
		return submitterSort;	
	} 
	
	public ColumnSort getApproveDateSort() {
		if(approveDateSort == null){
			approveDateSort = new ColumnSort("_stateApproveDateTime_", this);
		}
		return approveDateSort;	
	} 
	
	public ColumnSort getArchiveDateSort() {
		if(archiveDateSort == null){
			archiveDateSort = new ColumnSort("_stateArchiveDateTime_", this);
		}
		return archiveDateSort;	
	} 
	
	public ColumnSort getAsIsDateSort() {
		if(asIsDateSort == null){
			asIsDateSort = new ColumnSort("_stateAsIsDateTime_", this);
		}
		return asIsDateSort;	
	} 
	
	public ColumnSort getDraftDateSort() {
		if(draftDateSort == null){
			draftDateSort = new ColumnSort("_stateDraftDateTime_", this);
		}
		return draftDateSort;	
	} 
	
	public ColumnSort getEvaluateReviewDateSort() {
		if(evalReviewDateSort == null){
			evalReviewDateSort = new ColumnSort("_stateEvalReviewDateTime_", this);
		}
		return evalReviewDateSort;	
	} 
	
	public ColumnSort getPlanReviewDateSort() {
		if(planReviewDateSort == null){
			planReviewDateSort = new ColumnSort("_statePlanReviewDateTime_", this);
		}
		return planReviewDateSort;	
	} 
	
	public ColumnSort getRetireDateSort() {
		if(retireDateSort == null){
			retireDateSort = new ColumnSort("_stateRetireDateTime_", this);
		}
		return retireDateSort;	
	} 
	
	public ColumnSort getReviewDateSort() {
		if(reviewDateSort == null){
			reviewDateSort = new ColumnSort("_stateReviewDateTime_", this);
		}
		return reviewDateSort;	
	} 
	
	public String getFeedUrl() {
		
		// Built once: the configured com.ibm.ram.ws.path, then the anonymous or secure feed path,
		// then the node's toString() URL-encoded as UTF-8.
		if( feedUrl == null ) {
			StringBuffer urlBuffer = new StringBuffer();
		
			// Prepend ws.path
			urlBuffer.append(ConfigurationManager.getInstance().getProperty("com.ibm.ram.ws.path"));     //$NON-NLS-1$
			
			
			// Add in search portion
			if(getRAMUser().isAnonymous()) {
				urlBuffer.append(ANON_FEED_URL);
			} else {
				urlBuffer.append(SECURE_FEED_URL);
			}
			
			// add in search node	
            try {
                urlBuffer.append(URLEncoder.encode(getNode().toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                urlBuffer.append(getNode());
            }
            
			feedUrl = urlBuffer.toString();
		}
		return feedUrl;
	}
	
	public String getArtifactSearch() {
		return artifactSearch;
	}
	public void setArtifactSearch(String artifactSearch) {
		this.artifactSearch = artifactSearch;
	}
	public String getDescriptionSearch() {
		return descriptionSearch;
	}
	public void setDescriptionSearch(String descriptionSearch) {
		this.descriptionSearch = descriptionSearch;
	}
	public String getNameSearch() {
		return nameSearch;
	}
	public void setNameSearch(String nameSearch) {
		this.nameSearch = nameSearch;
	}
	public String getOwnerSearch() {
		return ownerSearch;
	}
	public void setOwnerSearch(String ownerSearch) {
		this.ownerSearch = ownerSearch;
	}
	public String getVersionSearch() {
		return versionSearch;
	}
	public void setVersionSearch(String versionSearch) {
		this.versionSearch = versionSearch;
	}
	public String getSubscriptionName() {
		// An empty string is the default so that the subscription form shows a blank name instead
		// of null.
		if (subscriptionName == null)
			subscriptionName = ""; //$NON-NLS-1$
		return subscriptionName;
	}
	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}
	
	public boolean isSubscribeAllowed() {
		if(getRAMUser().isAnonymous()) {
			return false;
		} else {
			return true;
		}		
	}
	
	public void setSubscribeAllowed(boolean b) {
		
	}
	
	/**
	 * Saves the current search as a subscription using the node's text queries, selections and
	 * flags and the chosen frequency. It returns null to stay on the page.
	 */
	public String doSubscribeAction() {
		SubscriptionManager.getInstance().addSearchSubscription(getRAMUser(), 
						getSubscriptionName(), getTextQueries(),
	    				getFacetSelections(), getAllSelections(), isSearchArtifacts(), isSearchForums(), isSearchShadowAssets(), 
						getSubscriptionFrequency());
		
		return null;
	}
	public String getIdSearch() {
		
		return idSearch;
	}
	public void setIdSearch(String idSearch) {
		
		this.idSearch = idSearch;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public String getRatingSearch() {
		
		return ratingSearch;
	}

	public void setRatingSearch(String ratingSearch) {
		
		this.ratingSearch = ratingSearch;
	}

	public UIData getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(UIData searchResults) {
		this.searchResults = searchResults;
	}

	public boolean isSearchArtifacts() {
		return searchArtifacts;
	}

	public void setSearchArtifacts(boolean searchArtifacts) {
		this.searchArtifacts = searchArtifacts;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getArtifactVersion() {
		return artifactVersion;
	}

	@Override
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	@Override
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public String getModifierSearch() {
		return modifierSearch;
	}

	public void setModifierSearch(String modifierSearch) {
		this.modifierSearch = modifierSearch;
	}

    public String getAttributeNameSearch() {
        return attributeNameSearch;
    }

    public void setAttributeNameSearch(String attributeNameSearch) {
        this.attributeNameSearch = attributeNameSearch;
    }

    public String getAttributeValueSearch() {
        return attributeValueSearch;
    }

    public void setAttributeValueSearch(String attributeValueSearch) {
        this.attributeValueSearch = attributeValueSearch;
    }

	public List getSubscriptionFrequencies() {
		if (subscriptionFrequencies == null) {
			// The frequency list is fetched for the current user once and then kept.
			subscriptionFrequencies = com.ibm.ram.repository.web.jsf.Utilities.getSubscriptionFrequencies(getRAMUser(), true, false);
		}
		return subscriptionFrequencies;
	}

	public SubscriptionFrequency getSubscriptionFrequency() {
		if (subscriptionFrequency == null) {
			// DEFAULT_LITERAL is used when no frequency has been chosen.
			subscriptionFrequency = SubscriptionFrequency.DEFAULT_LITERAL; 
		}
		return subscriptionFrequency;
	}

	public void setSubscriptionFrequency(SubscriptionFrequency subscriptionFrequency) {
		this.subscriptionFrequency = subscriptionFrequency;
	}
	
	public boolean isSearchShadowAssets() {
		return searchShadowAssets;
	}

	public void setSearchShadowAssets(boolean searchShadowAssets) {
		this.searchShadowAssets = searchShadowAssets;
	}
	
	public boolean isSearchForums() {
		return searchForums;
	}

	public void setSearchForums(boolean searchForums) {
		this.searchForums = searchForums;
	}
	
	public String getDiscussionTopicString(){
		return "discussionTopic"; //$NON-NLS-1$
	}
	
    public String getDiscussionForumString(){
        return "discussionForum"; //$NON-NLS-1$
    }
	
	public String getTitle(){
		return WebMessages.getString("searchAssetTitle"); //$NON-NLS-1$
	}
	
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	public String getPagerMessage(){
		
		// Gives a one-based range. With offset 25, 25 rows and 60 matches it shows 26 to 50; with
		// 40 matches the upper end is capped at 40.
		int from = results.getOffset() + 1;
		int to = (results.getOffset() + getRowsPerPage() < results.getTotalMatches())? results.getOffset() + getRowsPerPage() : results.getTotalMatches();
		return MessageFormat.format(WebMessages.getString("text_html_search_results_range"), new Integer(from), new Integer(to), new Integer(results.getTotalMatches())); //$NON-NLS-1$
	}
	
	public String getSearchNodeString(){
		// Gives the same text as getCrumbNode, but builds it on every call without initializing
		// the selections first.
		StringBuffer sb = new StringBuffer("ramSearch:("); //$NON-NLS-1$
		sb.append(getFullNode());
		sb.append(")");	 //$NON-NLS-1$
		return sb.toString();
	}
	
	public void setSearchNodeString(String searchNodeString){
		// It's a readonly parameter.  No-OP
	}
	
	public String getVisualBrowseURL(){
		if(visualBrowseURL == null){
			//append our context path
			String contextPath = getServerRequestPath();			
			// A trailing slash is removed from the server path so that the URL does not get a
			// double slash.
			if (contextPath.endsWith("/")) { //$NON-NLS-1$
				contextPath = contextPath.substring(0, contextPath.length()-1);
			}
			StringBuffer sb = new StringBuffer(contextPath);
			sb.append("/secure/visualBrowse.faces"); //$NON-NLS-1$
			sb.append("?window=true"); //$NON-NLS-1$
			visualBrowseURL = sb.toString();
		}
		return visualBrowseURL;
	}
	
	private boolean isRAMSearch(){
		if(ramSearch == null){
			// Classifies the node string as it is at the first call; the answer is then kept.
			ramSearch = com.ibm.ram.internal.common.data.SearchNode.isRAMSearchQuery(nodeString);
		}		
		return ramSearch;
	}
	
	public String getCorrectedQuery(){
	    return this.correctedQuery;
	}

	public void doSubmitAssetAction() {
		try {
			
			String contextPath = getFacesContext().getExternalContext().getRequestContextPath();

			// Nothing happens when the handler bean is not found. Otherwise it is reset, told
			// which page to return to, and the browser is sent to the submit page.
			SubmitAssetHandler handler = (SubmitAssetHandler)getManagedBean("#{submitAssetHandler}"); //$NON-NLS-1$
			if(handler != null){

				handler.reset();
				handler.setReferrer(getRequestPath());

				StringBuffer url = new StringBuffer(contextPath);
				url.append("/submit/index.faces"); //$NON-NLS-1$
				getFacesContext().getExternalContext().redirect(url.toString());
			}
		} catch (IOException e) {
			// A failed redirect is only logged, so the current page is rendered instead.
			logger.error("Redirection failed getting to submit/index.faces");
		}
	}
	
	public void doStartBulkOperationsTask() throws IRepositoryAccess.AssetNotFoundException{
		// Reuses the first BulkOperationTask stored under "TASK_KEY", or appends a new one to a
		// copy of the array and stores that copy in the session. Either way the current results
		// are added before the redirect. getResults may have to run the search first.
		ITask[] tasks = (ITask[]) getSessionScope().get("TASK_KEY"); //$NON-NLS-1$
        if (tasks == null) {
        	tasks = new ITask[0];
        }
        boolean exists = false;
        int i;
        for (i =0; i < tasks.length; i++){
        	if (tasks[i] instanceof BulkOperationTask) {
        		exists = true;
        		break;
        	}
        }
        if (exists){
        	((BulkOperationTask)tasks[i]).addAssets(getRAMUser(), getResults());
        } else {
			ITask[] newTasks = new ITask[tasks.length + 1];
			System.arraycopy(tasks, 0, newTasks, 0, tasks.length);
			BulkOperationTask bulkOperationTask= new BulkOperationTask();
			bulkOperationTask.addAssets(getRAMUser(), getResults());
			newTasks[tasks.length] = bulkOperationTask;
	        getSessionScope().put("TASK_KEY", newTasks); //$NON-NLS-1$
        }
        redirectToPage("/secure/bulkOperation.faces"); //$NON-NLS-1$
	}
	
	private String fixSpanishLocaleDateFormat(String date) {
		if (date.startsWith("0")) {
			// If the formatted date starts with '0', that one character is replaced by the first
			// digit of the current year. Only the first '0' changes.
			date = date.replaceFirst("0", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(0,1));
		}
		return date;
	}

	public UIFacetCounts2.FacetResults getFacetResults(){
		if(facetResults == null){
			// Pairs the facets of the first results with the node's current facets. getResults may
			// run the search to provide them.
			facetResults = new UIFacetCounts2.FacetResults(getResults().getFacets(), getCurrentFacets());
		}
		return facetResults;
	}
	/**
	 * 
	 * @return true if the category facets filter should be rendered.
	 */
	public boolean isRenderCategoryFacetFilterFlyout(){
		//render Select Category if either classification facet exists and has at least one element in it 
		if(renderCategoryFacetFilterFlyout == null){
			// The answer is computed once from the results. It is true when either classification
			// facet has at least one item.
			renderCategoryFacetFilterFlyout = (getResults().getFacet("Classification") != null && getResults().getFacet("Classification").getItems().size() > 0) 
				|| (getResults().getFacet("~Classification") != null && getResults().getFacet("~Classification").getItems().size() > 0);
			
			// Also render the Category flyout menu if there are other facets besides type, state, rating and group
			if(!renderCategoryFacetFilterFlyout){
				// Any facet whose name is not one of the four fixed ones is enough to show the
				// flyout.
				for(Iterator iterator=getResults().getFacets().iterator();iterator.hasNext();){
					Facet facet = (Facet)iterator.next();
					String name = facet.getFacetName();
					if(!"fType".equals(name) && !"fState".equals(name) &&
					   !"fRate".equals(name) && !"fGroup".equals(name)){
						renderCategoryFacetFilterFlyout = true;
						break;
					}
				}
			}
		}
		
		return renderCategoryFacetFilterFlyout;
		
	}
	
	/**
	 * 
	 * @return true if Choose a Type -> New Asset Type filter flyout should be displayed
	 */
	public boolean isRenderTypeFacetFilterFlyout() {
		// Checked on every call against the cached results; the flyout needs at least one type
		// item. The state and community checks below work the same way.
		if (getResults().getFacet("fType") != null
				&& getResults().getFacet("fType").getItems().size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @return true if Choose a state -> New state filter flyout should be displayed
	 */
	public boolean isRenderStateFacetFilterFlyout() {
		if (getResults().getFacet("fState") != null
				&& getResults().getFacet("fState").getItems().size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @return true if Choose a Community -> New Community filter flyout should be displayed
	 */
	public boolean isRenderCommunityFacetFilterFlyout(){
		if (getResults().getFacet("fGroup") != null && getResults().getFacet("fGroup").getItems().size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if there are any facets to filter on
	 */
	public boolean isRenderFacetFilter() {
		// Uses the cached facet results, so facets that are present but empty do not count.
		if(getFacetResults().getFacets()!=null && getFacetResults().getFacets().size() >0)
		{
			return true;
		}
		return false;
	}
	
	public void setFacetResults (UIFacetCounts2.FacetResults facetResults){
		this.facetResults = facetResults;
	}

	/**
	 * matches() must cover the whole first text query. "assetError: x" matches the first pattern.
	 * "assetErrorId:7" fails the first, because "Id" comes before the colon, and matches the
	 * second. "see assetError:x" matches neither.
	 */
	public static final Pattern INDEXING_ERROR_TYPE_SEARCH_PATTERN = Pattern.compile("assetError\\s*:(.*)"); //$NON-NLS-1$
	public static final Pattern INDEXING_ERROR_ID_SEARCH_PATTERN = Pattern.compile("assetErrorId\\s*:(.*)"); //$NON-NLS-1$
	
	public boolean isIndexingErrorQuery(){
		if(errorQuery == null){
			// Only the first text query is tested, and an empty list or an empty first query gives
			// false. The answer is kept for later calls.
			errorQuery =  !getTextQueries().isEmpty() && getTextQueries().get(0).length() > 0 
						&& (INDEXING_ERROR_TYPE_SEARCH_PATTERN.matcher(getTextQueries().get(0)).matches() 
								|| INDEXING_ERROR_ID_SEARCH_PATTERN.matcher(getTextQueries().get(0)).matches());
		}
		return errorQuery;
	}

}
