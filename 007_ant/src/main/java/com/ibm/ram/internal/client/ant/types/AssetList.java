package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMAsset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of assets, nested &lt;asset&gt; elements; it may be declared once with an id and used
 * through refid.
 */
public class AssetList extends RAMDataType {

	private List assets = new ArrayList();

	public void add(Asset asset) {
		asset.setParent(this);
		assets.add(asset);
	}

	/**
	 * @return the listed assets that could be read (the others are logged)
	 */
	public RAMAsset[] getAssets() {
		// With refid, the declared list answers. getCheckedRef fails the build if the id names
		// something other than an AssetList.
		if (isReference()) {
			return ((AssetList) getCheckedRef(AssetList.class, AssetList.class.getName())).getAssets();
		}
		List result = new ArrayList();
		for (Iterator iter = assets.iterator(); iter.hasNext();) {
			RAMAsset asset = ((Asset) iter.next()).getAsset();
			// Assets that could not be read are dropped, so the array can be shorter than the
			// nested list. An empty list gives an empty array.
			if (asset != null) {
				result.add(asset);
			}
		}
		return (RAMAsset[]) result.toArray(new RAMAsset[result.size()]);
	}

	public Object getModel() {
		return getAssets();
	}

	public List getChildren() {
		return assets;
	}
}
