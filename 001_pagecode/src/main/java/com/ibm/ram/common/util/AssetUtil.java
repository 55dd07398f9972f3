package com.ibm.ram.common.util;

import com.ibm.ram.common.emf.ManagementStyle;

/**
 * Helpers about how assets are managed.
 */
public class AssetUtil {

	/**
	 * @return true if an asset managed in the style is held by another server (this server keeps
	 *         only a copy of it); an asset of the standard style is this server's own
	 */
	public static boolean isRemote(ManagementStyle style) {
		// A null style counts as the standard one, both here and in allowsForums.
		return style != null && style != ManagementStyle.STANDARD_LITERAL;
	}

	/**
	 * @return true if assets managed in the style have discussion forums: a community's own assets
	 *         (and their resources) have none
	 */
	public static boolean allowsForums(ManagementStyle style) {
		return style == null || style == ManagementStyle.STANDARD_LITERAL;
	}
}
