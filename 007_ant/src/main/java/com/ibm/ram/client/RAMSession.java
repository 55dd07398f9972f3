package com.ibm.ram.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ibm.ram.common.data.AssetActivity;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.FolderArtifact;
import com.ibm.ram.common.data.SearchQuery;
import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactReference;
import com.ibm.ram.internal.jaxb.ArtifactType;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.AttributeType;
import com.ibm.ram.internal.jaxb.AttributeValue;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.RelatedAsset;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.Vote;
import com.ibm.ram.internal.jaxb.VoteChoice;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A user's connection to a repository server: it reads and writes the repository's assets, asset
 * types, attributes, communities and relationship types over the web program's REST API (JSON of
 * the JAXB model, under {server}/internal/...), and downloads content from {server}/artifact/....
 * The user signs in (HTTP BASIC) on the first request; the session cookie is kept.
 */
public class RAMSession {

	/**
	 * Identifies the repository the session is connected to.
	 */
	public static class Identification {
		private String serverURL;

		Identification(String serverURL) {
			this.serverURL = serverURL;
		}

		/**
		 * @return the repository's id; the server's URL, as the server names no other
		 */
		public String getId() {
			return serverURL;
		}

		public String getServerURL() {
			return serverURL;
		}
	}

	private static final Logger logger = Logger.getLogger(RAMSession.class);

	private static final String JSON = RestUrls.EXTENSION_JSON;
	private static final String RELATIONSHIP_TYPES_PATH = RestUrls.INTERNAL + '/' + RestUrls.RELATIONSHIP_TYPES;
	private static final String ACTIVITIES = "activities"; //$NON-NLS-1$
	private static final String VIEWLETS = "viewlets"; //$NON-NLS-1$

	private final String serverURL;
	private final String userId;
	private final String password;
	private final CloseableHttpClient client;
	private boolean signedIn;

	private final Gson gson = JsonUtil.getGson();
	/**
	 * Insertion order is the order putAssets puts in, and queueing the same asset twice leaves one
	 * entry.
	 */
	private final Set<RAMAsset> queue = new LinkedHashSet<RAMAsset>();
	/** communities read or made in this session, by name, so that changes to one object are put */
	private final Map<String, RAMCommunity> communities = new HashMap<String, RAMCommunity>();
	/**
	 * These caches also keep null for a name the server does not have. A missing name is then
	 * asked only once, until a create call replaces it.
	 */
	private final Map<String, RAMAssetType> assetTypes = new HashMap<String, RAMAssetType>();
	private final Map<String, RAMAssetAttribute> attributes = new HashMap<String, RAMAssetAttribute>();
	private final Map<String, RAMRelationshipType> relationshipTypes = new HashMap<String, RAMRelationshipType>();

	/**
	 * @param serverURL the web program's URL, for example http://localhost:8080/ram
	 */
	public RAMSession(String serverURL, String userId, String password) {
		this.serverURL = serverURL.endsWith("/") ? serverURL.substring(0, serverURL.length() - 1) : serverURL; //$NON-NLS-1$
		this.userId = userId;
		this.password = password;
		// The cookie store keeps the server's session cookie from signIn for all later requests.
		this.client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();
	}

	public Identification getIdentification() {
		return new Identification(serverURL);
	}

	// ---------------------------------------------------------------- assets

