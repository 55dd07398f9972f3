package com.ibm.ram.repository.assets;

/**
 * An asset version as a search or a list of versions finds it.
 */
public abstract class AbstractSearchAsset implements IAssetInformation {
}
