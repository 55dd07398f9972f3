package com.ibm.ram.policy;

import com.ibm.ram.internal.jaxb.Asset;

/**
 * What an asset policy is run on.
 */
public class PolicyContext {

	private Asset asset;

	public PolicyContext(Asset asset) {
		// The asset is fixed when the context is made; there is no setter.
		this.asset = asset;
	}

	public Asset getAsset() {
		return asset;
	}
}
