package com.ibm.ram.internal.common.data;

/**
 * Usage metrics of an asset.
 */
public class AssetMetricsSO {
}
