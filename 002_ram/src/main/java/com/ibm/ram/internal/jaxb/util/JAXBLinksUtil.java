/*
 * Builds and parses the relative hrefs that name repository resources such as assets, artifacts,
 * communities, lifecycles, workflows, states, actions, categories, users and policies, and wraps
 * them in Link objects that carry a title, a rel, an optional image and an optional resolved
 * value. Most typed getLink overloads join a fixed path prefix to URL-encoded identifiers, often
 * write that href back onto the object passed in, and end in the five-argument getLink(title, ref,
 * rel, imgRef, value). The matching get...Identifier methods reverse this: they strip the prefix,
 * drop a trailing .xml, .json or .wml through removeExtension, and URL-decode what remains. When a
 * Link already holds its value, the identifier lookups read from that value rather than parsing
 * the href. normalizeLinks and denormalizeLinks move hrefs between absolute form under a base URI
 * and the relative form the builders produce.
 */
package com.ibm.ram.internal.jaxb.util;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.data.FolderArtifact;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.LifecycleUtilities;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactReference;
import com.ibm.ram.internal.jaxb.ArtifactType;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.CategorySchema;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.Policy;
import com.ibm.ram.internal.jaxb.PolicyConfiguration;
import com.ibm.ram.internal.jaxb.PolicyGovernor;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.Repository;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.UserGroup;
import com.ibm.ram.internal.jaxb.Workflow;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.melmezo.asset.internal.Relation;
import org.melmezo.asset.internal.Resource;
import org.melmezo.asset.internal.ResourceRef;

/**
 * Holds only static helpers and no per-instance state. The public static path prefixes declared
 * below are shared by the builders and the parsers, so a builder and its parser only agree while
 * both use the same prefix value.
 */
public class JAXBLinksUtil {
	/**
	 * Uses rel "related" and leaves both image and value null. The raw Link return type lets the
	 * result be assigned to any Link<T>.
	 */
	public static Link getLink(String title, String ref) {
		return getLink(title, ref, "related", null, null);
	}

	/**
	 * Only the href is known here, so the link gets the fixed title "Unnamed Link" and rel
	 * "related".
	 */
	public static Link getLink(String href) {
		return getLink("Unnamed Link", href, "related", null, null);
	}

	/**
	 * Same as the href-only form, but it stores a value so the link is already resolved.
	 */
	public static <T> Link<T> getLink(String href, T value) {
		return getLink("Unnamed Link", href, "related", value);
	}

	/**
	 * Lets the caller choose rel while image and value stay null.
	 */
	public static Link getLink(String title, String ref, String rel) {
		return getLink(title, ref, rel, null, null);
	}

	/**
	 * Passes a null image and keeps the given rel and value.
	 */
	public static <T> Link<T> getLink(String title, String ref, String rel, T value) {
		return getLink(title, ref, rel, null, value);
	}

	/**
	 * Several callers in this class pass a cast null, such as (List<Asset>) null, to select this
	 * overload and fix the link's type parameter without supplying a value.
	 */
	public static <T> Link<T> getLink(String title, String ref, T value) {
		return getLink(title, ref, "related", null, value);
	}

	/**
	 * Every path through the other link factories ends here, except the Resource and ResourceRef
	 * converters. A null title becomes the literal "Unknown", so the link always has a title. The
	 * href, value, image and rel are stored exactly as given, nulls included.
	 */
	public static <T> Link<T> getLink(String title, String ref, String rel, String imgRef, T value) {
		Link<T> link = new Link<T>();
		if (title != null) {
			link.setTitle(JAXButil.getSimpleLiteral(title));
		} else {
			link.setTitle(JAXButil.getSimpleLiteral("Unknown"));
		}
		link.setHref(ref);
		link.setValue(value);
		link.setImage(imgRef);
		link.setRel(rel);
		return link;
	}

	/**
	 * Copies the community's numeric id into both dbid and identifier. The identifier holds the
	 * decimal text, so id 42 gives identifier "42" and, through getLink(Community), the href
	 * "internal/communities/42". lastModified is stamped with the current time.
	 */
	public static Link<Community> getLink(CommunityInformation community) {
		Community jaxbCommunity = new Community();
		jaxbCommunity.setDbid(community.getId());
		jaxbCommunity.setDescription(community.getDescription());
		jaxbCommunity.setIdentifier(Integer.toString(community.getId()));
		jaxbCommunity.setLastModified(JAXButil.getXMLCalendar(new Date()));
		jaxbCommunity.setName(community.getName());
		return getLink(jaxbCommunity);
	}

	public static <T extends StateHistory> Link<T> getLink(T history) {
		// Builds the asset href without its extension, then "/stateHistories/", then the history
		// identifier, which is not passed through urlEncode here. For example, asset href
		// "internal/assets/G/1.xml" with identifier "7" gives
		// "internal/assets/G/1/stateHistories/7". The history's own asset link must already be
		// set.
		String href = new StringBuilder(String.valueOf(removeExtension(history.getAsset().getHref()))).append("/").append("stateHistories").append("/").append(history.getIdentifier()).toString();
		history.setHref(href);
		// The title embeds the string form of the start date.
		return getLink("State History " + history.getStartDate(), href, history);
	}

	/**
	 * Creates a URL based on a base URL and a resource path.
	 * The resourcePath is expected to be cleansed and the segments are escaped
	 * 
	 * @param baseURL
	 * @param filePart
	 * @return
	 */
	public static String createURL(String baseURL, String filePart) {
		// Encodes the file part before resolving it against the base.
		return createURL(baseURL, filePart, false);
	}

	/**
	 * Creates a URL based on a base URL and a resource path.
	 * The resourcePath is expected to be cleansed and the segments are escaped
	 * 
	 * @param baseURL
	 * @param filePart
	 * @param skipFileEncode if <code>true</code>, file part is not to be encoded
	 * @return
	 */
	public static String createURL(String baseURL, String filePart, boolean skipFileEncode) {
		String url = null;
		try {
			// Guarantees a trailing slash, so that "index" is appended as a new last segment of
			// the base path instead of being glued onto its final name.
			if(!baseURL.endsWith("/")) {
				baseURL = new StringBuilder(String.valueOf(baseURL)).append("/").toString();
			}
			// Tack on the index file
			baseURL = new StringBuilder(String.valueOf(baseURL)).append("index").toString();
			
			// A leading slash would make URI.resolve treat the part as an absolute path from the
			// host root and drop the base path, so the slash is removed first.
			if(filePart.startsWith("/")) {
				filePart = filePart.substring(1);
			}
			
			// encode file part
			if (!skipFileEncode) {
			    // Encoding runs after the leading slash is removed and before the trailing slash
			    // is trimmed, so both slash checks see unencoded separators.
			    filePart = JAXButil.urlEncodePathSegments(filePart);
            }
			
			// A trailing slash is dropped, so the result never ends in "/" even when the input
			// did.
			if(filePart.endsWith("/")) {
				filePart = filePart.substring(0, filePart.length()-1);
			}
			
			URI base = new URI(baseURL);
			url = base.resolve(filePart).toString();
		} catch (Exception e) {
			e.printStackTrace();
			url = new StringBuilder(String.valueOf(baseURL)).append(filePart).toString();
		}
		
		return url;
	}

    /**
     * Lowercases the id and removes all whitespace and curly braces, so "{AB 12}" becomes "ab12".
     * It is used to turn a generated unique id into a path-friendly identifier.
     */
    private static String cleanIdentifier(String id) {
		id = id.toLowerCase();
		id = id.replaceAll("\\s|\\{|\\}","");
	    return id;
    }
    
	/**
	 * Mutates policyConfig: it assigns a generated identifier when the current one is empty,
	 * points it at its state configuration, and sets its href. The href is the state configuration
	 * href without its extension, then "/policyConfigurations/", then the encoded id.
	 * policyConfig.getPolicy() must be non-null because its title feeds the link name.
	 */
	public static Link<PolicyConfiguration> getPolicyConfigurationLink(Link<StateConfiguration> stateConfig, PolicyConfiguration policyConfig) {
    	
    	String id = policyConfig.getIdentifier();
		if(JAXButil.isEmptyString(id)){
			id = cleanIdentifier(UniqueIDGenerator.getUniqueID());
			policyConfig.setIdentifier(id);
		}

		//Link the policy configuration to its state configuration
		policyConfig.setStateConfiguration(stateConfig);
		
		String href = new StringBuilder(String.valueOf(removeExtension(stateConfig.getHref()))).append("/").append("policyConfigurations").append("/").append(JAXButil.urlEncode(id)).toString();
		policyConfig.setHref(href);
		String name = new StringBuilder("Policy Configuration : ").append(JAXButil.toString(policyConfig.getPolicy().getTitle())).toString();
		return getLink(name, href, policyConfig);
    }
	
	/**
	 * Builds the collection href "<asset href without extension>/stateHistories". The value is
	 * left null for the caller to resolve.
	 */
	public static Link<List<StateHistory>> getStateHistoriesLink(Link<Asset> asset) {
		String href = new StringBuilder(String.valueOf(removeExtension(asset.getHref()))).append("/").append("stateHistories").toString();
		return getLink("State Histories", href, (List<StateHistory>) null);
	}

