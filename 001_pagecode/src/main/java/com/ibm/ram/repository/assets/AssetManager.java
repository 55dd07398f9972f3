package com.ibm.ram.repository.assets;

import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.config.IFacetMappingsSet;
import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.fsearch.search.FacetedSearcher;
import com.ibm.fsearch.search.SearchDoc;
import com.ibm.fsearch.search.SearchResult;
import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.emf.util.ArtifactAdapter;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.common.util.ValidationError;
import com.ibm.ram.common.util.ValidationManager;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.audit.Activity;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.audit.AssetUpdateActivity;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.core.RepositoryValidationManager;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroupRelationship;
import com.ibm.ram.repository.sdo.UserRelationship;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.search.query.QueryUtilities;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserGroupInformation;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMAssetEntitlementException;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The asset manager of the repository, which is held in memory. Hands out the facet mappings and
 * the facet data of the stored assets. It submits, updates, reads and downloads assets: an asset's
 * manifest is kept by the repository ({@link IRepositoryAccess}), the contents of its artifacts are
 * files of the storage ({@link StorageAccess}), under <code>assets/&lt;number&gt;/&lt;revision&gt;/</code>
 * followed by the artifact's folder path and name.
 * <p>
 * Permissions: a signed-in user may submit; the asset's owner (who submitted it) and the
 * repository administrator may update it, make a new version of it and change its permissions;
 * every signed-in user may read and download it, unless its permissions name users, in which case
 * only those users may, each as far as the permission given (search, read, download).
 */
public class AssetManager {

	private static final Logger LOGGER = Logger.getLogger(AssetManager.class);

	/**
	 * The methods that change assets are synchronized on this single instance, so they run one at
	 * a time; reads are not synchronized.
	 */
	private static final AssetManager instance = new AssetManager();

	/**
	 * The name of the manifest in the zip of a whole asset.
	 */
	private static final String MANIFEST_NAME = "rmd.xml"; //$NON-NLS-1$

