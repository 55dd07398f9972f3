package com.ibm.ram.client;

import com.ibm.ram.common.data.AssetActivity;
import com.ibm.ram.common.data.AssetAttribute;
import com.ibm.ram.common.data.Asset;
import com.ibm.ram.common.data.SubCategory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An asset of a session: read from the server, or new (made by the session and not yet put).
 * Changes stay local until the session puts the asset.
 */
public class RAMAsset extends Asset {

	/**
	 * A relationship to another asset.
	 */
	public static class Relationship {
		private String guid;
		private String version;
		private String assetName;
		private RAMRelationshipType type;

		public Relationship(String guid, String version, String assetName, RAMRelationshipType type) {
			this.guid = guid;
			this.version = version;
			this.assetName = assetName;
			this.type = type;
		}

		public String getGuid() {
			return guid;
		}

		public String getVersion() {
			return version;
		}

		public String getAssetName() {
			return assetName;
		}

		public RAMRelationshipType getType() {
			return type;
		}
	}

	private RAMSession session;
	private boolean newAsset;
	private String description;
	private RAMCommunity community;
	private RAMAssetType assetType;
	private RAMAction action;
	/**
	 * The getters return these lists themselves. The session fills and copies them in place, so
	 * they must stay modifiable.
	 */
	private List<String> tags = new ArrayList<String>();
	private List<String> categories = new ArrayList<String>();
	private List<Relationship> relationships = new ArrayList<Relationship>();
	private List<RAMAssetAttribute> attributes = new ArrayList<RAMAssetAttribute>();
	private List<AssetActivity> activities = new ArrayList<AssetActivity>();
	private RAMStateHistory currentStateHistory;

	/**
	 * @param newAsset true for an asset that is not on the server yet
	 */
	RAMAsset(RAMSession session, boolean newAsset) {
		this.session = session;
		this.newAsset = newAsset;
		// toRAMAsset casts the root to RAMFolderArtifact. An unnamed root gives its children the
		// path "".
		setArtifactsRoot(new RAMFolderArtifact());
	}

	public RAMSession getSession() {
		return session;
	}

	/**
	 * @return true until the asset has been put
	 */
	public boolean isNewAsset() {
		return newAsset;
	}