    /**
     * Unlike getLink(StateHistory), this method URL-encodes the identifier before appending it.
     */
    public static Link<StateHistory> getStateHistoryLink(Link<Asset> asset, String identifier) {
		String href = new StringBuilder(String.valueOf(removeExtension(asset.getHref()))).append("/").append("stateHistories").append("/").append(JAXButil.urlEncode(identifier)).toString();
		return getLink("State History " + identifier, href, (StateHistory) null);
	}

	/**
	 * Uses the literal segment "current" in place of a history identifier.
	 */
	public static Link<StateHistory> getCurrentStateHistoryLink(Link<Asset> asset) {
		String href = new StringBuilder(String.valueOf(removeExtension(asset.getHref()))).append("/").append("stateHistories").append("/").append("current").toString();
		return getLink("Current Review History", href, (StateHistory) null);
	}

	/**
	 * Prefix shared by the community builders and by both getCommunityIdentifier and
	 * getLifecycleIdentifier, which test for it or cut it off by its length.
	 */
	public static String COMMUNITIES_PATH = "internal/communities/";

	/**
	 * Writes the built href back onto the community before wrapping it, so the value and the link
	 * agree.
	 */
	public static Link<Community> getLink(Community community) {
		String href = new StringBuilder(String.valueOf(COMMUNITIES_PATH)).append(JAXButil.urlEncode(community.getIdentifier())).toString();
		community.setHref(href);
		return getLink(community.getName(), href, community);
	}
	
	/**
	 * An int needs no encoding, so the id is appended as is. For example, 42 gives
	 * "internal/communities/42".
	 */
	public static String getCommunityAbout(int communityId) {
		StringBuffer href = new StringBuffer(COMMUNITIES_PATH).append(communityId);
		return href.toString();
	}

