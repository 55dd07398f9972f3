package com.ibm.ram.repository.rest;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.Reference;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactReference;
import com.ibm.ram.internal.jaxb.ArtifactType;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.AttributeValue;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.RelatedAsset;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Makes the REST API's objects from the repository's.
 */
public class RestUtils {

	/**
	 * @param user a user of the repository
	 * @param base the base URI of the server's REST API, ending with '/'
	 * @return the user as the REST API shows him or her, linked to his or her resource
	 */
	public static User getUser(IUser user, String base) {
		User pojo = new User();
		pojo.setIdentifier(user.getUid());
		pojo.setName(user.getName());
		pojo.setAnonymous(user.isAnonymous());
		pojo.setRegistered(user.isRegistered());
		// The uid is URL-encoded so that a uid with '/' or spaces stays one path segment.
		pojo.setHref(base + JAXBLinksUtil.USERS_PATH + JAXButil.urlEncode(user.getUid()));
		return pojo;
	}

	/**
	 * @return the URL of the web program (setting <code>ram.serverPath</code>), ending with '/';
	 *         the REST API's paths and the pages' paths are relative to it
	 */
	public static String getServerBaseURL() {
		String path = ConfigurationManager.getInstance().getProperty("ram.serverPath"); //$NON-NLS-1$
		return path.endsWith("/") ? path : path + '/'; //$NON-NLS-1$
	}

