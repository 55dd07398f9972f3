/*
 * Records one link from an asset to another asset as an EMF object. The target is named by the
 * assetId and assetVersion strings rather than by an object reference, next to a name, a
 * relationship type and a description. Every value goes through eGet and eSet with the
 * RELATED_ASSET feature constants.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A relationship from the asset to another asset.
 */
public class RelatedAsset extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.RELATED_ASSET;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(DefaultprofilePackage.RELATED_ASSET__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.RELATED_ASSET__NAME, value);
	}

	public String getRelationshipType() {
		return (String) eGet(DefaultprofilePackage.RELATED_ASSET__RELATIONSHIP_TYPE);
	}

	public void setRelationshipType(String value) {
		eSet(DefaultprofilePackage.RELATED_ASSET__RELATIONSHIP_TYPE, value);
	}

	/**
	 * Only a string: nothing here resolves the target asset or checks that it exists.
	 */
	public String getAssetId() {
		return (String) eGet(DefaultprofilePackage.RELATED_ASSET__ASSET_ID);
	}

	public void setAssetId(String value) {
		eSet(DefaultprofilePackage.RELATED_ASSET__ASSET_ID, value);
	}

	public String getAssetVersion() {
		return (String) eGet(DefaultprofilePackage.RELATED_ASSET__ASSET_VERSION);
	}

	public void setAssetVersion(String value) {
		eSet(DefaultprofilePackage.RELATED_ASSET__ASSET_VERSION, value);
	}

	public Description getDescription() {
		return (Description) eGet(DefaultprofilePackage.RELATED_ASSET__DESCRIPTION);
	}

	public void setDescription(Description value) {
		eSet(DefaultprofilePackage.RELATED_ASSET__DESCRIPTION, value);
	}
}
