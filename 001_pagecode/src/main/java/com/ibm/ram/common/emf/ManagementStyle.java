package com.ibm.ram.common.emf;

/**
 * How an asset is managed.
 */
public enum ManagementStyle {

	/** an asset submitted and updated through the submit wizard */
	STANDARD_LITERAL
}
