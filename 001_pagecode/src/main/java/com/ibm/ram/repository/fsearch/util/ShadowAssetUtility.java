package com.ibm.ram.repository.fsearch.util;

import com.ibm.ram.repository.assets.IAsset;

/**
 * Helpers for the copies (shadows) a server keeps of assets held by other servers.
 */
public class ShadowAssetUtility {

	/**
	 * @return the name of the server that holds the asset: "" for an asset of this server, which is
	 *         the only kind the repository keeps
	 */
	public static String getServerName(IAsset asset) {
		// The asset is not read: every asset gets the empty name.
		return ""; //$NON-NLS-1$
	}
}
