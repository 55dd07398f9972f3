package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMRelationshipType;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Assets that an asset is related to by one relationship type:
 * &lt;relatedAsset relationshipType="uses"&gt; with nested &lt;asset&gt; elements.
 */
public class RelatedAsset extends RAMDataType {

	private String relationshipType;
	private List assets = new ArrayList();

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	public void add(Asset asset) {
		asset.setParent(this);
		assets.add(asset);
	}

	/**
	 * @return the related assets that could be read (the others are logged)
	 */
	public RAMAsset[] getAssets() {
		// Each asset is read from the repository. Those that cannot be read are logged by Asset
		// and dropped, so the array can be empty.
		List result = new ArrayList();
		for (Iterator iter = assets.iterator(); iter.hasNext();) {
			RAMAsset asset = ((Asset) iter.next()).getAsset();
			if (asset != null) {
				result.add(asset);
			}
		}
		return (RAMAsset[]) result.toArray(new RAMAsset[result.size()]);
	}

	/**
	 * @return the relationship type, or null (logged) if the repository has none of the name
	 */
	public RAMRelationshipType getRelationshipType() {
		// Not kept: every call asks the repository by the relationshipType attribute.
		RAMRelationshipType type = null;
		try {
			type = getSession().getRelationshipType(relationshipType);
		} catch (RAMRuntimeException e) {
			LoggingUtil.errorGettingObject(this, relationshipType, e);
			// A failure gives null, and RelatedAssets then relates none of this group's assets.
			return null;
		}
		// Not found is logged as well as returned as null.
		if (type == null) {
			LoggingUtil.errorGettingObject(this, relationshipType);
		}
		return type;
	}

	public Object getModel() {
		return getAssets();
	}

	public List getChildren() {
		return assets;
	}
}
