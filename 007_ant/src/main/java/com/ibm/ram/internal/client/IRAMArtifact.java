package com.ibm.ram.internal.client;

import com.ibm.ram.client.RAMAsset;

/**
 * An artifact that belongs to an asset of a session.
 */
public interface IRAMArtifact {

	/**
	 * @return the asset holding the artifact
	 */
	RAMAsset getAsset();
}