	/**
	 * Unlike the other parsers, this one does not test the prefix; it drops the first
	 * COMMUNITIES_PATH.length() characters unconditionally, so the href must start with that
	 * prefix. For example, "internal/communities/42/lifecycles/x.xml" becomes
	 * "42/lifecycles/x.xml" and is then cut at the first slash to "42".
	 */
	public static String getCommunityIdentifier(String href) {
		String ret = href;
		if(href != null) {
			ret = href.substring(COMMUNITIES_PATH.length());
			int sndx;
			if((sndx = ret.indexOf("/")) != -1) {
				ret = ret.substring(0, sndx);
			}
			// The extension is removed only after cutting, which covers a bare href such as
			// "internal/communities/42.json".
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	/**
	 * A resolved value is preferred; otherwise the identifier is parsed from the href, which must
	 * start with COMMUNITIES_PATH.
	 */
	public static String getCommunityIdentifier(Link<Community> community) {
		String id = null;
		if(community.isValueSet()) {
			id = community.getValue().getIdentifier();
		}
		else {
			id = getCommunityIdentifier(community.getHref());
		}
		return id;
	}

	public static Link<Artifact> getLink(Link<Asset> assetRef, Artifact artifact) {
		
		// The identifier is the artifact's path plus its name, appended without encoding. The
		// artifact detail builders further down encode each segment instead.
		String id = getArtifactIdentifier(artifact);
		String href = new StringBuilder(String.valueOf(removeExtension(assetRef.getHref()))).append("/").append("artifactDetails").append("/").append(id).toString();		
		artifact.setHref(href);
		return getLink(getArtifactLinkTitle(artifact), href, artifact);
	}

	/**
	 * For example, path "docs" and name "a.txt" give "docs/a.txt", and an empty path gives just
	 * the name.
	 */
	public static String getArtifactIdentifier(Artifact artifact) {
		return getPath(artifact) + artifact.getName();
	}

	private static String getPath(Artifact artifact) {
		// Returns "" for an empty path and otherwise ensures exactly one trailing slash is
		// present. "docs" becomes "docs/", and "docs/" is left unchanged.
		return JAXButil.isEmptyString(artifact.getPath()) ? "" : (artifact.getPath().endsWith("/") ? artifact.getPath() : new StringBuilder(String.valueOf(artifact.getPath())).append("/").toString());
	}

	/**
	 * For a non-null name this produces the same text as getArtifactIdentifier(Artifact); it is
	 * used as the display title.
	 */
	public static String getArtifactLinkTitle(Artifact artifact) {
		String path = getPath(artifact);
		return JAXButil.isEmptyString(path) ? artifact.getName() : new StringBuilder(String.valueOf(path)).append(artifact.getName()).toString();
	}

	public static String getArtifactIdentifier(Link<Artifact> artifactRef) {
		// A resolved artifact is preferred over parsing the href.
		if(artifactRef.isValueSet()) {
			return getArtifactIdentifier(artifactRef.getValue());
		}
		else {
			return getArtifactIdentifier(artifactRef.getHref());
		}
	}

	/**
	 * Finds which of the three markers "artifacts/", "artifactDetails/" and "artifactContents/"
	 * starts earliest in the href and returns everything after it. None of the markers is a prefix
	 * of another, so when two are present they cannot start at the same index.
	 */
	public static String getArtifactIdentifier(String href) {
		String ret = href;
		String artifactDetailsPath = "artifactDetails/";
		String artifactsPath = "artifacts/";
		String artifactsContentsPath = "artifactContents/";
		if(href != null){
			int artMatch = href.indexOf(artifactsPath);
			int artDetailsMatch = href.indexOf(artifactDetailsPath);
			int artifactsContentsMatch = href.indexOf(artifactsContentsPath);
			
			// Without any marker, the whole href is kept and only path-decoded.
			if(artMatch != -1 || artDetailsMatch != -1 || artifactsContentsMatch != -1) {
				String firstMatch = null;
				
				// Each index is -1 when its marker is absent. The six explicit cases below cover
				// one or two markers present and pick the present marker with the smallest index.
				if(artifactsContentsMatch != -1 && artDetailsMatch == -1 && artMatch == -1){
					firstMatch = artifactsContentsPath;
				}
				else if(artifactsContentsMatch == -1 && artDetailsMatch != -1 && artMatch == -1){
					firstMatch = artifactDetailsPath;
				}
				else if(artifactsContentsMatch == -1 && artDetailsMatch == -1 && artMatch != -1){
					firstMatch = artifactsPath;
				}
				else if(artifactsContentsMatch != -1 && artDetailsMatch != -1 && artMatch == -1){
					firstMatch = artifactsContentsMatch < artDetailsMatch ? artifactsContentsPath : artifactDetailsPath;
				}
				else if(artifactsContentsMatch == -1 && artDetailsMatch != -1 && artMatch != -1){
					firstMatch = artMatch < artDetailsMatch ? artifactsPath : artifactDetailsPath;
				}
				else if(artifactsContentsMatch != -1 && artDetailsMatch == -1 && artMatch != -1){
					firstMatch = artifactsContentsMatch < artMatch ? artifactsContentsPath : artifactsPath;
				}
				else{
					// All three markers are present here. Because the indices are distinct,
					// artifacts/ is chosen once neither of the other two is the smallest.
					firstMatch = artifactsContentsMatch<artDetailsMatch && artifactsContentsMatch<artMatch ? artifactsContentsPath :
						artDetailsMatch<artifactsContentsMatch && artDetailsMatch<artMatch ? artifactDetailsPath :
						artifactsPath;
				}
				// Takes the text after the first occurrence of the chosen marker. For example,
				// "internal/assets/G/1/artifactDetails/docs/a.txt" gives "docs/a.txt".
				ret =  href.substring(href.indexOf(firstMatch) + firstMatch.length());
			}
		}
		
		if (ret != null) {
			// Decoding is done per path segment, so the slashes inside an artifact path survive as
			// separators.
			ret = JAXButil.urlDecodePathSegments(ret);
		}
		
		return ret;
	}
	
	/**
	 * Ge the Artifact's path based on it's identifier
	 * 
	 * @param href
	 * @return
	 */
	public static String getArtifactPath(String href) {
		// Returns the text before the last slash of the decoded identifier, so "docs/sub/a.txt"
		// gives "docs/sub". It returns "" when there is no slash or no identifier.
		String id = getArtifactIdentifier(href);
		if(id != null && id.contains("/")) {
			int lastIndex = id.lastIndexOf("/");
			return id.substring(0, lastIndex);
		}
		return "";
	}

	/**
	 * Ge the Artifact's name based on it's identifier
	 * 
	 * @param href
	 * @return
	 */
	public static String getArtifactName(String href) {
		// Returns the text after the last slash, so "docs/sub/a.txt" gives "a.txt". An identifier
		// without a slash is returned unchanged, null included.
		String id = getArtifactIdentifier(href);
		if(id != null && id.contains("/")) {
			int lastIndex = id.lastIndexOf("/");
			return id.substring(lastIndex+1);
		}
		return id;
	}

	public static Link<List<Artifact>> getArtifactsLinks(Link<Asset> assetRef) {
		// Builds the asset href without its extension followed by "/artifactDetails". The title is
		// the asset link's title followed by " Artifacts".
		String href = new StringBuilder(String.valueOf(removeExtension(assetRef.getHref()))).append("/").append("artifactDetails").toString();
		return getLink(new StringBuilder(String.valueOf(JAXButil.toString(assetRef.getTitle()))).append(" Artifacts").toString(), href, (List<Artifact>) null);
	}

	public static Link getAssetDownloadLink(Asset asset) {
		// Points at a faces page with the GUID and version passed as separately encoded query
		// parameters.
		String href = new StringBuilder("assetDetail/downloadRelated.faces?guid=").append(JAXButil.urlEncode(asset.getId().getGUID())).append("&v=").append(JAXButil.urlEncode(asset.getId().getVersion())).toString();
		return getLink(JAXButil.toString(asset.getTitle()), href);
	}

	/**
	 * Walks the whole artifact tree from the asset's root folder and collects one detail link per
	 * node.
	 */
	public static List<Link<Artifact>> getArtifactLinks(com.ibm.ram.common.data.Asset asset) {
		FolderArtifact root = asset.getArtifactsRoot();
		return getArtifactLinks(asset, root, new ArrayList<Link<Artifact>>());
	}

	public static Link<Asset> getAssetLink(AssetIdentification assetId) {
		// Builds a bare Asset that holds only the GUID and version; getLink(Asset) then gives it
		// the href "internal/assets/<guid>/<version>".
		Asset asset = new Asset();
		asset.setId(new AssetID());
		asset.getId().setGUID(assetId.getGUID());
		asset.getId().setVersion(assetId.getVersion());
		return getLink(asset);		
	}

	public static Link<Asset> getAssetLink(AssetID assetId) {
		Asset asset = new Asset();
		// Stores the given AssetID object itself on the new Asset.
		asset.setId(assetId);
		return getLink(asset);		
	}
	
	public static Link<Asset> getOSLCAssetLink(AssetIdentification assetId) {
		// Goes through getOSLCLink, so it throws RAMRuntimeException when the GUID or the version
		// is null.
		Asset asset = new Asset();
		asset.setId(new AssetID());
		asset.getId().setGUID(assetId.getGUID());
		asset.getId().setVersion(assetId.getVersion());
		return getOSLCLink(asset);		
	}

	public static Link<List<Asset>> getAssetsLink() {
		// Collection href with no trailing slash.
		String filePart = "internal/assets";
		return getLink("Assets", filePart, (List<Asset>) null);
	}
	
	public static String getOSLCAssetURL(AssetID assetId) {
		
		// Both parts are checked before encoding, so a missing part is reported by name instead of
		// producing a partial URL.
		if(assetId.getGUID() == null){
			throw new RAMRuntimeException("Could not create Asset URL : GUID is null");
		}
		if(assetId.getVersion() == null){
			throw new RAMRuntimeException("Could not create Asset URL : Version is null");
		}
		
		// For example, GUID "G" and version "1.0" give "oslc/assets/G/1.0".
		return new StringBuilder("oslc/assets/")
							.append(JAXButil.urlEncode(assetId.getGUID()))
							.append("/")
							.append(JAXButil.urlEncode(assetId.getVersion()))
							.toString();
		
	}
	
	/**
	 * Despite its name, this method builds through getLink(Asset), so the href has the
	 * internal/assets form rather than the oslc/assets form.
	 */
	public static Link<Asset> getOSLCAssetsLink(AssetIdentification assetId) {
		Asset asset = new Asset();
		asset.setId(new AssetID());
		asset.getId().setGUID(assetId.getGUID());
		asset.getId().setVersion(assetId.getVersion());
		return getLink(asset);		
	}
	
	public static String getURL(org.melmezo.asset.internal.Asset oslcAsset) {
		// Same URL shape as getOSLCAssetURL, built from the other asset type, with an extra check
		// that the id object itself is present.
		if(oslcAsset.getId() == null){
			throw new RAMRuntimeException("Could not create Asset URL : ID is null");
		}
		
		if(oslcAsset.getId().getGUID() == null){
			throw new RAMRuntimeException("Could not create Asset URL : GUID is null");
		}
		if(oslcAsset.getId().getVersion() == null){
			throw new RAMRuntimeException("Could not create Asset URL : Version is null");
		}
		
		return new StringBuilder("oslc/assets/")
							.append(JAXButil.urlEncode(oslcAsset.getId().getGUID()))
							.append("/")
							.append(JAXButil.urlEncode(oslcAsset.getId().getVersion()))
							.toString();
		
	}

	public static AssetID getAssetID(String oslcResourceURI) {
		String href = oslcResourceURI;
		// Drops the length of "oslc/assets/" without checking the prefix, then splits on "/". The
		// first two pieces are decoded into GUID and version and any further segments are ignored;
		// for example, "oslc/assets/G/1.0/artifacts/x" gives GUID "G" and version "1.0". Fewer
		// than two pieces throws ArrayIndexOutOfBoundsException.
		String identifier = href.substring(new String("oslc/assets/").length());
		String parts[] = identifier.split("/");
		AssetID id = new AssetID();
		id.setGUID(JAXButil.urlDecode(parts[0]));
		id.setVersion(JAXButil.urlDecode(parts[1]));
		return id;
	}

	/**
	 * Gets the URL for a RelationshipLink
	 * @param relLink
	 * @return
	 */
	public static String getRelationshipTypesURL(RelationshipLink relLink) {
		// The relationship link's title, encoded, is the last path segment.
		return new StringBuilder("internal/relationshipTypes/").append(JAXButil.urlEncode(JAXButil.toString(relLink.getTitle()))).toString();
	}
	

	/**
	 * Gets the ID for a Relationship type
	 * @param relation
	 * @return
	 */
	public static String getRelationshipTypeId(Relation relation) {
		String ret=null;
		// Returns null when the relation, its type or the type's resource is missing.
		if ((relation!=null) && (relation.getType()!=null)  && (relation.getType().getResource() != null))
		{
		  // Drops the prefix length without checking the prefix and without URL-decoding, so the
		  // id keeps whatever encoding the URL had.
		  ret=relation.getType().getResource().substring(new String("internal/relationshipTypes/").length());
		}
		return ret;
	}
	

	/**
	 * Gets the URL for an internal ArtifactDetails URL given the OSLC artifact href
	 * @param oslcArtifactHref
	 * @return
	 */
	public static String getInternalArtifactURL(String oslcArtifactHref) {
		
		// replaceFirst takes a regular expression, but these patterns contain no metacharacters,
		// so they match literally. Only the first occurrence changes, for example
		// "oslc/assets/G/1/artifacts/a.txt" becomes "internal/assets/G/1/artifactDetails/a.txt".
		String href = new String(oslcArtifactHref);
		href = href.replaceFirst("oslc/", "internal/");
		href = href.replaceFirst("/artifacts/", "/artifactDetails/");
		return href;
	}
	
	/**
	 * Gets the URL for an OSLC Artifact given the asset id and the OSLC artifact
	 * @param assetId
	 * @param oslcArtifact
	 * @return
	 */
	public static String getOSLCArtifactURL(AssetID assetId, org.melmezo.asset.internal.Artifact oslcArtifact) {
		
		// The artifact title is appended without encoding. getOSLCAssetURL throws when the asset
		// id lacks a GUID or a version.
		String href = new StringBuilder(String.valueOf(getOSLCAssetURL(assetId)))
							.append("/")
							.append("artifacts")
							.append("/")
							.append(oslcArtifact.getTitle())
							.toString();
		return href;
	}
	
	/**
	 * Gets the URL for an OSLC Artifact URL given an internal ArtifactDetails URL
	 * @param internalArtifactHref
	 * @return
	 */
	public static String getOSLCArtifactURL(String internalArtifactHref) {
			
			String href = new String(internalArtifactHref);
			// Reverses getInternalArtifactURL, so "internal/assets/G/1/artifactDetails/a.txt"
			// becomes "oslc/assets/G/1/artifacts/a.txt".
			href = href.replaceFirst("internal/", "oslc/");
			href = href.replaceFirst("/artifactDetails/", "/artifacts/");
			return href;
	}
	
	
	/**
	 * Gets the URL for an OSLC Artifact content URL given an internal ArtifactDetails URL
	 * @param internalArtifactHref
	 * @return
	 */
	public static String getOSLCArtifactContentURL(String internalArtifactHref) {
			
		String href = new String(internalArtifactHref);
		// Only the "internal/assets/" prefix is swapped, and the detail segment becomes
		// artifactContents. For example, "internal/assets/G/1/artifactDetails/a.txt" becomes
		// "oslc/assets/G/1/artifactContents/a.txt".
		href = href.replaceFirst("internal/assets/", "oslc/assets/");
		href = href.replaceFirst("/artifactDetails/", "/artifactContents/");

		return href;
	}
	        
	/**
	 * Returns null for a null link. Only the href, as about, and the title string are carried
	 * over; the value, rel and image are dropped.
	 */
	public static Resource getResource(Link link){
		if(link == null){
			return null;
		}
		
		Resource res = new Resource();
		
		res.setAbout(link.getHref());
		res.setTitle(JAXButil.toString(link.getTitle()));
		
		return res;
	}
	
	/**
	 * Same mapping as getResource, but the href goes to resource and the title string to value.
	 */
	public static ResourceRef getResourceRef(Link link){
		if(link == null){
			return null;
		}
		
		ResourceRef res = new ResourceRef();
		
		res.setResource(link.getHref());
		res.setValue(JAXButil.toString(link.getTitle()));
		
		return res;
	}
	
	public static ResourceRef getResourceRef(String href, String label){
		ResourceRef res = new ResourceRef();
		
		res.setResource(href);
		res.setValue(label);
		
		return res;
	}
	
	/**
	 * Returns null for null input. The resulting raw Link has no value, rel or image set.
	 */
	public static Link getLink(Resource resource) {
		if(resource == null){
			return null;
		}
		Link link = new Link();
		link.setHref(resource.getAbout());
		link.setTitle(JAXButil.getSimpleLiteral(resource.getTitle()));
		
		return link;		
	}
	
	public static Link getLink(ResourceRef resource) {
		if(resource == null){
			return null;
		}
		Link link = new Link();
		link.setHref(resource.getResource());
		link.setTitle(JAXButil.getSimpleLiteral(resource.getValue()));
		
		return link;		
	}

	public static List<Link<Artifact>> getArtifactLinks(com.ibm.ram.common.data.Asset asset, FolderArtifact root) {
		// Public entry that starts the recursive walk at a chosen folder with a fresh list.
		List<Link<Artifact>> ret = new ArrayList<Link<Artifact>>();
		return getArtifactLinks(asset, root, ret);
	}

	public static Link<List<Action>> getAvailableActionsLink(AssetIdentification assetId) {
		return getAvailableActionsLink(getAssetLink(assetId));
	}

	/**
	 * Appends "/availableActions" to the asset href after removing its extension. The returned
	 * link carries no value.
	 */
	public static Link<List<Action>> getAvailableActionsLink(Link<Asset> assetRef) {
		String href = assetRef.getHref();
		href = new StringBuilder(String.valueOf(removeExtension(href))).append("/").append("availableActions").toString();
		return getLink("Available Actions", href);
	}

	/**
	 * Prefix shared by getAssetHref, getLink(common Asset) and getAssetIdentifier.
	 */
	public static String ASSETS_PATH = "internal/assets/";
	/**
	 * Prefix shared by the draft builders and parsers, whose hrefs take the form
	 * <transId>/artifacts/<path>/<name> after it.
	 */
	public static final String DRAFT_ASSETS_PATH = "internal/drafts/assets/";

	/**
	 * Depth-first, pre-order walk. Each child's link is added before the links of that folder's
	 * descendants, and the same ret list is filled and returned.
	 */
	private static List<Link<Artifact>> getArtifactLinks(com.ibm.ram.common.data.Asset asset, FolderArtifact root, List<Link<Artifact>> ret) {
		com.ibm.ram.common.data.Artifact[] children = root.getChildren();
		// A null children array is treated as empty.
		for(int i = 0; (children != null) && (i < children.length); i++) {
			Artifact artifact = new Artifact();
			String path = children[i].getPath();
			// A leading slash is dropped so the stored paths are relative, which matches how
			// getPath joins a path and a name.
			if(path.startsWith("/")) {
				path = path.substring(1);
			}
			artifact.setPath(path);
			artifact.setLabel(children[i].getLabel());
			artifact.setMimeType(children[i].getMimeType());
			// The creation time, in milliseconds, is used as the last-modified stamp.
			artifact.setLastModified(JAXButil.getXMLCalendar(new Date(children[i].getCreationDate())));
			artifact.setSize(children[i].getSize());
			// Maps "folder" to FOLDER and "url" to URL; any other type string, including null,
			// becomes FILE.
			if("folder".equals(children[i].getType())) {
				artifact.setType(ArtifactType.FOLDER);
			}
			else if("url".equals(children[i].getType())) {
				artifact.setType(ArtifactType.URL);
			}
			else {
				artifact.setType(ArtifactType.FILE);
			}

            if (children[i].getReference() != null) {
                ArtifactReference ref = new ArtifactReference();
                ref.setDescription(children[i].getReference().getDescription());
                ref.setKind(children[i].getReference().getKind());
                ref.setValue(children[i].getReference().getValue());
                artifact.setReference(ref);
            }
            
			// The asset link carries no value and has href "internal/assets/<guid>/<version>". It
			// is rebuilt on each iteration.
			Link<Asset> assetRef = getLink(asset);
			// This call also sets the artifact's content URL and its detail href.
			Link artifactRef = getArtifactDetailLink(assetRef, artifact);
			ret.add(artifactRef);

			// Descent depends on the runtime class, not on the type string used above.
			if(children[i] instanceof FolderArtifact) {
				FolderArtifact fa = (FolderArtifact)children[i];
				getArtifactLinks(asset, fa, ret);
			}
		}
		return ret;
	}

	public static Link<Lifecycle> getCommunityLifecycleLink(Lifecycle lifecycle) {
		// Uses the community's href without removing an extension, unlike getLink(Link<Community>,
		// Lifecycle). lifecycle.getCommunity() must be non-null.
		String href = new StringBuilder(String.valueOf(lifecycle.getCommunity().getHref())).append("/").append("lifecycles").append("/").append(JAXButil.urlEncode(lifecycle.getIdentifier())).toString();
		lifecycle.setHref(href);
		return getLink(lifecycle.getName(), href, lifecycle);
	}

	public static String getLifecycleIdentifier(Link<Lifecycle> lifecycleRef) {
		// A resolved lifecycle is preferred over parsing the href.
		if(lifecycleRef.isValueSet()) {
			return ((Lifecycle)lifecycleRef.getValue()).getIdentifier();
		}
		else {
			return getLifecycleIdentifier(lifecycleRef.getHref());
		}
	}

	public static String getLifecycleIdentifier(String href) {
		String ret = href;
		// Only hrefs under COMMUNITIES_PATH are parsed; any other href, or null, is returned
		// unchanged and not decoded.
		if(href != null && href.startsWith(COMMUNITIES_PATH)) {
			String lifecyclesPath = "/lifecycles/";
			if(href != null) {
				// Takes the text after "/lifecycles/", so
				// "internal/communities/42/lifecycles/lc1.xml" becomes "lc1.xml" and then "lc1".
				// Without that marker, the whole href only has its extension removed and is
				// decoded.
				if(href.indexOf(lifecyclesPath) != -1) {
					ret = href.substring(href.indexOf(lifecyclesPath) + lifecyclesPath.length());
				}
				ret = removeExtension(ret);
				ret = JAXButil.urlDecode(ret);
			}
		}
		return ret;
	}

	public static Link<Lifecycle> getLink(Link<Community> communityRef, Lifecycle lifecyle) {
		// The lifecycle identifier is encoded and placed under the community href with its
		// extension removed.
		String href = new StringBuilder(String.valueOf(removeExtension(communityRef.getHref()))).append("/").append("lifecycles").append("/").append(JAXButil.urlEncode(lifecyle.getIdentifier())).toString();
		lifecyle.setHref(href);
		return getLink(lifecyle.getName(), href, lifecyle);
	}

	/**
	 * Returns a Link to a Lifecycle resource, but does not resolve the values
	 * of the Lifecycle
	 * @param communityRef
	 * @param lifecyleIdentifier
	 */
	public static Link<Lifecycle> getLifecycleLink(Link<Community> communityRef, String lifecyleIdentifier) {
		// The stub lifecycle holds only its identifier; its name, and so the link title, comes
		// from whatever a new Lifecycle reports.
		Lifecycle lifecycle = new Lifecycle();
		lifecycle.setIdentifier(lifecyleIdentifier);
		
		return getLink(communityRef,lifecycle);
	}
	
	public static Link<List<Lifecycle>> getLifecylesLink(Link<Community> communityRef) {
		// The link is titled with the community's title.
		String href = new StringBuilder(String.valueOf(removeExtension(communityRef.getHref()))).append("/").append("lifecycles").toString();
		return getLink(JAXButil.toString(communityRef.getTitle()), href, (List<Lifecycle>) null);
	}

	/**
	 * Get a link to all Lifecycles.
	 */
	public static Link getAssetLifecycles() {
		String filePart = "internal/lifecycles";
		// The (Object) null selects the three-argument value overload.
		return getLink("Lifecyles", filePart, (Object) null);
	}

	public static Link<Lifecycle> getLifecyleLink(Link<Asset> assetRef) {
		// The asset identifier is the "GUID/version" text taken from the href and still in encoded
		// form, so no further encoding is applied.
		String id = getAssetIdentifier(assetRef.getHref());
		String href = new StringBuilder("internal/lifecycles/").append(id).toString();
		return getLink("Lifecyles",href, (Lifecycle) null);
	}
	
	public static Link<Lifecycle> getLifecyleLink(AssetIdentification assetId){
		// Produces the same "internal/lifecycles/<guid>/<version>" shape, with each part encoded
		// here.
		String href = new StringBuilder("internal/lifecycles/")
							.append(JAXButil.urlEncode(assetId.getGUID()))
							.append("/")
							.append(JAXButil.urlEncode(assetId.getVersion()))
							.toString();
		return getLink("Lifecyles",href, (Lifecycle) null);
	}
	


	/*
	 * Returns the Asset identifier of an asset href.
	 *  
	 * @return An identifier in the format "GUID/version".
	 */
	public static String getAssetIdentifier(String href) {
		// For example, "internal/assets/G/1.0.xml" gives "G/1.0". The result is not decoded, and
		// an href without the prefix only has its extension removed.
		String ret = href;
		
		if(href != null){
			if(href.startsWith(ASSETS_PATH)) {
				ret = href.substring(ASSETS_PATH.length());
			}
			ret = removeExtension(ret);
		}
		return ret;
	}

	public static String getDraftAssetIdentifier(String href) {
		if (href != null) {			
			// When the prefix is absent, parsing starts at index 0.
			int aid = 0;
			if (href.startsWith(DRAFT_ASSETS_PATH)) {				
				aid = DRAFT_ASSETS_PATH.length();
			}

			int aidend;

			// The identifier ends at the first slash after the start. If there is no slash, it
			// ends at the first dot, which strips an extension such as ".xml".
			aidend = href.indexOf('/', aid);
			if (aidend == -1) {
				aidend = href.indexOf('.', aid);
			}
			if (aidend != -1) {				
				// For example, "internal/drafts/assets/tx1/artifacts/a.txt" and
				// "internal/drafts/assets/tx1.xml" both give "tx1".
				return JAXButil.urlDecode(href.substring(aid, aidend));
			} else {				
				return JAXButil.urlDecode(href.substring(aid));
			}
		}
		return null;
	}

	/**
	 * Null-safe wrapper over the href form.
	 */
	public static String getDraftAssetIdentifier(Link<Asset> link) {
		if (link == null)
			return null;

		return getDraftAssetIdentifier(link.getHref());
	}
	
	/**
	 * Null-safe wrapper; the href is parsed with the draft artifact layout.
	 */
	public static String[] getDraftArtifactIdentifiersFromInputInfo(Link<InputStreamInformation> link) {
		if (link == null)
			return null;

		return getDraftArtifactIdentifiers(link.getHref());
	}

	public static String[] getDraftArtifactIdentifiersFromInputStream(Link<InputStream> link) {
		if (link == null)
			return null;

		return getDraftArtifactIdentifiers(link.getHref());
	}
	
	/**
	 * Gets the Artifact information encoded in the given draft asset artifact link.  Will
	 * return an array as follows:
	 * 	[0] = transId
	 * 	[1] = artifact path 
	 * 	[2] = artifact file-name 
	 * @param href
	 */
	public static String[] getDraftArtifactIdentifiers(String href) {
		if (!JAXButil.isEmptyString(href)) {
			// For example, with "internal/drafts/assets/tx1/artifacts/docs/a.txt" the prefix
			// length 23 is the start. The first slash after it, at index 26, gives artTypendx 27;
			// the next slash, at 36, gives artndx 37; the last slash, at 41, gives fnndx 42. The
			// result is "tx1", "docs" and "a.txt".
			int aidndx = 0;
			if (href.startsWith(DRAFT_ASSETS_PATH)) {
				aidndx = DRAFT_ASSETS_PATH.length();
			}
			
			//First get the transaction id
			//-1 to get rid of the slash, +1 to get past the slash
			int artTypendx = href.indexOf('/',aidndx)+1;
			// indexOf returns -1 when the slash is missing, so after adding 1 a zero means the
			// href lacks the segment, and null is returned.
			if(artTypendx == 0){
				return null;
			}			
			//Skip the segment following the transaction id
			int artndx = href.indexOf('/',artTypendx)+1;
			if(artndx == 0){
				return null;
			}
			// When no folder lies between the artifacts segment and the file name, artndx equals
			// fnndx and the path comes back as "".
			int fnndx = href.lastIndexOf('/')+1;
			return new String[] { href.substring(aidndx,artTypendx-1),
					artndx == fnndx?"":JAXButil.urlDecodePathSegments(href.substring(artndx,fnndx-1)),
							JAXButil.urlDecode(href.substring(fnndx)) };
		}
		return null;
	}

	public static Link<Asset> getDraftAssetLink(Asset asset, String uniqueID) {
		// The id is encoded in the href, but the title shows it raw. The href is also written onto
		// the asset.
		String filePart = new StringBuilder(DRAFT_ASSETS_PATH).append(JAXButil.urlEncode(uniqueID)).toString();
		asset.setHref(filePart);
		return getLink("Draft Asset - " + uniqueID, filePart, asset);
	}
	
	public static Link<Asset> getDraftAssetLink(String uniqueID) {
		// Same href as the value-bearing overload, with nothing resolved.
		String filePart = new StringBuilder(DRAFT_ASSETS_PATH).append(JAXButil.urlEncode(uniqueID)).toString();
		return getLink("Draft Asset - " + uniqueID, filePart, (Asset) null);
	}

	public static Link<List<Asset>> getDraftAssetsLink() {
		// Removes the prefix's trailing slash, giving "internal/drafts/assets".
		String filePart = DRAFT_ASSETS_PATH.substring(0, DRAFT_ASSETS_PATH.length() - 1);
		return getLink("Draft Assets", filePart, (List<Asset>) null);
	}

	/*
		Description: generate the Artifact Local Path (href) with the base path as: internal/drafts/assets/ 
		@param transId, 
		@param artifactPath - path including the file-name
	*/
	public static String getDraftArtifactURL(String transId, String artifactPath) {
			// The artifact path is encoded segment by segment, so its slashes remain separators in
			// the layout that getDraftArtifactIdentifiers parses.
			return new StringBuilder(DRAFT_ASSETS_PATH).append(JAXButil.urlEncode(transId)).append("/").append("artifacts").append("/")
			.append(JAXButil.urlEncodePathSegments(artifactPath)).toString();
	}
	
	public static Link<InputStreamInformation> getDraftArtifactDownloadLink(Link<Asset> assetRef, Artifact artifact) {
		// Each non-empty path segment is encoded separately and followed by a slash, so leading,
		// doubled or trailing slashes in the path collapse away.
		String[] segments = getPath(artifact).split("/");
		StringBuilder path = new StringBuilder();
		for(String segment : segments) {
			if(!JAXButil.isEmptyString(segment)) {
				path.append(JAXButil.urlEncode(segment)).append('/');
			}
		}
		// The content href is the asset href without its extension, then "/artifacts/", the
		// encoded path and the encoded name. It is written to the artifact's href.
		String filePart = new StringBuilder(String.valueOf(removeExtension(assetRef.getHref()))).append("/").append("artifacts").append("/").append(path).append(JAXButil.urlEncode(artifact.getName())).toString();
		artifact.setHref(filePart);
		return getLink(getArtifactLinkTitle(artifact), filePart, (InputStreamInformation) null);
	}

	public static Link getArtifactDownloadLink(Link<Asset> assetRef, Artifact artifact) {
		String segments[] = getPath(artifact).split("/");
		StringBuffer path = new StringBuffer();
		for(String segment : segments) {
			if(!JAXButil.isEmptyString(segment)) {
				path.append(JAXButil.urlEncode(segment)).append("/");
			}
		}
		
		// The asset identifier keeps the encoding it had in the href, so it is not encoded again.
		String assetId = getAssetIdentifier(assetRef.getHref());
		// For example, asset href "internal/assets/G/1.0.xml", path "docs" and name "a.txt" give
		// "artifact/G/1.0/docs/a.txt".
		String filePart = new StringBuilder("artifact/").append(assetId).append("/").append(path.toString()).append(JAXButil.urlEncode(artifact.getName())).toString();
		artifact.setHref(filePart);
		return getLink(getArtifactLinkTitle(artifact), filePart);
	}

	public static Link<Artifact> getDraftArtifactDetailLink(Link<Asset> assetRef, Artifact artifact) {
		String segments[] = getPath(artifact).split("/");
		StringBuffer path = new StringBuffer();
		for(String segment : segments) {
			if(!JAXButil.isEmptyString(segment)) {
				path.append(JAXButil.urlEncode(segment)).append("/");
			}
		}
		// The detail href is computed before the download link is built.
		String filePart = new StringBuilder(String.valueOf(removeExtension(assetRef.getHref()))).append("/").append("artifactDetails").append("/").append(path.toString()).append(JAXButil.urlEncode(artifact.getName())).toString();
		
		// The download builder overwrites the artifact's href, so its result is copied into
		// content first and the detail href is written last.
		Link<InputStreamInformation> artifactContentLink = getDraftArtifactDownloadLink(assetRef, artifact);		
		artifact.setContent(artifactContentLink.getHref());
		artifact.setHref(filePart);
		return getLink(getArtifactLinkTitle(artifact), filePart, artifact);
	}
	
	/**
	 * Returns a link with the provided name that points to an artifact
	 * @param asset
	 * @param artifactTitle
	 * @return
	 */
	public static Link<Artifact> getArtifactDetailLink(Asset asset, String artifactTitle) {		
        // Joins the non-empty segments of the title with single slashes, each encoded, with no
        // trailing slash. It relies on the asset's href already being set, for example by
        // getLink(Asset).
        String[] segments = artifactTitle.split("/");
		StringBuffer path = new StringBuffer();
		boolean first = true;
		for(String segment : segments) {
			if(!JAXButil.isEmptyString(segment)) {
				if(!first){
					path.append("/");
				}
				first = false;
				path.append(JAXButil.urlEncode(segment));
			}
		}
		
		String filePart = new StringBuilder(String.valueOf(removeExtension(asset.getHref()))).append("/").append("artifactDetails").append("/").append(path.toString()).toString();		
		return getLink(artifactTitle, filePart);
	}

	public static Link<Artifact> getArtifactDetailLink(Link<Asset> assetRef, Artifact artifact) {
		String segments[] = getPath(artifact).split("/");
		StringBuffer path = new StringBuffer();
		for(String segment : segments) {
			if(!JAXButil.isEmptyString(segment)) {
				path.append(JAXButil.urlEncode(segment)).append("/");
			}
		}
		// Same layout as the draft detail link, but content points to the
		// "artifact/<guid>/<version>/..." download form.
		String filePart = new StringBuilder(String.valueOf(removeExtension(assetRef.getHref()))).append("/").append("artifactDetails").append("/").append(path.toString()).append(JAXButil.urlEncode(artifact.getName())).toString();
		
		// getArtifactDownloadLink also sets the artifact's href. Storing content and then calling
		// setHref leaves the detail URL as the final href.
		Link<File> artifactContentLink = getArtifactDownloadLink(assetRef, artifact);		
		artifact.setContent(artifactContentLink.getHref());
		artifact.setHref(filePart);
		return getLink(getArtifactLinkTitle(artifact), filePart, artifact);
	}

	public static Link<Asset> getLink(Asset asset) {
		// For example, GUID "G" and version "1.0" give "internal/assets/G/1.0", which is also
		// written onto the asset.
		String filePart = getAssetHref(asset);
		asset.setHref(filePart);
		return getLink(JAXButil.toString(asset.getTitle()), filePart, asset);
	}
	
	public static Link<Asset> getOSLCLink(Asset asset) {
		// Uses the oslc/assets form and throws when the GUID or version is missing.
		String filePart = getOSLCAssetHref(asset);
		asset.setHref(filePart);
		return getLink(JAXButil.toString(asset.getTitle()), filePart, asset);
	}
	
	public static String getAssetSubscriptionsHref(AssetID id) {
		// Appends "/subscriptions" to the internal asset href.
		return new StringBuilder(String.valueOf(getAssetHref(id))).append("/").append("subscriptions").toString();
	}

	public static String getAssetHref(Asset asset){		
		return getAssetHref(asset.getId());
	}
	
	public static String getAssetGeneralDetailsURL(AssetID asset){
        // The GUID and version go through JAXButil.urlDecode, not urlEncode, before being placed
        // in the query string.
        String filePart = new StringBuilder("assetDetail/generalDetails.faces?guid=").append(JAXButil.urlDecode(asset.getGUID())).append("&v=").append(JAXButil.urlDecode(asset.getVersion())).toString();
		return filePart;
	}
	
	public static String getAssetHref(AssetID id){		    
		return ASSETS_PATH + JAXButil.urlEncode(id.getGUID()) + "/" + JAXButil.urlEncode(id.getVersion());
	}
	
	public static String getOSLCAssetHref(Asset asset){	
		return getOSLCAssetURL(asset.getId());		
	}

	/**
	 * Same href shape as getLink(Asset), titled with the asset's name. There is no value, and the
	 * href is not written onto any object.
	 */
	public static Link<Asset> getLink(com.ibm.ram.common.data.Asset asset) {
        String identifier = new StringBuilder(String.valueOf(JAXButil.urlEncode(asset.getIdentification().getGUID()))).append("/").append(JAXButil.urlEncode(asset.getIdentification().getVersion())).toString();		
		String href = new StringBuilder(String.valueOf(ASSETS_PATH)).append(identifier).toString();
		return getLink(asset.getName(), href, (Asset) null);
	}

	public static String WORKFLOWS_PATH = "internal/workflows/";
	public static Link<Workflow> getLink(Workflow workflow) {
		// The href is set on the workflow itself, so its parsers can recover the identifier later.
		String href = new StringBuilder(String.valueOf(WORKFLOWS_PATH)).append(JAXButil.urlEncode(workflow.getIdentifier())).toString();
		workflow.setHref(href);
		return getLink(workflow.getName(), href, workflow);
	}
	
	public static String getWorkflowIdentifier(Link link) {
		if(link == null){
			return null;
		}
		
		// Resolution order: a Workflow value gives its own identifier; an Action or State value
		// recurses into that object's workflow link; anything else parses the href. A null
		// workflow link ends as null.
		if(link.isValueSet() && link.getValue() instanceof Workflow){			
			return ((Workflow)link.getValue()).getIdentifier();
		}
		else if(link.isValueSet() && link.getValue() instanceof Action){
			return getWorkflowIdentifier(((Action)link.getValue()).getWorkflow());
		}
        else if(link.isValueSet() && link.getValue() instanceof State){
            return getWorkflowIdentifier(((State)link.getValue()).getWorkflow());
        }
		else{
			return getWorkflowIdentifier(link.getHref());
		}
	}

	public static String getWorkflowIdentifier(String href) {
		String ret = href;
		// For the workflows prefix the rest is the identifier. For actions and states the workflow
		// id is the first segment after the prefix, so "internal/actions/wf1/approve.xml" gives
		// "wf1". An href with none of these prefixes is taken whole.
		if(href != null && href.startsWith(WORKFLOWS_PATH)) {
			ret = href.substring(WORKFLOWS_PATH.length());
		}
		else if(href != null && href.startsWith(ACTIONS_PATH)) {
			ret = href.substring(ACTIONS_PATH.length());
			int sndx;
			if((sndx = ret.indexOf("/")) != -1) {
				ret = ret.substring(0, sndx);
			}
		}
		else if(href != null && href.startsWith(STATES_PATH)) {
			ret = href.substring(STATES_PATH.length());
			int sndx;
			if((sndx = ret.indexOf("/")) != -1) {
				ret = ret.substring(0, sndx);
			}
		}
		// The extension is removed after cutting and before decoding.
		ret = removeExtension(ret);
		ret = JAXButil.urlDecode(ret);
		return ret;
	}

	public static Link<Repository> getRepositoryLink() {
		// The repository information link carries no value.
		String filePart = "internal/repository";
		return getLink("Repository Information", filePart, (Repository) null);
	}

	public static Link<List<Workflow>> getWorkflowsLink() {
		String href = "internal/workflows";
		// Collection href with no trailing slash.
		return getLink("Workflows", href);
	}

	/**
	 * Prefix for state hrefs of the form wfid/stateid, used by getLink(State) and the state
	 * parsers.
	 */
	public static String STATES_PATH = "internal/states/";
	public static Link<State> getLink(State state) {
		if(state == null){
			return null;
		}
        // An existing href is kept as is; one is built only when it is missing. The identifier
        // must then be non-null.
        if (state.getHref() == null) {          
            StringBuilder href = new StringBuilder(STATES_PATH);
            String sid = state.getIdentifier();                       
            int sndx = sid.lastIndexOf('/');
            // An identifier without a slash takes its workflow segment from the state's workflow
            // link, or from LEGACY_WORKFLOW_ID when there is none.
            if (sndx == -1) {
                if (state.getWorkflow() == null) {
                    href.append(LEGACY_WORKFLOW_ID).append("/");
                } else {
                    String id = getWorkflowIdentifier(state.getWorkflow());
                    href.append(id).append("/");
                }
            } else {            	
                // An identifier that contains a slash supplies its own workflow path, and the
                // state's identifier is shortened to the last segment. For example, "wf1/draft"
                // gives href "internal/states/wf1/draft" and identifier "draft".
                href.append(sid.substring(0, sndx + 1));
                state.setIdentifier(sid.substring(sndx + 1));
            }
            href.append(state.getIdentifier());
            state.setHref(href.toString());
        }
        // Passes the state's icon URL as the link image.
        return getLink(state.getName(), state.getHref(), "related", state.getIconUrl(), state);		
	}

	public static Link<StateConfiguration> getStateConfigurationLink(Link<Lifecycle> lifecycleRef, StateConfiguration stateConfig) {
		
		String id = stateConfig.getIdentifier();
		// A missing identifier is derived from the state's href, which keeps only the part after
		// the workflow segment. The state must be non-null.
		if(JAXButil.isEmptyString(id)){
			id = getStateIdentifier(stateConfig.getState().getHref());
			stateConfig.setIdentifier(id);
		}
			
		//Link the state configuration to its lifecycle
		stateConfig.setLifecycle(lifecycleRef);
		
		// Also links the configuration to its lifecycle before building the href under the
		// lifecycle href.
		String href = new StringBuilder(String.valueOf(removeExtension(lifecycleRef.getHref()))).append("/").append("stateConfigurations").append("/").append(JAXButil.urlEncode(id)).toString();
		stateConfig.setHref(href);
		String name = new StringBuilder("State Configuration : ").append(JAXButil.toString(stateConfig.getState().getTitle())).toString();
		return getLink(name, href, stateConfig);
	}

	/**
	 * Builds the same identifier fallback as the lifecycle variant. The href is the history href
	 * followed by "stateConfiguration", without the id, and the lifecycle link is left untouched.
	 */
	public static Link<StateConfiguration> getStateHistoryConfigurationLink(Link<StateHistory> stateHistoryRef, StateConfiguration stateConfig) {
		
		String id = stateConfig.getIdentifier();
		if(JAXButil.isEmptyString(id)){
			id = getStateIdentifier(stateConfig.getState().getHref());
			stateConfig.setIdentifier(id);
		}
			
		String href = new StringBuilder(String.valueOf(removeExtension(stateHistoryRef.getHref()))).append("/").append("stateConfiguration").toString();
		stateConfig.setHref(href);
		String name = "State Configuration";
		return getLink(name, href, stateConfig);
	}

    public static String getStateIdentifier(Link<State> link) {
        if (link == null) {
            return null;
        }
        // A resolved state gives its short identifier.
        if (link.isValueSet()) {
            return (link.getValue()).getIdentifier();
        }
        return getStateIdentifier(link.getHref());
    }
    
    public static String getStateFullIdentifier(Link<State> link) {
        if (link == null) {
            return null;
        }
        // A resolved state combines its workflow id and short id through
        // Utilities.formStateWorkflowId.
        if (link.isValueSet()) {
            State v = link.getValue();
            return Utilities.formStateWorkflowId(getWorkflowIdentifier(v.getWorkflow()), v.getIdentifier());
        }
        return getStateFullIdentifier(link.getHref());
    }

	public static String getStateIdentifier(String href) {
		
		// represents internal/states/wfid/stateid	
		String ret = href;
		if(href != null && href.startsWith(STATES_PATH)) {
			ret = href.substring(STATES_PATH.length());
			// Cuts at the first slash after the prefix, so "internal/states/wf1/draft.xml" becomes
			// "draft.xml" and then "draft". Hrefs outside the prefix are only stripped of an
			// extension and decoded.
			if(ret.indexOf("/") != -1){
				ret = ret.substring(ret.indexOf("/")+1);
			}
		}
		ret = removeExtension(ret);
		ret = JAXButil.urlDecode(ret);
		return ret;
	}
	
    public static String getStateFullIdentifier(String href) {
        
        // represents internal/states/wfid/stateid   
        String ret = href;
        // Keeps both segments, so "internal/states/wf1/draft.xml" gives "wf1/draft".
        if(href != null && href.startsWith(STATES_PATH)) {
            ret = href.substring(STATES_PATH.length());
        }
        ret = removeExtension(ret);
        ret = JAXButil.urlDecode(ret);
        return ret;
    }
    
	public static String ACTIONS_PATH = "internal/actions/";
	/**
	 * Workflow id used for states and actions that have no workflow link. getStateIconURL compares
	 * against it to choose legacy icons.
	 */
	public static String LEGACY_WORKFLOW_ID = "com.ibm.ram.legacy";
	public static Link<Action> getLink(Action action) {
		
		// Unlike getLink(State), this method always rebuilds and overwrites the action's href. The
		// action identifier is appended without encoding.
		StringBuilder href = new StringBuilder(ACTIONS_PATH);
		if(action.getWorkflow() == null){
			href.append(LEGACY_WORKFLOW_ID).append("/");
		}
		else{
			String id = getWorkflowIdentifier(action.getWorkflow());
			href.append(id).append("/");
		}
		
		href.append(action.getIdentifier());
		action.setHref(href.toString());
        return getLink(action.getName(), href.toString(), "related", action.getIconUrl(), action);
    }

	public static String getActionIdentifier(Link<Action> link) {
		if(link == null){
			return null;
		}
		
		// A resolved action is preferred over parsing the href.
		if(link.isValueSet()){
			return (link.getValue()).getIdentifier();
		}
		
		return getActionIdentifier(link.getHref());
	}

	public static String getActionIdentifier(String href) {		
		// represents internal/actions/wfid/actionid
		String ret = href;
		if(href != null && href.startsWith(ACTIONS_PATH)) {
			ret = href.substring(ACTIONS_PATH.length());						
			int sndx;
			// Skips the workflow segment, so "internal/actions/wf1/approve.xml" gives "approve".
			if((sndx = ret.indexOf("/")) != -1) {
				ret = ret.substring(sndx+1);
			}
			
		}
		ret = removeExtension(ret);
		ret = JAXButil.urlDecode(ret);
		return ret;
	}
	
	public static String CATEGORY_SCHEMAS_PATH = "internal/categorySchemas/";
	
	public static Link<CategorySchema> getLink(CategorySchema categorySchema){
		
		String id = categorySchema.getIdentifier();
		// Encoding is per segment, so an identifier containing slashes keeps them as path
		// separators.
		String path = JAXButil.urlEncodePathSegments(id);
		String href = new StringBuilder(String.valueOf(CATEGORY_SCHEMAS_PATH)).append(path).toString();
		categorySchema.setHref(href);
		return getLink(categorySchema.getName(), href, categorySchema);
	}
	
	public static String getCategorySchemaIdentifier(String href){
		
		// represents internal/categorySchemas/id
		String ret = href;
		// The remainder after the prefix is decoded as a whole with urlDecode, not per segment.
		if(ret != null){
			if(href.startsWith(CATEGORY_SCHEMAS_PATH)){
				ret = href.substring(CATEGORY_SCHEMAS_PATH.length());
			}
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	
	public static String CATEGORIES_PATH = "internal/categories/";
	
	public static Link<Category> getLink(Category category){
		
		String path = JAXButil.urlEncodePathSegments(category.getIdentifier());
		String href = new StringBuilder(String.valueOf(CATEGORIES_PATH)).append(path).toString();
		category.setHref(href);
		// The link title is the category's display path.
		return getLink(category.getDisplayPath(), href, category);
	}
	
	public static String getCategoryIdentifier(String href){
		
		// represents internal/categories/id
		String ret = href;
		if(ret != null){
			if(href.startsWith(CATEGORIES_PATH)){
				ret = href.substring(CATEGORIES_PATH.length());
			}
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	
	public static String ATTRIBUTES_PATH = "internal/attributes/";
	
	public static Link<AssetAttribute> getLink(AssetAttribute attribute){
		
		// Encodes per segment like the category and schema builders.
		String path = JAXButil.urlEncodePathSegments(attribute.getIdentifier());
		
		String href = new StringBuilder(String.valueOf(ATTRIBUTES_PATH)).append(path).toString();
		attribute.setHref(href);	
		return getLink(attribute.getName(), href, attribute);
	}
	
	public static String getAttributeIdentifier(String href){
		
		// represents internal/attributes/id
		String ret = href;
		// Same parsing as the category parser, applied to ATTRIBUTES_PATH.
		if(ret != null){
			if(href.startsWith(ATTRIBUTES_PATH)){
				ret = href.substring(ATTRIBUTES_PATH.length());
			}
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	
	public static String TYPES_PATH = "internal/types/";
	
	public static Link<AssetType> getLink(AssetType assetType){
		
		// The href is written onto the type, which getCommunityAssetTypeRef then reads back.
		String path = JAXButil.urlEncodePathSegments(assetType.getIdentifier());
		String href = new StringBuilder(String.valueOf(TYPES_PATH)).append(path).toString();
		assetType.setHref(href);	
		return getLink(assetType.getName(), href, assetType);
	}
	
	public static String getAssetTypeIdentifier(String href){
		
		// represents internal/types/id
		String ret = href;
		// Same parsing as the attribute parser, applied to TYPES_PATH.
		if(ret != null){
			if(href.startsWith(TYPES_PATH)){
				ret = href.substring(TYPES_PATH.length());
			}
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	public static Link<AssetType> getLink(com.ibm.ram.common.data.AssetType assetType) {
		// Copies the database id, uses the URI as identifier and copies the name, then links the
		// type under TYPES_PATH.
		AssetType type = new AssetType();
		type.setDbid(assetType.getId());
		type.setIdentifier(assetType.getURI());
		type.setName(assetType.getName());
		
		return getLink(type);
	}
	
	public static ResourceRef getCommunityAssetTypeRef(AssetType assetType, String communityName, int communityId) {
		ResourceRef ref = new ResourceRef();
		// Also sets the asset type's href as a side effect. The reference is the type href
		// followed by "/communities/<id>" and is labelled with the community name.
		Link<AssetType> type = getLink(assetType);
		StringBuffer href = new StringBuffer(type.getHref()).append("/").append("communities").append("/").append(communityId);
		
		ref.setResource(href.toString());
		ref.setValue(communityName);
		return ref;
	}

	public static String getCommunityAssetTypeAbout(String typeURI, int communityId) {
		// Builds the same href as getCommunityAssetTypeRef from a type URI alone, without an
		// AssetType object.
		StringBuffer href = new StringBuffer(getAssetTypeAbout(typeURI))
						.append("/").append("communities")
						.append("/").append(communityId);
		return href.toString();
	}
	
	public static String getAssetTypeAbout(String typeURI) {
		// Matches getLink(AssetType)'s href when the type's identifier equals this URI.
		StringBuffer href = new StringBuffer(TYPES_PATH).append(JAXButil.urlEncodePathSegments(typeURI));
		return href.toString();
	}

	/**
	 * Relative segment with no "internal/" part, because comments live under a state history href;
	 * the parser looks for it anywhere in the href.
	 */
	public static String COMMENTS_PATH = "comments/";
	public static Link<Comment> getLink(Link<StateHistory> historyRef, Comment comment) {
		String base = JAXBLinksUtil.removeExtension(historyRef.getHref());
		String filePart = COMMENTS_PATH + JAXButil.urlEncode(comment.getIdentifier());
		// createURL adds "/index" to the base and resolves, so
		// "internal/assets/G/1/stateHistories/7" with "comments/5" gives
		// "internal/assets/G/1/stateHistories/7/comments/5". The identifier is encoded here and
		// createURL encodes the file part again.
		String url = JAXBLinksUtil.createURL(base, filePart);
		comment.setHref(url);
		return getLink("Comment " + comment.getLastModified(), url, comment);
	}

	public static Link<List<Comment>> getCommentsLink(Link<StateHistory> historyRef) {
		String base = JAXBLinksUtil.removeExtension(historyRef.getHref());
		String filePart = "comments";
		// Same resolution as a single comment, with the collection segment "comments".
		String url = JAXBLinksUtil.createURL(base, filePart);
		return getLink("Comments", url, (List<Comment>) null);
	}

	public static String getCommentIdentifier(String href) {
		String ret = href;
		if(href != null) {
			// Accepts the segment at the start or anywhere inside the href; the first occurrence
			// wins. For example, ".../stateHistories/7/comments/5.xml" gives "5".
			if(href.startsWith(COMMENTS_PATH)){
				ret = href.substring(COMMENTS_PATH.length());
			}
			else if(href.indexOf(COMMENTS_PATH) > -1){
				ret = href.substring(href.indexOf(COMMENTS_PATH) + COMMENTS_PATH.length());
			}
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}

	public static String getCommentIdentifier(Link<Comment> comment) {
		String id = null;
		// A resolved comment is preferred over parsing the href.
		if(comment.isValueSet()) {
			id = comment.getValue().getIdentifier();
		}
		else {
			id = getCommentIdentifier(comment.getHref());
		}
		return id;
	}

	public static String POLICY_GOVERNOR_PATH = "internal/governors/";
	
	public static Link<PolicyGovernor> getLink(PolicyGovernor policyGovernor) {
		// The encoded identifier is appended to POLICY_GOVERNOR_PATH, and the href is written onto
		// the governor.
		String href = new StringBuilder(String.valueOf(POLICY_GOVERNOR_PATH)).append(JAXButil.urlEncode(policyGovernor.getIdentifier())).toString();
		policyGovernor.setHref(href);
		return getLink(policyGovernor.getName(), href, policyGovernor);
	}
	
	public static String getPolicyGovernorIdentifier(String href) {
		String ret = href;
		if(href != null) {
			if(href.startsWith(POLICY_GOVERNOR_PATH)) {
				ret = href.substring(POLICY_GOVERNOR_PATH.length());
			}	
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
			// Cutting at the first slash after decoding means a policy href such as
			// "internal/governors/g1/policies/p1" yields the governor id "g1".
			if(ret.indexOf("/") != -1){
				ret = ret.substring(0,ret.indexOf("/"));
			}			
		}
		return ret;
	}
	
	public static Link<Policy> getLink(Policy policy) {
		// The policy's governor link must carry an href; policies are nested under it as
		// "/policies/<id>".
		Link<PolicyGovernor> policyGovernor = policy.getGovernor();
		String govRef = JAXBLinksUtil.removeExtension(policyGovernor.getHref());
		String href = new StringBuilder(String.valueOf(govRef)).append("/").append("policies").append("/").append(JAXButil.urlEncode(policy.getIdentifier())).toString();
		policy.setHref(href);
		return getLink(policy.getName(), href, policy);
	}

	public static String getPolicyIdentifier(String href) {
		String ret = href;
		String policiesPath = "policies/";
		if(href != null) {
			// Takes the text after the first "policies/", so
			// "internal/governors/g1/policies/p1.xml" gives "p1".
			if(href.indexOf(policiesPath) != -1) {
				ret = href.substring(href.indexOf(policiesPath) + policiesPath.length());
			}
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	public static String USERS_PATH = "internal/users/";
	public static Link<User> getLink(User user) {
		String href = new StringBuilder(String.valueOf(USERS_PATH)).append(JAXButil.urlEncode(user.getIdentifier())).toString();
		user.setHref(href);
		// Passes the user's image URL as the link image.
		return getLink(user.getName(), href, "related", user.getImageURL(), user);
	}
	
	public static String getUserIdentifier(String href) {
		String ret = href;
		if(href != null) {
			if(href.startsWith(USERS_PATH)) {
				ret = href.substring(USERS_PATH.length());
			}	
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	public static String getUserResourceURL(String uid) {
		// The uid is appended without encoding, unlike getLink(User).
		return new StringBuilder(String.valueOf(USERS_PATH)).append(uid).toString();
	}
	
	public static String USER_GROUP_PATH = "internal/userGroups/";
	public static Link<UserGroup> getLink(UserGroup userGroup) {
		String href = new StringBuilder(String.valueOf(USER_GROUP_PATH)).append(JAXButil.urlEncode(userGroup.getIdentifier())).toString();
		userGroup.setHref(href);
		return getLink(userGroup.getName(), href, userGroup);
	}
	
	public static Link<UserGroup> getUserGroupLink(int userGroupId) {
		// A numeric id needs no encoding. The value stays null and the title is the fixed text
		// "User Group".
		String href = new StringBuilder(String.valueOf(USER_GROUP_PATH)).append(userGroupId).toString();
		return getLink("User Group", href, (UserGroup) null);
	}
	
	public static String getUserGroupIdentifier(String href) {
		String ret = href;
		if(href != null) {
			if(href.startsWith(USER_GROUP_PATH)) {
				ret = href.substring(USER_GROUP_PATH.length());
			}	
			ret = removeExtension(ret);
			ret = JAXButil.urlDecode(ret);
		}
		return ret;
	}
	
	public static void normalizeLinks(String baseURI, Link... links) {
		// Varargs of links rewritten in place; null entries are skipped.
		for(Link link : links) {
			if(link != null) {
				link.setHref(getNormalizedLinkRef(link, baseURI));
			}
		}
	}

	public static void denormalizeLinks(String baseURI, Link... links) {
		for(Link link : links) {
			if(link != null) {
				link.setHref(getDenormalizedLinkRef(link, baseURI));
			}
		}
	}

	public static String getNormalizedLinkRef(Link link, String baseURI) {
		if(link.getHref() == null) {
			return null;
		}
		String href = link.getHref();
		if(href.startsWith(baseURI)) {
			href = href.substring(baseURI.length());
		}
		href = JAXBLinksUtil.removeExtension(href);
		return href;
	}

	/**
	 * Removes at most one suffix, checked in this order and case-sensitively, so "a.xml.json"
	 * gives "a.xml" and "a.XML" is unchanged.
	 */
	public static String removeExtension(String href){
		if (href == null) {
			return null;
		}

		if (href.endsWith(".xml")) {
			href = href.substring(0, href.length() - ".xml".length());
		} else if (href.endsWith(".json")) {
			href = href.substring(0, href.length() - ".json".length());
		} else if (href.endsWith(".wml")) {
			href = href.substring(0, href.length() - ".wml".length());
		}
		
		return href;
	}
	
	public static String getDenormalizedLinkRef(Link link, String baseURI) {
		if(link.getHref() == null) {
			return null;
		}
		String href = link.getHref();
		if(!href.startsWith(baseURI)) {
			href = createURL(baseURI, href, true);
		}
		return href;
	}

	/**
	 * Unlike the other path prefixes, this one starts with a slash.
	 */
	public static final String STATE_ICON_URL = "/internal/icons/states/";

    public static String getStateIconURL(String datatebaseStateWFId) {
        // Takes the first two elements returned by LifecycleUtilities.getWorkflowAndStateId as the
        // workflow and state ids.
        String[] ids = LifecycleUtilities.getWorkflowAndStateId(datatebaseStateWFId);        
        return JAXBLinksUtil.getStateIconURL(ids[0], ids[1]);
    }

	public static String getStateIconURL(String workflowIdentifier, String stateIdentifier) {
		// Returns "" when either id is null or empty.
		if(workflowIdentifier == null || stateIdentifier == null || workflowIdentifier.length() <= 0 || stateIdentifier.length() <= 0){
			return "";
		}
		
		// The legacy workflow's icons come from LifecycleUtilities instead of the icon path.
		if(workflowIdentifier.equals(JAXBLinksUtil.LEGACY_WORKFLOW_ID)) {
			return LifecycleUtilities.getLegacyStateIcon(stateIdentifier);
		}
		
		return new StringBuilder(STATE_ICON_URL)
				.append(JAXButil.urlEncode(workflowIdentifier))
				.append("/")
				.append(JAXButil.urlEncode(stateIdentifier))
				.toString();
	}

	/**
	 * Same text as STATES_PATH but declared final.
	 */
	public static final String STATE_URL = "internal/states/";

    public static String getDatabaseStateWorkflowId(Link<State> stateLink) {
		// "[no state]" is returned for a null link, a null href or an href outside the states
		// prefix.
		String dbId = "[no state]";
		if(stateLink != null){
			String href = stateLink.getHref();
			if(href != null && href.startsWith(JAXBLinksUtil.STATE_URL)){
				// Keeps the "wfid/stateid" remainder without decoding, so
				// "internal/states/wf1/draft.xml" gives "wf1/draft".
				dbId = href.substring(JAXBLinksUtil.STATE_URL.length());
				dbId = JAXBLinksUtil.removeExtension(dbId);
			}
		}
		return dbId;
	}

	public static String getLegacyDatabaseStateWorkflowId(String stateName) {
		String id = "";
		// A null name gives "". Otherwise the result is LEGACY_WORKFLOW_ID, a slash and the
		// encoded name.
		if(stateName != null){
			id = new StringBuilder(String.valueOf(LEGACY_WORKFLOW_ID))
								.append("/")
								.append(JAXButil.urlEncode(stateName))
								.toString();
		}
		return id;
	}


}