	void setNewAsset(boolean newAsset) {
		this.newAsset = newAsset;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RAMCommunity getCommunity() {
		return community;
	}

	public void setCommunity(RAMCommunity community) {
		this.community = community;
		// Keeps the inherited community name in step with the object; null clears both.
		setCommunityName(community == null ? null : community.getName());
	}

	public RAMAssetType getAssetType() {
		return assetType;
	}

	public void setAssetType(RAMAssetType assetType) {
		this.assetType = assetType;
		setTypeName(assetType == null ? null : assetType.getName());
	}

	/**
	 * Adds tags, given one or several separated by commas; a tag the asset has is not added again.
	 */
	public void addTags(String tags) {
		if (tags == null) {
			return;
		}
		// For example " a, b,,a" adds a and b once each. Empty pieces and blanks around a tag are
		// dropped.
		String[] split = tags.split(","); //$NON-NLS-1$
		for (int i = 0; i < split.length; i++) {
			String tag = split[i].trim();
			if (tag.length() > 0 && !this.tags.contains(tag)) {
				this.tags.add(tag);
			}
		}
	}

	public List<String> getTags() {
		return tags;
	}

	/**
	 * Puts the asset in the category; the sub-category's name is its full identifier.
	 */
	public void categorize(SubCategory category) {
		// Categorizing twice with the same identifier leaves one entry.
		if (!categories.contains(category.getName())) {
			categories.add(category.getName());
		}
	}

	/**
	 * @return the identifiers of the asset's categories
	 */
	public List<String> getCategories() {
		return categories;
	}

	/**
	 * Relates the asset to another; nothing is done without a relationship type.
	 */
	public void addRelatedAsset(RAMAsset asset, RAMRelationshipType type) {
		if (type == null) {
			return;
		}
		// The other asset's GUID, version and name are copied now. Later changes to that asset are
		// not followed.
		relationships.add(new Relationship(asset.getIdentification().getGUID(),
				asset.getIdentification().getVersion(), asset.getName(), type));
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}

	/**
	 * @return the attribute of the asset with the name. An attribute the asset has no value for
	 *         yet is taken from the repository's definitions (so it returns null only for a name
	 *         the repository does not know).
	 */
	public AssetAttribute getAssetAttribute(String name) {
		for (RAMAssetAttribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		// Only the repository's definition is asked when the asset has no value yet.
		RAMAssetAttribute definition = session.getAssetAttribute(name);
		if (definition == null) {
			return null;
		}
		// The definition's name and type go into a new object, which is added to the asset. The
		// next call then returns this same object, and the values set on it are sent when the
		// asset is put.
		RAMAssetAttribute attribute = new RAMAssetAttribute();
		attribute.setName(definition.getName());
		attribute.setType(definition.getType());
		attributes.add(attribute);
		return attribute;
	}

	public List<RAMAssetAttribute> getAssetAttributes() {
		return attributes;
	}

	/**
	 * @return the lifecycle actions the server offers for the asset; none for a new asset
	 */
	public RAMAction[] getAvailableActions() {
		// The server knows nothing of an asset not yet put, so it is not asked.
		if (newAsset) {
			return new RAMAction[0];
		}
		return session.getAvailableActions(this);
	}

	public RAMAction getAction() {
		return action;
	}

	/**
	 * @param action the action taken when the asset is put, or null to just save it
	 */
	public void setAction(RAMAction action) {
		this.action = action;
	}

	/**
	 * @return the history of the asset's current state, to vote or comment on
	 */
	public RAMStateHistory getCurrentStateHistory() {
		// Made on first use. Until then getChangedStateHistory stays null and put posts no votes
		// or comments.
		if (currentStateHistory == null) {
			currentStateHistory = new RAMStateHistory();
		}
		return currentStateHistory;
	}

	/**
	 * @return the state history votes or comments were given on, or null
	 */
	RAMStateHistory getChangedStateHistory() {
		// Not made on demand here: null tells put that nothing was asked for.
		return currentStateHistory;
	}

	void clearChanges() {
		// Called once a put or delete is done. Votes, comments, activities and the action were
		// sent and must not be sent again.
		currentStateHistory = null;
		activities.clear();
		action = null;
	}

	/**
	 * @return what must be mended before the asset can be put; an empty array if nothing
	 */
	public RAMAssetValidation[] validate() {
		List<RAMAssetValidation> list = new ArrayList<RAMAssetValidation>();
		// A name or version of only blanks counts as missing.
		if (getName() == null || getName().trim().length() == 0) {
			list.add(new RAMAssetValidation("The asset has no name")); //$NON-NLS-1$
		}
		if (getIdentification().getVersion() == null || getIdentification().getVersion().trim().length() == 0) {
			list.add(new RAMAssetValidation("The asset has no version")); //$NON-NLS-1$
		}
		// a submission needs a type and a community
		if (newAsset && assetType == null) {
			list.add(new RAMAssetValidation("The asset has no asset type")); //$NON-NLS-1$
		}
		if (newAsset && community == null) {
			list.add(new RAMAssetValidation("The asset has no community")); //$NON-NLS-1$
		}
		return list.toArray(new RAMAssetValidation[list.size()]);
	}

	/**
	 * Records the activity against the asset; it is sent when the asset is put.
	 */
	public void recordActivity(AssetActivity activity) {
		activities.add(activity);
	}

	public List<AssetActivity> getActivities() {
		return activities;
	}

	/**
	 * @return the whole asset as a RAS zip, read from the server; the caller closes it
	 */
	public InputStream getContents() {
		return session.downloadAsset(this);
	}
}
