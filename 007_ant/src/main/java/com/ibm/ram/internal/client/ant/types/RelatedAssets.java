/*
 * Relates the asset of the enclosing asset element to other assets: each nested group names one
 * relationship type and its assets, and commitModel adds one relation for each readable asset of
 * that type.
 */
package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMRelationshipType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of &lt;relatedAsset&gt; elements; nested in an &lt;asset&gt;, it relates the asset to
 * them.
 */
public class RelatedAssets extends RAMDataType {

	private List relatedAssets = new ArrayList();

	public void add(RelatedAsset relatedAsset) {
		relatedAsset.setParent(this);
		relatedAssets.add(relatedAsset);
	}

	public void commitModel() {
		RAMAsset asset = ((Asset) getParent()).getAsset();
		for (Iterator iter = relatedAssets.iterator(); iter.hasNext();) {
			RelatedAsset related = (RelatedAsset) iter.next();
			RAMRelationshipType type = related.getRelationshipType();
			RAMAsset[] assets = related.getAssets();
			// When the type cannot be read (already logged), the loop ends before its first pass,
			// so that group's assets are skipped.
			for (int i = 0; type != null && i < assets.length; i++) {
				asset.addRelatedAsset(assets[i], type);
			}
		}
	}

	public Object getModel() {
		return relatedAssets;
	}

	public List getChildren() {
		return relatedAssets;
	}
}
