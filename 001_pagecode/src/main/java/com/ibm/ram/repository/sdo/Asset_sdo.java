package com.ibm.ram.repository.sdo;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An asset version as the repository stores it: its manifest, its owner, its state, the
 * permissions given on it and the tags users gave it. Its artifacts' files are kept in the storage folder, under the
 * revision of the asset.
 */
public class Asset_sdo {

	/**
	 * This stays 0 until setId is called, unlike the -1 that other types here hold before they are
	 * added.
	 */
	private int id;
	private Asset manifest;
	private String owner;
	private State state;
	private int revision;
	private long lastModified;
	private final List<UserRelationship> userRelationships = new ArrayList<UserRelationship>();
	private final List<UserGroupRelationship> userGroupRelationships = new ArrayList<UserGroupRelationship>();
	/**
	 * Keyed by the user id of the user who gave the tags; each user's tags form a separate list.
	 */
	private final Map<String, List<String>> tags = new HashMap<String, List<String>>();

	/**
	 * @param manifest the manifest; the repository keeps it as given
	 * @param owner the user id of the user who submitted the asset
	 * @param state the asset's state
	 */
	public Asset_sdo(Asset manifest, String owner, State state) {
		this.manifest = manifest;
		this.owner = owner;
		this.state = state;
		// Stamped on creation, so a new asset has a time before any update; only update stamps it
		// again.
		this.lastModified = System.currentTimeMillis();
	}

	/**
	 * @return the number the repository knows the asset version by
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Asset getManifest() {
		return manifest;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner the user id of the user who owns the asset from now on
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the number of the community the manifest names (see
	 *         {@link ManifestAccessor#COMMUNITY_GROUP}), or -1 if it names none
	 */
	public int getResourceGroupId() {
		String[] community = new ManifestAccessor(manifest).getStandardDescriptorGroupValues(ManifestAccessor.COMMUNITY_GROUP);
		// Only the first value counts: values {"12", "40"} give 12. A value that is not a whole
		// number makes parseInt throw NumberFormatException.
		return community.length == 0 ? -1 : Integer.parseInt(community[0]);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * @return how many times the asset was updated; its files are kept per revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * @return when the asset was last changed, in milliseconds
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Replaces the manifest, as an update of the asset does, and starts a new revision.
	 */
	public void update(Asset manifest) {
		this.manifest = manifest;
		// Revision starts at 0, so a new asset is revision 0 and after two updates it is 2.
		// setOwner and setState leave revision and lastModified unchanged.
		this.revision++;
		this.lastModified = System.currentTimeMillis();
	}

	/**
	 * @return the permissions given on the asset; changes to the list change them
	 */
	public List<UserRelationship> getUserRelationships() {
		return userRelationships;
	}

	/**
	 * @return the permissions given to user groups on the asset; changes to the list change them
	 */
	public List<UserGroupRelationship> getUserGroupRelationships() {
		return userGroupRelationships;
	}

	/**
	 * @return the tags users gave the asset version, by user id; changes to the map change them
	 */
	public Map<String, List<String>> getTags() {
		return tags;
	}
}
