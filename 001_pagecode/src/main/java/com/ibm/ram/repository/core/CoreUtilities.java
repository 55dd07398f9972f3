package com.ibm.ram.repository.core;

import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.assets.IAssetInformation;

import java.util.Map;

/**
 * Builds links to the web program's pages. Each link is appended to a buffer that holds the web
 * program's address (such as <code>http://host:8080/ram</code>) or is empty for a path.
 */
public class CoreUtilities {

	/**
	 * Puts the parameters that name an asset version in a page's parameters: "guid", "v" and, for a
	 * pending submission, "submission".
	 */
	public static void addAssetQueryParmsToParmsMap(Map params, IAssetInformation asset) {
		// "submission" is put only for a pending submission. It is never removed, so a map reused
		// for another asset keeps an earlier one.
		params.put("guid", asset.getId()); //$NON-NLS-1$
		params.put("v", asset.getVersion()); //$NON-NLS-1$
		if (asset.isSubmissionAsset()) {
			params.put("submission", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Appends the parameters that name an asset version (see
	 * {@link #addAssetQueryParmsToParmsMap(Map, IAssetInformation)}) to a link.
	 * 
	 * @param first true if the link has no parameters yet
	 */
	public static void appendAssetQueryParms(IAssetInformation asset, boolean first, StringBuffer link) {
		// Only the first parameter takes the caller's flag. The ones after it always follow a
		// parameter, so they pass false.
		Utilities.appendQueryParm("guid", asset.getId(), first, link); //$NON-NLS-1$
		Utilities.appendQueryParm("v", asset.getVersion(), false, link); //$NON-NLS-1$
		if (asset.isSubmissionAsset()) {
			Utilities.appendQueryParm("submission", "true", false, link); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Appends the link to an asset version's details page.
	 */
	public static void createAssetDetailsLink(String guid, String version, boolean submission, StringBuffer link) {
		link.append("/assetDetail/generalDetails.faces"); //$NON-NLS-1$
		// true because the path just appended carries no parameters yet.
		Utilities.appendQueryParm("guid", guid, true, link); //$NON-NLS-1$
		Utilities.appendQueryParm("v", version, false, link); //$NON-NLS-1$
		if (submission) {
			Utilities.appendQueryParm("submission", "true", false, link); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Appends the link to the asset version's details page.
	 */
	public static void createAssetDetailsLink(IAssetInformation asset, StringBuffer link) {
		createAssetDetailsLink(asset.getId(), asset.getVersion(), asset.isSubmissionAsset(), link);
	}

	/**
	 * Appends the link to a user's profile page.
	 */
	public static void createUserProfileLink(String uid, StringBuffer link) {
		link.append("/secure/userDetail.faces"); //$NON-NLS-1$
		Utilities.appendQueryParm("uid", uid, true, link); //$NON-NLS-1$
	}

	/**
	 * Appends the link to a user group's page in its community's administration.
	 */
	public static void createUsergroupLink(int userGroupId, int communityId, StringBuffer link) {
		link.append("/admin/group/userGroupDetail.faces"); //$NON-NLS-1$
		// The community goes first as "gid" and the user group second as "ugid", the reverse of
		// the order of the arguments.
		Utilities.appendQueryParm("gid", String.valueOf(communityId), true, link); //$NON-NLS-1$
		Utilities.appendQueryParm("ugid", String.valueOf(userGroupId), false, link); //$NON-NLS-1$
	}
}
