package com.ibm.ram.internal.jaxb.util;

/**
 * Says which parts of an asset are loaded or copied, for example by Asset.toOSLCAsset. The id,
 * title and URLs are always handled; each option adds one group of properties.
 * MINIMUM loads no optional group and FULL loads all of them. The options are immutable, so the
 * shared constants can be handed out: setLifecycle returns a changed copy.
 */
public class AssetPropOptions {

	/**
	 * These constants are shared, and no method changes an instance, so handing them out cannot
	 * alter what other callers load.
	 */
	public static final AssetPropOptions MINIMUM = new AssetPropOptions(false);
	public static final AssetPropOptions FULL = new AssetPropOptions(true);

	private boolean artifactContentFactory;
	private boolean artifacts;
	private boolean attributes;
	private boolean availableActions;
	private boolean categories;
	private boolean community;
	private boolean currentStateHistory;
	private boolean description;
	private boolean htmlRef;
	private boolean modified;
	private boolean owners;
	private boolean relationships;
	private boolean state;
	private boolean subject;
	private boolean type;
	/**
	 * A new flag must be set in both private constructors. Otherwise a copy made by setLifecycle
	 * turns it false.
	 */
	private boolean lifecycle;

	private AssetPropOptions(boolean all) {
		artifactContentFactory = all;
		artifacts = all;
		attributes = all;
		availableActions = all;
		categories = all;
		community = all;
		currentStateHistory = all;
		description = all;
		htmlRef = all;
		modified = all;
		owners = all;
		relationships = all;
		state = all;
		subject = all;
		type = all;
		lifecycle = all;
	}

	/**
	 * This copies every flag. It is used only by setLifecycle, so the shared constants stay
	 * unchanged.
	 */
	private AssetPropOptions(AssetPropOptions from) {
		artifactContentFactory = from.artifactContentFactory;
		artifacts = from.artifacts;
		attributes = from.attributes;
		availableActions = from.availableActions;
		categories = from.categories;
		community = from.community;
		currentStateHistory = from.currentStateHistory;
		description = from.description;
		htmlRef = from.htmlRef;
		modified = from.modified;
		owners = from.owners;
		relationships = from.relationships;
		state = from.state;
		subject = from.subject;
		type = from.type;
		lifecycle = from.lifecycle;
	}

	/**
	 * @return a copy of these options that loads the lifecycle link or not; this object is not
	 * changed. Example: MINIMUM.setLifecycle(true) loads the minimum plus the lifecycle.
	 */
	public AssetPropOptions setLifecycle(boolean lifecycle) {
		// Example: FULL.setLifecycle(false) keeps the other fifteen groups true and turns only the
		// lifecycle off.
		AssetPropOptions ret = new AssetPropOptions(this);
		ret.lifecycle = lifecycle;
		return ret;
	}

	public boolean shouldLoadLifecycle() {
		return lifecycle;
	}

	public boolean shouldLoadArtifactContentFactory() {
		return artifactContentFactory;
	}

	public boolean shouldLoadArtifacts() {
		return artifacts;
	}

	public boolean shouldLoadAttributes() {
		return attributes;
	}

	public boolean shouldLoadAvailableActions() {
		return availableActions;
	}

	public boolean shouldLoadCategories() {
		return categories;
	}

	public boolean shouldLoadCommunity() {
		return community;
	}

	public boolean shouldLoadCurrentStateHistory() {
		return currentStateHistory;
	}

	public boolean shouldLoadDescription() {
		return description;
	}

	public boolean shouldLoadHtmlRef() {
		return htmlRef;
	}

	public boolean shouldLoadModified() {
		return modified;
	}

	public boolean shouldLoadOwners() {
		return owners;
	}

	public boolean shouldLoadRelationships() {
		return relationships;
	}

	public boolean shouldLoadState() {
		return state;
	}

	public boolean shouldLoadSubject() {
		return subject;
	}

	public boolean shouldLoadType() {
		return type;
	}

}
