package com.ibm.ram.client;

import com.ibm.ram.common.data.AssetType;

/**
 * An asset type of the repository; the URI is its identifier on the server.
 */
public class RAMAssetType extends AssetType {
}