	/**
	 * The asset as its manifest describes it: identity, name, short description (as subject),
	 * description, its detail page, type, community, categories, related assets (titled by the
	 * relationship type), the values of the repository's attributes (each named) and artifacts, as
	 * the options ask. The hrefs are relative to the base, which the asset carries (xml:base).
	 * 
	 * @param base the base URI of the server's REST API, ending with '/'
	 */
	public static Asset getAsset(ManifestAccessor manifest, AssetPropOptions options, String base) {
		Asset pojo = new Asset();
		pojo.setId(new AssetID(manifest.getId(), manifest.getVersion()));
		pojo.setTitle(JAXButil.getSimpleLiteral(manifest.getName()));
		pojo.setBase(base);
		// Made once the id is set. Every artifact's detail link is built from this asset link.
		Link<Asset> assetRef = JAXBLinksUtil.getLink(pojo);
		if (options.shouldLoadSubject()) {
			pojo.setSubject(JAXButil.getSimpleLiteral(manifest.getManifest().getShortDescription()));
		}
		if (options.shouldLoadDescription() && manifest.getManifest().getDescription() != null) {
			pojo.setDescription(JAXButil.getSimpleLiteral(manifest.getManifest().getDescription().getValue()));
		}
		if (options.shouldLoadHtmlRef()) {
			pojo.setHtmlRef(base + JAXBLinksUtil.getAssetGeneralDetailsURL(pojo.getId()));
		}
		String[] type = manifest.getStandardDescriptorGroupValues(ManifestAccessor.ASSET_TYPE_GROUP);
		// The first value of the type group is the type's identifier. If the repository no longer
		// has the type, the identifier also serves as the name.
		if (options.shouldLoadType() && type.length > 0) {
			AssetType pojoType = new AssetType();
			pojoType.setIdentifier(type[0]);
			try {
				pojoType.setName(AssetTypeManager.getInstance().getAssetType(type[0]).getName());
			} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
				pojoType.setName(type[0]);
			}
			pojo.setType(JAXBLinksUtil.getLink(pojoType));
		}
		String[] community = manifest.getStandardDescriptorGroupValues(ManifestAccessor.COMMUNITY_GROUP);
		// The community group holds the identifier at [0] and the name at [1]. With fewer than two
		// values the asset shows no community.
		if (options.shouldLoadCommunity() && community.length > 1) {
			Community pojoCommunity = new Community();
			pojoCommunity.setIdentifier(community[0]);
			pojoCommunity.setName(community[1]);
			pojo.setCommunity(JAXBLinksUtil.getLink(pojoCommunity));
		}
		if (options.shouldLoadCategories() && manifest.getManifest().getClassification() != null) {
			for (DescriptorGroup group : manifest.getManifest().getClassification().getDescriptorGroup()) {
				// Only a group with exactly one classification schema that is not a standard group
				// (type, community and the like) gives categories.
				if (group.getClassificationSchema().size() == 1 && !ManifestAccessor.isStandardDescriptorGroup(group.getName())) {
					// The fragment is trimmed, so the identifier starts with the schema's resource
					// URI.
					String schemaURI = EcoreUtil.getURI(group.getClassificationSchema().get(0)).trimFragment().toString();
					for (NodeDescriptor node : group.getNodeDescriptor()) {
						String path = node.getName();
						// The path is built from the root down. Example: node "Java" under
						// "Languages" under "Software" gives "Software/Languages/Java".
						for (NodeDescriptor general = node.getGeneral(); general != null; general = general.getGeneral()) {
							path = general.getName() + '/' + path;
						}
						Category category = new Category();
						// Example identifier: "<schema URI>/Software/Languages/Java". The display
						// path uses the group's name in place of the URI.
						category.setIdentifier(schemaURI + '/' + path);
						category.setName(node.getName());
						category.setDisplayPath(group.getName() + '/' + path);
						pojo.getCategories().add(JAXBLinksUtil.getLink(category));
					}
				}
			}
		}
		if (options.shouldLoadRelationships()) {
			for (com.ibm.ram.defaultprofile.RelatedAsset related : manifest.getRelatedAssets()) {
				RelatedAsset pojoRelated = new RelatedAsset();
				pojoRelated.setAssetId(new AssetID(related.getAssetId(), related.getAssetVersion()));
				pojoRelated.setAssetName(related.getName());
				RelationshipLink link = new RelationshipLink();
				link.setTitle(JAXButil.getSimpleLiteral(related.getRelationshipType()));
				link.setRelationship(pojoRelated);
				// The href is relative; the asset carries the base that resolves it.
				link.setHref(JAXBLinksUtil.getAssetHref(pojoRelated.getAssetId()));
				pojo.getRelationships().add(link);
			}
		}
		if (options.shouldLoadAttributes()) {
			for (Attribute attribute : AssetTypeManager.getInstance().getAttributes()) {
				// the values are kept in the descriptor group named by the attribute's URI
				String[] values = manifest.getStandardDescriptorGroupValues(attribute.getUriString());
				// An attribute with no value on the asset is left out, not shown empty.
				if (values.length > 0) {
					AttributeValue value = new AttributeValue();
					value.setName(attribute.getName());
					value.getValues().addAll(Arrays.asList(values));
					pojo.getAttributeValues().add(value);
				}
			}
		}
		if (options.shouldLoadArtifacts() && manifest.getSolution() != null) {
			addArtifacts(pojo, assetRef, manifest, manifest.getSolution().getArtifact(), ""); //$NON-NLS-1$
		}
		return pojo;
	}

	/**
	 * Adds the artifacts, and those of the folders among them, each linked to its details; a file
	 * with the size its details give.
	 * 
	 * @param path the folder the artifacts are in, without leading '/'; "" for the top level
	 */
	private static void addArtifacts(Asset pojo, Link<Asset> assetRef, ManifestAccessor manifest,
			List<com.ibm.ram.defaultprofile.Artifact> artifacts, String path) {
		for (com.ibm.ram.defaultprofile.Artifact artifact : artifacts) {
			Artifact pojoArtifact = new Artifact();
			pojoArtifact.setName(artifact.getName());
			pojoArtifact.setPath(path);
			pojoArtifact.setLabel(artifact.getLabel());
			if (artifact.getDescription() != null) {
				pojoArtifact.setDescription(artifact.getDescription().getValue());
			}
			if (ManifestAccessor.isFolder(artifact)) {
				pojoArtifact.setType(ArtifactType.FOLDER);
			} else if (ManifestAccessor.isURLArtifact(artifact) || ManifestAccessor.isURLCacheArtifact(artifact)) {
				pojoArtifact.setType(ArtifactType.URL);
			} else {
				// Only a file gets a MIME type and a size. The size is set only when the adapter
				// has details for it.
				pojoArtifact.setType(ArtifactType.FILE);
				pojoArtifact.setMimeType(manifest.getFormat(artifact));
				ArtifactDetail detail = manifest.getArtifactAdapter().getArtifactDetail(artifact);
				if (detail != null) {
					pojoArtifact.setSize(detail.getSize());
				}
			}
			Reference reference = artifact.getReference();
			if (reference != null) {
				ArtifactReference pojoReference = new ArtifactReference();
				pojoReference.setValue(reference.getValue());
				if (reference.getReferenceKind() != null) {
					pojoReference.setKind(reference.getReferenceKind().getName());
				}
				if (reference.getDescription() != null) {
					pojoReference.setDescription(reference.getDescription().getValue());
				}
				pojoArtifact.setReference(pojoReference);
			}
			// A folder is added before its contents, so the list is depth-first in manifest order.
			pojo.getArtifacts().add(JAXBLinksUtil.getArtifactDetailLink(assetRef, pojoArtifact));
			if (ManifestAccessor.isFolder(artifact)) {
				addArtifacts(pojo, assetRef, manifest, artifact.getArtifact(),
						path.length() == 0 ? artifact.getName() : path + '/' + artifact.getName());
			}
		}
	}

	/**
	 * The stored asset: what its manifest describes (see
	 * {@link #getAsset(ManifestAccessor, AssetPropOptions, String)}), with its number, its revision
	 * (also its etag), when it was last changed, its owner, the tags users gave it, its state and its
	 * current state history.
	 * 
	 * @param user the user the asset is shown to
	 * @param base the base URI of the server's REST API, ending with '/'
	 */
	public static Asset getAsset(IAsset asset, User user, AssetPropOptions options, String base) {
		Asset pojo = getAsset(asset.getManifestAccessor(), options, base);
		// Only an internal asset has stored data. For other assets the number, revision, etag,
		// modification time, owners and tags stay unset.
		if (asset instanceof IInternalAsset) {
			Asset_sdo stored = ((IInternalAsset) asset).getAssetSDO();
			pojo.setDbid(Integer.valueOf(stored.getId()));
			pojo.setRevisionCount(Integer.valueOf(stored.getRevision()));
			// The etag is the revision as a decimal string, so it changes with every new revision.
			pojo.setEtag(Integer.toString(stored.getRevision()));
			if (options.shouldLoadModified()) {
				pojo.setLastModified(JAXButil.getXMLCalendar(new Date(stored.getLastModified())));
			}
			if (options.shouldLoadOwners()) {
				pojo.getOwners().add(JAXBLinksUtil.getLink(getUser(SecurityManager.getManager().getUser(stored.getOwner()), base)));
			}
			// The TreeSet merges each user's tags into one set, dropping duplicates and sorting
			// them.
			Set<String> tags = new TreeSet<String>();
			for (List<String> labels : stored.getTags().values()) {
				tags.addAll(labels);
			}
			for (String tag : tags) {
				pojo.getTags().add(JAXBLinksUtil.getLink(tag, null));
			}
		}
		if (options.shouldLoadState()) {
			State state = new State();
			// The state's identifier is its number as a string, e.g. "3".
			state.setIdentifier(Integer.toString(asset.getStateId()));
			state.setName(asset.getStateStr());
			pojo.setState(JAXBLinksUtil.getLink(state));
		}
		if (options.shouldLoadCurrentStateHistory()) {
			pojo.getStateHistories().add(getCurrentStateHistory(asset, base));
		}
		return pojo;
	}

	/**
	 * @return the asset's current state history, with the comments kept with it (see
	 *         {@link ReviewManager#getComments(IAsset)}), each titled by its text
	 */
	public static Link<StateHistory> getCurrentStateHistory(IAsset asset, String base) {
		Link<StateHistory> link = JAXBLinksUtil.getCurrentStateHistoryLink(JAXBLinksUtil.getAssetLink(
				new AssetID(asset.getId(), asset.getVersion())));
		StateHistory history = new StateHistory();
		history.setHref(link.getHref());
		// The one history built here is the current one, so it is always active.
		history.setActive(true);
		for (ReviewManager.StateComment kept : ReviewManager.getInstance().getComments(asset)) {
			Comment comment = new Comment();
			comment.setBody(kept.text);
			comment.setSubmitter(JAXBLinksUtil.getLink(getUser(SecurityManager.getManager().getUser(kept.uid), base)));
			comment.setLastModified(JAXButil.getXMLCalendar(new Date(kept.time)));
			// The comment's link is titled by the comment's text.
			history.getComments().add(JAXBLinksUtil.getLink(kept.text, null, comment));
		}
		link.setValue(history);
		return link;
	}
}
