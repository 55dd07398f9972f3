package com.ibm.ram.common.emf;

/**
 * How an asset is managed.
 */
public enum ManagementStyle {

	/** an asset submitted and updated through the submit wizard */
	STANDARD_LITERAL,

	/** a community's own asset, which libraries do not hold */
	COMMUNITY_LITERAL,

	/** a resource of a community's own asset, which libraries do not hold */
	COMMUNITY_RESOURCE_LITERAL
}