	/**
	 * Thrown when a manifest is not valid enough to be stored.
	 */
	public static class ValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ValidationException(String message) {
			super(message);
		}
	}

	/**
	 * The facet data of the search over the stored assets.
	 */
	public static class FacetData {

		private final Map<String, Set<FacetItem>> categoryFacetItemMap;

		FacetData(Map<String, Set<FacetItem>> categoryFacetItemMap) {
			this.categoryFacetItemMap = categoryFacetItemMap;
		}

		/**
		 * @return the category items of the stored assets, by the display name of the item
		 */
		public Map<String, Set<FacetItem>> getCategoryFacetItemMap() {
			return categoryFacetItemMap;
		}
	}

	private final FacetMappings facetMappings = new FacetMappings();

	private final IFacetMappingsSet facetMappingsSet = new IFacetMappingsSet() {
		public FacetMappings getMappings() {
			return facetMappings;
		}
	};

	private AssetManager() {
	}

	public static AssetManager getInstance() {
		return instance;
	}

	/**
	 * @return the display names of the facets and facet items; never null
	 */
	public IFacetMappingsSet getFacetMappingsSet() {
		return facetMappingsSet;
	}

	/**
	 * @return the category items of every stored asset, by the item's name
	 */
	public FacetData getFacetData() {
		// Item names are in sorted order; the items sharing a name are in the order first met.
		Map<String, Set<FacetItem>> items = new TreeMap<String, Set<FacetItem>>();
		Set<String> paths = new HashSet<String>();
		// Built from every stored asset, without the permission check that search makes.
		for (SearchDoc doc : new AssetIndex(getStoredAssets(), facetMappings).getDocs()) {
			for (FacetItem item : doc.getFacetItems()) {
				// Items without schemas are left out. Each item is taken once per facet and path,
				// the first time it is met, however many assets carry it.
				if (item.getSchemas() != null && paths.add(item.getFacetName() + '/' + item.getPath())) {
					Set<FacetItem> named = items.get(item.getItemName());
					if (named == null) {
						named = new LinkedHashSet<FacetItem>();
						items.put(item.getItemName(), named);
					}
					named.add(item);
				}
			}
		}
		return new FacetData(items);
	}

	// --- searching

	/**
	 * Thrown when the search index is being built; the index of this repository is made for each
	 * search, so it is never thrown.
	 */
	public static class IndexerBusy extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public IndexerBusy(String message) {
			super(message);
		}
	}

	/** Sorts by the assets' names. */
	public static final String SORT_NAME = "_name_"; //$NON-NLS-1$
	/** Sorts by the assets' versions. */
	public static final String SORT_VERSION = "_version_"; //$NON-NLS-1$
	/** Sorts by the names of the assets' types. */
	public static final String SORT_TYPE = "_type_"; //$NON-NLS-1$
	/** Sorts by the names of the assets' states. */
	public static final String SORT_STATE = "_state_"; //$NON-NLS-1$
	/** Sorts by the server the assets come from: all come from this one, so the order stored. */
	public static final String SORT_SERVER = "_server_"; //$NON-NLS-1$
	/** Sorts by the names of the assets' communities. */
	public static final String SORT_GROUP = "_group_"; //$NON-NLS-1$
	/** Sorts by the time the assets were last changed. */
	private static final String SORT_LAST_MODIFIED = "_lastModified_"; //$NON-NLS-1$
	/** Sorts by relevance: how well the assets match the text queries. */
	private static final String SORT_SCORE = "score"; //$NON-NLS-1$

	private static final String ASCENDING = "asc"; //$NON-NLS-1$
	private static final String DESCENDING = "desc"; //$NON-NLS-1$

	/**
	 * @return the direction a sort starts in: "asc" for names, versions, types, states, communities
	 *         and servers; "desc" for the rest (relevance, times, the order stored)
	 */
	public static String getDefaultSortDirection(String sort) {
		if (SORT_NAME.equals(sort) || SORT_VERSION.equals(sort) || SORT_TYPE.equals(sort) || SORT_STATE.equals(sort)
				|| SORT_GROUP.equals(sort) || SORT_SERVER.equals(sort)) {
			return ASCENDING;
		}
		return DESCENDING;
	}

	/**
	 * Searches the stored asset versions the user may find (all versions of an asset are found).
	 * The assets must match each text query (see {@link AssetIndex} for the fields) and have each
	 * facet item selected. The facets are counted over all the assets found; the results hold the
	 * page asked for.
	 * 
	 * @throws InvalidQueryException if a text query is not in the query syntax, or a facet
	 *             selection names a facet no asset has
	 */
	public SearchResults searchAssets(QueryBuilder query) throws InvalidQueryException {
		List<String> texts = new ArrayList<String>();
		for (BasicQuery basic : query.getQueries()) {
			texts.add(basic.getOriginalQuery());
		}
		return search(query.getUser(), texts, query.getFacetSelections(), query.getSort(), query.getSortDirection(),
				query.isSearchArtifacts(), query.isCalculateFacetMatches(), query.isRecordSearch(), query.getOffSet(),
				query.getMaxResults());
	}

	/**
	 * Searches as {@link #searchAssets(QueryBuilder)} does, handing out every asset found.
	 * 
	 * @param allSelections all the selections in the order made (the search uses facetSelections)
	 * @param calculateFacets false to count no facets
	 * @param searchShadowAssets the repository keeps no assets of other servers
	 * @param recordSearch true to record the search for the metrics
	 * @param searchForums the repository indexes no discussion
	 */
	public SearchResults searchAssets(IUser user, List<String> textQueries, List facetSelections, List allSelections,
			String sort, String sortDirection, boolean searchArtifacts, boolean calculateFacets,
			boolean searchShadowAssets, boolean recordSearch, boolean searchForums) throws InvalidQueryException {
		return search(user, textQueries, facetSelections, sort, sortDirection, searchArtifacts, calculateFacets,
				recordSearch, 0, -1);
	}

	/**
	 * Counts the facets of the assets the search finds; the results hold no asset.
	 * 
	 * @see #searchAssets(IUser, List, List, List, String, String, boolean, boolean, boolean, boolean,
	 *      boolean)
	 */
	public SearchResults searchForFacetCountsOnly(IUser user, List<String> textQueries, List facetSelections,
			List allSelections, boolean searchArtifacts, boolean searchShadowAssets, boolean recordSearch,
			boolean searchForums) throws InvalidQueryException {
		// A maxResults of 0 hands out no asset; only the facet counts are kept.
		return search(user, textQueries, facetSelections, null, null, searchArtifacts, true, recordSearch, 0, 0);
	}

	/**
	 * @return the assets the user may find, the last changed first, with their facets: what the
	 *         search page shows before anything is searched for
	 */
	public SearchResults searchSplashPageResults(IUser user) {
		try {
			return search(user, Collections.<String> emptyList(), Collections.EMPTY_LIST, SORT_LAST_MODIFIED, DESCENDING,
					false, true, false, 0, -1);
		} catch (InvalidQueryException e) {
			throw new IllegalStateException(e); // no query, no selection
		}
	}

	/**
	 * @return the user's assets (every version he or she owns), the last changed first, at most
	 *         max of them; the results count them all
	 */
	public SearchResults getRecentlyUpdatedOwnedAssets(IUser user, int max) {
		try {
			return search(user, Collections.singletonList(QueryUtilities.createLuceneFieldQuery("owner", user.getUid())), //$NON-NLS-1$
					Collections.EMPTY_LIST, SORT_LAST_MODIFIED, DESCENDING, false, false, false, 0, max);
		} catch (InvalidQueryException e) {
			throw new IllegalStateException(e); // the query is written right
		}
	}

	/**
	 * An asset version a user downloaded, and when.
	 */
	public static class RecentDownload {
		private AbstractSearchAsset asset;
		private final Timestamp downloaded;

		RecentDownload(AbstractSearchAsset asset, Timestamp downloaded) {
			this.asset = asset;
			this.downloaded = downloaded;
		}

		public AbstractSearchAsset getAsset() {
			return asset;
		}

		/**
		 * Puts another view of the same asset version (such as a wrapper for the pages) in its place.
		 */
		public void setAsset(AbstractSearchAsset asset) {
			this.asset = asset;
		}

		public Timestamp getDownloaded() {
			return downloaded;
		}
	}

	/**
	 * @param since the earliest time
	 * @param max the most downloads to hand out
	 * @return the asset versions the user downloaded (as a whole) since then, the last downloaded
	 *         first, each once; those deleted or no longer found by the user are left out
	 */
	public RecentDownload[] getUserRecentDownloads(IUser user, Timestamp since, int max) {
		List<RecentDownload> downloads = new ArrayList<RecentDownload>();
		Set<Integer> seen = new HashSet<Integer>();
		for (Activity download : ActivityManager.getInstance().getActivities(
				new int[] { ActivityTypes.METRIC_TYPE_ASSET_DOWNLOAD }, since, null)) {
			// The limit is checked before each activity. A max of 0 hands out none, and a negative
			// max never equals the size, so it sets no limit.
			if (downloads.size() == max) {
				break;
			}
			// Other users' downloads are skipped before the seen set is touched, so they never
			// hide one of this user's downloads. A version is marked seen even when the permission
			// check below refuses it, so it is not looked up again.
			if (download.getUser() == null || !download.getUser().getUid().equals(user.getUid())
					|| !seen.add(Integer.valueOf(download.getAssetDbId()))) {
				continue;
			}
			try {
				Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(download.getAssetDbId())
						.getAssets().get(0);
				if (isPermitted(user, stored, AssetRelationshipKind.SEARCH_LITERAL)) {
					downloads.add(new RecentDownload(new RAMAsset(stored), download.getTimestamp()));
				}
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				// deleted since
			}
		}
		return downloads.toArray(new RecentDownload[downloads.size()]);
	}

	/**
	 * @return the tags the user gave assets, with how many assets each, in the order of the tags
	 */
	public Facet getTagCountsByUser(IUser user) {
		// Each stored version counts on its own: a tag on two versions of one asset counts 2. The
		// tags come in sorted order.
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (RAMAsset asset : getStoredAssets()) {
			List<String> tags = asset.getAssetSDO().getTags().get(user.getUid());
			for (String tag : tags == null ? Collections.<String> emptyList() : tags) {
				Integer count = counts.get(tag);
				counts.put(tag, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
			}
		}
		List<FacetItem> items = new ArrayList<FacetItem>();
		for (Map.Entry<String, Integer> count : counts.entrySet()) {
			items.add(new FacetItem(FacetConverter.TAG_FACET_NAME, count.getKey(), count.getValue().intValue(), null, null));
		}
		return new Facet(FacetConverter.TAG_FACET_NAME, items);
	}

	/**
	 * @return the lower-case words of the stored assets' names, descriptions, categories, types,
	 *         communities and states
	 */
	public Set<String> getIndexedWords() {
		return new HashSet<String>(new AssetIndex(getStoredAssets(), facetMappings).getWords());
	}

	/**
	 * @return every stored asset version, in the order stored
	 */
	private static List<RAMAsset> getStoredAssets() {
		List<RAMAsset> assets = new ArrayList<RAMAsset>();
		for (Asset_sdo stored : IRepositoryAccess.FACTORY.getInstance().getAllAssets().getAssets()) {
			assets.add(new RAMAsset(stored));
		}
		return assets;
	}

	private SearchResults search(IUser user, List<String> textQueries, List facetSelections, String sort,
			String sortDirection, boolean searchArtifacts, boolean calculateFacets, boolean recordSearch, int offset,
			int maxResults) throws InvalidQueryException {
		List<RAMAsset> findable = new ArrayList<RAMAsset>();
		// Only the assets the user may find are indexed, so the matches and the facet counts cover
		// only those.
		for (RAMAsset asset : getStoredAssets()) {
			if (isPermitted(user, asset.getAssetSDO(), AssetRelationshipKind.SEARCH_LITERAL)) {
				findable.add(asset);
			}
		}
		AssetIndex index = new AssetIndex(findable, facetMappings);
		List<Integer> matched = index.match(textQueries, searchArtifacts);
		// The order match hands back is used as it is only for a relevance sort with text to
		// score: kept for descending, reversed for ascending. Every other sort, and a relevance
		// sort without text, goes through sortPositions. There score has no field, so the order
		// stored is used and reversed by the default descending direction: positions 0, 1, 2 come
		// out as 2, 1, 0.
		if (!SORT_SCORE.equals(sort) || textQueries.isEmpty()) {
			sortPositions(matched, findable, sort, sortDirection);
		} else if (ASCENDING.equals(sortDirection)) {
			Collections.reverse(matched);
		}
		List<SearchDoc> matches = new ArrayList<SearchDoc>();
		for (Integer position : matched) {
			matches.add(index.getDocs().get(position.intValue()));
		}
		SearchResult result = new FacetedSearcher(index.getDocs()).search(matches,
				facetSelections, calculateFacets, offset, maxResults);
		List<AbstractSearchAsset> found = new ArrayList<AbstractSearchAsset>();
		for (SearchDoc doc : result.getDocs()) {
			// The asset of each document found is taken at that document's position in
			// index.getDocs(), so this relies on the index keeping its documents in the order of
			// findable. Neither list may be reordered or filtered between building the index and
			// here.
			found.add(findable.get(index.getDocs().indexOf(doc)));
		}
		// The search is recorded only after it has run; a search that throws is not recorded.
		if (recordSearch) {
			recordSearch(user, textQueries, facetSelections);
		}
		return new SearchResults(found, result);
	}

	/**
	 * Sorts the positions of the assets by the sort field; by the order stored for any other sort.
	 */
	private static void sortPositions(List<Integer> positions, final List<RAMAsset> assets, final String sort,
			String sortDirection) {
		// Names are compared by the rules of the session's locale, so case and accents order as
		// that language orders them.
		final Collator collator = Collator.getInstance(RepositorySessionHandler.getSessionHandler().getLocale());
		Comparator<Integer> order = new Comparator<Integer>() {
			public int compare(Integer p1, Integer p2) {
				RAMAsset a1 = assets.get(p1.intValue());
				RAMAsset a2 = assets.get(p2.intValue());
				int compared = 0;
				if (SORT_NAME.equals(sort)) {
					compared = collator.compare(a1.getName(), a2.getName());
				} else if (SORT_VERSION.equals(sort)) {
					// Versions are compared as text under the collator, not as numbers, so "1.10"
					// sorts before "1.9".
					compared = collator.compare(a1.getVersion(), a2.getVersion());
				} else if (SORT_TYPE.equals(sort)) {
					compared = collator.compare(nonNull(getTypeName(a1)), nonNull(getTypeName(a2)));
				} else if (SORT_STATE.equals(sort)) {
					compared = collator.compare(a1.getStateStr(), a2.getStateStr());
				} else if (SORT_GROUP.equals(sort)) {
					compared = collator.compare(nonNull(getGroupName(a1)), nonNull(getGroupName(a2)));
				} else if (SORT_LAST_MODIFIED.equals(sort)) {
					compared = Long.valueOf(a1.getAssetSDO().getLastModified()).compareTo(
							Long.valueOf(a2.getAssetSDO().getLastModified()));
				}
				// Equal keys fall back to the stored position, so the order is total and
				// repeatable. For a sort without a field every pair is equal, and the list keeps
				// the order stored until the reversal below.
				return compared != 0 ? compared : p1.compareTo(p2);
			}
		};
		Collections.sort(positions, order);
		// A null direction takes the sort's default. Reversing after the ascending sort also
		// reverses ties, so when descending, equal assets come in reverse stored order.
		if (DESCENDING.equals(sortDirection == null ? getDefaultSortDirection(sort) : sortDirection)) {
			Collections.reverse(positions);
		}
	}

	private static String nonNull(String name) {
		return name == null ? "" : name; //$NON-NLS-1$
	}

	/**
	 * @return the name of the asset's community, or null if it belongs to none
	 */
	static String getGroupName(RAMAsset asset) {
		return asset.getGroup() == null ? null : asset.getGroup().getName();
	}

	/**
	 * @return the name of the asset's type, or null if it has none
	 */
	static String getTypeName(RAMAsset asset) {
		return asset.getType() == null ? null : asset.getType().getName();
	}

	/**
	 * Records the search, with its texts and its selections as "facet,item".
	 */
	private static void recordSearch(IUser user, List<String> textQueries, List facetSelections) {
		StringBuilder terms = new StringBuilder();
		for (String text : textQueries) {
			if (!UtilitiesCommon.isEmptyString(text)) {
				// Texts are joined with single spaces, leaving out empty ones; no text at all is
				// recorded as null.
				terms.append(terms.length() > 0 ? " " : "").append(text); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		String[] facets = null;
		// No selection is recorded as null, not as an empty array.
		if (!facetSelections.isEmpty()) {
			facets = new String[facetSelections.size()];
			for (int i = 0; i < facets.length; i++) {
				FacetSelection selection = (FacetSelection) facetSelections.get(i);
				facets[i] = selection.getFacetName() + ',' + selection.getItem();
			}
		}
		ActivityManager.getInstance().recordSearch(user, terms.length() > 0 ? terms.toString() : null, facets);
	}

	// --- reading

	/**
	 * @param guid the asset's GUID
	 * @param version the version; null or "" for the latest stored version
	 * @param submission true for the pending submission of an asset under review
	 * @return the asset version
	 * @throws IRepositoryAccess.AssetNotFoundException if no such version is stored (or a pending
	 *             submission is asked for: the repository keeps none)
	 * @throws RAMEntitlementException if the user may not read it
	 */
	public IAsset getAsset(IUser user, String guid, String version, boolean submission)
			throws IRepositoryAccess.AssetNotFoundException {
		Asset_sdo found = null;
		if (!submission) {
			for (Asset_sdo stored : IRepositoryAccess.FACTORY.getInstance().getAssetVersions(guid).getAssets()) {
				// Each match replaces the one before, so the last match in the list wins. With no
				// version asked for, that is the last version in the list; with a version, it is
				// the last one stored under that name.
				if (UtilitiesCommon.isEmptyString(version) || version.equals(stored.getManifest().getVersion())) {
					found = stored;
				}
			}
		}
		if (found == null) {
			throw new IRepositoryAccess.AssetNotFoundException("No asset " + guid + " is stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IAsset asset = new RAMAsset(found);
		check(isPermitted(user, found, AssetRelationshipKind.READ_LITERAL), user, "read", asset); //$NON-NLS-1$
		return asset;
	}

	/**
	 * @param dbId the number of the asset version
	 * @see #getAsset(IUser, String, String, boolean)
	 */
	public IAsset getAsset(IUser user, int dbId) throws IRepositoryAccess.AssetNotFoundException {
		Asset_sdo found = IRepositoryAccess.FACTORY.getInstance().getAssetForId(dbId).getAssets().get(0);
		IAsset asset = new RAMAsset(found);
		check(isPermitted(user, found, AssetRelationshipKind.READ_LITERAL), user, "read", asset); //$NON-NLS-1$
		return asset;
	}

	/**
	 * @see #getAsset(IUser, String, String, boolean)
	 */
	public IAsset getAsset(IUser user, IAssetInformation information) throws IRepositoryAccess.AssetNotFoundException {
		return getAsset(user, information.getId(), information.getVersion(), information.isSubmissionAsset());
	}

	/**
	 * @see #getAsset(IUser, String, String, boolean)
	 */
	public IAssetInformation getAssetInformation(IUser user, String guid, String version, boolean submission)
			throws IRepositoryAccess.AssetNotFoundException {
		return getAsset(user, guid, version, submission);
	}

	/**
	 * @return the versions of the asset the user may find, in the order they were stored
	 */
	public AbstractSearchAsset[] getAssetVersions(IAsset asset, IUser user) {
		return getAssetVersions(asset.getId(), user);
	}

	/**
	 * @return the versions of the asset the user may find, in the order they were stored; none if
	 *         the asset is unknown
	 */
	public AbstractSearchAsset[] getAssetVersions(String guid, IUser user) {
		List<Asset_sdo> stored = IRepositoryAccess.FACTORY.getInstance().getAssetVersions(guid).getAssets();
		for (Iterator<Asset_sdo> i = stored.iterator(); i.hasNext();) {
			if (!isPermitted(user, i.next(), AssetRelationshipKind.SEARCH_LITERAL)) {
				i.remove();
			}
		}
		AbstractSearchAsset[] versions = new AbstractSearchAsset[stored.size()];
		for (int i = 0; i < versions.length; i++) {
			versions[i] = new RAMAsset(stored.get(i));
		}
		return versions;
	}

	/**
	 * @param submission true for the pending submission of an asset under review: the repository
	 *            keeps none
	 * @return the type of the stored asset version, or null if it has none
	 * @throws IRepositoryAccess.AssetNotFoundException if no such version is stored
	 */
	public AssetType getAssetType(String guid, String version, boolean submission)
			throws IRepositoryAccess.AssetNotFoundException {
		if (!submission) {
			for (Asset_sdo stored : IRepositoryAccess.FACTORY.getInstance().getAssetVersions(guid).getAssets()) {
				// Unlike getAsset, a null or empty version does not stand for the latest one; only
				// a stored version equal to it is found.
				if (stored.getManifest().getVersion().equals(version)) {
					return new RAMAsset(stored).getType();
				}
			}
		}
		throw new IRepositoryAccess.AssetNotFoundException("No asset " + guid + " is stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the tags the user gave the asset
	 */
	public AssetTag[] getAssetTagsByUser(IUser user, IAsset asset) throws IRepositoryAccess.AssetNotFoundException {
		List<String> labels = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0)
				.getTags().get(user.getUid());
		AssetTag[] tags = new AssetTag[labels == null ? 0 : labels.size()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = new AssetTag(labels.get(i));
		}
		return tags;
	}

	/**
	 * Gives the asset the user's tags, in place of those he or she gave it before.
	 */
	public synchronized void setAssetTagsByUser(IUser user, IAsset asset, AssetTag[] tags)
			throws IRepositoryAccess.AssetNotFoundException {
		List<String> labels = new ArrayList<String>();
		for (AssetTag tag : tags) {
			// A label given more than once is kept once, in the order first given.
			if (!labels.contains(tag.getLabel())) {
				labels.add(tag.getLabel());
			}
		}
		Map<String, List<String>> stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId())
				.getAssets().get(0).getTags();
		// No labels removes the user's entry, so the readers above hand out no tags for the user.
		if (labels.isEmpty()) {
			stored.remove(user.getUid());
		} else {
			stored.put(user.getUid(), labels);
		}
	}

	/**
	 * @return {@link IRepositoryAccess.BusyUpdating#notBusy}: no job of the repository changes assets
	 */
	public IRepositoryAccess.BusyUpdating getAssetBusyStatus(IAsset asset) {
		return IRepositoryAccess.BusyUpdating.notBusy;
	}

	// --- submitting and updating

	/**
	 * Stores a new asset as a draft, owned by the user.
	 * 
	 * @param builder the manifest; a copy of it is stored
	 * @param style how the asset is managed: every asset is kept in the standard style
	 * @param delta the contents of the file artifacts, or null if they have none
	 * @param content not taken here (the contents come from the delta): must be null
	 * @return the stored asset
	 */
	public synchronized IAsset submitAssetAsDraft(IUser user, ManifestBuilder builder, ManagementStyle style,
			DeltaAssetFileBuilder delta, InputStream content) throws IRepositoryAccess.AssetAlreadyExistsException,
			ValidationException, IOException {
		check(canSubmit(user), user, "submit", null); //$NON-NLS-1$
		return store(user, builder, delta, content, null);
	}

	/**
	 * Stores a new version of an asset as a draft. Its owner and permissions are those of the version
	 * it is made from; the contents the delta does not hold are taken from that version.
	 * 
	 * @param builder the manifest, with the asset's GUID and a new version
	 * @param fromAsset the version the new one is made from
	 * @see #submitAssetAsDraft(IUser, ManifestBuilder, ManagementStyle, DeltaAssetFileBuilder, InputStream)
	 */
	public synchronized IAsset createNewVersionAssetAsDraft(IUser user, ManifestBuilder builder, ManagementStyle style,
			DeltaAssetFileBuilder delta, InputStream content, IAsset fromAsset)
			throws IRepositoryAccess.AssetAlreadyExistsException, ValidationException, IOException {
		assertCreateNewVersion(user, fromAsset);
		return store(user, builder, delta, content, sdo(fromAsset));
	}

	private IAsset store(IUser user, ManifestBuilder builder, DeltaAssetFileBuilder delta, InputStream content,
			Asset_sdo from) throws IRepositoryAccess.AssetAlreadyExistsException, ValidationException, IOException {
		// Contents come only through the delta, so a stream is refused before anything is stored.
		if (content != null) {
			throw new IllegalArgumentException("The content is taken from the delta only"); //$NON-NLS-1$
		}
		validate(user, null, builder, delta);
		// A copy is stored, so changes later made to the builder's manifest do not reach the
		// repository.
		Asset manifest = EcoreUtil.copy(builder.getManifest());
		// A new version keeps the owner of the version it is made from, not the submitting user,
		// who may be the administrator.
		Asset_sdo stored = new Asset_sdo(manifest, from == null ? user.getUid() : from.getOwner(), State.DRAFT);
		if (from != null) {
			// Permissions are copied before the asset is added, so the asset is added already
			// carrying the old version's permissions.
			stored.getUserRelationships().addAll(from.getUserRelationships());
			stored.getUserGroupRelationships().addAll(from.getUserGroupRelationships());
		}
		// The id and revision the contents are stored under are read from the asset after it is
		// added. If storing the contents or their details throws after this, the asset stays added
		// with only the contents stored so far.
		IRepositoryAccess.FACTORY.getInstance().addAsset(stored);
		storeContents(manifest, delta, from, stored.getId(), stored.getRevision());
		// Runs after storeContents, because it reads back the stored files; artifacts with no
		// stored file get no detail.
		keepArtifactDetails(manifest, builder, stored.getId(), stored.getRevision());
		LOGGER.info("User " + user.getUid() + " submitted the asset " + manifest.getId() + " version " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ manifest.getVersion());
		ActivityManager.getInstance().recordAssetActivity(from == null ? ActivityTypes.METRIC_TYPE_SUBMIT_ASSET
				: ActivityTypes.METRIC_TYPE_ASSET_NEW_VERSION, user, stored);
		// the processes of its community that run their policies on submission run them now
		ReviewManager.getInstance().assetSubmitted(user, new RAMAsset(stored));
		return new RAMAsset(stored);
	}

	/**
	 * Updates an asset and makes it a draft.
	 * 
	 * @see #updateAsset(IUser, IAsset, ManifestBuilder, boolean, DeltaAssetFileBuilder, int, String,
	 *      InputStream)
	 */
	public IAsset updateAssetAsDraft(IUser user, IAsset asset, ManifestBuilder builder, boolean validate,
			DeltaAssetFileBuilder delta, InputStream content, String comment) throws IRepositoryAccess.RepositoryException,
			IOException, IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetAlreadyExistsException,
			IRepositoryAccess.CollisionDetectedException, ValidationException, IRepositoryAccess.AssetLockedException {
		return update(user, asset, builder, validate, delta, content, State.DRAFT);
	}

	/**
	 * Updates an asset: its manifest is replaced by a copy of the builder's; the contents the delta
	 * does not hold stay as they were. The asset keeps its state: the review option is not used (a
	 * draft is submitted for review by {@link ReviewManager#processInitialState(IAsset, IUser)}); nor
	 * is the comment kept.
	 * 
	 * @param validate true to refuse a manifest that is not valid
	 * @param content not taken here (the contents come from the delta): must be null
	 * @return the updated asset
	 * @throws IRepositoryAccess.CollisionDetectedException if the asset was changed since it was
	 *             read
	 * @throws IRepositoryAccess.AssetAlreadyExistsException if the version was changed to one that
	 *             is stored already
	 * @throws RAMEntitlementException if the user may not update the asset
	 */
	public IAsset updateAsset(IUser user, IAsset asset, ManifestBuilder builder, boolean validate,
			DeltaAssetFileBuilder delta, int reviewOption, String comment, InputStream content)
			throws IRepositoryAccess.RepositoryException, IOException, IRepositoryAccess.AssetNotFoundException,
			IRepositoryAccess.AssetAlreadyExistsException, IRepositoryAccess.CollisionDetectedException,
			ValidationException, IRepositoryAccess.AssetLockedException {
		return update(user, asset, builder, validate, delta, content, null);
	}

	/**
	 * @param state the asset's new state, or null to keep it
	 */
	private synchronized IAsset update(IUser user, IAsset asset, ManifestBuilder builder, boolean validate,
			DeltaAssetFileBuilder delta, InputStream content, State state) throws IOException,
			IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetAlreadyExistsException,
			IRepositoryAccess.CollisionDetectedException, ValidationException {
		assertUpdate(user, asset);
		if (content != null) {
			throw new IllegalArgumentException("The content is taken from the delta only"); //$NON-NLS-1$
		}
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		// Checked before anything is written, so an asset changed since it was read is left as it
		// is.
		if (asset instanceof RAMAsset && ((RAMAsset) asset).isChangedSinceRead()) {
			throw new IRepositoryAccess.CollisionDetectedException("The asset " + asset.getId() + " was changed since it was read"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (validate) {
			validate(user, asset, builder, delta);
		}
		Asset manifest = EcoreUtil.copy(builder.getManifest());
		// The GUID must stay that of the stored asset; an update cannot move a manifest to another
		// asset.
		if (!manifest.getId().equals(stored.getManifest().getId())) {
			throw new IllegalArgumentException("The manifest is not one of the asset " + stored.getManifest().getId()); //$NON-NLS-1$
		}
		// Only a changed version is checked against the other versions, so keeping the version
		// never collides with the asset itself.
		if (!manifest.getVersion().equals(stored.getManifest().getVersion())) {
			for (Asset_sdo version : IRepositoryAccess.FACTORY.getInstance().getAssetVersions(manifest.getId()).getAssets()) {
				if (manifest.getVersion().equals(version.getManifest().getVersion())) {
					throw new IRepositoryAccess.AssetAlreadyExistsException("The asset " + manifest.getId() //$NON-NLS-1$
							+ " is already stored in version " + manifest.getVersion()); //$NON-NLS-1$
				}
			}
		}
		int oldRevision = stored.getRevision();
		// Compared before stored.update replaces the manifest; after it, both sides would be the
		// same manifest.
		long changedMap = getChangedMap(stored.getManifest(), manifest, delta);
		// storeContents reads the contents the delta lacks from stored.getRevision(), which still
		// is the old revision here. The new contents go to the next one: at revision 3, a delta
		// holding one file writes that file to revision 4 and copies the rest from revision 3.
		storeContents(manifest, delta, stored, stored.getId(), oldRevision + 1);
		// Runs after storeContents, because it reads back the files just stored to learn their
		// sizes.
		keepArtifactDetails(manifest, builder, stored.getId(), oldRevision + 1);
		stored.update(manifest);
		if (state != null) {
			stored.setState(state);
		}
		// The old revision's folder is deleted only after the new contents are stored and the
		// manifest replaced. For dbId 12 and revision 3 this is assets/12/3/.
		new StorageAccess().delete(contentURI(stored.getId(), oldRevision, null, null));
		LOGGER.info("User " + user.getUid() + " updated the asset " + manifest.getId() + " version " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ manifest.getVersion());
		ActivityManager.getInstance().recordAssetUpdate(user, stored, changedMap);
		return new RAMAsset(stored);
	}

	/**
	 * @param delta the new contents of files, or null
	 * @return the sections of the manifest that differ, as AssetUpdateActivity's bits
	 */
	private static long getChangedMap(Asset before, Asset after, DeltaAssetFileBuilder delta) {
		long changed = 0;
		if (!UtilitiesCommon.objectsEqual(before.getName(), after.getName())
				|| !UtilitiesCommon.objectsEqual(before.getShortDescription(), after.getShortDescription())
				|| !EcoreUtil.equals(before.getDescription(), after.getDescription())) {
			changed |= AssetUpdateActivity.GENERAL_INFORMATION;
		}
		if (!UtilitiesCommon.objectsEqual(before.getVersion(), after.getVersion())) {
			changed |= AssetUpdateActivity.VERSION;
		}
		if (!EcoreUtil.equals(before.getClassification(), after.getClassification())) {
			changed |= AssetUpdateActivity.CATEGORIZATION;
		}
		if (!EcoreUtil.equals((List) before.getRelatedAsset(), (List) after.getRelatedAsset())) {
			changed |= AssetUpdateActivity.RELATED_ASSETS;
		}
		// A delta marks the content changed even when it holds no file. Sections are or'ed: a new
		// name and a new version give GENERAL_INFORMATION | VERSION.
		if (delta != null || !EcoreUtil.equals(before.getSolution(), after.getSolution())) {
			changed |= AssetUpdateActivity.CONTENT;
		}
		return changed;
	}

	/**
	 * Refuses a manifest with blocking errors, as found by its validation manager (a
	 * {@link RepositoryValidationManager} is given to a builder that has none).
	 */
	private static void validate(IUser user, IAsset asset, ManifestBuilder builder, DeltaAssetFileBuilder delta)
			throws ValidationException {
		// A builder that brings its own validation manager keeps it; the repository's one is only
		// a default.
		if (builder.getValidationManager() == null) {
			builder.setValidationManager(new RepositoryValidationManager(user, asset, delta));
		}
		ValidationError[] errors = builder.getValidationManager().validateBlockerOnly();
		if (ValidationManager.isAnyBlockers(errors)) {
			// Only blocking errors refuse the manifest; the message is that of the first error in
			// the array.
			throw new ValidationException(errors[0].getErrorMessage());
		}
	}

	/**
	 * Stores the contents of the manifest's file artifacts: from the delta, else from the version
	 * given.
	 * 
	 * @param from the stored version whose contents are taken when the delta holds none, or null
	 */
	private static void storeContents(Asset manifest, DeltaAssetFileBuilder delta, Asset_sdo from, int dbId, int revision)
			throws IOException {
		if (manifest.getSolution() != null) {
			storeContents(manifest.getSolution().getArtifact(), "/", delta, from, dbId, revision); //$NON-NLS-1$
		}
	}

	private static void storeContents(List<Artifact> artifacts, String path, DeltaAssetFileBuilder delta, Asset_sdo from,
			int dbId, int revision) throws IOException {
		StorageAccess storage = new StorageAccess();
		for (Artifact artifact : artifacts) {
			String name = artifact.getName();
			if (ManifestAccessor.isFolder(artifact)) {
				// Folder paths grow as "/" + "docs" = "/docs", then "/docs/img".
				// keepArtifactDetails joins paths the same way, so both look up the same storage
				// paths.
				storeContents(artifact.getArtifact(), path.endsWith("/") ? path + name : path + '/' + name, delta, //$NON-NLS-1$
						from, dbId, revision);
			} else if (!ManifestAccessor.isURLArtifact(artifact) && !ManifestAccessor.isURLCacheArtifact(artifact)) {
				// The delta is looked up by the artifact's folder path, as joined above, and its
				// name.
				InputStreamInformation content = delta == null ? null : delta.getArtifactStreamInformation(path, name);
				if (content == null && from != null) {
					try {
						// For a new version, from is the version it is made from; for an update,
						// it is the asset itself at its old revision.
						content = storage.download(contentURI(from.getId(), from.getRevision(), path, name),
								RequestStatus.ALWAYS_RETURN_STATUS, null);
					} catch (FileNotFoundException e) {
						// the version given holds none either
					}
				}
				if (content != null) {
					storage.store(contentURI(dbId, revision, path, name), content.getIs());
				} else {
					// The artifact stays in the manifest with nothing stored; later reads of it
					// find no file.
					LOGGER.warn("No content was given for the artifact " + path + ' ' + name); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Keeps the stored manifest in a resource of its own, next to the file details of its stored
	 * file artifacts (see {@link ArtifactAdapter}): the size stored, and when the file was last
	 * changed as the builder's details give it, else when it was stored.
	 */
	private static void keepArtifactDetails(Asset manifest, ManifestAccessor builder, int dbId, int revision)
			throws IOException {
		// The resource holds the manifest and one detail for each stored file, named after the
		// revision's folder.
		Resource resource = new XMIResourceImpl(org.eclipse.emf.common.util.URI.createURI("assets/" + dbId + '/' //$NON-NLS-1$
				+ revision + '/' + MANIFEST_NAME));
		resource.getContents().add(manifest);
		if (manifest.getSolution() != null) {
			keepArtifactDetails(resource, manifest.getSolution().getArtifact(), "/", builder, dbId, revision); //$NON-NLS-1$
		}
	}

	private static void keepArtifactDetails(Resource resource, List<Artifact> artifacts, String path,
			ManifestAccessor builder, int dbId, int revision) throws IOException {
		for (Artifact artifact : artifacts) {
			String name = artifact.getName();
			if (ManifestAccessor.isFolder(artifact)) {
				keepArtifactDetails(resource, artifact.getArtifact(), path.endsWith("/") ? path + name : path + '/' //$NON-NLS-1$
						+ name, builder, dbId, revision);
				continue;
			}
			InputStreamInformation content;
			try {
				content = new StorageAccess().download(contentURI(dbId, revision, path, name),
						RequestStatus.ALWAYS_RETURN_STATUS, null);
			} catch (FileNotFoundException e) {
				continue; // a URL, or no content was given
			}
			// Only the size and the time are needed, so the stream is closed at once.
			content.closeIs();
			Artifact given = builder.getArtifact(path, name);
			ArtifactDetail givenDetail = given == null ? null : builder.getArtifactAdapter().getArtifactDetail(given);
			ArtifactDetail detail = EMFFactory.eINSTANCE.createArtifactDetail();
			detail.setArtifact(artifact);
			detail.setPath(path);
			detail.setSize(content.getSize());
			// The time in the builder's details wins over the time the storage reports for the
			// file just stored.
			detail.setLastModifiedDate(givenDetail != null && givenDetail.getLastModifiedDate() != null ? givenDetail
					.getLastModifiedDate() : new Timestamp(content.getLastmodified()));
			resource.getContents().add(detail);
		}
	}

	/**
	 * @param path the artifact's folder path, or null for the folder of the whole revision
	 * @return where the content of an artifact is kept in the storage
	 */
	private static URI contentURI(int dbId, int revision, String path, String name) throws IOException {
		StringBuilder uri = new StringBuilder("assets/").append(dbId).append('/').append(revision).append('/'); //$NON-NLS-1$
		// A null path gives the folder of the whole revision, assets/12/2/, and the name is not
		// used.
		if (path != null) {
			// Empty parts are dropped, so "/", "" and "/docs/" join the same as the top level or
			// "docs". dbId 12, revision 2, path "/docs/img" and name "a.png" give
			// assets/12/2/docs/img/a.png.
			for (String folder : path.split("/")) { //$NON-NLS-1$
				if (folder.length() > 0) {
					uri.append(folder).append('/');
				}
			}
			uri.append(name);
		}
		try {
			// This constructor quotes characters not allowed in a path, so a name with a space is
			// kept as %20.
			return new URI(null, null, uri.toString(), null);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Deletes an asset version with the contents of its artifacts.
	 * 
	 * @throws IRepositoryAccess.AssetBusyException if a loaded library holds the asset, or the asset
	 *             is a loaded library's
	 * @throws RAMEntitlementException if the user may not update the asset
	 */
	public synchronized void deleteAsset(IUser user, IAsset asset) throws IRepositoryAccess.AssetNotFoundException,
			IRepositoryAccess.AssetBusyException {
		check(canUpdate(user, asset), user, "delete", asset); //$NON-NLS-1$
		IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
		int dbId = sdo(asset).getId();
		boolean loadedLibrary = false;
		for (IRepositoryAccess.LibraryAsset library : repository.getLibraryAssets()) {
			loadedLibrary |= library.getDbId() == dbId && repository.getLibraryEntries(library) != null;
		}
		// The asset is busy if it is a library whose entries are loaded, or if it is an entry of
		// any library.
		if (loadedLibrary || !repository.getLibraryEntry(IRepositoryAccess.LibraryEntryType.asset, dbId).isEmpty()) {
			throw new IRepositoryAccess.AssetBusyException("The asset " + asset.getName() + ' ' + asset.getVersion() //$NON-NLS-1$
					+ " is held by a loaded library"); //$NON-NLS-1$
		}
		// The asset is removed before its contents. A storage failure after this is only logged,
		// and the files stay without an asset.
		repository.removeAsset(dbId);
		ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_DELETE_ASSET, user, sdo(asset));
		try {
			// The whole assets/<dbId> folder goes, with every revision stored for this asset
			// version.
			new StorageAccess().delete(new URI(null, null, "assets/" + dbId, null)); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			LOGGER.warn("Could not delete the contents of the asset " + dbId, e); //$NON-NLS-1$
		}
		LOGGER.info("User " + user.getUid() + " deleted the asset " + asset.getId() + " version " + asset.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Moves the assets of a community to another community, or deletes them. Nothing is changed unless
	 * the user may change each of them.
	 * 
	 * @param to the community that takes the assets, or null to delete them
	 * @throws RAMEntitlementException if the user may not change an asset of the community
	 */
	public synchronized void moveCommunityAssets(IUser user, ResourceGroup from, ResourceGroup to)
			throws IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetBusyException, IOException,
			IRepositoryAccess.AssetAlreadyExistsException, IRepositoryAccess.CollisionDetectedException,
			ValidationException {
		List<RAMAsset> assets = new ArrayList<RAMAsset>();
		// Every asset of the community is checked before any is changed, so a refusal leaves the
		// community as it was. A failure while moving or deleting still leaves the assets already
		// done changed.
		for (RAMAsset asset : getStoredAssets()) {
			if (asset.getCommunityId() == from.getId()) {
				assertUpdate(user, asset);
				assets.add(asset);
			}
		}
		for (RAMAsset asset : assets) {
			if (to == null) {
				deleteAsset(user, asset);
			} else {
				ManifestBuilder builder = asset.getManifestBuilder(0);
				CommunityInformation community = new CommunityInformation();
				community.setId(to.getId());
				community.setName(to.getName());
				builder.setCommunity(community);
				// No validation and no state change here: only the community differs from what is
				// stored.
				update(user, asset, builder, false, null, null, null);
			}
		}
	}

	// --- downloading

	/**
	 * @param path the artifact's folder path, "/" or "" for the top level
	 * @param recordActivity whether the download is recorded (as an artifact browse)
	 * @return the artifact's content; null if the request's conditions call for another answer
	 *         (see {@link RequestStatus#throwStatus(String)})
	 * @throws FileNotFoundException if the asset has no such artifact with a content
	 * @throws RAMEntitlementException if the user may not download the asset
	 */
	public InputStreamInformation downloadArtifact(IUser user, IAsset asset, String path, String name,
			RequestStatus requestStatus, boolean recordActivity) throws IOException, IRepositoryAccess.AssetNotFoundException {
		// Permission is checked before the artifact is looked up, so a user who may not download
		// learns nothing of the asset's artifacts.
		check(isPermitted(user, sdo(asset), AssetRelationshipKind.DOWNLOAD_LITERAL), user, "download", asset); //$NON-NLS-1$
		Artifact artifact = asset.getManifestAccessor().getArtifact(path, name);
		if (artifact == null) {
			throw new FileNotFoundException("The asset " + asset.getName() + " has no artifact " + path + ' ' + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		InputStreamInformation content = new StorageAccess().download(
				contentURI(sdo(asset).getId(), sdo(asset).getRevision(), path, name), requestStatus,
				asset.getManifestAccessor().getFormat(artifact));
		// Null means the request's conditions were answered without content; nothing is recorded
		// then.
		if (content != null) {
			content.setFilename(name);
			if (recordActivity) {
				ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_ARTIFACT_BROWSE, user, sdo(asset));
			}
		}
		return content;
	}

	/**
	 * Downloads the whole asset as a zip: its manifest (rmd.xml) and the contents of its artifacts,
	 * each at its folder path and name.
	 * 
	 * @see #downloadArtifact(IUser, IAsset, String, String, RequestStatus, boolean)
	 */
	public InputStreamInformation downloadAsset(IUser user, IAsset asset, RequestStatus requestStatus,
			boolean recordActivity) throws IOException, IRepositoryAccess.AssetNotFoundException {
		check(isPermitted(user, sdo(asset), AssetRelationshipKind.DOWNLOAD_LITERAL), user, "download", asset); //$NON-NLS-1$
		Asset_sdo stored = sdo(asset);
		// The request's conditions are checked before the zip is built, so a matching ETag or an
		// unchanged time costs no reads from the storage.
		if (!requestStatus.checkConditions(etag(stored), stored.getLastModified())) {
			return null;
		}
		// The whole zip is built in memory, so it takes as many bytes as the manifest and all the
		// contents together.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(MANIFEST_NAME));
		zip.write(getManifestXML(stored.getManifest()));
		if (stored.getManifest().getSolution() != null) {
			// The walk starts from "", so entry names have no leading slash. contentURI drops
			// empty parts, so "docs/" finds the same files as the "/docs" used when storing.
			zipContents(zip, stored, stored.getManifest().getSolution().getArtifact(), ""); //$NON-NLS-1$
		}
		// Closing writes the zip's central directory; the bytes taken before that would not make a
		// whole zip.
		zip.close();
		InputStreamInformation content = streamInformation(bytes.toByteArray(), stored);
		content.setFilename(asset.getName() + ".zip"); //$NON-NLS-1$
		content.setContentType("application/zip"); //$NON-NLS-1$
		if (recordActivity) {
			ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_ASSET_DOWNLOAD, user, stored);
		}
		return content;
	}

	private static void zipContents(ZipOutputStream zip, Asset_sdo stored, List<Artifact> artifacts, String folder)
			throws IOException {
		for (Artifact artifact : artifacts) {
			if (ManifestAccessor.isFolder(artifact)) {
				zipContents(zip, stored, artifact.getArtifact(), folder + artifact.getName() + '/');
				continue;
			}
			InputStreamInformation content;
			try {
				content = new StorageAccess().download(contentURI(stored.getId(), stored.getRevision(), folder,
						artifact.getName()), RequestStatus.ALWAYS_RETURN_STATUS, null);
			} catch (FileNotFoundException e) {
				continue; // a URL, or no content was given
			}
			zip.putNextEntry(new ZipEntry(folder + artifact.getName()));
			UtilitiesCommon.copyStreams(content.getIs(), zip, null, true, false);
		}
	}

	/**
	 * Downloads the asset's manifest, as XML.
	 * 
	 * @see #downloadArtifact(IUser, IAsset, String, String, RequestStatus, boolean)
	 */
	public InputStreamInformation downloadAssetSchema(IUser user, IAsset asset, RequestStatus requestStatus)
			throws IOException, IRepositoryAccess.AssetNotFoundException {
		Asset_sdo stored = sdo(asset);
		check(isPermitted(user, stored, AssetRelationshipKind.READ_LITERAL), user, "read", asset); //$NON-NLS-1$
		if (!requestStatus.checkConditions(etag(stored), stored.getLastModified())) {
			return null;
		}
		InputStreamInformation content = streamInformation(getManifestXML(stored.getManifest()), stored);
		content.setFilename(MANIFEST_NAME);
		content.setContentType("text/xml"); //$NON-NLS-1$
		return content;
	}

	private static byte[] getManifestXML(Asset manifest) throws IOException {
		XMIResourceImpl resource = new XMIResourceImpl(org.eclipse.emf.common.util.URI.createURI(MANIFEST_NAME));
		// A copy is saved, because adding an object to a resource's contents takes it out of the
		// resource that holds it. The stored manifest stays where it is.
		resource.getContents().add(EcoreUtil.copy(manifest));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		resource.save(xml, null);
		return xml.toByteArray();
	}

	private static String etag(Asset_sdo stored) {
		// Quoted id, revision and last change in hex: id 12, revision 3 and lastModified 255 give
		// "12-3-ff". The tag changes whenever the revision or the time changes.
		return new StringBuilder("\"").append(stored.getId()).append('-').append(stored.getRevision()).append('-') //$NON-NLS-1$
				.append(Long.toHexString(stored.getLastModified())).append('"').toString();
	}

	private static InputStreamInformation streamInformation(byte[] content, Asset_sdo stored) {
		InputStreamInformation information = new InputStreamInformation(new ByteArrayInputStream(content), content.length, true);
		information.setEtag(etag(stored));
		information.setLastmodifed(stored.getLastModified());
		return information;
	}

	// --- permissions

	private static Asset_sdo sdo(IAsset asset) {
		return ((IInternalAsset) asset).getAssetSDO();
	}

	private static boolean isAdministrator(IUser user) {
		try {
			// Administration is tested on the console group; a refusal comes as an exception.
			user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
			return true;
		} catch (RAMEntitlementException e) {
			return false;
		}
	}

	private static boolean isOwnerOrAdministrator(IUser user, IAsset asset) {
		// The owner check is made only for signed-in users, so an anonymous user whose uid equals
		// the owner gets no rights.
		return !user.isAnonymous() && (user.getUid().equals(sdo(asset).getOwner()) || isAdministrator(user));
	}

	/**
	 * @return true if the user is the repository administrator or an administrator of the asset's
	 *         community
	 */
	private static boolean isCommunityAdministrator(IUser user, IAsset asset) {
		return !user.isAnonymous()
				&& (isAdministrator(user) || (asset.getGroup() != null && user.isEntitled(asset.getGroup(), Entitlement.ADMIN_LITERAL)));
	}

	/**
	 * @return true if the user may do what the permission allows with the asset
	 */
	private static boolean isPermitted(IUser user, Asset_sdo asset, AssetRelationshipKind permission) {
		// The order matters. Anonymous users are refused first. The owner, an asset that names no
		// user or group, and the administrator pass before any relationship is read. Only past
		// these is the user cast to IInternalUser.
		if (user.isAnonymous()) {
			return false;
		}
		if (user.getUid().equals(asset.getOwner())
				|| (asset.getUserRelationships().isEmpty() && asset.getUserGroupRelationships().isEmpty())
				|| isAdministrator(user)) {
			return true;
		}
		int dbUserId = ((IInternalUser) user).getDBUserId();
		for (UserRelationship relationship : asset.getUserRelationships()) {
			// A relationship grants every permission whose value is at most its kind, so a higher
			// kind covers the lower ones. A user named with too low a kind may still be let in by
			// a group below.
			if (relationship.getUser().getId() == dbUserId && relationship.getKind() >= permission.getValue()) {
				return true;
			}
		}
		for (UserGroupRelationship relationship : asset.getUserGroupRelationships()) {
			for (UserGroup group : user.getUserGroups()) {
				if (group.getId() == relationship.getUsergroup().getId() && relationship.getKind() >= permission.getValue()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @throws RAMEntitlementException if the action is not allowed
	 */
	private static void check(boolean allowed, IUser user, String action, IAsset asset) {
		if (!allowed) {
			String message = "User " + user.getUid() + " may not " + action //$NON-NLS-1$ //$NON-NLS-2$
					+ (asset == null ? " assets" : " the asset " + asset.getName() + ' ' + asset.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
			// When an asset is given, the exception carries it.
			throw asset == null ? new RAMEntitlementException(user.getUid(), 0, message)
					: new RAMAssetEntitlementException(user.getUid(), 0, message, asset);
		}
	}

	/**
	 * @return true if the user is signed in
	 */
	public boolean canSubmit(IUser user) {
		return !user.isAnonymous();
	}

	/**
	 * @return true if the user owns the asset or administers the repository or the asset's community
	 */
	public boolean canUpdate(IUser user, IAsset asset) {
		return isOwnerOrAdministrator(user, asset) || isCommunityAdministrator(user, asset);
	}

	public void assertUpdate(IUser user, IAsset asset) {
		check(canUpdate(user, asset), user, "update", asset); //$NON-NLS-1$
	}

	/**
	 * @return the communities the user may submit assets to
	 */
	public ResourceGroup[] getSubmitGroups(IUser user) {
		return user.getEntitledGroups(Entitlement.CREATE_ASSET_LITERAL);
	}

	/**
	 * Updates an asset, overriding its review: the repository runs no review process, so it is
	 * updated as {@link #updateAsset(IUser, IAsset, ManifestBuilder, boolean, DeltaAssetFileBuilder, int, String, InputStream)}
	 * does, keeping its state.
	 * 
	 * @param delta the contents of the file artifacts that change, or null
	 */
	public IAsset bulkAssetUpdateOverrideReview(IUser user, IAsset asset, ManifestBuilder builder,
			DeltaAssetFileBuilder delta, String comment) throws IRepositoryAccess.RepositoryException, IOException,
			IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetAlreadyExistsException,
			IRepositoryAccess.CollisionDetectedException, ValidationException, IRepositoryAccess.AssetLockedException {
		return update(user, asset, builder, true, delta, null, null);
	}

	/**
	 * Gives the asset another owner. The repository keeps one owner an asset: the first user given.
	 * 
	 * @param owners the owners; none leaves the owner as it is
	 * @return the asset as changed
	 * @throws RAMEntitlementException if the user may not change the asset's permissions
	 */
	public synchronized IAsset changeAssetOwner(IUser user, IAsset asset, IUserInformation[] owners)
			throws IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetLockedException {
		assertChangePermissions(user, asset);
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		// Only the first owner is kept; an empty array leaves the owner as it is.
		if (owners.length > 0) {
			stored.setOwner(owners[0].getUid());
		}
		return new RAMAsset(stored);
	}

	/**
	 * @return true if the user may delete the asset: as one who may update it
	 */
	public boolean canDelete(IUser user, IAsset asset) {
		return canUpdate(user, asset);
	}

	/**
	 * @return true if the user may submit and may download the asset, whose contents the new asset
	 *         starts with
	 */
	public boolean canDuplicate(IUser user, IAsset asset) {
		return canSubmit(user) && isPermitted(user, sdo(asset), AssetRelationshipKind.DOWNLOAD_LITERAL);
	}

	public void assertDuplicate(IUser user, IAsset asset) {
		check(canDuplicate(user, asset), user, "duplicate", asset); //$NON-NLS-1$
	}

	public boolean canCreateNewVersion(IUser user, IAsset asset) {
		return isOwnerOrAdministrator(user, asset);
	}

	public void assertCreateNewVersion(IUser user, IAsset asset) {
		check(canCreateNewVersion(user, asset), user, "make a new version of", asset); //$NON-NLS-1$
	}

	/**
	 * @return true if the user may publish the asset to a service registry: the repository
	 *         administrator and the administrators of the asset's community may
	 */
	public boolean canAdministerPublishing(IUser user, IAsset asset) {
		return isCommunityAdministrator(user, asset);
	}

	public void assertAdministerPublishing(IUser user, IAsset asset) {
		check(canAdministerPublishing(user, asset), user, "publish", asset); //$NON-NLS-1$
	}

	/**
	 * @return true if the user may read the asset
	 */
	public boolean canReadDiscussion(IUser user, IAsset asset) {
		return isPermitted(user, sdo(asset), AssetRelationshipKind.READ_LITERAL);
	}

	public void assertReadDiscussion(IUser user, IAsset asset) {
		check(canReadDiscussion(user, asset), user, "read the discussions of", asset); //$NON-NLS-1$
	}

	/**
	 * @throws RAMEntitlementException if the user may not post in the discussions of the asset: the
	 *             signed-in users who may read them may
	 */
	public void assertDiscuss(IUser user, IAsset asset) {
		check(!user.isAnonymous() && canReadDiscussion(user, asset), user, "post in the discussions of", asset); //$NON-NLS-1$
	}

	public boolean canChangePermissions(IUser user, IAsset asset) {
		return isOwnerOrAdministrator(user, asset);
	}

	public void assertChangePermissions(IUser user, IAsset asset) {
		check(canChangePermissions(user, asset), user, "change the permissions of", asset); //$NON-NLS-1$
	}

	/**
	 * Puts the asset in a state without a review: the repository administrator and the
	 * administrators of the asset's community may.
	 * 
	 * @throws IRepositoryAccess.CollisionDetectedException if the asset was changed since it was
	 *             read
	 * @throws RAMEntitlementException if the user may not
	 */
	public synchronized void forceStateChange(IUser user, IAsset asset, State state)
			throws IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.CollisionDetectedException,
			IRepositoryAccess.AssetLockedException {
		// The entitlement is checked before the state, so a refused user is told so even when no
		// state is given.
		check(isCommunityAdministrator(user, asset),
				user, "change the state of", asset); //$NON-NLS-1$
		if (state == null) {
			throw new IllegalArgumentException("No state is given"); //$NON-NLS-1$
		}
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		// Checked before the state is set, so an asset changed since it was read keeps its state.
		if (asset instanceof RAMAsset && ((RAMAsset) asset).isChangedSinceRead()) {
			throw new IRepositoryAccess.CollisionDetectedException("The asset " + asset.getId() + " was changed since it was read"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		stored.setState(state);
		// The review manager is told only after the new state is set.
		ReviewManager.getInstance().stateForced(user, stored);
	}

	/**
	 * @return the reviews the asset has been through, with the results of the policies run on it
	 */
	public AssetReviews getAssetReviews(IUser user, IAsset asset) {
		return ReviewManager.getInstance().getAssetReviews(asset);
	}

	/**
	 * Gives users permissions on the asset, or takes them away. Once the asset names a user, only
	 * the users it names (besides its owner and the administrator) may use it.
	 * 
	 * @param users the users
	 * @param permissions for each user, the permission to give, or null to take the user's away
	 * @return the asset as changed
	 * @throws RAMEntitlementException if the user may not change the asset's permissions
	 */
	public synchronized IAsset changeAssetPermission(IUser user, IAsset asset, IUserInformation[] users,
			AssetRelationshipKind[] permissions) throws IRepositoryAccess.AssetNotFoundException {
		assertChangePermissions(user, asset);
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		for (int i = 0; i < users.length; i++) {
			User dbUser = ((IInternalUser) SecurityManager.getManager().getUser(users[i].getUid())).getDBUser();
			// Every relationship of the user is removed first, so the user keeps at most the one
			// given here. permissions must be at least as long as users.
			for (Iterator<UserRelationship> j = stored.getUserRelationships().iterator(); j.hasNext();) {
				if (j.next().getUser().getId() == dbUser.getId()) {
					j.remove();
				}
			}
			if (permissions[i] != null) {
				stored.getUserRelationships().add(new UserRelationship(dbUser, permissions[i]));
			}
		}
		return new RAMAsset(stored);
	}

	/**
	 * Gives the members of user groups permissions on the asset, or takes them away; once the asset
	 * names a user or a user group, only the users it names and the members of the user groups it
	 * names (besides its owner and the administrator) may use it.
	 * 
	 * @param permissions for each user group, the permission to give, or null to take the group's
	 *            away; none is given to a user group that is no longer there
	 * @return the asset as changed
	 * @throws RAMEntitlementException if the user may not change the asset's permissions
	 */
	public synchronized IAsset changeAssetPermission(IUser user, IAsset asset, IUserGroupInformation[] userGroups,
			AssetRelationshipKind[] permissions) throws IRepositoryAccess.AssetNotFoundException {
		assertChangePermissions(user, asset);
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		for (int i = 0; i < userGroups.length; i++) {
			for (Iterator<UserGroupRelationship> j = stored.getUserGroupRelationships().iterator(); j.hasNext();) {
				// Every relationship of the group is removed first, so the group keeps at most the
				// one given here.
				if (j.next().getUsergroup().getId() == userGroups[i].getUserGroupId()) {
					j.remove();
				}
			}
			if (permissions[i] != null) {
				try {
					UserGroup group = IRepositoryAccess.FACTORY.getInstance().getUserGroup(userGroups[i].getUserGroupId())
							.getUsergroups().get(0);
					stored.getUserGroupRelationships().add(new UserGroupRelationship(group, permissions[i]));
				} catch (IRepositoryAccess.UserGroupNotFoundException e) {
					LOGGER.warn("No permission is given to the user group " + userGroups[i].getName() //$NON-NLS-1$
							+ ", which is no longer there"); //$NON-NLS-1$
				}
			}
		}
		return new RAMAsset(stored);
	}
}
