package com.ibm.ram.repository.sdo;

/**
 * How a community uses an asset type: it may describe the type in its own words and ask other
 * things of the type's assets than the type does.
 */
public class AssetTypeCommunityRelationship {

	private final int communityId;
	private String description;
	private boolean local;
	/**
	 * Null means the community asks of the type's assets what the type itself asks.
	 * isOverrideConstraints is derived from this field, not stored.
	 */
	private AssetTypeConfiguration assetTypeConfiguration;

	public AssetTypeCommunityRelationship(int communityId) {
		this.communityId = communityId;
	}

	public int getCommunityId() {
		return communityId;
	}

	/**
	 * @return the community's description of the type, or null
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return true if the community describes the type itself
	 */
	public boolean isSetDescription() {
		// An empty description still counts as set; only null falls back to the type's own
		// description.
		return description != null;
	}

	/**
	 * @return true if the type is the community's own (no other community has it)
	 */
	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * @return true if the community asks its own things of the type's assets (see
	 *         {@link #getAssetTypeConfiguration()})
	 */
	public boolean isOverrideConstraints() {
		return assetTypeConfiguration != null;
	}

	/**
	 * @return what the community asks of the type's assets, or null if it asks what the type does
	 */
	public AssetTypeConfiguration getAssetTypeConfiguration() {
		return assetTypeConfiguration;
	}

	/**
	 * Passing null ends the override: isOverrideConstraints then returns false.
	 */
	public void setAssetTypeConfiguration(AssetTypeConfiguration assetTypeConfiguration) {
		this.assetTypeConfiguration = assetTypeConfiguration;
	}
}
