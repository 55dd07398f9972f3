package com.ibm.ram.repository.sdo;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset type of the repository. Its URI names it in manifests and libraries; its number is
 * given by the repository when the type is added.
 */
public class AssetType {

	/**
	 * Stays -1 until the repository numbers the type on adding it, which tells a new type from a
	 * stored one.
	 */
	private int id = -1;
	private String uri;
	private String name;
	private String description;
	/**
	 * Both this list and the configuration are final and made with the type, so they are never
	 * null. Callers change them in place; they cannot replace them.
	 */
	private final List<AssetTypeCommunityRelationship> communityRelationships = new ArrayList<AssetTypeCommunityRelationship>();
	private final AssetTypeConfiguration assetTypeConfiguration = new AssetTypeConfiguration();

	/**
	 * @return the number the repository knows the type by, or -1 before it is added
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return how communities use the type; changes to the list change them
	 */
	public List<AssetTypeCommunityRelationship> getCommunityRelationships() {
		return communityRelationships;
	}

	/**
	 * @return what the type asks of its assets
	 */
	public AssetTypeConfiguration getAssetTypeConfiguration() {
		return assetTypeConfiguration;
	}

	/**
	 * @return false: every type is open to every community (none is private to the communities
	 *         related to it)
	 */
	public boolean isPrivate() {
		return false;
	}

	/**
	 * @return false: no type is restricted to the communities related to it
	 */
	public boolean isRestricted() {
		return false;
	}
}
