package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.data.AssetActivity;

/**
 * Server object for an activity on an asset.
 */
public class AssetActivitySO extends AssetActivity {
}
