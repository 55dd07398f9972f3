package com.ibm.ram.internal.common.data;

/**
 * An event recorded for an asset.
 */
public class AssetEventSO {
}
