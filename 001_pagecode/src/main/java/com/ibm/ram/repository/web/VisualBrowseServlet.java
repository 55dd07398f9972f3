/*
 * Answers the visual browse applet's POSTs by choosing a handler from the request's path info,
 * reading the body as JSON through Gson and writing JSON back. A search splits off the unique
 * asset id queries, runs the rest through AssetManager, keeps only the assets every unique query
 * names, and converts assets and facets to the applet's data objects, with the tag facet kept
 * apart. The favourite paths need a user who is not anonymous; they read that user's whole
 * favourite list from PreferenceManager, change it and store it back. All requests share one
 * static counter that numbers saved favourites, guarded by the class lock.
 */
package com.ibm.ram.repository.web;

import com.google.gson.JsonParseException;
import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.CategorySchema;
import com.ibm.ram.common.data.SearchFilter;
import com.ibm.ram.common.data.SearchFilterItem;
import com.ibm.ram.common.data.UserInformation;
import com.ibm.ram.defaultprofile.Descriptor;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.internal.common.data.FacetSelectionSO;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.data.SearchOwnerInformationSO;
import com.ibm.ram.internal.common.data.SearchRelationshipInformationSO;
import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.internal.common.util.SearchUtil;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.security.Login;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Answers the visual browse applet at findAssets/...: POST findAssets/ searches the assets the
 * user may find, findAssets/schema hands out the category schemas, findAssets/user the users'
 * details, and findAssets/favorite/save, findAssets/favorite, findAssets/favorite/delete and
 * findAssets/myFavorites keep the diagrams the signed-in user saves. Requests and replies are JSON.
 */
