package com.ibm.ram.internal.common.util;

/** Abstract accessor for the Visual Browse services. Consumers implement the browseAsset method
 * to be able to navigate to an item in the asset browser when they click on objects in the asset browser.
 * 
 * This class also serves as central place to contain the Visual Browse service URIs.
 */
public abstract class VisualBrowseServletAccessor extends AppletServerAccess {
	//for the assets browse, results and facets service
	public static final String ASSETS_URI = "/findAssets/"; //$NON-NLS-1$
	
	//for the asset index schema service
	public static final String SCHEMA_URI = ASSETS_URI + "schema"; //$NON-NLS-1$
	
	//for getting the user object
	public static final String USER_URI = ASSETS_URI + "user"; //$NON-NLS-1$
	
	//for saving a favorite for the user.
	public static final String SAVE_FAVORITE_URI = ASSETS_URI + "favorite/save"; //$NON-NLS-1$
	
	//for deleting a favorite for the user.
	public static final String DELETE_FAVORITE_URI = ASSETS_URI + "favorite/delete"; //$NON-NLS-1$
	
	//for getting a favorite for the user.
	public static final String GET_FAVORITE_URI = ASSETS_URI + "favorite"; //$NON-NLS-1$
	
	//for getting all of the user's favorites.
	public static final String MY_FAVORITES_URI = ASSETS_URI + "myFavorites"; //$NON-NLS-1$
	
	//for searching for assets
	public static final String REST_SEARCH_URI = "/rest/search"; //$NON-NLS-1$
	
	/**
	 * Subclasses are created without arguments, and the superclass always receives null. Server
	 * locations come from the abstract getServerPath and getWebServerPath. The URI constants above
	 * are paths beginning with '/', all under ASSETS_URI except REST_SEARCH_URI.
	 */
	public VisualBrowseServletAccessor() {
		super(null);
	}
	
	/** Get the absolute path with host- and port parts for the
	 * Visual Browse Servlet server
	 * @return The absolute path
	 */
	public abstract String getServerPath();

	/**
	 * Get the absolute path for the web servlet.
	 */
	public abstract String getWebServerPath();
	
	/**Opens the Board and/or View perspective with the asset selected
	 */
	public abstract void browseAsset(String assetOID, String assetName, String assetType, boolean showDetails, String tag);
	
	/**
	 * Returns true if the asset index new key is compatible with the search term.
	 * @return true or false.
	 */
	public abstract boolean isNewAssetIndexKeyCompatible();
}
