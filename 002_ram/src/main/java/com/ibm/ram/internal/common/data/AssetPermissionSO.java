package com.ibm.ram.internal.common.data;

/**
 * The permissions the current user has on an asset.
 */
public class AssetPermissionSO {
}
