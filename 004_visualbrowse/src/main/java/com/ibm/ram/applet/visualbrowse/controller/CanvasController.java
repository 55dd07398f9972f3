/*
 * Drives the visual browse canvas: it turns search-field text and filter selections into asset
 * searches, and feeds the results to the result table, the facet lists and the tag clouds. It also
 * adds, removes and links asset and user sprites on the canvas. Typing and filter changes all
 * funnel into search(), which a 500 ms Swing timer and a worker thread turn into one service call
 * at a time through prim_search; results then flow through the search model and updateAllModels.
 * Canvas clicks open context menus whose item ids pick actions such as expanding owners or related
 * assets, grouping, zooming, saving or copying an image. Favorites store the canvas as JSON on the
 * server and rebuild it when opened. Service calls go through a servlet accessor when one is
 * given, and otherwise through URLs built from the server URL.
 */
package com.ibm.ram.applet.visualbrowse.controller;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.controller.AbstractCanvasController;
import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.VisualBrowseApplet;
import com.ibm.ram.applet.visualbrowse.container.TagPanel;
import com.ibm.ram.applet.visualbrowse.model.CategoryTreeModel;
import com.ibm.ram.applet.visualbrowse.model.FacetModel;
import com.ibm.ram.applet.visualbrowse.model.FilterSelection;
import com.ibm.ram.applet.visualbrowse.model.SearchModel;
import com.ibm.ram.applet.visualbrowse.model.TypeLegend;
import com.ibm.ram.applet.visualbrowse.net.DeleteFavoriteResponse;
import com.ibm.ram.applet.visualbrowse.net.GetFavoriteResponse;
import com.ibm.ram.applet.visualbrowse.net.JSONSearchResponse;
import com.ibm.ram.applet.visualbrowse.net.MyFavoritesResponse;
import com.ibm.ram.applet.visualbrowse.net.RestSearchResponse;
import com.ibm.ram.applet.visualbrowse.net.SaveFavoriteResponse;
import com.ibm.ram.applet.visualbrowse.net.SchemaSearchResponse;
import com.ibm.ram.applet.visualbrowse.net.SearchResponse;
import com.ibm.ram.applet.visualbrowse.net.UserSearchResponse;
import com.ibm.ram.applet.visualbrowse.pojo.PojoUtilities;
import com.ibm.ram.applet.visualbrowse.registry.ImageRegistry;
import com.ibm.ram.applet.visualbrowse.sprite.BondElement;
import com.ibm.ram.applet.visualbrowse.sprite.ColorMenu;
import com.ibm.ram.applet.visualbrowse.sprite.ContextMenu;
import com.ibm.ram.applet.visualbrowse.sprite.ElementTypes;
import com.ibm.ram.applet.visualbrowse.sprite.ExplorerAssetElement;
import com.ibm.ram.applet.visualbrowse.sprite.ExplorerLayout;
import com.ibm.ram.applet.visualbrowse.sprite.FavoriteElement;
import com.ibm.ram.applet.visualbrowse.sprite.FavoritesLayout;
import com.ibm.ram.applet.visualbrowse.sprite.IAssetElement;
import com.ibm.ram.applet.visualbrowse.sprite.MenuElement;
import com.ibm.ram.applet.visualbrowse.sprite.RelatedAssetsMenu;
import com.ibm.ram.applet.visualbrowse.sprite.UserElement;
import com.ibm.ram.applet.visualbrowse.swing.JFilter;
import com.ibm.ram.applet.visualbrowse.swing.JURL;
import com.ibm.ram.applet.visualbrowse.swing.NavigationPanel;
import com.ibm.ram.applet.visualbrowse.util.FileFilterRegistry;
import com.ibm.ram.applet.visualbrowse.util.FilterUtilities;
import com.ibm.ram.applet.visualbrowse.util.ImageIOUtilities;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.CategorySchema;
import com.ibm.ram.common.data.SearchFilter;
import com.ibm.ram.common.data.SearchFilterItem;
import com.ibm.ram.common.data.UserInformation;
import com.ibm.ram.internal.common.data.FacetSelectionSO;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.data.SearchOwnerInformationSO;
import com.ibm.ram.internal.common.data.SearchRelationshipInformationSO;
import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.common.data.VisualBrowseAbstractElement;
import com.ibm.ram.internal.common.data.VisualBrowseAssetElementSO;
import com.ibm.ram.internal.common.data.VisualBrowseCanvasSO;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.internal.common.data.VisualBrowseUserElementSO;
import com.ibm.ram.internal.common.util.SearchUtil;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Interfaces with all of the asset data for the applet.  This class is responsible for adding assets to the canvas and
 * table when a search is executed or an asset is selected.
 */
@SuppressWarnings("serial")
public class CanvasController extends AbstractCanvasController implements Observer {

	/**
	 * When non-null, every service response is built from this accessor and the server URL is
	 * never read; when null, requests go to URLs built by getSearchURL.
	 */
	private VisualBrowseServletAccessor searchServletAccessor;

	//This is the server URL to append path of Search/Asset/Favorite operations.
	private URL                            serverURL;
	/**
	 * Read once per controller; it chooses between REST and JSON responses in getSearchResponse
	 * and picks the search endpoint in getSearchURL.
	 */
	private final boolean	restProtocol  = VisualBrowseApplet.isRestParameter();

	/**
	 * Held for callers through getSavedModel and setSavedModel; saveCurrentModel stores a
	 * reference to the live canvas model here, not a copy.
	 */
	private AbstractCanvasModel             savedModel;

	/**
	 * Set by search() whenever a new search is requested, and cleared by the timer or
	 * restartIfNeeded. A true value at the end of a search makes restartIfNeeded schedule another
	 * run, and prim_search checks it to drop a request before the network call.
	 */
	private boolean cancel = false;
	
	/**
	 * Fallback base used by getServerURL when the given server URL does not use an http-like
	 * protocol.
	 */
	private static final String  DEBUGURI        = "http://localhost:8080/ram/";
	/**
	 * Favorite links are built as base plus FAVORITE_PATH plus FAVORITE_PARAM plus id, and
	 * getFavoriteID parses the id back from the text after FAVORITE_PARAM.
	 */
	public static final String   FAVORITE_PATH   = "secure/visualBrowse.faces";
	public static final String   FAVORITE_PARAM  = "?favorite=";

	/**
	 * Static, so every instance and the static getAppletWidth and getAppletHeight see the panel of
	 * the most recently constructed controller.
	 */
	private static NavigationPanel          searchPanel;

	/**
	 * The cloud currently added to the search canvas by showCanvasCloud, or null when none is
	 * shown.
	 */
	private TagPanel               visibleCloud     = null;
	/**
	 * Latest clouds for tags, types, communities and states, rebuilt after every search;
	 * showCanvasCloud picks one of them by cloud type 1 to 4, in that order.
	 */
	private TagPanel               tagCanvas        = null;
	private TagPanel               typeCloud        = null;
	private TagPanel               communityCloud   = null;
	private TagPanel               stateCloud       = null;

	/**
	 * Taken from the panel in initialize; this controller observes it, so checkbox changes in the
	 * result table reach update.
	 */
	private SearchModel searchModel    = null;
	/**
	 * Built lazily by getCategoryTreeModel; updateAllModels refreshes it only once it exists.
	 */
	private CategoryTreeModel       categoryTreeModel   = null;

	/**
	 * Tokens from the search field, filled by the timer under the controller lock and consumed by
	 * prim_search, which appends filter queries to them and then sets this back to null.
	 */
	private List<String> searchToken   = null;
	/**
	 * The response of the search in progress; search() asks it to cancel, and restartIfNeeded
	 * drops it before the next run.
	 */
	private SearchResponse currentSearchResponse = null;
	/** True while a search thread runs. */
	private boolean searching = false;

	//The applet so that embedded calls to browser can be executed.
	private JApplet       applet = null;

	/**
	 * Copy of the table results taken after each search, so restoreSavedSearchResults can put them
	 * back with fresh on-canvas flags.
	 */
	private SearchAssetInformationSO[] savedSearchResults = null;

	//Context/Corner menu items for canvas elements.
	private MenuElement currentMenu = null;
	/**
	 * Submenu opened by menu item 5 beside an asset's menu; elementClicked reads item ids from it
	 * when it is the sprite clicked.
	 */
	private MenuElement relatedAssetMenu = null;
	/**
	 * Submenu opened by item 23; deleteCurrentMenu removes it together with the current menu.
	 */
	private MenuElement colorMenu = null;

	//Used to prevent the context menu from being redrawn if it was just deleted.
	private long currentMenuDeletionTime = 0;

	//Cache of a search of all assets so facets can be shown without requiring service calls in
	//many instances.
	private SearchResultSO cachedSearch = null;

	/**
	 * Guards cachedSearch and lastCacheRefresh, so concurrent callers such as the search thread
	 * and getCategoryTreeModel share one fetch per refresh.
	 */
	private Object cachedSearchLock = new Object();

	/**
	 * Time in milliseconds of the last attempt to fill cachedSearch; a cache older than ten
	 * minutes is fetched again.
	 */
	private long lastCacheRefresh = 0;

	/**
	 * Created lazily and then reused, so each link gets its mouse listener only once.
	 */
	private JURL backToSearch;

	private JURL exitMyFavorites;
	
	//Table can have a related asset that is glowing.
	private ExplorerAssetElement glowAsset = null;

	/**
	 * Whether relationships should be animated.
	 */
	private boolean animate = true;

	/**
	 * Construct a CanvasController with a VisualBrowseServletAccessor.
	 * @param panel NavigationPanel
	 * @param searchServletAccessor VisualBrowseServletAccessor
	 */
	public CanvasController(NavigationPanel panel, VisualBrowseServletAccessor searchServletAccessor)
	{
		// The server URL stays null in this mode; getServerURL is reached only from branches taken
		// when no accessor is set.
		this.searchServletAccessor = searchServletAccessor;

		initialize(panel);
	}

	/**
	 * Construct a CanvasController with a URL to the service.
	 * @param panel NavigationPanel
	 * @param serverURL URL
	 */
	public CanvasController(NavigationPanel panel, URL serverURL)
	{
		System.out.println("Visual browse controller initialized");
		// Without an accessor, every request URL is derived from this URL through getSearchURL and
		// getServerURL.
		this.serverURL = serverURL;

		initialize(panel);
	}

	private void initialize(NavigationPanel panel) {
		// Stored statically, so a second controller replaces the panel seen by static methods and
		// by every existing instance.
		searchPanel = panel;
		searchModel = panel.getSearchModel();
		searchModel.addObserver(this);
	}

	/**
	 * Gets a cached search of all data on the server.  This can be used for faceting/categorizing
	 * without performing unneeded service calls.
	 * @return SearchResultSO
	 */
	public SearchResultSO getCachedEmptySearch() {

		synchronized(cachedSearchLock)
		{
			// Refetches when nothing is cached or the last attempt is more than 600000 ms (10 x 60
			// x 1000) old; for example, a call 11 minutes after the last refresh sends a new
			// request, while a call after 9 minutes returns the cache.
			if (cachedSearch == null || System.currentTimeMillis() - lastCacheRefresh > 10 * 60 * 1000)
			{
				// The timestamp is set before the request, so a failure does not trigger a timed
				// retry; a cache that is still null does trigger a retry on the next call.
				lastCacheRefresh = System.currentTimeMillis();
				SearchResponse searchResponse = getSearchResponse();
				// The request carries no text queries or facet selections and asks only for facet
				// counts, so it describes the unfiltered result.
				SearchResponse.SearchRequest searchRequest = searchResponse.getSearchRequest();
				searchRequest.setSearchFacetCountsOnly(true);

				try {
					cachedSearch = searchResponse.getSearchResult();
				} catch (IOException e) {
					e.printStackTrace();
				}

				//If no search result was returned, fall back to an empty result.
				if (cachedSearch == null) {
					// Callers get a fresh empty result while cachedSearch stays null, so the next
					// call tries the service again.
					return new SearchResultSO();
				}
			}
		}

		return cachedSearch;
	}

