package com.ibm.ram.repository.assets;

/**
 * An asset version as a search of the index finds it, before it is read from the repository.
 */
public abstract class AbstractSearchAssetInformation extends AbstractSearchAsset {
}