public class VisualBrowseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(VisualBrowseServlet.class);

	/** The number the last favourite saved got. */
	private static int lastFavoriteId = 0;

	/** The body of findAssets/ */
	static class SearchRequest {
		/**
		 * Whole query strings; those holding the unique asset id field are not sent to the search
		 * but matched against its results.
		 */
		List<String> textQueries = new ArrayList<String>();
		/**
		 * Both selection lists are turned into FacetSelection objects and passed to AssetManager
		 * unchanged, the chosen facets first and the full set second.
		 */
		List<FacetSelectionSO> facetSelections = new ArrayList<FacetSelectionSO>();
		List<FacetSelectionSO> allSelections = new ArrayList<FacetSelectionSO>();
		/**
		 * When true, the search asks only for facet counts; otherwise it runs a full asset search.
		 */
		boolean searchFacetCountsOnly;
		boolean searchArtifacts;
		boolean searchForums;
		boolean searchShadowAssets;
	}

	/** The body of findAssets/user */
	static class UserRequest {
		/**
		 * When Gson builds the object through its no-argument constructor, a body without uid
		 * keeps this empty array and the reply is an empty list.
		 */
		String[] uid = new String[0];
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request with no path info is answered as a search, like findAssets/.
		String path = request.getPathInfo() == null ? "/" : request.getPathInfo(); //$NON-NLS-1$
		try {
			if (path.equals("/")) { //$NON-NLS-1$
				reply(response, search(getUser(request), read(request, SearchRequest.class)));
			} else if (path.equals("/schema")) { //$NON-NLS-1$
				reply(response, getSchemas());
			} else if (path.equals("/user")) { //$NON-NLS-1$
				reply(response, getUsers(read(request, UserRequest.class)));
			} else if (path.startsWith("/favorite") || path.equals("/myFavorites")) { //$NON-NLS-1$ //$NON-NLS-2$
				IUser user = getUser(request);
				if (user.isAnonymous()) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				answerFavorite(path, user, request, response);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (JsonParseException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} catch (InvalidQueryException e) {
			logger.debug(e.getMessage());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	private void answerFavorite(String path, IUser user, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The list is read for every favourite path, so a change is made to the stored list and
		// written back whole.
		List<VisualBrowseFavoriteSO> favorites = PreferenceManager.getVisualBrowseFavorites(user);
		if (path.equals("/myFavorites")) { //$NON-NLS-1$
			reply(response, favorites.toArray(new VisualBrowseFavoriteSO[favorites.size()]));
			return;
		}
		// An empty body makes Gson return null, which gets 400.
		VisualBrowseFavoriteSO sent = read(request, VisualBrowseFavoriteSO.class);
		if (sent == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (path.equals("/favorite/save")) { //$NON-NLS-1$
			// The counter is shared by every user and request; the class lock keeps two saves at
			// the same moment from getting the same number.
			synchronized (VisualBrowseServlet.class) {
				sent.setId(++lastFavoriteId);
			}
			favorites.add(sent);
			PreferenceManager.setVisualBrowseFavorites(user, favorites);
			// The reply is the bare number, for example 7, which reads as a JSON number.
			write(response, String.valueOf(sent.getId()));
		} else if (path.equals("/favorite")) { //$NON-NLS-1$
			VisualBrowseFavoriteSO found = null;
			for (VisualBrowseFavoriteSO favorite : favorites) {
				// The loop does not stop at a match, so if several favourites share the id, the
				// last one is returned.
				if (favorite.getId() == sent.getId()) {
					found = favorite;
				}
			}
			// No match gives an empty body rather than a JSON null.
			write(response, (found == null) ? "" : JsonUtil.getGson().toJson(found)); //$NON-NLS-1$
		} else if (path.equals("/favorite/delete")) { //$NON-NLS-1$
			// Every favourite with the id is removed; an id that matches none leaves the list as
			// it was and the reply is still true.
			for (Iterator<VisualBrowseFavoriteSO> iter = favorites.iterator(); iter.hasNext();) {
				if (iter.next().getId() == sent.getId()) {
					iter.remove();
				}
			}
			PreferenceManager.setVisualBrowseFavorites(user, favorites);
			write(response, "true"); //$NON-NLS-1$
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Runs the search. The unique asset id queries (uniqueAssetId:(...) OR ...) are matched here,
	 * against the assets the other queries find.
	 */
	private static SearchResultSO search(IUser user, SearchRequest request) throws InvalidQueryException {
		List<String> textQueries = new ArrayList<String>();
		List<String> uniqueQueries = new ArrayList<String>();
		for (String query : request.textQueries) {
			// A query goes to the unique list if it contains the unique asset id field name
			// followed by the field opener anywhere in its text.
			if (query.indexOf(SearchUtil.UNIQUE_ASSET_ID + SearchUtil.FIELD_QUERY_OPEN_SYNTAX) >= 0) {
				uniqueQueries.add(query);
			} else {
				textQueries.add(query);
			}
		}
		List<FacetSelection> facetSelections = toFacetSelections(request.facetSelections);
		List<FacetSelection> allSelections = toFacetSelections(request.allSelections);
		AssetManager manager = AssetManager.getInstance();
		SearchResults results;
		if (request.searchFacetCountsOnly) {
			results = manager.searchForFacetCountsOnly(user, textQueries, facetSelections, allSelections,
					request.searchArtifacts, request.searchShadowAssets, false, request.searchForums);
		} else {
			results = manager.searchAssets(user, textQueries, facetSelections, allSelections, null, null,
					request.searchArtifacts, true, request.searchShadowAssets, false, request.searchForums);
		}
		List<SearchAssetInformationSO> assets = new ArrayList<SearchAssetInformationSO>();
		for (AbstractSearchAsset asset : results.getAssetList()) {
			// With no unique queries matchesAll is true for every asset, so all results are kept.
			if (matchesAll(asset, uniqueQueries)) {
				assets.add(toSO(asset));
			}
		}
		SearchResultSO result = new SearchResultSO();
		result.setSearchAssets(assets.toArray(new SearchAssetInformationSO[assets.size()]));
		List<SearchFilter> facets = new ArrayList<SearchFilter>();
		SearchFilter tags = null;
		for (Facet facet : results.getFacets()) {
			SearchFilter filter = toFilter(facet);
			// The tag facet goes to its own property of the result and not into the facet list.
			if (FacetConverter.TAG_FACET_NAME.equals(facet.getFacetName())) {
				tags = filter;
			} else {
				facets.add(filter);
			}
		}
		result.setFacets(facets.toArray(new SearchFilter[facets.size()]));
		// When the search gives no tag facet, an empty one with the tag name is sent, so the
		// applet always gets a tags filter.
		result.setTags((tags == null) ? toFilter(new Facet(FacetConverter.TAG_FACET_NAME, new ArrayList<FacetItem>())) : tags);
		// With unique queries, the total is what survived the filter on this page: if the search
		// matched 40 assets and 2 of the returned ones are named, the total is 2.
		result.setTotalResultsCount(uniqueQueries.isEmpty() ? results.getTotalMatches() : assets.size());
		result.setIndex(results.getOffset());
		return result;
	}

	/**
	 * @return whether each query names the asset's unique id (as SearchUtil writes it)
	 */
	private static boolean matchesAll(AbstractSearchAsset asset, List<String> uniqueQueries) {
		// A query matches when it contains this asset's unique query text anywhere, so one OR
		// query naming three assets keeps all three; with two unique queries the asset must be
		// named in both.
		String unique = SearchUtil.getUniqueAssetQuery(new AssetIdentification(asset.getId(), asset.getVersion(), false));
		for (String query : uniqueQueries) {
			if (query.indexOf(unique) < 0) {
				return false;
			}
		}
		return true;
	}

	private static List<FacetSelection> toFacetSelections(List<FacetSelectionSO> selections) {
		List<FacetSelection> converted = new ArrayList<FacetSelection>();
		// A selection list that the JSON leaves null becomes an empty list.
		if (selections != null) {
			for (FacetSelectionSO selection : selections) {
				converted.add(new FacetSelection(selection.getFacetName(), selection.getItem()));
			}
		}
		return converted;
	}

	/**
	 * @return the facet with its items, each shown by the name the facet mappings give back (as the
	 *         search page shows it)
	 */
	private static SearchFilter toFilter(Facet facet) {
		SearchFilter filter = new SearchFilter();
		filter.setName(facet.getFacetName());
		// The facet shows its own name; only its items are given display names by the facet
		// mappings.
		filter.setDisplayName(facet.getFacetName());
		FacetMappings mappings = AssetManager.getInstance().getFacetMappingsSet().getMappings();
		List<SearchFilterItem> items = new ArrayList<SearchFilterItem>();
		for (FacetItem facetItem : facet.getItems()) {
			SearchFilterItem item = new SearchFilterItem();
			item.setFilterName(facet.getFacetName());
			item.setItemName(facetItem.getItemName());
			item.setDisplayName(mappings.getMapping(facet.getFacetName(), facetItem.getItemName()));
			item.setCount(facetItem.getCount());
			items.add(item);
		}
		filter.setItems(items.toArray(new SearchFilterItem[items.size()]));
		return filter;
	}

	private static SearchAssetInformationSO toSO(AbstractSearchAsset asset) {
		SearchAssetInformationSO so = new SearchAssetInformationSO();
		// Here the identification carries the asset's submission flag, while matchesAll builds its
		// query text with the flag false.
		so.setIdentification(new AssetIdentification(asset.getId(), asset.getVersion(), asset.isSubmissionAsset()));
		so.setName(asset.getName());
		so.setTypeName(asset.getTypeStr());
		so.setStateName(asset.getStateStr());
		so.setCommunityId(asset.getCommunityId());
		List<SearchRelationshipInformationSO> relationships = new ArrayList<SearchRelationshipInformationSO>();
		List<SearchOwnerInformationSO> owners = new ArrayList<SearchOwnerInformationSO>();
		// Related assets, owners, workflow id and Jazz state id come only from a RAMAsset; any
		// other asset gets empty relationship and owner arrays.
		if (asset instanceof RAMAsset) {
			RAMAsset ramAsset = (RAMAsset) asset;
			for (Object related : ramAsset.getAssetSDO().getManifest().getRelatedAsset()) {
				SearchRelationshipInformationSO relationship = new SearchRelationshipInformationSO();
				relationship.setRelatedAssetId(((RelatedAsset) related).getAssetId());
				relationship.setRelatedAssetVersion(((RelatedAsset) related).getAssetVersion());
				relationships.add(relationship);
			}
			for (IUserInformation ownerInfo : ramAsset.getOwners()) {
				SearchOwnerInformationSO owner = new SearchOwnerInformationSO();
				owner.setId(ownerInfo.getUid());
				owners.add(owner);
			}
			so.setWorkflowId(ramAsset.getWorkflowId());
			so.setJazzStateId(ramAsset.getJazzStateId());
		}
		so.setRelationshipInformation(relationships.toArray(new SearchRelationshipInformationSO[relationships.size()]));
		so.setSearchOwnerInformation(owners.toArray(new SearchOwnerInformationSO[owners.size()]));
		return so;
	}

	/**
	 * @return the category schemas with their categories (a schema's descriptors have no
	 *         subcategories)
	 */
	private static CategorySchema[] getSchemas() {
		List<CategorySchema> schemas = new ArrayList<CategorySchema>();
		for (ClassificationSchema_sdo schemaSDO : ClassificationSchemaManager.getInstance(
				IRepositoryAccess.FACTORY.getInstance()).getAllClassificationSchemas()) {
			CategorySchema schema = new CategorySchema();
			schema.setName(schemaSDO.getName());
			List<Category> categories = new ArrayList<Category>();
			// Each descriptor of the schema becomes one category named like it, one level deep.
			for (Descriptor descriptor : schemaSDO.getSchema().getDescriptor()) {
				Category category = new Category();
				category.setName(descriptor.getName());
				categories.add(category);
			}
			schema.setCategories(categories.toArray(new Category[categories.size()]));
			schemas.add(schema);
		}
		return schemas.toArray(new CategorySchema[schemas.size()]);
	}

	/**
	 * @return the details of the users the repository knows, of those asked for
	 */
	private static UserInformation[] getUsers(UserRequest request) {
		List<UserInformation> users = new ArrayList<UserInformation>();
		// A null request or a null uid array gives an empty reply, and a uid the security manager
		// does not know is skipped.
		for (int i = 0; request != null && request.uid != null && i < request.uid.length; i++) {
			IUserInformation info = SecurityManager.getManager().getUserInfo(request.uid[i]);
			if (info != null) {
				UserInformation user = new UserInformation();
				user.setUid(info.getUid());
				user.setName(info.getName());
				user.setEmail(info.getEmail());
				users.add(user);
			}
		}
		return users.toArray(new UserInformation[users.size()]);
	}

	/**
	 * @return the user the session's login holds, else the container's user, else the anonymous
	 *         user
	 */
	private static IUser getUser(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		Login login = (session == null) ? null : (Login) session.getAttribute("loginUser"); //$NON-NLS-1$
		if (login != null) {
			// A session login wins over the container's user.
			return login.refreshUser(request, false);
		}
		if (request.getRemoteUser() != null) {
			return SecurityManager.getManager().getUser(request.getRemoteUser());
		}
		return SecurityManager.getManager().loginUser(null);
	}

	private static <T> T read(HttpServletRequest request, Class<T> type) throws IOException {
		// Gson returns null for an empty body, and each caller handles that null.
		return JsonUtil.getGson().fromJson(request.getReader(), type);
	}

	private static void reply(HttpServletResponse response, Object reply) throws IOException {
		write(response, JsonUtil.getGson().toJson(reply));
	}

	private static void write(HttpServletResponse response, String reply) throws IOException {
		// Every reply is marked as JSON, the bare strings from write included.
		response.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
		response.getWriter().write(reply);
	}
}