	/**
	 * Gets the model that describes to categories on the left side of the applet (advanced filters).
	 * @return CategoryTreeModel
	 */
	public CategoryTreeModel getCategoryTreeModel()
	{
		// Built only on first use from the cached facets and a schema search; later calls return
		// the same model, which updateAllModels keeps current.
		if (categoryTreeModel == null)
		{
			SearchFilter[] filters = getCachedEmptySearch().getFacets();
			CategorySchema[] schemas = null;

			SchemaSearchResponse schemaSearchRespose = getSchemaSearchResponse();
			schemaSearchRespose.getSearchSchemaRequest();

			try {
				// If the schema call fails, schemas stays null and is passed to the model as null.
				schemas = schemaSearchRespose.getSearchResult();
			} catch (IOException e) {
				e.printStackTrace();
			}

			categoryTreeModel = new CategoryTreeModel(filters, schemas);
		}

		return categoryTreeModel;
	}

	private URL getServerURL() {
		// A protocol that does not start with http, such as file, is replaced by DEBUGURI, and the
		// replacement is stored so later calls keep it.
		if (!serverURL.getProtocol().startsWith("http"))
		{
			try {
				serverURL = new URL(DEBUGURI);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return serverURL;
	}

	/**
	 * Assembles the search URL.  Used when a VisualBrowseServletAccessor is not provided.
	 * @param path String
	 * @return URL
	 */
	private URL getSearchURL(String path) {
		URL url = null;
		try {

			// With an accessor, the path argument is ignored and the fixed REST or findAssets
			// endpoint under the accessor's server path is returned.
			if (searchServletAccessor != null) {
				if(restProtocol){
					url = new URL(this.searchServletAccessor.getServerPath() + "/rest/search");
				}
				else {
					url = new URL(this.searchServletAccessor.getServerPath() + "/findAssets/");
				}
				
			}
			else {

				// Avoids a doubled slash: a base ending in ram/ and a path of /findAssets/user
				// join as ram/findAssets/user.
				if (getServerURL().getPath().endsWith("/") && path.startsWith("/")) {
					path = path.substring(1);
				}

				// Plain string concatenation, so a base without a trailing slash and a path
				// without a leading one are joined with no separator.
				url = new URL(getServerURL() + path);
			}

			return url;
		} catch (MalformedURLException e) {
			// Callers receive null when the assembled string is not a valid URL.
			return null;
		}

	}

	//Gets the tokens for the text search.
	private List<String> getSearchTokens() {

		String searchText = searchPanel.getSearchTextField().getText();

		// The placeholder text shown in an empty field counts as no text.
		if (searchText.equals(VisualBrowseApplet.messages.getString("search_field_start"))) {
			searchText = "";
		}

		// Splits on spaces only; each token is trimmed, and runs of spaces produce no empty
		// tokens.
		StringTokenizer stk = new StringTokenizer(searchText, " ");

		List<String> tokens = new ArrayList<String>(stk.countTokens());

		while (stk.hasMoreTokens()) {
			String nextToken = stk.nextToken().trim();

			//Plain tokens get a wildcard appended; special characters and keywords are passed as is.
			if (!SearchUtil.hasSpecialCharacterWithEscapeCheck(nextToken) && 
					!isLuceneKeywordSearch(nextToken)) {
				tokens.add(nextToken + "*");
			}
			else {
				tokens.add(nextToken);
			}
		}

		// The tokens are joined into one query string, so the list always holds exactly one
		// element: the text asset AND web gives [asset* AND web*], and an empty field gives a
		// single empty string.
		List<String> retToken = new ArrayList<String>();
		StringBuilder searchBuilder = new StringBuilder();
		for (String token : tokens) {
			searchBuilder.append(token);
			searchBuilder.append(" ");
		}

		retToken.add(searchBuilder.toString().trim());

		return retToken;
	}

	/**
	 * Some keywords need to be allowed in search.  This method checks those keywords.
	 * @param s String
	 * @return boolean
	 */
	private boolean isLuceneKeywordSearch(String s) {
		// Matching is case-sensitive, so lower-case and or to get a wildcard like any other word.
		if ("TO".equals(s) || "AND".equals(s) || "OR".equals(s)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Debounce timer: fires 500 ms after the last restart, runs one search on a new thread, and
	 * keeps running while it does; when the search ends, restartIfNeeded either schedules another
	 * run (if search() was called meanwhile) or stops the timer.
	 */
	private javax.swing.Timer timer = new javax.swing.Timer(500, new ActionListener() {
		// Runs on the Swing event thread; the search itself moves to a new thread, so this handler
		// returns at once.
		public void actionPerformed(ActionEvent e) {
			boolean running = false;
			try {
				synchronized (CanvasController.this) {
					// the timer fires again while the search runs: that run does nothing
					running = searching;
					if (running)
						return;
					// Any search() call made before this point is absorbed by this run, since the
					// tokens read next already contain its text.
					cancel = false;
					searchToken = getSearchTokens();
					// getSearchTokens never returns null, so each firing that passes the busy
					// check starts a search thread and marks the controller as searching.
					running = searching = searchToken != null;
				}

				if (searchToken != null) {
					Thread searchThread = new Thread(new Runnable() {
						public void run() {
							try {
								prim_search();
							}
							finally {
								// Runs even when prim_search throws, so searching is reset and the
								// timer is either rescheduled or stopped.
								restartIfNeeded();
							}
						}
					});
					searchThread.setPriority(Thread.MAX_PRIORITY);
					searchThread.start();
				}
			}
			finally {
				// Covers the case where no thread was started, including an exception while
				// reading the tokens, so the timer is not left firing with nothing to stop it;
				// after the busy early return, running is true and the timer keeps firing until
				// the thread ends.
				if (!running)
					restartIfNeeded();
			}
		}
	});

	/**
	 * Public method to start the search thread.
	 */
	public synchronized void search()
	{
		if (!timer.isRunning())
		{
			searchModel.clearResultTable();
			searchPanel.getSearchStatus().setStatus(VisualBrowseApplet.messages.getString("searching"));
			searchPanel.getSearchTextField().setBackgroundImage(ImageRegistry.BUSY);
		}

		// For example, with two calls 200 ms apart, the first starts the timer and the second only
		// sets this flag; the timer fires 500 ms after the first call and reads the field text
		// then, which includes both edits.
		cancel = true; //cancel the current search (if there is one)		
		if (!timer.isRunning()) {
			timer.restart(); //no search currently running, so start the new one
		} else if (currentSearchResponse != null) {
			currentSearchResponse.setCancel(true); //ask the current search to cancel itself
		}
	}

	/**
	 * Method called by the search thread to trigger another search if "cancel" has been called.
	 * @return boolean
	 */
	private synchronized boolean restartIfNeeded() {
		// Called once per search thread from its finally block, or by the timer when no thread
		// started; this is the only place where searching becomes false.
		searching = false;
		if (cancel) {
			cancel = false; //start the new search
			currentSearchResponse = null;
			// A restart waits another 500 ms before the next run, which gives further keystrokes
			// time to arrive.
			timer.restart();
			return true;
		} else {
			timer.stop();
			return false;
		}
	}

	//This is the actual search thread.  This is interupted with the cancel flag if
	//too many keystrokes happen in the search text field.
	private void prim_search() {
		// Marks the canvas model busy while the search runs; it is set back to false once a result
		// has been handled.
		canvasModel.setProcessing(true);
		try {
			// The request is assembled under the controller lock, so search() and the timer cannot
			// change cancel, searchToken or currentSearchResponse halfway through.
			synchronized (this) {
				
				String[] textQueries = null;
				currentSearchResponse = getSearchResponse();
				SearchResponse.SearchRequest req = currentSearchResponse.getSearchRequest();
				// Without a selected sprite, the active filters drive the search; with a selected
				// asset (type 4) or user (type 6), that sprite's filter query is used instead and
				// the typed text is dropped.
				if (selectedElement == null) {
					List<FacetSelectionSO> facetSelectsions = searchPanel.getFilterModel().getAllFacetSelections();
					req.setFacetSelections(facetSelectsions);
					req.setAllSelections(facetSelectsions);
					textQueries = searchPanel.getFilterModel().getAllTextQueries();
				}
				else {
					if (selectedElement.getType() == 4) {
						ExplorerAssetElement asset = (ExplorerAssetElement)selectedElement;
						JFilter filter = createAssetFilter(asset.getInfo());
						textQueries = new String[]{ filter.getFilter().getTextQuery() };
						// An asset whose filter yields an empty text query sends no text queries,
						// and the status shows zero results for it at once.
						if (textQueries[0].length() == 0) {
							textQueries = new String[0];
							searchPanel.getSearchStatus().setStatus(0, selectedElement.toString());
						}
						searchToken.clear();
					}
					else if (selectedElement.getType() == 6) {
						UserElement user = (UserElement)selectedElement;
						JFilter filter = createUserFilter(user.getUser());
						textQueries = new String[]{ filter.getFilter().getTextQuery() };
						searchToken.clear();
					}
				}
				
				// The typed tokens come first, followed by the filter queries; for example, tokens
				// [web*] and a filter query q give [web*, q].
				Collections.addAll(searchToken, textQueries);
				req.setTextQueries(searchToken);
				searchToken = null;

				// A newer search() call has arrived, so this request is abandoned before any
				// network call; restartIfNeeded, when the thread ends, starts the next one.
				if (cancel)
					return;
			}
			SearchResultSO sr;
			
			boolean displayResultTable = true;
			// With neither facets nor text queries, the cached unfiltered result replaces a
			// service call, and the table is emptied instead of listing every asset.
			if(currentSearchResponse.getSearchRequest().getFacetSelections().isEmpty() && 
					currentSearchResponse.getSearchRequest().getTextQueries().isEmpty()){
				sr = getCachedEmptySearch();
				displayResultTable = false;
			}
			else{
				// This is the network call; an IOException here shows the search error dialog.
				sr = currentSearchResponse.getSearchResult();
			}
			
			if (sr != null) {
				SearchAssetInformationSO[] info = sr.getSearchAssets();
				if (info != null) 
				{
					canvasModel.setProcessingMessage(
							"found " + info.length + " assets");
					if(selectedElement == null){
						// The status is cleared for an unfiltered search and otherwise shows the
						// hit count; with a selected sprite, the status names that sprite.
						if(currentSearchResponse.getSearchRequest().getFacetSelections().isEmpty() && 
								currentSearchResponse.getSearchRequest().getTextQueries().isEmpty()){
							searchPanel.getSearchStatus().clearStatus();
						}
						else{
							searchPanel.getSearchStatus().setStatus(info.length);
						}
					}
					else{
						if(displayResultTable)
							searchPanel.getSearchStatus().setStatus(info.length, selectedElement.toString());
						else
							searchPanel.getSearchStatus().setStatus(0, selectedElement.toString());
					}

					
					if(displayResultTable) {
						if (selectedElement != null) {
							// The selected asset's information or the selected user is passed as
							// the third or fourth argument; a selected sprite whose isSelected is
							// false leaves the table as it was.
							if (ElementTypes.isAssetType(selectedElement) && selectedElement.isSelected()) {
								searchModel.setResults(info, isAssetOnCanvas(info), 
										((IAssetElement)selectedElement).getSearchAssetInformation(), null);
							} else if (selectedElement.getType() == 6 && selectedElement.isSelected()) {
								searchModel.setResults(info, isAssetOnCanvas(info), null, 
										((UserElement)selectedElement).getUser());
							}
						} else {
							searchModel.setResults(info, isAssetOnCanvas(info), null, null);
						}
					
					} else {
						searchModel.clearResultTable();
					}
					
					// Saved before observers run, so restoreSavedSearchResults can return to this
					// result set.
					saveCurrentSearchResults();
					searchModel.notifyObservers();
					// Facets, facet lists and clouds are refreshed even when the table is emptied.
					updateAllModels(sr);
				}
				canvasModel.setProcessing(false);
			}
			searchPanel.getSearchTextField().setBackgroundImage(ImageRegistry.READY);
		} catch (IOException e) {
			displaySearchError();

			e.printStackTrace();
		}
	}

	/**
	 * This is called to update all models after a search is executed.
	 * @param sr SearchResultSO
	 */
	public void updateAllModels(SearchResultSO sr) {

		if (categoryTreeModel != null) {
			//updates the left side tree in the advanced filters
			categoryTreeModel.update(sr.getFacets(), searchPanel.getFilterModel().getFilters());
		}

		//update the facets
		searchPanel.getTypesModel().update(getFacetModelURLs(sr.getFacets(), "fType"));
		// Each list gets only the facet whose name matches its own: fType, fGroup, fRate or
		// fState.
		searchPanel.getCommunitiesModel().update(getFacetModelURLs(sr.getFacets(), "fGroup"));
		searchPanel.getRatingsModel().update(getFacetModelURLs(sr.getFacets(), "fRate"));
		searchPanel.getStatesModel().update(getFacetModelURLs(sr.getFacets(), "fState"));

		// Tags are a single filter outside the facet array, so they are wrapped in an array and
		// matched with a null name, which takes every item.
		searchPanel.getTagsModel().update(getFacetModelURLs(new SearchFilter[] {sr.getTags()}, null));
		searchPanel.getCategoriesModel().forceUpdate();

		//Updates the facet clouds
		tagCanvas = createCloud(sr.getTags(), 1, FacetModel.getFacetModel(4));

		// Cloud types 1 to 4 decide which scroll pane shows the new cloud in createCloud and which
		// field showCanvasCloud reads; facet model indexes 4, 0, 1 and 3 pair with tags, types,
		// communities and states.
		typeCloud = createCloud(getSearchFilter(sr.getFacets(), "fType"), 2, FacetModel.getFacetModel(0));
		communityCloud = createCloud(getSearchFilter(sr.getFacets(), "fGroup"), 3, FacetModel.getFacetModel(1));
		stateCloud = createCloud(getSearchFilter(sr.getFacets(), "fState"), 4, FacetModel.getFacetModel(3));

		// The clouds were just replaced, so any cloud still shown on the canvas is taken off it.
		updateCanvasCloud();

	}

	//Used by the facet models to get links for the multiselection lists.
	private List<JURL> getFacetModelURLs(SearchFilter[] filters, String facetName) {

		// A null filter array gives null rather than an empty list.
		if (filters != null) {
			List<JURL> newFilters = new ArrayList<JURL>();

			for (int i = 0; i < filters.length; i++) {
				if (filters[i] != null && (filters[i].getName().equals(facetName) || facetName == null)) {
					SearchFilterItem[] items = filters[i].getItems();
					for (int j = 0; j < items.length; j++) {
						// The label shows the item name and its formatted count in brackets, and
						// the item itself is stored as the link's data.
						final JURL url = new JURL(items[j].getDisplayName() + " [" + FilterUtilities.getFilterCountSting(items[j].getCount()) + "]",
								null, items[j], false, true);
						newFilters.add(url);
						// Releasing the mouse on a link adds that item as a facet filter and
						// starts a search.
						url.addMouseListener(new MouseAdapter(){
							public void mouseReleased(MouseEvent e) {
								super.mouseReleased(e);
								addFacetFilter((SearchFilterItem)url.getData());
							}
						});
					}
				}
			}
			return newFilters;
		}
		else {
			return null;
		}
	}

	/**
	 * Gets the list of model values associated with the specified search facet.
	 * @param filters SearchFilter[]
	 * @param facetName String
	 * @return SearchFilter
	 */
	private SearchFilter  getSearchFilter(SearchFilter[] filters, String facetName) {
		// Returns the first filter with that name, or null when the array is null or holds no such
		// filter.
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				if (filters[i].getName().equals(facetName)) {
					return filters[i];
				}
			}
			return null;
		}
		return null;
	}

	//Creates a tag panel as a facet chooser in the bottom left of the applet.
	private TagPanel  createCloud(SearchFilter tags, int cloudType, FacetModel model) {
		TagPanel newCloud = new TagPanel(tags, this, model);
		// The new panel replaces the view of the scroll pane for its type; an unknown type builds
		// the panel but shows it nowhere.
		switch (cloudType) {
		case 1:
			updateAccordionCloud(tagCanvas, newCloud, cloudType);
			break;
		case 2:
			updateAccordionCloud(typeCloud, newCloud, cloudType);
			break;
		case 3:
			updateAccordionCloud(communityCloud, newCloud, cloudType);
			break;
		case 4:
			updateAccordionCloud(stateCloud, newCloud, cloudType);
			break;
		default:
			break;
		}

		return newCloud;
	}

	private void updateAccordionCloud(TagPanel oldCloud, TagPanel newCloud, int cloudType) {

		// Types 1 and 2 skip a null panel while types 3 and 4 set the view unconditionally;
		// createCloud always passes a new panel, so all four replace the view.
		switch (cloudType) {
		case 1:
			if (newCloud != null) {
				searchPanel.getFilterTagCloudScrollPane().setViewportView(newCloud);
			}
			break;
		case 2:
			if (newCloud != null) {
				searchPanel.getFilterTypeCloudScrollPane().setViewportView(newCloud);
			}
			break;
		case 3:
			searchPanel.getFilterCommunitiesCloudScrollPane().setViewportView(newCloud);
			break;
		case 4:
			searchPanel.getFilterStatesCloudScrollPane().setViewportView(newCloud);
			break;
		default:
			break;
		}
	}
	
	private void updateCanvasCloud() {
		// The null checks allow this call before the panel has a search canvas.
		if (visibleCloud != null && searchPanel != null && searchPanel.getSearchCanvas() != null) {
			searchPanel.getSearchCanvas().remove(visibleCloud);
		}
	}

	/**
	 * Used to show the facet clouds on the canvas.  They are shown when the mouse
	 * rolls over the facet panel.
	 * @param cloudType int
	 */
	public void showCanvasCloud(int cloudType) {
		// Hiding first keeps at most one cloud on the canvas.
		hideCanvasCloud();
		switch (cloudType) {
		case 1:
			visibleCloud = tagCanvas;
			break;
		case 2:
			visibleCloud = typeCloud;
			break;
		case 3:
			visibleCloud = communityCloud;
			break;
		case 4:
			visibleCloud = stateCloud;
			break;
		default:
			visibleCloud = null;
			break;
		}
		// validate lays out the added panel before repaint draws it.
		if (visibleCloud != null) {
			searchPanel.getSearchCanvas().add(visibleCloud);
			searchPanel.getSearchCanvas().validate();
			searchPanel.getSearchCanvas().repaint();
		}
	}

	/**
	 * Used to hide the facet cloud.
	 */
	public void hideCanvasCloud() {
		// Clearing visibleCloud afterwards makes a second call do nothing.
		if (visibleCloud != null && searchPanel != null && searchPanel.getSearchCanvas() != null) {
			searchPanel.getSearchCanvas().remove(visibleCloud);
			searchPanel.getSearchCanvas().validate();
			searchPanel.getSearchCanvas().repaint();
			visibleCloud = null;
		}
	}

	/**
	 * This method gets called when an exisiting element gets clicked on the canvas.
	 */
	@Override
	public void elementClicked(final CanvasSprite ce, final MouseEvent event) {
		// Any click clears the hover highlight first.
		canvasModel.setHovered(null);
		
		if (event == null) {
			return;
		}
		
		if (event.getButton() == MouseEvent.BUTTON1){
			// A double click opens the details of the sprite, whatever its type, and skips both
			// menus and selection.
			if (event.getClickCount() > 1) //BUTTON1 DOUBLE CLICK
			{
				showSpriteExternalDetails(ce);
				return;
			}
			
			//handle context menu item clicks
			if(ce.getType() == 5){
				int menuItem;
				if(ce.equals(relatedAssetMenu))
				{
					menuItem = relatedAssetMenu.getMenuItem(event.getY()).getId();
				}
				else
					menuItem = currentMenu.getMenuItem(event.getY()).getId();
				
				MenuElement menu = (MenuElement)ce;
				
				// Most actions close the menu afterwards; items that open a submenu set this to
				// false so the parent menu stays visible.
				boolean deleteCurrentMenu = true;

				switch (menuItem){
				// Item 0 removes the menu's sprite from the canvas and resets the table's related
				// asset and user.
				case 0:
					updateCanvas(menu.getCanvasElement(), false, false);
					break;
				// Items 1 and 10 open the details page.
				case 1:
				case 10:
					showSpriteExternalDetails(menu.getCanvasElement());
					break;
				// Item 2 fetches the asset's owners in one user search and adds one user sprite
				// per owner; each sprite starts at the asset's position before ExplorerLayout
				// assigns points.
				case 2:
					if (ElementTypes.isAssetType(menu.getCanvasElement())) //expand all assets owners
					{					
						IAssetElement ae = (IAssetElement) menu.getCanvasElement();
						UserSearchResponse searchResponse = getUserSearchResponse();
						UserSearchResponse.UserSearchRequest request = searchResponse.getSearchUserRequest();
						SearchOwnerInformationSO[] owners = ae.getSearchAssetInformation().getSearchOwnerInformation();
						List<String> ownerIds = new ArrayList<String>();

						for (int i = 0; i<owners.length; i++) {
							ownerIds.add(owners[i].getId());
						}

						String[] array = ownerIds.toArray(new String[ownerIds.size()]);

						request.setUid(array);

						try {
							UserInformation[] result = searchResponse.getSearchResult();
							
							UserElement[] elementsToAdd = new UserElement[result.length];
							for (int i = 0; i < result.length; i++) {
								// With an accessor, the user sprite gets a placeholder image and
								// the web server path; without one, it gets only the user data.
								UserElement element = (searchServletAccessor == null)?
										new UserElement(result[i]) :
											new UserElement(ImageRegistry.DUMMY_IMAGE.getImage(), 
													result[i], 
													searchServletAccessor.getWebServerPath());
								element.setX(menu.getCanvasElement().getX());
								element.setY(menu.getCanvasElement().getY());
								elementsToAdd[i] = element;
							}
							ExplorerLayout.calculateUserElementPoints(elementsToAdd, isAnimate());
							for (int i = 0; i < elementsToAdd.length; i++) {
								// updateCanvas skips users already on the canvas and links each
								// new user to the visible assets it owns.
								updateCanvas(elementsToAdd[i], true, true, true);
							}
						} catch (IOException ioe) {
							System.err.println(ioe.getMessage());
						}
					}
					break;
				// Item 3 adds a user filter for a user sprite, and item 4 adds a related-assets
				// filter for an asset sprite; both start a search.
				case 3:
					if (menu.getCanvasElement().getType() == 6) {
						UserElement ue = (UserElement)menu.getCanvasElement();
						addUserFilter(ue.getUser());
					}
					break;
				case 4:
					if (ElementTypes.isAssetType(menu.getCanvasElement())) {
						IAssetElement ae = (IAssetElement)menu.getCanvasElement();
						addAssetFilter( ae.getSearchAssetInformation());
					}
					break;
				// Item 5 opens the related-assets submenu only once, at the right edge of the menu
				// and 69 px below its top; it applies only to type 4 sprites.
				case 5:
					if (menu.getCanvasElement().getType() == 4) {
						if(relatedAssetMenu == null){
							relatedAssetMenu = new MenuElement(RelatedAssetsMenu.getMenuItems(), menu.getCanvasElement());
							relatedAssetMenu.setX((int)(menu.getX() + menu.getWidth()));
							relatedAssetMenu.setY(menu.getY() + 69);
							relatedAssetMenu.setTargetX((int)(menu.getX() + menu.getWidth()));
							relatedAssetMenu.setTargetY(menu.getY() + 69);
							
							canvasModel.addElement(relatedAssetMenu, false);
							canvasModel.startPainting();
						}
						deleteCurrentMenu = false;
					}
					break;
				// Item 6 clears the canvas; items 7 and 8 hide and show relationships through a
				// static setting on AbstractCanvasModel and then repaint.
				case 6:
					clearCanvas();
					break;
				case 7:
					AbstractCanvasModel.setHideRelationships(true);
					canvasModel.startPainting();
					break;
				case 8:
					AbstractCanvasModel.setHideRelationships(false);
					canvasModel.startPainting();
					break;
				// Items 9 and 11 group the elements with modes 1 and 0; item 9 also clears the
				// favorite link field.
				case 9:
					//Group all elements vertically when clicked.  
					canvasModel.groupElements(1, isAnimate());
					if (searchPanel.getUrlTextField().isInitialTextCleared()) {
						searchPanel.getUrlTextField().clear();
					}
					break;
				case 11:
					canvasModel.groupElements(0, isAnimate());
					break;
				// Item 21 removes the menu before the image is taken and then asks where to save
				// it.
				case 21:
					deleteCurrentMenu();
					saveViewer();
					break;
				// Item 22 copies the canvas image to the clipboard from a new thread, which checks
				// every 20 ms.
				case 22:
					deleteCurrentMenu();
					//Wait until painting has finished before copying the canvas.
					Thread t = new Thread(){
						public void run(){
							while (canvasModel.isPainting()) {
								try {
									this.sleep(20);
								} catch (InterruptedException e) {
								}
							}
							copyViewer();
						};
					};
					t.start();
					break;
				// Item 23 opens the colour menu only once, at the bottom-right corner of the
				// current menu.
				case 23:
					if (colorMenu == null) {
						colorMenu = new MenuElement(ColorMenu.getMenuItems());
						colorMenu.setX(currentMenu.getX() + (int)currentMenu.getWidth());
						colorMenu.setY(currentMenu.getY() + (int)currentMenu.getHeight());
						colorMenu.setTargetX(currentMenu.getX() + (int)currentMenu.getWidth());
						colorMenu.setTargetY(currentMenu.getY() + (int)currentMenu.getHeight());
						
						canvasModel.addElement(colorMenu, false);
						canvasModel.startPainting();
					}
					// The legend, like the related-assets submenu, keeps its parent menu on screen.
					deleteCurrentMenu = false;
					break;	
				// Items 24 to 26 zoom in, zoom out and restore the default zoom on the explorer
				// viewport, each after closing the menu.
				case 24:
					deleteCurrentMenu();
					canvasModel.zoomIn(searchPanel.getExplorerScrollPane().getViewport());
					break;
				case 25:
					deleteCurrentMenu();
					canvasModel.zoomOut(searchPanel.getExplorerScrollPane().getViewport());
					break;
				case 26:
					deleteCurrentMenu();
					canvasModel.restoreDefaultZoom(searchPanel.getExplorerScrollPane().getViewport());
					break;
				// Items 201 to 203 expand the related assets of the menu's asset to one, two or
				// three levels on a background thread.
				case 201:
					ExplorerAssetElement aeOne = (ExplorerAssetElement)menu.getCanvasElement();
					SearchAssetInformationSO[] assetOne = {aeOne.getInfo()};
					RelatedAssetsThread threadOne = new RelatedAssetsThread(assetOne, 1);
					threadOne.start();
					break;
				case 202:
					ExplorerAssetElement aeTwo = (ExplorerAssetElement)menu.getCanvasElement();
					SearchAssetInformationSO[] assetTwo = {aeTwo.getInfo()};
					RelatedAssetsThread threadTwo = new RelatedAssetsThread(assetTwo, 2);
					threadTwo.start();
					break;
				case 203:
					ExplorerAssetElement aeThree = (ExplorerAssetElement)menu.getCanvasElement();
					SearchAssetInformationSO[] assetThree = {aeThree.getInfo()};
					RelatedAssetsThread threadThree = new RelatedAssetsThread(assetThree, 3);
					threadThree.start();
					break;
				default:
					break;
				}
				
				if (deleteCurrentMenu)
					deleteCurrentMenu();
				
			} else { //clicking anywhere but a menu should remove the menu
				deleteCurrentMenu();
			}
			
			// A click inside a sprite's menu area opens its menu at the click point instead of
			// selecting the sprite.
			if (ce.isElementWithMenu()) {
				Rectangle r = ce.getMenuLocation();
				if (event !=null && r.contains(new Point(event.getX(), event.getY()))) {

					currentMenu = new MenuElement(ce);
					currentMenu.setX(event.getX());
					currentMenu.setY(event.getY());
					currentMenu.setTargetX(event.getX());
					currentMenu.setTargetY(event.getY());
					canvasModel.addElement(currentMenu, false);
					canvasModel.startPainting();

					return;
				}
			}
			
			// A left click on an asset (type 4) selects it and searches for its related assets;
			// clicking the selected asset again goes through canvasClicked, which clears the
			// selection and searches again.
			if (ce.getType() == 4) {
				if (searchPanel.getSearchCanvas().getDragElement() != null) {
					searchPanel.getSearchCanvas().getDragElement().setClipping(0);
				}
				if (selectedElement == ce) //this asset is already selected
				{
					canvasClicked(event);					
					return;
				} else {
					// Only one sprite is selected at a time: the previous one is deselected,
					// redrawn and has its clipping reset.
					if (selectedElement != null) {
						selectedElement.setSelected(false);
						selectedElement.redrawImageOnNextPaint();
						selectedElement.setClipping(0);
					}
					selectedElement = ce;
					selectedElement.setClipping(1);
					ce.redrawImageOnNextPaint();
					ce.setSelected(true);		


					// The table status names the sprite and offers the back-to-results link; the
					// search field is disabled because prim_search drops typed text while a sprite
					// is selected.
					String status = MessageFormat.format(VisualBrowseApplet.messages.getString("table_view_related"),ce);
					searchPanel.getTableStatus().setStatus(new JLabel[] {
							new JLabel(status),
							new JLabel(" - "),
							getBackToSearchResultsURL()
					});
					searchPanel.getSearchTextField().setEnabled(false);

					search();
				}				
				canvasModel.startPainting();			
				return;
			}
			// Users (type 6) go through the same selection steps as assets.
			if (ce.getType() == 6) {
				if (searchPanel.getSearchCanvas().getDragElement() != null) {
					searchPanel.getSearchCanvas().getDragElement().setClipping(0);
				}
				if (selectedElement == ce) //this user is already selected
				{
					canvasClicked(event);					
					return;
				} else {
					if (selectedElement != null) {
						selectedElement.setSelected(false);
						selectedElement.redrawImageOnNextPaint();
						selectedElement.setClipping(0);
					}
					selectedElement = ce;
					selectedElement.setClipping(1);
					ce.redrawImageOnNextPaint();
					UserElement ue = (UserElement)ce;
					ue.setSelected(true);

					String status = MessageFormat.format(
							VisualBrowseApplet.messages.getString("table_view_related"), ce);
					searchPanel.getTableStatus().setStatus(new JLabel[] {
							new JLabel(status),
							new JLabel(" - "),
							getBackToSearchResultsURL()
					});
					searchPanel.getSearchTextField().setEnabled(false);

					search();
				}				
				canvasModel.startPainting();
			}
			
			// Type 9 sprites are favorites: a click on the close box asks for confirmation and
			// deletes the favorite on the server, and any other click opens it.
			if (ce.getType() == 9) {
				final FavoriteElement fe = (FavoriteElement)ce;
				if (fe.getCloseLocation().contains(new Point(event.getX(), event.getY()))) {
					int conf = JOptionPane.showConfirmDialog(searchPanel, MessageFormat.format(
						VisualBrowseApplet.messages.getString("confirm_favorite_delete"),
								fe.getFavorite().getName()), MessageFormat.format(
										VisualBrowseApplet.messages.getString("confirm_favorite_delete_title"),
												fe.getFavorite().getName()), JOptionPane.YES_NO_OPTION);
					if (conf == JOptionPane.YES_OPTION) {
						DeleteFavoriteResponse response = getDeleteFavoriteResponse();
						response.getRequest().setId(fe.getFavorite().getId());
						try {
							// The sprite is removed only when the server answers with the string
							// true; any other answer or an IO error leaves it in place.
							if (response.getResponse().equals(Boolean.toString(true))) {
								searchPanel.getFavoritesCanvas().getModel().delete(fe);
								searchPanel.getFavoritesCanvas().getModel().startPainting();
							}
						} catch (IOException e1) {
						}
					}
				} else {
					openFavorite(fe.getFavorite().getId());
				}
				return;
			}
		} else if (event.getButton() == MouseEvent.BUTTON3) {
			//show the context menu if right clicked
			if (ce.isElementWithMenu()) {
				// A right click replaces any open menu with the sprite's own menu at the click
				// point.
				deleteCurrentMenu();
				currentMenu = new MenuElement(ce);
				currentMenu.setX(event.getX());
				currentMenu.setY(event.getY());
				currentMenu.setTargetX(event.getX());
				currentMenu.setTargetY(event.getY());
				canvasModel.addElement(currentMenu, false);
				canvasModel.startPainting();

				return;
			}
		}
	}

	/**
	 * This method gets called when an exisiting element gets dragged on the canvas.
	 */
	@Override
	public void handleDragEvent(MouseEvent e, CanvasSprite ce, int dragXOffset, int dragYOffset) {
		//Don't remove the menu when the menu gets painted on the canvas attached to the mouse.
		if (ce.getType() != 5)
			deleteCurrentMenu();

		// Position and target are set to the same point, so the sprite has no pending move left.
		if (ce.isDragableElement()) {
			ce.setX(e.getX() - dragXOffset);
			ce.setY(e.getY() - dragYOffset);
			searchPanel.getSearchCanvas().repaint();

			ce.setTargetX(e.getX() - dragXOffset);
			ce.setTargetY(e.getY() - dragYOffset);
			
			// Moving a sprite clears the URL field, which addFavorite and openFavorite fill with a
			// favorite link.
			if (searchPanel.getUrlTextField().isInitialTextCleared()) {
				searchPanel.getUrlTextField().clear();
			}
		}
	}

	public AbstractCanvasModel getCanvasModel()
	{
		return canvasModel;
	}

	
	/**
	 * This method sets the canvasModel.
	 * @param canvasModel AbstractCanvasModel
	 * @param changeView whether the model is attached to the search canvas
	 */

	public void setCanvasModel(AbstractCanvasModel canvasModel, boolean changeView)
	{
		// The old model is disposed before the new one is stored, so callers must not keep using
		// it.
		if (this.canvasModel != null) {
			this.canvasModel.dispose();
		}

		this.canvasModel = canvasModel;
		// Without changeView, the model is stored, but the search canvas keeps its own model.
		if (changeView) {

			canvasModel.setCanvas(searchPanel.getSearchCanvas());

			canvasModel.startPainting();
			searchPanel.getSearchCanvas().setModel(canvasModel);
		}
	}

	/**
	 * Creates a category filter link.  The JFilter has a mouse listener added to it that will pass
	 * itself back to the this class and then pass it to the NavigationPanel filter model.
	 * @param filterInfo SearchFilterItem
	 * @param treePath TreePath
	 * @return JFilter
	 */
	private JFilter createCategoryFilter(SearchFilterItem filterInfo, TreePath treePath)
	{
		final JFilter filter = new JFilter(FilterSelection.getCategoryFilter(filterInfo, treePath));
		// Releasing the mouse on the filter link removes that filter and searches again; the other
		// create methods for filters follow the same pattern.
		filter.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				searchPanel.getFilterModel().deleteFilter(filter);
				search();
			}
		});
		return filter;
	}

	/**
	 * Creates and adds a category filter.  This is called from the TreePath.
	 * @param treePath TreePath
	 * @param filter String
	 */
	private void addCategoryFilter(TreePath treePath, String filter) {
		SearchFilterItem item = new SearchFilterItem();
		item.setDisplayName(filter);
		// Path component 1 is the top category below the root and names the filter; a path deeper
		// than two adds its last component as the item, so [root, A, B, C] gives filter A with
		// item C, and [root, A] gives filter A alone.
		item.setFilterName(treePath.getPathComponent(1).toString());
		if (treePath.getPathCount() > 2) {
			item.setItemName(treePath.getPathComponent(treePath.getPathCount() - 1).toString());
		}
		searchPanel.getFilterModel().addFilter(createCategoryFilter(item, treePath));
		search();
	}

	/**
	 * Creates a type, communities, rating, or status filter link.  The JFilter has a 
	 * mouse listener added to it that will pass itself back to the this class and then pass it to the NavigationPanel filter model.
	 * @param facet SearchFilterItem
	 * @return JFilter
	 */
	private JFilter createFacetFilter(SearchFilterItem facet) {
	
		final JFilter filter = new JFilter(FilterSelection.getTypeFilter(facet));
		filter.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				searchPanel.getFilterModel().deleteFilter(filter);
				search();
			}
		});
		return filter;
	}

	/**
	 * Creates and adds a type, communities, rating, or status filter link.
	 * @param facet SearchFilterItem
	 */
	public void addFacetFilter(SearchFilterItem facet) {
		searchPanel.getFilterModel().addFilter(createFacetFilter(facet));
		search();
	}

	/**
	 * Adds any JFilter link to the filter model.  Must already have a filter selection.
	 * @param filter JFilter
	 */
	public void addJFilter(JFilter filter) {
		final JFilter finalFilter = filter;
		// Unlike the other filters, removal here listens for mouseClicked, and adding the filter
		// does not start a search.
		filter.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				searchPanel.getFilterModel().deleteFilter(finalFilter);
				search();
			}
		});
		searchPanel.getFilterModel().addFilter(filter);
	}

	/**
	 * Creates a user filter link.  The JFilter has a mouse listener added to it that will pass
	 * itself back to the this class and then pass it to the NavigationPanel filter model.
	 * @param user UserInformation
	 * @return JFilter
	 */
	private JFilter createUserFilter(UserInformation user)
	{
		final JFilter filter = new JFilter(FilterSelection.getUserFilter(user));
		filter.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				searchPanel.getFilterModel().deleteFilter(filter);
				search();
			}
		});
		return filter;
	}

	/**
	 * Creates and adds a user filter.  This is called from the context menu.
	 * @param user UserInformation
	 */
	private void addUserFilter(UserInformation user) {
		searchPanel.getFilterModel().addFilter(createUserFilter(user));
		search();
	}

	/**
	 * Creates a asset's related assets filter link.  The JFilter has a mouse listener added to it that will pass
	 * itself back to the this class and then pass it to the NavigationPanel filter model.
	 * @param asset SearchAssetInformationSO
	 * @return JFilter
	 */
	private JFilter createAssetFilter(SearchAssetInformationSO asset)
	{
		// Without an accessor, the new asset index key format is assumed.
		final JFilter filter = new JFilter(FilterSelection.getAssetFilter(asset, (searchServletAccessor != null)?searchServletAccessor.isNewAssetIndexKeyCompatible():true));
		filter.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				searchPanel.getFilterModel().deleteFilter(filter);
				search();
			}
		});
		return filter;
	}

	/**
	 * Creates and adds a asset's related assets filter.  This is called from the context menu.
	 * @param asset SearchAssetInformationSO
	 */
	private void addAssetFilter(SearchAssetInformationSO asset) {
		searchPanel.getFilterModel().addFilter(createAssetFilter(asset));
		search();
	}

	/**
	 * Gets the link to back the search results from a table sorted by related assets.
	 * @return JURL
	 */
	private JURL getBackToSearchResultsURL() {
		if (backToSearch == null) {
			backToSearch = new JURL(VisualBrowseApplet.messages.getString("back_to_search_results"), null, null, false, false);
			backToSearch.addMouseListener(new MouseAdapter(){
				public void mouseReleased(MouseEvent e) {
					// The selection is cleared before search() runs, so the next search uses the
					// filters and typed text again.
					unselectCurrentSelection();
					search();
					backToSearch.setHover(false);
				}
			});
		}
		return backToSearch;
	}

	/**
	 * Gets the link to the exit out of the favorite results canvas and return to the search canvas.
	 * @return JURL
	 */
	public JURL getExitMyFavoritesURL() {
		if (exitMyFavorites == null) {
			exitMyFavorites = new JURL(VisualBrowseApplet.messages.getString("back_to_search_results"), null, null, false, false);
			exitMyFavorites.addMouseListener(new MouseAdapter(){
				public void mouseReleased(MouseEvent e) {
					showSearchView();
				}
			});
		}
		return exitMyFavorites;
	}

	/**
	 * Creates the response used for an asset search, using the REST or the JSON protocol.
	 */
	private SearchResponse getSearchResponse(){
		// Each call creates a new response object; without an accessor, REST and JSON use
		// different paths under the server URL.
		if(restProtocol){
			return (searchServletAccessor == null)?
					new RestSearchResponse(getSearchURL("/rest/search"))
					:new RestSearchResponse(this.searchServletAccessor);
		}
		else {
			return (searchServletAccessor == null)? new JSONSearchResponse(getSearchURL("/findAssets/")):
				new JSONSearchResponse(this.searchServletAccessor);
		}
	}

	/**
	 * Creates the response used for a schema search.
	 */
	private SchemaSearchResponse getSchemaSearchResponse(){

		// Schema, user and favorite calls follow the same rule: the accessor when present,
		// otherwise a findAssets path under the server URL; these calls do not depend on the REST
		// setting.
		SchemaSearchResponse searchSchemaResponse = (searchServletAccessor == null)?
				new SchemaSearchResponse(getSearchURL("/findAssets/schema")):
					new SchemaSearchResponse(this.searchServletAccessor);
		return searchSchemaResponse;
	}

	/**
	 * Creates the response used for a user search.
	 */
	private UserSearchResponse getUserSearchResponse(){
		UserSearchResponse searchUserResponse = (searchServletAccessor == null)?
				new UserSearchResponse(getSearchURL("/findAssets/user")):
					new UserSearchResponse(this.searchServletAccessor);
		return searchUserResponse;
	}

	/**
	 * Creates the response used to save a favorite canvas.
	 */
	private SaveFavoriteResponse getSaveFavoriteResponse(){
		SaveFavoriteResponse response = (searchServletAccessor == null)?
				new SaveFavoriteResponse(getSearchURL("/findAssets/favorite/save")):
					new SaveFavoriteResponse(this.searchServletAccessor);
		return response;
	}

	/**
	 * Creates the response used to get a favorite canvas.
	 */
	private GetFavoriteResponse getFavoriteResponse(){
		GetFavoriteResponse response = (searchServletAccessor == null)?
				new GetFavoriteResponse(getSearchURL("/findAssets/favorite")):
					new GetFavoriteResponse(this.searchServletAccessor);
		return response;
	}

	/**
	 * Creates the response used to delete a favorite canvas.
	 */
	private DeleteFavoriteResponse getDeleteFavoriteResponse(){
		DeleteFavoriteResponse response = (searchServletAccessor == null)?
				new DeleteFavoriteResponse(getSearchURL("/findAssets/favorite/delete")):
					new DeleteFavoriteResponse(this.searchServletAccessor);
		return response;
	}
	
	/**
	 * Creates the response used to list the user's favorite canvases.
	 */
	private MyFavoritesResponse getMyFavoritesResponse(){
		MyFavoritesResponse response = (searchServletAccessor == null)?
				new MyFavoritesResponse(getSearchURL("/findAssets/myFavorites")):
					new MyFavoritesResponse(this.searchServletAccessor);
		return response;
	}
	
	@Override
	public void canvasClicked(MouseEvent e)
	{
		hideCanvasCloud();
		// A menu removed less than 30 ms ago means this click is the one that closed it, so the
		// selection is kept. Otherwise a selected sprite is cleared and the search re-run;
		// search() only schedules the run, so prim_search reads the selection after it has been
		// cleared.
		if (System.currentTimeMillis() - currentMenuDeletionTime > 30) { //event passed from pop up menu

			if (selectedElement != null) {
				search();
			}

			unselectCurrentSelection();
		}

		deleteCurrentMenu();

		if (e.getButton() == MouseEvent.BUTTON3) {
			// A right click on the empty canvas opens the canvas menu, whose items depend on
			// whether relationships are hidden.
			currentMenu = new MenuElement(ContextMenu.getMenuItems(!AbstractCanvasModel.isHideRelationships()));
			currentMenu.setX(e.getX());
			currentMenu.setY(e.getY());
			currentMenu.setTargetX(e.getX());
			currentMenu.setTargetY(e.getY());
			canvasModel.addElement(currentMenu, false);
			canvasModel.startPainting();

			return;
		}
	}

	/**
	 * Set the selected element back to null.
	 */
	@Override
	protected void unselectCurrentSelection() {

		// Does nothing without a selection, so the status and the field are reset only when
		// something was selected.
		if (selectedElement != null) {
			super.unselectCurrentSelection();
			searchPanel.getTableStatus().setStatus(
					new JLabel[] {new JLabel(VisualBrowseApplet.messages.getString("table_view_default"))});

			searchPanel.getSearchTextField().setEnabled(true);
		}
	}

	/**
	 * Deletes a menu and all of it's associated sub menus from the canvas.  The current time
	 * is stored to provide well timed actions. 
	 */
	private void deleteCurrentMenu() {

		boolean needPaint = false;

		if (currentMenu != null) {
			// The deletion time lets canvasClicked recognize the click that closed the menu.
			currentMenuDeletionTime = System.currentTimeMillis();
			canvasModel.delete(currentMenu);
			currentMenu = null;

			needPaint = true;
		}

		// The related-assets submenu and the legend belong to the current menu and are always
		// removed with it.
		if (relatedAssetMenu != null) {
			canvasModel.delete(relatedAssetMenu);
			relatedAssetMenu = null;

			needPaint = true;
		}

		if (colorMenu != null) {
			canvasModel.delete(colorMenu);
			colorMenu = null;

			needPaint = true;
		}

		// Repaints once, and only if something was removed.
		if (needPaint)
			canvasModel.startPainting();

	}

	private void saveCurrentSearchResults() {
		savedSearchResults = searchModel.getResults();
	}

	private void restoreSavedSearchResults() {
		// The flags are recomputed because sprites may have been added or removed since the
		// results were saved; the table loses any related asset or user.
		if (savedSearchResults != null) {
			searchModel.setResults(savedSearchResults, isAssetOnCanvas(savedSearchResults), null, null);
		}
	}

	private void saveCurrentModel() {
		savedModel = canvasModel;
	}

	public AbstractCanvasModel getSavedModel()
	{
		return savedModel;
	}

	public void setSavedModel(AbstractCanvasModel savedModel) {
		this.savedModel = savedModel;
	}

	@Override
	public void update(Observable o, Object arg) {

		//Category filters.  These are done as strings because of the multiple TreePaths
		//that can map to a single category.
		if (o instanceof  CategoryTreeModel ) {
			// Each notification from a category tree adds one category filter for its selected
			// component and paths, which also starts a search.
			String selectedFilter = getCategoryTreeModel().getSelectedComponent();
			if (selectedFilter != null) {
				addCategoryFilter(getCategoryTreeModel().getSelectedPaths(), selectedFilter);
			}
		}
		else if (arg instanceof  SearchModel.ExplorerCheckboxValue) {
			// A table checkbox adds or removes the asset; removal needs the new sprite to equal
			// the canvas one, because updateCanvas finds it with indexOf.
			SearchModel.ExplorerCheckboxValue checkboxValue = (SearchModel.ExplorerCheckboxValue) arg;
			updateCanvas(new ExplorerAssetElement(checkboxValue.getAssetInformation(), getStateIconServletURL()), checkboxValue.isOnCanvas(), true);
		}
	}


	/**
	 * Used externally to clear the canvas.
	 */
	public void clearCanvas() {

		// Iterates over a copy because updateCanvas deletes from the model's list; bonds are
		// skipped because removing an endpoint deletes its bonds.
		List<CanvasSprite> elements = new ArrayList<CanvasSprite>(canvasModel.getVisibleElements());

		for (int i = 0; i < elements.size(); i++) {
			CanvasSprite ce = (CanvasSprite)elements.get(i);
			if (!(ce instanceof BondElement)) {
				// Passing true keeps the table's related asset and user while the rows are flagged
				// again.
				updateCanvas(ce, false, true);
			}
		}
		searchPanel.setEnabledToolbar(true);//need to enable the toolbar buttons
		if (searchPanel.getUrlTextField().isInitialTextCleared()) {
			searchPanel.getUrlTextField().clear();
		}
	}
	private void updateCanvas(CanvasSprite ce, boolean isAssetOnCanvas, boolean resotreExistingTableColumns, boolean overrideLayoutManager)
	{

		// Bonds are removed first, so no bond is left pointing at a removed sprite.
		if (!isAssetOnCanvas) { //remove this asset
			deleteBonds(ce);

			int ceIndex = canvasModel.getVisibleElements().indexOf(ce);

			if (ceIndex >= 0 && ceIndex < canvasModel.getVisibleElements().size()) //sometimes targetted array has modified before it's deleted from models
			{
				canvasModel.delete((CanvasSprite)canvasModel.getVisibleElements().get(ceIndex));
			}
		} else {
			// Adding a sprite that equals one already visible changes nothing, not even the table.
			Iterator<CanvasSprite> iter = canvasModel.getVisibleElements().iterator();

			while (iter.hasNext()) {
				CanvasSprite sprite = (CanvasSprite)iter.next();

				if (ce.equals(sprite)) {
					return;
				}
			}

			if (ce.getType() == 4) //add assets as provided
			{
				ExplorerAssetElement eae = (ExplorerAssetElement)ce;
				//create any necessary bonds
				SearchRelationshipInformationSO[] relationships = eae.getInfo().getRelationshipInformation();
				// Related ids are compared as unique query values built from guid and version.
				List<String> relatedAssetIds = new ArrayList<String>();

				//get all the related assetIds
				for (int i = 0; i<relationships.length; i++) {
					relatedAssetIds.add(SearchUtil.getUniqueAssetQueryValue(new AssetIdentification(relationships[i].getRelatedAssetId(), relationships[i].getRelatedAssetVersion(), false)));
				}

				List<CanvasSprite> onCanvasElements = canvasModel.getVisibleElements();
				for (int i = 0; i < onCanvasElements.size(); i++) {
					if (onCanvasElements.get(i) instanceof ExplorerAssetElement) {
						ExplorerAssetElement onCanvasElement = (ExplorerAssetElement)onCanvasElements.get(i);
						if (!relatedAssetIds.contains(SearchUtil.getUniqueAssetQueryValue(onCanvasElement.getInfo().getIdentification()))) //assets doesn't have relationship to this
						{
							//search to see if this asset is related to any assets in these relationships
							String uniqueAssetId= SearchUtil.getUniqueAssetQueryValue(new AssetIdentification(eae.getInfo().getIdentification().getGUID(), 
									eae.getInfo().getIdentification().getVersion(), false));

							// When the canvas asset lists the new asset among its own
							// relationships, a bond is drawn as well, so one direction is enough;
							// an asset related in both directions gets a single bond from the
							// first check.
							SearchRelationshipInformationSO[] oneWayRelationships = onCanvasElement.getInfo().getRelationshipInformation();
							for (int k = 0; k < oneWayRelationships.length; k++) {
								if (SearchUtil.getUniqueAssetQueryValue(new AssetIdentification(oneWayRelationships[k].getRelatedAssetId(), oneWayRelationships[k].getRelatedAssetVersion(), false)).equals(uniqueAssetId)) { 
									canvasModel.addElement(new BondElement(eae, onCanvasElement), false);
								}
							}
							continue;
						} else {
							canvasModel.addElement(new BondElement(eae, onCanvasElement), false);
						}
					} else if (onCanvasElements.get(i) instanceof UserElement) {
						UserElement ue = (UserElement)onCanvasElements.get(i);
						//check if this asset belongs to the user
						SearchOwnerInformationSO[] owners = eae.getSearchAssetInformation().getSearchOwnerInformation();
						for (int j = 0; j < owners.length; j++) {
							if (owners[j].getId().equals(ue.getUser().getUid())){
								canvasModel.addElement(new BondElement(eae, ue), false);
								break;
							}
						}
					}
				}
				// The asset itself is added after its bonds.
				canvasModel.addElement(eae, overrideLayoutManager);
			} else if (ce.getType() == 6) { //this is a user, so add it
				UserElement ue = (UserElement)ce;
				List<CanvasSprite> onCanvasElements = canvasModel.getVisibleElements();
				for (int i = 0; i < onCanvasElements.size(); i++) {
					if (onCanvasElements.get(i) instanceof ExplorerAssetElement) {
						ExplorerAssetElement onCanvasElement = (ExplorerAssetElement)onCanvasElements.get(i);
						SearchOwnerInformationSO[] owers = onCanvasElement.getSearchAssetInformation().getSearchOwnerInformation();
						for (int j = 0; j < owers.length; j++) {
							if (owers[j].getId().equals(ue.getUser().getUid())){
								if (isAssetOnCanvas)
								{
									canvasModel.addElement(new BondElement(ue, onCanvasElement), false);
								}
							}
						}
					}
				}
				canvasModel.addElement(ue, overrideLayoutManager);
			}
		}

		canvasModel.startPainting();

		//also update the table to reflect the changes in the view models
		if (resotreExistingTableColumns) {
			// With resotreExistingTableColumns, the table keeps its related asset and user;
			// otherwise both are reset to null. In both cases the on-canvas flags are recomputed.
			searchModel.setResults(searchModel.getResults(), isAssetOnCanvas(searchModel.getResults()), searchModel.getRelatedAsset(), 
					searchModel.getUser());
		}
		else
			searchModel.setResults(searchModel.getResults(), isAssetOnCanvas(searchModel.getResults()), null, null);

		searchPanel.setEnabledToolbar(true);//need to enable the toolbar buttons
		if (searchPanel.getUrlTextField().isInitialTextCleared()) {
			searchPanel.getUrlTextField().clear();
		}
	}

	private void updateCanvas(CanvasSprite ce, boolean isAssetOnCanvas, boolean resotreExistingTableColumns) {
		updateCanvas(ce, isAssetOnCanvas, resotreExistingTableColumns, false);
	}

	/**
	 * Add an asset with a given guid to the diagram.
	 * @param guid String
	 */
	public void addAssetToCanvas(String guid, String version, boolean pending, int relationshipLevels, boolean centerAsset) {
		SearchResultSO assetSearch = null;
		SearchResponse searchResponse = getSearchResponse();
		SearchResponse.SearchRequest searchRequest = searchResponse.getSearchRequest();
		List<String>               textQueries = new ArrayList<String>();
		// The query targets one asset by guid, version and pending flag, and only the first hit is
		// used.
		textQueries.add(SearchUtil.getUniqueAssetQuery(new AssetIdentification(guid, version, pending)));

		searchRequest.setTextQueries(textQueries);
			
		try {
			assetSearch = searchResponse.getSearchResult();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (assetSearch != null) {
			SearchAssetInformationSO[] assets = assetSearch.getSearchAssets();

			if (assets.length > 0) {

				ExplorerAssetElement assetElement = new ExplorerAssetElement(assets[0],getStateIconServletURL());
				if (centerAsset) {
					// When centering, the sprite starts 200 px right of and 100 px below the
					// top-left of the visible area; for example, a view at (0, 0) places it at
					// (200, 100), and the layout override is passed as true.
					assetElement.setX((int)(PanZoomCanvas.viewport.getViewPosition().getX()+200));
					assetElement.setTargetX((int)(PanZoomCanvas.viewport.getViewPosition().getX()+200));
					assetElement.setY((int)(PanZoomCanvas.viewport.getViewPosition().getY()+100));
					assetElement.setTargetY((int)(PanZoomCanvas.viewport.getViewPosition().getY()+100));
				}
				updateCanvas(assetElement, true, false, centerAsset);

				// Related assets are expanded on a background thread only when levels are
				// requested and the asset has relationships.
				if (relationshipLevels > 0 && assets[0].getRelationshipInformation().length > 0)
				{
					SearchAssetInformationSO[] rootAsset = { assets[0] };
					RelatedAssetsThread threadOne = new RelatedAssetsThread(rootAsset, relationshipLevels);
					threadOne.start();
				}
			}
		}
	}

	private void deleteBonds(CanvasSprite element)
	{
		// A copy is iterated because deletions change the model's list; each bond touching the
		// element is looked up again in the live list before it is deleted.
		List<CanvasSprite> onCanvasElements = new ArrayList<CanvasSprite>(canvasModel.getVisibleElements());
		for (int i = 0; i < onCanvasElements.size(); i++) {
			if (onCanvasElements.get(i) instanceof BondElement) {
				BondElement be = (BondElement)onCanvasElements.get(i);

				if (element.equals(be.getElementA()) || element.equals(be.getElementB())) {


					int index = canvasModel.getVisibleElements().indexOf(be);

					if (index != -1)
					{
						canvasModel.delete((CanvasSprite)canvasModel.getVisibleElements().get(index));
					}
				}
			}
		}
	}

	private boolean isAssetOnCanvas(SearchAssetInformationSO info) {
		return isAssetOnCanvas(new SearchAssetInformationSO[] {info})[0];
	}
	private boolean[] isAssetOnCanvas(SearchAssetInformationSO[] info) {
		// A null array gives an empty result; otherwise each entry is true when a visible asset
		// sprite has an equal identification.
		boolean[] retVal = new boolean[0];

		if (info != null) {
			retVal = new boolean[info.length];
			List<CanvasSprite> visibleElements = canvasModel.getVisibleElements();
			for (int i = 0; i < info.length; i++) {
				for (int j = 0; j < visibleElements.size(); j++) {
					if (visibleElements.get(j) instanceof ExplorerAssetElement) {
						ExplorerAssetElement eae = (ExplorerAssetElement)visibleElements.get(j);
						if (eae.getInfo().getIdentification().equals(info[i].getIdentification())) {
							retVal[i] = true;
							break;
						}
					}
					// Set on each non-matching sprite, but the break after a match skips it, so a
					// found asset stays true.
					retVal[i] = false;
				}
			}
		}
		return retVal;
	}

	private ExplorerAssetElement getAssetOnCanvas(SearchAssetInformationSO info) {
		// Returns the first visible asset sprite whose identification equals the given one, or
		// null for a null argument or when nothing matches.
		ExplorerAssetElement retVal = null;

		if (info != null) {
			List<CanvasSprite> visibleElements = canvasModel.getVisibleElements();
			for (int j = 0; j < visibleElements.size(); j++) {
				if (visibleElements.get(j) instanceof ExplorerAssetElement) {
					ExplorerAssetElement eae = (ExplorerAssetElement)visibleElements.get(j);
					if (eae.getInfo().getIdentification().equals(info.getIdentification())) {

						retVal = eae;
						break;
					}
				}

			}
		}
		return retVal;
	}

	@Override
	public MenuElement getCurrentMenu() {
		return currentMenu;
	}

	/**
	 * Gets a reference to the applet.  This is used to call back to the browser to open a link.
	 * @return JApplet
	 */
	public JApplet getApplet() {
		return applet;
	}

	/**
	 * Sets the applet so that it can be used to call back to the browser.
	 * @param applet JApplet
	 */
	public void setApplet(JApplet applet) {
		this.applet = applet;
	}

	/**
	 * Gets the current width of the JApplet.
	 * @return int
	 */
	public static int getAppletWidth() {
		// Width to the right of the vertical split divider: a 1000 px panel with the divider at
		// 250 gives 750.
		return searchPanel.getWidth() - searchPanel.getVerticalSplitPane().getDividerLocation();
	}

	/**
	 * Gets the current height of the JApplet.
	 * @return int
	 */
	public static int getAppletHeight() {
		// Height below the result split divider: a 700 px panel with the divider at 150 gives 550.
		return searchPanel.getHeight() - searchPanel.getResultSplitPane().getDividerLocation();
	}


	private void displaySearchError() {
		displayError(VisualBrowseApplet.messages.getString("search_error_title"),
				VisualBrowseApplet.messages.getString("search_error_message"));

		// The field's busy image is reset, so the interface no longer shows a search in progress.
		if (searchPanel != null && searchPanel.getSearchTextField() != null) {
			searchPanel.getSearchTextField().setBackgroundImage(ImageRegistry.READY);
		}
	}

	private void displayError(String title, String message) {
		JOptionPane.showMessageDialog(searchPanel, message, title, JOptionPane.ERROR_MESSAGE);
	}

	private void displayWarning(String title, String message) {
		JOptionPane.showMessageDialog(searchPanel, message, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Called when the title panel gets clicked to show a hidden facet.
	 * @param facetModel int
	 */
	public void titlePanelClicked(int facetModel) {
		// Flips the visibility of the facet model at that index.
		FacetModel.getFacetModel(facetModel).setVisable(!FacetModel.getFacetModel(facetModel).isVisable());
	}

	public void resultTableHover(SearchAssetInformationSO asset) {
		boolean paint = false;
		// Only one canvas asset glows at a time: the previous one is dimmed when the hovered row
		// maps to a different sprite or to none, and a single repaint covers both changes.
		ExplorerAssetElement eae = getAssetOnCanvas(asset);//asset on canvas corresponding to hovered row
		if(glowAsset != null && !glowAsset.equals(eae)){
			glowAsset.setGlow(false);
			paint = true;
		}
		if(eae != null){
			eae.setGlow(true);
			paint = true;
		}
		if(paint)
			canvasModel.startPainting();
			
		glowAsset = eae;
	}
	
	public void clearResultTableHoverElement() {
		if(glowAsset != null){
			glowAsset.setGlow(false);
			canvasModel.startPainting();
		}
	}
	
	/**
	 * Used to get the serializable elements (json only supports the visual browse specific
	 * elements right now)
	 * @return VisualBrowseAbstractElement[]
	 */
	public VisualBrowseAbstractElement[] getSerializableElementsOnCanvas() {
		List<VisualBrowseAbstractElement> retVal = new ArrayList<VisualBrowseAbstractElement>();
		List<CanvasSprite> visibleElements = canvasModel.getVisibleElements();
		for (int j = 0; j < visibleElements.size(); j++) {
			CanvasSprite ce = visibleElements.get(j);
			// Only sprites that report isSerializable are converted to data objects; all others
			// are left out.
			if (ce.isSerializable()) {
				VisualBrowseAbstractElement pojo = PojoUtilities.copy(ce);
				retVal.add(pojo);
			}
		}
		return retVal.toArray(new VisualBrowseAbstractElement[retVal.size()]);
	}

	public void addFavorite(String name) {
		SaveFavoriteResponse saveCanvasResponse = getSaveFavoriteResponse();
		VisualBrowseFavoriteSO favorite = saveCanvasResponse.getSaveFavoriteRequest();

		VisualBrowseCanvasSO canvas = new VisualBrowseCanvasSO();
		VisualBrowseAbstractElement[] elements = getSerializableElementsOnCanvas();
		// An empty canvas saves nothing and shows no message.
		if (elements.length > 0) {
			List<VisualBrowseAbstractElement> assetList = new ArrayList<VisualBrowseAbstractElement>();
			List<VisualBrowseAbstractElement> userList = new ArrayList<VisualBrowseAbstractElement>();
			
			for (int i = 0; i < elements.length; i++) {
				// Type 4 elements go to the asset list and type 6 elements to the user list; any
				// other type is left out of the saved canvas.
				switch (elements[i].getType()) {
				case 4:
					assetList.add(elements[i]);
					break;
				case 6:
					userList.add(elements[i]);
					break;
				default:
					break;
				}
			}
			canvas.setAssetElement(assetList.toArray(new VisualBrowseAssetElementSO[assetList.size()]));
			canvas.setUserElement(userList.toArray(new VisualBrowseUserElementSO[userList.size()]));
			// The viewport position is stored, so openFavorite can scroll back to the same place.
			canvas.setViewportX(searchPanel.getSearchCanvas().getViewport().getViewPosition().x);
			canvas.setViewportY(searchPanel.getSearchCanvas().getViewport().getViewPosition().y);
			canvas.setTypeColorMap(TypeLegend.getSerializableTypeColorMap());
			
			favorite.setName(name);
			// The thumbnail is a 500 x 500 capture that starts at the crop origin.
			int[] cropValues = calculateCanvasCropValues();
			favorite.setThumbnail(
					ImageIOUtilities.getImageBytes(searchPanel.getSearchCanvas(), 
							cropValues[0], 
							cropValues[1], 500, 500));
			// The whole canvas is stored inside the favorite as a Gson JSON string.
			favorite.setCanvasData(JsonUtil.getGson().toJson(canvas));
			
			try {
				// The request is sent here; the returned id builds the favorite link shown in the
				// URL field.
				int id = saveCanvasResponse.getCanvasID();
				searchPanel.getUrlTextField().setText(buildVisualBrowseFavoriteServerPath(id));
			} catch (IOException e) {
				displayError(VisualBrowseApplet.messages.getString("favorite_create_error_message"), 
						e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	public void openFavorite(int id) {
		openFavorite(String.valueOf(id), false);
	}

	public void openFavorite(String uri, boolean fullPath) {
		if (uri != null && uri.length() > 0) {
			int id = -1;
			// fullPath means a link containing ?favorite=; otherwise the string must be a bare
			// integer id.
			if (fullPath) {
				id = this.getFavoriteID(uri);
			} else {
				try {
					id = Integer.parseInt(uri);
				} catch (NumberFormatException e) {
					id = -1;
				}
			}

			// -1 marks an unusable id; only the link form warns about it, and a bad bare id is
			// ignored without a message.
			if (id != -1) {
				// The canvas is cleared before the favorite is fetched, so a failed fetch leaves
				// it empty.
				clearCanvas();

				GetFavoriteResponse response = getFavoriteResponse();
				response.getFavoriteRequest().setId(id);
				try {
					// an unknown or deleted favorite gives no reply body, hence null
					VisualBrowseFavoriteSO favorite = response.getFavorite();
					if (favorite != null) {
						openFavorite(favorite);
					} else {
						displayWarning(VisualBrowseApplet.messages.getString("warning_favorite_not_found_title"),
								MessageFormat.format(VisualBrowseApplet.messages.getString("warning_favorite_not_found_message"),uri));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (fullPath) {
				displayWarning(VisualBrowseApplet.messages.getString("warning_favorite_not_found_title"),
						MessageFormat.format(VisualBrowseApplet.messages.getString("warning_favorite_not_found_message"),uri)
				);
			}
		}
	}
	
	public void openFavorite(VisualBrowseFavoriteSO favorite) {
		// The saved JSON is parsed back into a canvas object, and a saved colour map replaces the
		// current type colours before any sprite is created.
		VisualBrowseCanvasSO canvas = JsonUtil.getGson().fromJson(favorite.getCanvasData(), VisualBrowseCanvasSO.class);
		if (canvas.getTypeColorMap() != null) {
			TypeLegend.setSerializableTypeColorMap(canvas.getTypeColorMap());
		}
		VisualBrowseAbstractElement[] canvasElements = null;
		canvasElements = canvas.doGetAbstractElements();
	
		if (canvasElements != null) {
			clearCanvas();
			for (int i = 0; i < canvasElements.length; i++) {
				// Each element becomes a sprite again, using this controller's client mode, icon
				// URL and accessor, and is added with the layout override set.
				updateCanvas(
						PojoUtilities.copy(canvasElements[i], isRichClient(), getStateIconServletURL(), searchServletAccessor), 
						true, false, true);
			}
			Point p = new Point(canvas.getViewportX(), canvas.getViewportY());
			searchPanel.getUrlTextField().setText(buildVisualBrowseFavoriteServerPath(favorite.getId()));
			// The search view is shown before scrolling, since showSearchView puts the search
			// canvas back into the explorer viewport.
			showSearchView();
			searchPanel.getSearchCanvas().getViewport().setViewPosition(p);
			searchPanel.getSearchCanvas().repaint();
		}
	}

	public void saveViewer() {
		JFileChooser fc = new JFileChooser();
		fc.setAcceptAllFileFilterUsed(false);
		FileFilter[] filters = FileFilterRegistry.getSaveCanvasFileFilters();
		// The first registered filter becomes the default choice, and the all-files option is
		// removed, so the chosen filter can be cast to a registry format.
		for (int i = 0; i < filters.length; i++) {
			if (i == 0) {
				fc.setFileFilter(filters[i]);
			}
			fc.addChoosableFileFilter(filters[i]);
		}
		int retVal = fc.showSaveDialog(searchPanel.getParent());
		
		if (retVal == JFileChooser.APPROVE_OPTION) {
			FileFilterRegistry.FileFormat f = (FileFilterRegistry.FileFormat)fc.getFileFilter();
			String format = f.getFileFormat();
			String extension = f.getFileFormatExtension();
			String path = fc.getSelectedFile().getPath();
			StringBuffer pathBuffer = new StringBuffer(path);
			// A name such as chart gets the format's extension added, while a name already ending
			// with that extension is kept as it is.
			if (!path.endsWith(extension)) {
				pathBuffer.append(extension);
			}
			try {
				int[] cropValues = calculateCanvasCropValues();
				ImageIOUtilities.writeImage(searchPanel.getSearchCanvas(), format, new File(pathBuffer.toString()),
						cropValues[0], 
						cropValues[1], 
						cropValues[2],
						cropValues[3]
				);
			} catch (IOException e) {
				displayError(VisualBrowseApplet.messages.getString("save_diagram_error_message"), e.getLocalizedMessage());
				e.printStackTrace();
			} 		
		}
	}

	public void copyViewer() {
		int[] cropValues = calculateCanvasCropValues();
		ImageIOUtilities.writeImageToClipboard(searchPanel.getSearchCanvas(), 
				cropValues[0], 
				cropValues[1], 
				cropValues[2],
				cropValues[3]);
	}

	private int[] calculateCanvasCropValues() {
		List<CanvasSprite> visibleElements = canvasModel.getVisibleElements();
		
		// Starts from the canvas size for the top-left corner and zero for the right and bottom
		// edges, then widens the box over each sprite not of types 1 to 3, with 10 px padding
		// before and 20 px after.
		int cropX = searchPanel.getSearchCanvas().getWidth();
		int cropY = searchPanel.getSearchCanvas().getHeight();
		int cropWidth = 0;
		int cropHeight = 0;
		
		if (visibleElements.size() > 0) {
			for (int i = 0; i < visibleElements.size(); i++) {
				CanvasSprite ce = visibleElements.get(i);
				if (ce.getType() != 2 &&
					ce.getType() != 3 &&
					ce.getType() != 1) {
					
					if (ce.getX() < cropX)
						cropX = ce.getX() - 10;
					
					if (ce.getX() + ce.getWidth() > cropWidth)
						cropWidth = ce.getX() + (int)ce.getWidth() + 20;
					
					if (ce.getY() < cropY)
						cropY = ce.getY() - 10;
					
					if (ce.getY() + ce.getHeight() > cropHeight)
						cropHeight = ce.getY() + (int)ce.getHeight() + 20;
				}
			}
			// Example on an 800 x 600 canvas with one sprite at (100, 50) sized 120 x 60: x gives
			// 90, y gives 40, the right edge 240 and the bottom 130, so the result is {90, 40,
			// 150, 90}.
			cropX = (cropX < 0)?0:cropX;
			cropY = (cropY < 0)?0:cropY;
			// Right and bottom edges beyond the canvas are cut to the canvas size before the edges
			// are turned into width and height.
			cropWidth = (cropWidth > searchPanel.getSearchCanvas().getWidth())?searchPanel.getSearchCanvas().getWidth() - cropX:cropWidth - cropX;
			cropHeight = (cropHeight > searchPanel.getSearchCanvas().getHeight())?searchPanel.getSearchCanvas().getHeight() - cropY:cropHeight - cropY;
		} else {
			 // With no sprites, a fixed 50 x 50 area at the origin is returned.
			 cropX = 0;
			 cropY = 0;
			 cropWidth = 50;
			 cropHeight = 50;
		}
		return new int[] {cropX, cropY, cropWidth, cropHeight};
	}
	
	public void viewFavorites() {
		searchPanel.getSearchStatus().setStatus(VisualBrowseApplet.messages.getString("favorite_option_status"));
		MyFavoritesResponse favoritesResponse = getMyFavoritesResponse();
		favoritesResponse.getFavoritesRequest();
		
		try {
			AbstractCanvasModel favoriesModel = searchPanel.getFavoritesCanvas().getModel();
			// The favorites model's element list is cleared in place before fetching, so a failed
			// request leaves it empty.
			favoriesModel.getVisibleElements().clear();
			VisualBrowseFavoriteSO[] result = favoritesResponse.getMyFavoritesResult();
			if (result != null) {
				favoriesModel = searchPanel.getFavoritesCanvas().getModel();
				List<FavoriteElement> favoriteElements = new ArrayList<FavoriteElement>();
				for (int i = 0; i < result.length; i++) {
					FavoriteElement fe = new FavoriteElement(result[i]);
					favoriteElements.add(fe);
				}
				// Positions are computed for the whole set before any favorite is added.
				FavoritesLayout.calculateFavoriteElementPoints(favoriteElements.toArray(new FavoriteElement[favoriteElements.size()]));
				for (FavoriteElement fe : favoriteElements) {
					favoriesModel.addElement(fe, true);
				}
				favoriesModel.startPainting();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showSearchView() {
		searchPanel.getTableStatus().setStatus(
				new JLabel[] {new JLabel(VisualBrowseApplet.messages.getString("table_view_default"))});
		searchPanel.setEnabledToolbar(true);
		searchPanel.getResultCardPanel().setVisible(true);
		searchPanel.getSearchTextField().setEditable(true);
		// Moves the result divider to 150 px and hides the vertical scroll bar of the explorer
		// view.
		searchPanel.getResultSplitPane().setDividerLocation(150);
		searchPanel.getExplorerScrollPane().setVerticalScrollBarPolicy(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		searchPanel.getExplorerScrollPane().getViewport().setView(searchPanel.getSearchCanvas());
		searchPanel.getSearchStatus().clearStatus();
	}
	
	public String buildVisualBrowseFavoriteServerPath(int id) {
		StringBuffer sb = new StringBuffer();
		// With an accessor, the link is the web server path, a slash if needed, FAVORITE_PATH,
		// then ?favorite= and the id; id 42 ends in visualBrowse.faces?favorite=42.
		if (this.searchServletAccessor != null) {
			sb.append(searchServletAccessor.getWebServerPath());
			if (!sb.toString().endsWith("/")) {
				sb.append("/");
			}
			sb.append(FAVORITE_PATH);
		} else {
			sb.append(this.getSearchURL(FAVORITE_PATH).toString());
		}
		sb.append(FAVORITE_PARAM);
		sb.append(id);
		return sb.toString();
	}
	
	public int getFavoriteID(String fullPath) {
		int subIndex = fullPath.indexOf(FAVORITE_PARAM);
		// At least one character must follow ?favorite=; a link ending in ?favorite=42 gives 42,
		// while one ending right after the = or followed by non-digits, such as 42&x=1, gives -1.
		if (subIndex > -1 && subIndex + FAVORITE_PARAM.length() < fullPath.length()) {
			try {
				return Integer.parseInt(fullPath.substring(subIndex + FAVORITE_PARAM.length()));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
	
	public String getStateIconServletURL() {
		String serverURL = "";
		if (this.searchServletAccessor != null) {
			serverURL = searchServletAccessor.getWebServerPath();
		} else {
			serverURL = getServerURL().toString();
		}
		// Makes sure the base has exactly one trailing slash before appending
		// internal/icons/states/.
		StringBuffer iconServlet = new StringBuffer(serverURL);
		if (!serverURL.endsWith("/")) {
			iconServlet.append("/");
		}
		iconServlet.append("internal/icons/states/");
		
		return iconServlet.toString();
	}
	
	/**
	 * Adds the related assets of the provided asset that are found in the cached assets to the canvas
	 * and returns them.  The asset needs to actually have relationships.
	 */
	private SearchAssetInformationSO[] addRelatedAssetsToCanvas(ExplorerAssetElement ae, 
			Map<AssetIdentification, SearchAssetInformationSO> cachedAssets) {
		SearchRelationshipInformationSO[] relatedAssets = ae.getInfo().getRelationshipInformation();
		SearchAssetInformationSO[] assets = new SearchAssetInformationSO[0];
		if (relatedAssets.length > 0) {
			List<SearchAssetInformationSO> relatedAssetList = new ArrayList<SearchAssetInformationSO>();
			for (int i = 0; i < relatedAssets.length; i++)
			{
				// Only related assets present in this level's search result are used; the rest are
				// skipped.
				SearchAssetInformationSO asset = cachedAssets.get(new AssetIdentification(relatedAssets[i].getRelatedAssetId(), relatedAssets[i].getRelatedAssetVersion()));
				if (asset != null)
					relatedAssetList.add(asset);
			}
			assets = relatedAssetList.toArray(new SearchAssetInformationSO[relatedAssetList.size()]);
			// Assets already on the canvas are returned but not added again; only new ones are
			// laid out around ae and added.
			boolean[] onCanvas = isAssetOnCanvas(assets);
			List<ExplorerAssetElement> assetsToAdd = new ArrayList<ExplorerAssetElement>();
			for (int i = 0; i < onCanvas.length; i++) {
				if (!onCanvas[i]) {
					ExplorerAssetElement assetElement = new ExplorerAssetElement(assets[i],
							getStateIconServletURL());
					assetsToAdd.add(assetElement);
				}
			}
			ExplorerLayout.calculateRelatedAssetPoints(assetsToAdd, ae, isAnimate());
			for (ExplorerAssetElement e : assetsToAdd) {
				updateCanvas(e, true, false, true);
			}
			return assets;
		}
		return assets;
	}

	/**
	 * Expands related assets one level per thread: it searches for all unvisited assets of its
	 * level in one OR query, adds the related assets found, and starts a thread for the next level
	 * while levels remain. With depth 2 and root A, the first thread adds A's related assets B and
	 * C; a second thread then adds theirs and stops, since currentDepth reaches 2.
	 */
	public class RelatedAssetsThread extends Thread {

		private SearchAssetInformationSO[] assets;
		private int depth;
		private int currentDepth = 0;
		/**
		 * Shared by reference with every follow-up thread of the same expansion, so an asset is
		 * expanded at most once.
		 */
		private Set<AssetIdentification>   visitedAssets = new HashSet<AssetIdentification>();
		
		public RelatedAssetsThread(SearchAssetInformationSO[] assets, int depth) {
			this.assets = assets;
			this.depth = depth;
		}
		private RelatedAssetsThread(SearchAssetInformationSO[] assets, int depth, int currentDepth, Set<AssetIdentification> visitedAssets) {
			this(assets, depth);
			this.currentDepth = currentDepth;
			this.visitedAssets = visitedAssets;
		}
		
		public void run() {
			super.run();
		
			// Waits for painting to finish, checking every 20 ms; an interrupt ends the wait and
			// the thread goes on.
			while (canvasModel.isPainting()) {
				try {
					this.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			List<SearchAssetInformationSO> relatedAssets = new ArrayList<SearchAssetInformationSO>();
			StringBuffer levelQuery = new StringBuffer();
			
			for (int j = 0; j < assets.length; j++) {
				// Only assets that have relationships and were not expanded before join the query,
				// and they are joined with OR, so one search serves the whole level.
				if (assets[j].getRelationshipInformation().length > 0 && !visitedAssets.contains(assets[j].getIdentification())) {
					if (levelQuery.length() > 0)
						levelQuery.append(" OR ");

					if (searchServletAccessor != null) {
						levelQuery.append(FilterUtilities.getAssetFilterTextQuery(assets[j], searchServletAccessor.isNewAssetIndexKeyCompatible()));
					} else {
						levelQuery.append(FilterUtilities.getAssetFilterTextQuery(assets[j], true));
					}
				}
			}
			
			if (levelQuery.length() > 0) {
				SearchResponse searchResponse = getSearchResponse();
				SearchResponse.SearchRequest searchRequest = searchResponse.getSearchRequest();
				List<String> queryList = new ArrayList<String>();
				queryList.add(levelQuery.toString());

				searchRequest.setTextQueries(queryList);

				SearchResultSO results = null;
				try {
					results = searchResponse.getSearchResult();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A failed or empty search leaves relatedAssets empty, which ends the expansion.
				SearchAssetInformationSO[] levelAssets = (results != null) ? results.getSearchAssets() : null;
				if (levelAssets != null) {
					Map<AssetIdentification, SearchAssetInformationSO> cachedAssets = new HashMap<AssetIdentification, SearchAssetInformationSO>();
					for (int k = 0; k < levelAssets.length; k++) {
						cachedAssets.put(levelAssets[k].getIdentification(), levelAssets[k]);
					}
					for (int j = 0; j < assets.length; j++) {
						if (assets[j].getRelationshipInformation().length > 0 && !visitedAssets.contains(assets[j].getIdentification())) {
							
							// A sprite created here serves only as the anchor for layout and is
							// not itself added to the canvas.
							ExplorerAssetElement asset = getAssetOnCanvas(assets[j]);
							if (asset == null) {
								asset = new ExplorerAssetElement(assets[j], getStateIconServletURL());
							}
							SearchAssetInformationSO[] assetsAdded = addRelatedAssetsToCanvas(asset, cachedAssets);
							relatedAssets.addAll(Arrays.asList(assetsAdded));
							visitedAssets.add(asset.getInfo().getIdentification());
						}
					}
				}
			}
			
			// The next level starts only when this level found related assets and fewer than depth
			// levels are done.
			currentDepth++;
			if (relatedAssets.size() > 0 && currentDepth < depth) {
				SearchAssetInformationSO[] returnedAssets = relatedAssets.toArray(new SearchAssetInformationSO[relatedAssets.size()]);
				RelatedAssetsThread t = new RelatedAssetsThread(returnedAssets, depth, currentDepth, visitedAssets);
				t.start();
			}
		}
	}

	@Override
	public boolean isAnimate() {
		return animate;
	}

	public void toggleAnimation() {
		// Read through isAnimate by layout and grouping calls made after the toggle.
		animate = !animate;
	}
	/**
	 *  This method will open a separate window to show details of asset.
	 */
	private void showSpriteExternalDetails(final CanvasSprite sprite) {
		// Runs on its own thread, so the caller returns before the browser call completes.
		Thread t = new Thread()
		{
			public void run()
			{
				// Only assets (type 4) and users (type 6) have details; with an accessor, only
				// asset types are handled.
				if ((sprite.getType() == 4 || sprite.getType() == 6)) {
				String link = sprite.getDetailsURL();
				if (link != null) {
					try {
						
						if (searchServletAccessor == null) {
							URL u  = new URL(getServerURL() + link);
							// In window mode the page opens in the window named primaryWindow, and
							// the page's showDetails function is called when a script window
							// exists; otherwise it opens in a new window after the hover is
							// cleared and painting stops.
							if (VisualBrowseApplet.isWindow()) {
								deleteCurrentMenu();
								getApplet().getAppletContext().showDocument(u, "primaryWindow");
								if(VisualBrowseApplet.getJsWin() != null)
								VisualBrowseApplet.getJsWin().call("showDetails",null);
							}
							else {
								canvasModel.setHovered(null); //remove the hover effects.
								canvasModel.stopPainting(); //stop painting.
								getApplet().getAppletContext().showDocument(u, "_blank");
							}
						}
						else {
							if (ElementTypes.isAssetType(sprite)) {						
								IAssetElement ae = (IAssetElement) sprite;
								deleteCurrentMenu();
								// browseAsset takes the asset id first, then its name
								searchServletAccessor.browseAsset(ae.getSearchAssetInformation().getIdentification().getGUID(), 
										ae.getSearchAssetInformation().getName(), 
										ae.getSearchAssetInformation().getIdentification().getVersion(),
										ae.getSearchAssetInformation().getIdentification().isPendingAsset(), ae.getSearchAssetInformation().getStateName());
							}
						}
						canvasModel.setProcessing(false);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
			}
		};
		t.start();	
	}

	/**
	 * Whether the controller works through a servlet accessor.
	 * @return boolean
	 */ 
	public boolean isRichClient() {
		// True exactly when a servlet accessor was supplied, that is, for controllers built with
		// the accessor constructor.
		if (searchServletAccessor != null) {
			return true;
		}
		return false;
	}

}