	/**
	 * @param id the GUID and version; the version "*" asks for the latest version
	 * @throws RAMRuntimeException if the asset cannot be read, or there is no such asset
	 */
	public RAMAsset getAsset(AssetIdentification id) {
		String path;
		// "*" asks by GUID alone; the server answers with the latest version.
		if ("*".equals(id.getVersion())) { //$NON-NLS-1$
			path = JAXBLinksUtil.ASSETS_PATH + JAXButil.urlEncode(id.getGUID());
		} else {
			path = getAssetHref(id.getGUID(), id.getVersion());
		}
		Asset asset = getJson(path + JSON, Asset.class);
		// getJson gives null for 404, which is made an error here.
		if (asset == null) {
			throw new RAMRuntimeException("No asset " + id.getGUID() + " [" + id.getVersion() + "]", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return toRAMAsset(asset);
	}

	/**
	 * @return a new asset with a new GUID; it is made on the server when it is put
	 */
	public RAMAsset createAsset(String version) {
		RAMAsset asset = new RAMAsset(this, true);
		asset.setIdentification(new AssetIdentification(UniqueIDGenerator.getUniqueID(), version));
		return asset;
	}

	/**
	 * @return a new asset (with a new GUID) like the given one, with its artifacts
	 */
	public RAMAsset createAsset(RAMAsset asset, IProgressMonitor monitor) {
		return copy(asset, UniqueIDGenerator.getUniqueID(), asset.getIdentification().getVersion());
	}

	/**
	 * @return a new version of the asset (the same GUID) with its artifacts
	 */
	public RAMAsset createAssetNewVersion(RAMAsset asset, String version, IProgressMonitor monitor) {
		return copy(asset, asset.getIdentification().getGUID(), version);
	}

	private RAMAsset copy(RAMAsset source, String guid, String version) {
		RAMAsset copy = new RAMAsset(this, true);
		copy.setIdentification(new AssetIdentification(guid, version));
		copy.setName(source.getName());
		copy.setShortDescription(source.getShortDescription());
		copy.setDescription(source.getDescription());
		// The community and asset type objects are shared with the source, not copied.
		copy.setCommunity(source.getCommunity());
		copy.setAssetType(source.getAssetType());
		copy.getTags().addAll(source.getTags());
		copy.getCategories().addAll(source.getCategories());
		// Relationships have no setters, so the source's objects are shared.
		copy.getRelationships().addAll(source.getRelationships());
		for (RAMAssetAttribute attribute : source.getAssetAttributes()) {
			// New attribute objects, so the copy's values can be set without touching the source.
			// Identifier, description and valid values are not carried over.
			RAMAssetAttribute value = new RAMAssetAttribute();
			value.setName(attribute.getName());
			value.setType(attribute.getType());
			value.setValues(attribute.getValues());
			copy.getAssetAttributes().add(value);
		}
		// the artifacts stay the source's objects: their content is copied when the copy is put
		copy.getArtifactsRoot().setChildren(source.getArtifactsRoot().getChildren());
		return copy;
	}

	/**
	 * @return the assets the search finds (at most its maximum number of results)
	 */
	public RAMAsset[] getAssets(SearchQuery query) {
		StringBuffer path = new StringBuffer(RestUrls.INTERNAL).append('/').append(RestUrls.SEARCH).append(JSON);
		// q is always sent, empty when the query has no string.
		UtilitiesCommon.appendQueryParm("q", query.getQueryString() == null ? "" : query.getQueryString(), true, path); //$NON-NLS-1$ //$NON-NLS-2$
		// max is sent only when positive. Otherwise the server's default applies.
		if (query.getMaxResults() > 0) {
			UtilitiesCommon.appendQueryParm("max", Integer.valueOf(query.getMaxResults()), false, path); //$NON-NLS-1$
		}
		SearchResult result = getJson(path.toString(), SearchResult.class);
		List<RAMAsset> assets = new ArrayList<RAMAsset>();
		// A 404 gives no result and so an empty array.
		if (result != null) {
			for (SearchResultEntry entry : result.getAssetEntry()) {
				assets.add(toRAMAsset(entry.getAsset()));
			}
		}
		return assets.toArray(new RAMAsset[assets.size()]);
	}

	RAMAction[] getAvailableActions(RAMAsset asset) {
		String path = getAssetHref(asset) + '/' + RestUrls.AVAILABLE_ACTIONS + JSON;
		// The TypeToken keeps the element type, so Gson builds Action objects and not maps.
		Type type = new TypeToken<List<Action>>() {
		}.getType();
		List<Action> actions = getJson(path, type);
		List<RAMAction> result = new ArrayList<RAMAction>();
		if (actions != null) {
			for (Action action : actions) {
				// The server's href is kept so that the chosen action goes back as the asset's
				// action link.
				result.add(new RAMAction(action.getName(), action.getIdentifier(), JAXBLinksUtil.getLink(action).getHref()));
			}
		}
		return result.toArray(new RAMAction[result.size()]);
	}

	/**
	 * @return the whole asset as a zip
	 */
	InputStream downloadAsset(RAMAsset asset) {
		return download("artifact/" + JAXButil.urlEncode(asset.getIdentification().getGUID()) + '/' //$NON-NLS-1$
				+ JAXButil.urlEncode(asset.getIdentification().getVersion()));
	}

	InputStream downloadArtifact(RAMArtifact artifact) {
		RAMAsset asset = artifact.getAsset();
		// A null path is the root. Otherwise the path ends in '/', for example "docs/" + "a.txt".
		String path = artifact.getPath() == null ? "" : artifact.getPath(); //$NON-NLS-1$
		return download("artifact/" + JAXButil.urlEncode(asset.getIdentification().getGUID()) + '/' //$NON-NLS-1$
				+ JAXButil.urlEncode(asset.getIdentification().getVersion()) + '/'
				+ JAXButil.urlEncodePathSegments(path + artifact.getName()));
	}

	/**
	 * Adds the asset to the ones putAssets puts; an asset is queued once.
	 */
	public void queueAssetForPut(RAMAsset asset) {
		queue.add(asset);
	}

	/**
	 * Puts the queued assets, in the order they were queued, and empties the queue.
	 */
	public void putAssets(IProgressMonitor monitor) throws IOException {
		// The queue is copied and cleared first. put also removes each asset from it, and a
		// failure leaves no asset queued.
		List<RAMAsset> assets = new ArrayList<RAMAsset>(queue);
		queue.clear();
		for (RAMAsset asset : assets) {
			try {
				// A failure ends the loop, so the assets after it are not put.
				put(asset, monitor);
			} catch (RAMRuntimeException e) {
				// Wrapped to fit the IOException this method declares.
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Puts the asset: submits or updates it on the server with the contents of its new files,
	 * with its action (DELETE removes it), then adds its votes, comments and activities. The
	 * asset leaves the queue.
	 * 
	 * @throws RAMRuntimeException if the server refuses it
	 */
	public void put(RAMAsset asset, IProgressMonitor monitor) {
		// Taken out of the queue first, so a later putAssets does not put it again.
		queue.remove(asset);
		String href = getAssetHref(asset);
		// Matched by identity with the built-in DELETE. A delete sends nothing else, and
		// clearChanges drops the votes, comments and activities.
		if (asset.getAction() == RAMAction.DELETE) {
			send(new HttpDelete(url(href)));
			asset.clearChanges();
			return;
		}
		// Files are uploaded in the order addArtifacts found them. A second file at the same path
		// and name replaces the first.
		Map<String, File> uploads = new LinkedHashMap<String, File>();
		String body;
		try {
			// Building the JSON also fills uploads. It may download other assets' artifacts into
			// temporary files.
			body = gson.toJson(toJaxbAsset(asset, uploads));
		} catch (IOException e) {
			throw new RAMRuntimeException(e);
		}
		// With no file content to send, one PUT saves the asset.
		if (uploads.isEmpty()) {
			send(jsonRequest(new HttpPut(url(href + JSON)), body));
		} else {
			// A transaction: the asset starts it, the contents of its files follow, and the asset
			// sent again commits it.
			HttpPut start = jsonRequest(new HttpPut(url(href + JSON)), body);
			start.setHeader(RestUrls.HEADER_START_TRANS, "true"); //$NON-NLS-1$
			// The server gives the transaction id in a header of the answer, not in the body.
			String transaction = send(start, RestUrls.HEADER_TRANS_ID);
			if (transaction == null) {
				throw new RAMRuntimeException("The server started no transaction for " + href, true); //$NON-NLS-1$
			}
			for (Map.Entry<String, File> upload : uploads.entrySet()) {
				// Each file goes to the draft artifact URL for its path and name, marked with the
				// transaction.
				HttpPut put = new HttpPut(url(JAXBLinksUtil.getDraftArtifactURL(transaction, upload.getKey())));
				put.setHeader(RestUrls.HEADER_TRANS_ID, transaction);
				put.setEntity(new FileEntity(upload.getValue(), ContentType.APPLICATION_OCTET_STREAM));
				send(put);
			}
			HttpPut commit = jsonRequest(new HttpPut(url(href + JSON)), body);
			commit.setHeader(RestUrls.HEADER_TRANS_ID, transaction);
			commit.setHeader(RestUrls.HEADER_COMMIT_TRANS, "true"); //$NON-NLS-1$
			send(commit);
		}
		// Votes and comments are posted to the asset's current state, so they go after the asset
		// has been saved.
		RAMStateHistory history = asset.getChangedStateHistory();
		if (history != null && (!history.getVotes().isEmpty() || !history.getComments().isEmpty())) {
			send(jsonRequest(new HttpPost(url(href + '/' + RestUrls.STATE_HISTORIES + '/' + RestUrls.CURRENT + JSON)),
					gson.toJson(toJaxbStateHistory(history))));
		}
		if (!asset.getActivities().isEmpty()) {
			JsonArray activities = new JsonArray();
			for (AssetActivity activity : asset.getActivities()) {
				// A fresh Gson with default settings, not the session's. The class name, GUID,
				// version and asset name are added so the server can tell what the activity is and
				// which asset it concerns.
				JsonObject json = new Gson().toJsonTree(activity).getAsJsonObject();
				json.addProperty("activityType", activity.getClass().getSimpleName()); //$NON-NLS-1$
				json.addProperty("assetGUID", asset.getIdentification().getGUID()); //$NON-NLS-1$
				json.addProperty("assetVersion", asset.getIdentification().getVersion()); //$NON-NLS-1$
				json.addProperty("assetName", asset.getName()); //$NON-NLS-1$
				activities.add(json);
			}
			send(jsonRequest(new HttpPost(url(href + '/' + ACTIVITIES + JSON)), activities.toString()));
		}
		// Reached only when every request succeeded. A failure above leaves the asset new, with
		// its changes kept for another put.
		asset.setNewAsset(false);
		asset.clearChanges();
	}

	// ---------------------------------------------------------------- types, attributes, communities

	/**
	 * @return the asset type with the name, or null
	 */
	public RAMAssetType getAssetType(String name) {
		if (!assetTypes.containsKey(name)) {
			List<AssetType> types = getJson(collection(JAXBLinksUtil.TYPES_PATH),
					new TypeToken<List<AssetType>>() {
					}.getType());
			RAMAssetType found = null;
			// If the server lists the name more than once, the last match wins.
			for (int i = 0; types != null && i < types.size(); i++) {
				if (name.equals(types.get(i).getName())) {
					found = new RAMAssetType();
					found.setName(name);
					found.setDescription(types.get(i).getDescription());
					found.setURI(types.get(i).getIdentifier());
				}
			}
			assetTypes.put(name, found);
		}
		return assetTypes.get(name);
	}

	/**
	 * @return a new asset type; it is made on the server when it is put
	 */
	public RAMAssetType createAssetType(String name) {
		RAMAssetType type = new RAMAssetType();
		type.setName(name);
		// Cached at once, so getAssetType finds the type before it is put.
		assetTypes.put(name, type);
		return type;
	}

	public void put(RAMAssetType type, IProgressMonitor monitor) {
		AssetType jaxb = new AssetType();
		jaxb.setName(type.getName());
		jaxb.setDescription(type.getDescription());
		jaxb.setIdentifier(type.getURI());
		// A type with no URI is posted, which makes it. One with a URI is put, which updates it.
		AssetType stored = putOrPost(JAXBLinksUtil.TYPES_PATH, type.getURI(), jaxb, AssetType.class);
		// The server's identifier becomes the URI, so a second put updates instead of making
		// another.
		type.setURI(stored.getIdentifier());
	}

	/**
	 * @return the attribute with the name, or null
	 */
	public RAMAssetAttribute getAssetAttribute(String name) {
		if (!attributes.containsKey(name)) {
			List<AssetAttribute> list = getJson(collection(JAXBLinksUtil.ATTRIBUTES_PATH),
					new TypeToken<List<AssetAttribute>>() {
					}.getType());
			RAMAssetAttribute found = null;
			for (int i = 0; list != null && i < list.size(); i++) {
				AssetAttribute jaxb = list.get(i);
				if (name.equals(jaxb.getName())) {
					found = new RAMAssetAttribute();
					found.setName(name);
					found.setIdentifier(jaxb.getIdentifier());
					found.setDescription(jaxb.getDescription());
					if (jaxb.getType() != null) {
						// The enum constant's name in lower case. put turns it back with
						// toUpperCase.
						found.setType(jaxb.getType().name().toLowerCase());
					}
					// An empty list stays null, which means any value is allowed.
					if (!jaxb.getValidValues().isEmpty()) {
						found.setValidValues(jaxb.getValidValues().toArray(new String[0]));
					}
					found.setSingleSetting(jaxb.isSingleSetting());
				}
			}
			attributes.put(name, found);
		}
		return attributes.get(name);
	}

	/**
	 * @return a new text attribute; it is made on the server when it is put
	 */
	public RAMAssetAttribute createAssetAttribute(String name) {
		RAMAssetAttribute attribute = new RAMAssetAttribute();
		attribute.setName(name);
		attributes.put(name, attribute);
		return attribute;
	}

	public void put(RAMAssetAttribute attribute, IProgressMonitor monitor) {
		AssetAttribute jaxb = new AssetAttribute();
		jaxb.setName(attribute.getName());
		jaxb.setDescription(attribute.getDescription());
		jaxb.setIdentifier(attribute.getIdentifier());
		// The type must be set and match an AttributeType constant ignoring case, or valueOf
		// throws.
		jaxb.setType(AttributeType.valueOf(attribute.getType().toUpperCase()));
		if (attribute.getValidValues() != null) {
			for (int i = 0; i < attribute.getValidValues().length; i++) {
				jaxb.getValidValues().add(attribute.getValidValues()[i]);
			}
			// singleSetting is sent only with valid values.
			jaxb.setSingleSetting(Boolean.valueOf(attribute.isSingleSetting()));
		}
		AssetAttribute stored = putOrPost(JAXBLinksUtil.ATTRIBUTES_PATH, attribute.getIdentifier(), jaxb, AssetAttribute.class);
		attribute.setIdentifier(stored.getIdentifier());
	}

	/**
	 * @return the community with the name (with its home page viewlets), or null
	 */
	public RAMCommunity getCommunity(String name) {
		if (!communities.containsKey(name)) {
			List<Community> list = getJson(collection(JAXBLinksUtil.COMMUNITIES_PATH),
					new TypeToken<List<Community>>() {
					}.getType());
			RAMCommunity found = null;
			for (int i = 0; list != null && i < list.size(); i++) {
				if (name.equals(list.get(i).getName())) {
					found = toRAMCommunity(list.get(i));
				}
			}
			communities.put(name, found);
		}
		return communities.get(name);
	}

	/**
	 * @return the viewlets of the community's home page, read from the server
	 */
	List<RAMHomepageViewlet> getHomepageViewlets(RAMCommunity community) {
		List<RAMHomepageViewlet> viewlets = getJson(JAXBLinksUtil.getCommunityAbout(community.getId()) + '/' + VIEWLETS + JSON,
				new TypeToken<List<RAMHomepageViewlet>>() {
				}.getType());
		// A 404 gives an empty list.
		return viewlets == null ? new ArrayList<RAMHomepageViewlet>() : viewlets;
	}

	/**
	 * @return a new community; it is made on the server when it is put
	 */
	public RAMCommunity createCommunity(String name) {
		RAMCommunity community = new RAMCommunity(this);
		community.setName(name);
		communities.put(name, community);
		return community;
	}

	/**
	 * Makes or updates the community, and then its home page viewlets.
	 */
	public void put(RAMCommunity community, IProgressMonitor monitor) {
		Community jaxb = new Community();
		jaxb.setName(community.getName());
		jaxb.setDescription(community.getDescription());
		// Id 0 means the community is not on the server yet. No identifier makes putOrPost post
		// it.
		String identifier = community.getId() == 0 ? null : Integer.toString(community.getId());
		jaxb.setIdentifier(identifier);
		Community stored = putOrPost(JAXBLinksUtil.COMMUNITIES_PATH, identifier, jaxb, Community.class);
		// The server's identifier must be a number. Setting the id makes the next put an update
		// and gives the viewlets their path.
		community.setId(Integer.parseInt(stored.getIdentifier()));
		// After the id is set, because the viewlets path holds it. Only viewlets that were read
		// are sent, since an unread list would replace the server's with an empty one.
		if (community.isViewletsRead()) {
			String path = JAXBLinksUtil.getCommunityAbout(community.getId()) + '/' + VIEWLETS + JSON;
			send(jsonRequest(new HttpPut(url(path)), new Gson().toJson(community.getHomepageViewlets())));
		}
	}

	/**
	 * @return the relationship type with the name, or null
	 */
	public RAMRelationshipType getRelationshipType(String name) {
		if (!relationshipTypes.containsKey(name)) {
			List<RAMRelationshipType> list = getJson(RELATIONSHIP_TYPES_PATH + JSON,
					new TypeToken<List<RAMRelationshipType>>() {
					}.getType());
			RAMRelationshipType found = null;
			for (int i = 0; list != null && i < list.size(); i++) {
				if (name.equals(list.get(i).getName())) {
					found = list.get(i);
				}
			}
			relationshipTypes.put(name, found);
		}
		return relationshipTypes.get(name);
	}

	/**
	 * @return a new relationship type; it is made on the server when it is put
	 */
	public RAMRelationshipType createRelationshipType(String name, String reverseName) {
		RAMRelationshipType type = new RAMRelationshipType(name, reverseName);
		relationshipTypes.put(name, type);
		return type;
	}

	public void put(RAMRelationshipType type, IProgressMonitor monitor) {
		// The name is the key in the URL, so the same call makes or replaces the type of that
		// name.
		send(jsonRequest(new HttpPut(url(RELATIONSHIP_TYPES_PATH + '/' + JAXButil.urlEncode(type.getName()) + JSON)), new Gson().toJson(type)));
	}

	/**
	 * @param path the category's identifier, for example "Domain/Finance"
	 * @return the category, as a sub-category named by its identifier, or null
	 */
	public SubCategory getSubCategory(String path) {
		// A 404 gives null.
		Category category = getJson(JAXBLinksUtil.CATEGORIES_PATH + JAXButil.urlEncodePathSegments(path) + JSON, Category.class);
		if (category == null) {
			return null;
		}
		SubCategory subCategory = new SubCategory();
		// Falls back to the path asked for when the server gives no identifier.
		subCategory.setName(category.getIdentifier() == null ? path : category.getIdentifier());
		return subCategory;
	}

	// ---------------------------------------------------------------- conversions

	private String getAssetHref(RAMAsset asset) {
		return getAssetHref(asset.getIdentification().getGUID(), asset.getIdentification().getVersion());
	}

	private String getAssetHref(String guid, String version) {
		AssetID id = new AssetID();
		id.setGUID(guid);
		id.setVersion(version);
		return JAXBLinksUtil.getAssetHref(id);
	}

	private RAMCommunity toRAMCommunity(Community jaxb) {
		// A community already read or made in this session is reused, so its changes and those
		// seen through an asset are in one object.
		RAMCommunity community = communities.get(jaxb.getName());
		if (community == null) {
			community = new RAMCommunity(this);
			community.setName(jaxb.getName());
			community.setDescription(jaxb.getDescription());
			// The identifier must be numeric; parseInt throws otherwise.
			community.setId(Integer.parseInt(jaxb.getIdentifier()));
		}
		return community;
	}

	private RAMAsset toRAMAsset(Asset jaxb) {
		RAMAsset asset = new RAMAsset(this, false);
		asset.setIdentification(new AssetIdentification(jaxb.getId().getGUID(), jaxb.getId().getVersion()));
		asset.setName(JAXButil.toString(jaxb.getTitle()));
		asset.setShortDescription(JAXButil.toString(jaxb.getSubject()));
		asset.setDescription(JAXButil.toString(jaxb.getDescription()));
		Link<AssetType> type = jaxb.getType();
		// The type and community are built from their links' titles and hrefs, not read again from
		// the server.
		if (type != null && type.getHref() != null) {
			RAMAssetType assetType = new RAMAssetType();
			assetType.setName(JAXButil.toString(type.getTitle()));
			assetType.setURI(JAXBLinksUtil.getAssetTypeIdentifier(type.getHref()));
			asset.setAssetType(assetType);
		}
		Link<Community> community = jaxb.getCommunity();
		if (community != null && community.getHref() != null) {
			Community value = new Community();
			value.setName(JAXButil.toString(community.getTitle()));
			value.setIdentifier(JAXBLinksUtil.getCommunityIdentifier(community.getHref()));
			asset.setCommunity(toRAMCommunity(value));
		}
		for (Link tag : jaxb.getTags()) {
			asset.getTags().add(JAXButil.toString(tag.getTitle()));
		}
		for (Link<Category> category : jaxb.getCategories()) {
			asset.getCategories().add(JAXBLinksUtil.getCategoryIdentifier(category.getHref()));
		}
		for (RelationshipLink relationship : jaxb.getRelationships()) {
			RelatedAsset related = relationship.getRelationship();
			String typeName = JAXButil.toString(relationship.getTitle());
			asset.getRelationships().add(new RAMAsset.Relationship(related.getAssetId().getGUID(),
					related.getAssetId().getVersion(), related.getAssetName(), new RAMRelationshipType(typeName, null)));
		}
		for (AttributeValue value : jaxb.getAttributeValues()) {
			RAMAssetAttribute attribute = new RAMAssetAttribute();
			attribute.setName(value.getName());
			attribute.setValues(value.getValues().toArray(new String[0]));
			asset.getAssetAttributes().add(attribute);
		}
		// The cast holds because the RAMAsset constructor made the root a RAMFolderArtifact.
		RAMFolderArtifact root = (RAMFolderArtifact) asset.getArtifactsRoot();
		for (Link<Artifact> link : jaxb.getArtifacts()) {
			Artifact value = link.getValue();
			// A link without an embedded artifact gives its path and name only through its href.
			String path = value == null ? JAXBLinksUtil.getArtifactPath(link.getHref()) : value.getPath();
			String name = value == null ? JAXBLinksUtil.getArtifactName(link.getHref()) : value.getName();
			com.ibm.ram.common.data.Artifact artifact;
			if (value != null && value.getType() == ArtifactType.FOLDER) {
				// An earlier child's addArtifact may already have made the folder on its way, for
				// example "docs" for "docs/a.txt". It is not added twice.
				if (root.getChild((path == null ? "" : path + '/') + name) != null) { //$NON-NLS-1$
					continue;
				}
				artifact = new RAMFolderArtifact();
			} else if (value != null && value.getType() == ArtifactType.URL) {
				// The URL is the reference's value, or the content when there is no reference.
				String url = value.getReference() != null ? value.getReference().getValue() : value.getContent();
				artifact = new RAMURLArtifact(asset, name, url);
			} else {
				// Anything not a folder or URL is a stored file, including a link without an
				// embedded artifact.
				artifact = new RAMArtifact(asset);
				artifact.setType("file"); //$NON-NLS-1$
			}
			artifact.setName(name);
			if (value != null) {
				artifact.setLabel(value.getLabel());
				artifact.setMimeType(value.getMimeType());
				artifact.setSize(value.getSize());
				if (value.getLastModified() != null) {
					artifact.setCreationDate(JAXButil.getDate(value.getLastModified()).getTime());
				}
			}
			// addArtifact gives the artifact its folder path ending in '/', for example "docs/"
			// from the path "docs".
			root.addArtifact(path, artifact);
		}
		return asset;
	}

	/**
	 * @param uploads gets the files to upload, by artifact path and name
	 */
	private Asset toJaxbAsset(RAMAsset asset, Map<String, File> uploads) throws IOException {
		Asset jaxb = new Asset();
		AssetID id = new AssetID();
		id.setGUID(asset.getIdentification().getGUID());
		id.setVersion(asset.getIdentification().getVersion());
		jaxb.setId(id);
		jaxb.setTitle(JAXButil.getSimpleLiteral(asset.getName()));
		if (asset.getShortDescription() != null) {
			jaxb.setSubject(JAXButil.getSimpleLiteral(asset.getShortDescription()));
		}
		if (asset.getDescription() != null) {
			jaxb.setDescription(JAXButil.getSimpleLiteral(asset.getDescription()));
		}
		if (asset.getAssetType() != null) {
			AssetType type = new AssetType();
			type.setName(asset.getAssetType().getName());
			type.setIdentifier(asset.getAssetType().getURI());
			jaxb.setType(JAXBLinksUtil.getLink(type));
		}
		if (asset.getCommunity() != null) {
			Community community = new Community();
			community.setName(asset.getCommunity().getName());
			community.setIdentifier(Integer.toString(asset.getCommunity().getId()));
			jaxb.setCommunity(JAXBLinksUtil.getLink(community));
		}
		RAMAction action = asset.getAction();
		// UPDATE, UPDATE_DRAFT and DELETE have no href, so no action link is sent for them.
		if (action != null && action.getHref() != null) {
			Action value = new Action();
			value.setName(action.getName());
			value.setIdentifier(action.getIdentifier());
			jaxb.setAction(JAXBLinksUtil.getLink(action.getName(), action.getHref(), value));
		}
		for (String tag : asset.getTags()) {
			jaxb.getTags().add(JAXBLinksUtil.getLink(tag, null));
		}
		for (String category : asset.getCategories()) {
			Category value = new Category();
			value.setIdentifier(category);
			// The identifier also serves as the display path.
			value.setDisplayPath(category);
			jaxb.getCategories().add(JAXBLinksUtil.getLink(value));
		}
		for (RAMAsset.Relationship relationship : asset.getRelationships()) {
			RelationshipLink link = new RelationshipLink();
			link.setTitle(JAXButil.getSimpleLiteral(relationship.getType().getName()));
			RelatedAsset related = new RelatedAsset();
			AssetID relatedId = new AssetID();
			relatedId.setGUID(relationship.getGuid());
			relatedId.setVersion(relationship.getVersion());
			related.setAssetId(relatedId);
			related.setAssetName(relationship.getAssetName());
			link.setRelationship(related);
			link.setHref(JAXBLinksUtil.getAssetHref(relatedId));
			jaxb.getRelationships().add(link);
		}
		for (RAMAssetAttribute attribute : asset.getAssetAttributes()) {
			AttributeValue value = new AttributeValue();
			value.setName(attribute.getName());
			for (int i = 0; i < attribute.getValues().length; i++) {
				value.getValues().add(attribute.getValues()[i]);
			}
			jaxb.getAttributeValues().add(value);
		}
		Link<Asset> assetLink = JAXBLinksUtil.getLink(jaxb);
		// The root's children are sent with the path "", and deeper ones with "a/", "a/b/" and so
		// on.
		addArtifacts(asset, asset.getArtifactsRoot(), "", assetLink, jaxb.getArtifacts(), uploads); //$NON-NLS-1$
		return jaxb;
	}

	/**
	 * Adds the folder's artifacts (at the path "" or "a/b/") to the list, and a file to upload for
	 * each content that is not the asset's own stored content.
	 */
	private void addArtifacts(RAMAsset asset, FolderArtifact folder, String path, Link<Asset> assetLink,
			List<Link<Artifact>> links, Map<String, File> uploads) throws IOException {
		com.ibm.ram.common.data.Artifact[] children = folder.getChildren();
		for (int i = 0; i < children.length; i++) {
			com.ibm.ram.common.data.Artifact child = children[i];
			// Each child's path is reset to the path it is sent under, so local paths match the
			// server's after the put.
			child.setPath(path);
			Artifact value = new Artifact();
			value.setName(child.getName());
			// The server's path has no trailing slash: "a/b/" is sent as "a/b", and the root as
			// "".
			value.setPath(path.endsWith("/") ? path.substring(0, path.length() - 1) : path); //$NON-NLS-1$
			value.setLabel(child.getLabel());
			value.setMimeType(child.getMimeType());
			value.setSize(child.getSize());
			if (child.getReference() != null) {
				ArtifactReference reference = new ArtifactReference();
				reference.setKind(child.getReference().getKind());
				reference.setValue(child.getReference().getValue());
				reference.setDescription(child.getReference().getDescription());
				value.setReference(reference);
			}
			Link<Artifact> link = JAXBLinksUtil.getArtifactDetailLink(assetLink, value);
			// A folder's link goes before those of its children, and its children follow with the
			// path extended by its name.
			if (child instanceof FolderArtifact) {
				value.setType(ArtifactType.FOLDER);
				value.setContent(null);
				links.add(link);
				addArtifacts(asset, (FolderArtifact) child, path + child.getName() + '/', assetLink, links, uploads);
				continue;
			}
			if (child instanceof RAMURLArtifact) {
				value.setType(ArtifactType.URL);
				value.setContent(((RAMURLArtifact) child).getURL());
				// A URL artifact with no reference gets a "url" reference to its address.
				if (value.getReference() == null) {
					ArtifactReference reference = new ArtifactReference();
					reference.setKind("url"); //$NON-NLS-1$
					reference.setValue(((RAMURLArtifact) child).getURL());
					value.setReference(reference);
				}
				links.add(link);
				continue;
			}
			value.setType(ArtifactType.FILE);
			File file = null;
			// A local file is uploaded from where it lies on the disk.
			if (child instanceof LocalFileArtifact) {
				file = ((LocalFileArtifact) child).getFile();
			} else if (child instanceof RAMArtifact && (asset.isNewAsset() || ((RAMArtifact) child).getAsset() != asset)) {
				// the stored content of another asset (the one copied): uploaded again
				file = File.createTempFile("ram", null); //$NON-NLS-1$
				// The temporary file is removed when the JVM exits, not after the upload.
				file.deleteOnExit();
				UtilitiesCommon.copyStreams(((RAMArtifact) child).downloadContents(), new FileOutputStream(file), null, true, true);
			}
			// A stored artifact of this asset, once put, gets no file. Only its link is sent and
			// the server keeps its content.
			if (file != null) {
				// Keyed by path and name, for example "docs/a.txt". The same key builds the draft
				// artifact URL.
				uploads.put(path + child.getName(), file);
			}
			links.add(link);
		}
	}

	private StateHistory toJaxbStateHistory(RAMStateHistory history) {
		StateHistory jaxb = new StateHistory();
		for (RAMVote vote : history.getVotes()) {
			Vote value = new Vote();
			VoteChoice choice = new VoteChoice();
			choice.setValue(vote.getVoteChoice());
			value.setChoice(choice);
			// A vote without a comment sends only its choice.
			if (vote.getComment() != null) {
				Comment comment = new Comment();
				comment.setBody(vote.getComment());
				value.setComment(JAXBLinksUtil.getLink(null, null, comment));
			}
			jaxb.getVotes().add(value);
		}
		for (RAMComment comment : history.getComments()) {
			Comment value = new Comment();
			value.setBody(comment.getBody());
			jaxb.getComments().add(JAXBLinksUtil.getLink(null, null, value));
		}
		return jaxb;
	}

	// ---------------------------------------------------------------- HTTP

	/**
	 * @param itemPath the path of the collection's items, for example "internal/types/"
	 * @return the path of the collection in JSON, for example "internal/types.json"
	 */
	private String collection(String itemPath) {
		// The item path must end with '/', which is dropped before the extension is added.
		return itemPath.substring(0, itemPath.length() - 1) + JSON;
	}

	private String url(String path) {
		return serverURL + '/' + path;
	}

	/**
	 * Signs the user in once: opens a session with a page, then asks the protected sign-in page
	 * with the user's name and password.
	 */
	private void signIn() {
		if (signedIn) {
			return;
		}
		// Set before the requests so that sign-in is tried only once. It is reset on failure so
		// the next request tries again.
		signedIn = true;
		try {
			// The first GET opens a server session, and the sign-in request then carries its
			// cookie.
			consume(client.execute(new HttpGet(url("home.faces")))); //$NON-NLS-1$
			HttpGet login = new HttpGet(url("secure/loginProxy.faces?origin=/home.faces")); //$NON-NLS-1$
			HttpResponse response = client.execute(authorize(login));
			// Consumed so the connection can be reused; the status is still read afterwards.
			consume(response);
			if (response.getStatusLine().getStatusCode() >= 400) {
				signedIn = false;
				throw new RAMRuntimeException("Could not sign in to " + serverURL + " as " + userId + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ response.getStatusLine(), true);
			}
		} catch (IOException e) {
			signedIn = false;
			throw new RAMRuntimeException("Could not reach " + serverURL + ": " + e, true); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private HttpRequestBase authorize(HttpRequestBase request) {
		// Without a user id no Authorization header is sent.
		if (userId != null) {
			try {
				// "user:password" in UTF-8, Base64-encoded, with a null password counted as empty.
				// For example "user:pw" gives "dXNlcjpwdw==".
				String token = javax.xml.bind.DatatypeConverter.printBase64Binary((userId + ':' + (password == null ? "" : password)).getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				// The header goes with every request, not only the sign-in.
				request.setHeader("Authorization", "Basic " + token); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (UnsupportedEncodingException e) {
				throw new RAMRuntimeException(e);
			}
		}
		return request;
	}

	private <R extends HttpEntityEnclosingRequestBase> R jsonRequest(R request, String json) {
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return request;
	}

	/**
	 * @return the resource read as JSON, or null if there is none (404)
	 * @throws RAMRuntimeException if the server answers with another error
	 */
	private <T> T getJson(String path, Type type) {
		HttpGet get = new HttpGet(url(path));
		get.setHeader(RestUrls.HEADER_ACCEPT, RestUrls.MIME_TYPE_JSON);
		String body = send(get);
		// null means 404. An empty body also gives null from Gson.
		if (body == null) {
			return null;
		}
		return gson.<T> fromJson(body, type);
	}

	/**
	 * Makes (POST to the collection) or updates (PUT to the item) a resource.
	 * 
	 * @return the resource as the server stored it, or the one sent if the server answers with
	 *         no body
	 */
	private <T> T putOrPost(String collectionPath, String identifier, T value, Class<T> type) {
		HttpEntityEnclosingRequestBase request;
		// A null identifier makes the resource with a POST to the collection. Otherwise a PUT to
		// the item updates it.
		if (identifier == null) {
			request = new HttpPost(url(collection(collectionPath)));
		} else {
			request = new HttpPut(url(collectionPath + JAXButil.urlEncodePathSegments(identifier) + JSON));
		}
		String body = send(jsonRequest(request, gson.toJson(value)));
		// An answer with no body returns the value that was sent.
		if (body == null || body.trim().length() == 0) {
			return value;
		}
		return gson.fromJson(body, type);
	}

	/**
	 * @return the body of the answer, or null for 404 to a GET
	 * @throws RAMRuntimeException for other errors
	 */
	private String send(HttpRequestBase request) {
		return send(request, null);
	}

	/**
	 * @param header the header of the answer to return instead of its body, or null
	 * @return the body (or the header) of the answer, or null for 404 to a GET
	 * @throws RAMRuntimeException for other errors
	 */
	private String send(HttpRequestBase request, String header) {
		// Signs in before the first request; later calls return at once.
		signIn();
		try {
			HttpResponse response = client.execute(authorize(request));
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status checks so that an error message can include it.
			String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
			if (logger.isDebugEnabled()) {
				logger.debug(request.getMethod() + ' ' + request.getURI() + " -> " + status); //$NON-NLS-1$
			}
			// Only a GET's 404 means "none". A 404 to PUT, POST or DELETE is an error.
			if (status == 404 && request instanceof HttpGet) {
				return null;
			}
			// Redirects count as errors too.
			if (status >= 300) {
				throw new RAMRuntimeException(request.getMethod() + ' ' + request.getURI() + ": " //$NON-NLS-1$
						+ response.getStatusLine() + (body == null ? "" : "\n" + body), true); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Used for the transaction id, which the server gives in a header.
			if (header != null) {
				Header value = response.getFirstHeader(header);
				return value == null ? null : value.getValue();
			}
			return body;
		} catch (IOException e) {
			throw new RAMRuntimeException(request.getMethod() + ' ' + request.getURI() + ": " + e, true); //$NON-NLS-1$
		} finally {
			// The body has been read by now, so the connection can always be released.
			request.releaseConnection();
		}
	}

	/**
	 * @return the content at the path
	 * @throws RAMRuntimeException if it cannot be read
	 */
	private InputStream download(String path) {
		signIn();
		HttpGet get = new HttpGet(url(path));
		get.setHeader(RestUrls.HEADER_ACCEPT, "application/octet-stream"); //$NON-NLS-1$
		try {
			HttpResponse response = client.execute(authorize(get));
			// Any status from 300 on is an error. The body is consumed first so the connection is
			// freed before throwing.
			if (response.getStatusLine().getStatusCode() >= 300) {
				consume(response);
				throw new RAMRuntimeException("GET " + get.getURI() + ": " + response.getStatusLine(), true); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The connection stays in use until the caller closes this stream.
			return response.getEntity().getContent();
		} catch (IOException e) {
			throw new RAMRuntimeException("GET " + get.getURI() + ": " + e, true); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void consume(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// Reads the body to its end so the connection can be reused; a response with no entity is
		// allowed.
		EntityUtils.consume(entity);
	}
}
