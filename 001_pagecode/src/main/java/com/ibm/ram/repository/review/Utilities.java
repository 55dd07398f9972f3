package com.ibm.ram.repository.review;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.repository.assets.AbstractSearchAssetInformation;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.security.IUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers for the reviews of assets (see {@link ReviewManager}). The search index keeps no
 * reviewers: the assets waiting for a user's review or for his or her review board are found among
 * the assets under review that the review manager keeps.
 */
public class Utilities {

	/**
	 * @param group the community, or null
	 * @return true if the asset would go through the repository's own review (a built-in review
	 *         process) of its community: the first review process of the community that applies to
	 *         an asset of the type with the manifest's categories is one
	 */
	public static boolean isAssetSubjectToLegacyReviewProcess(ManifestAccessor manifest, ResourceGroup group, AssetType type) {
		return ReviewManager.isSubjectToBuiltInReview(manifest, group, type);
	}

	/**
	 * @return the assets under review that wait for the user's vote (see
	 *         {@link #shouldAddToReviewTable(IAsset, IUser)})
	 */
	public static List<AbstractSearchAssetInformation> getAssetsToReviewFromIndex(IUser user) {
		// A new list on each call, empty when nothing qualifies, so a caller may change it freely.
		List<AbstractSearchAssetInformation> found = new ArrayList<AbstractSearchAssetInformation>();
		// Every asset under review is checked on each call, so the cost grows with the number of
		// assets under review, not with the user's share of them.
		for (IAsset asset : ReviewManager.getInstance().getAssetsUnderReview()) {
			if (shouldAddToReviewTable(asset, user)) {
				// Wrapped so that these assets come back in the same type as search results.
				found.add(new AssetUnderReview(asset));
			}
		}
		return found;
	}

	/**
	 * @return the assets under a review the user's review board manages (see
	 *         {@link #shouldAddToReviewManageTable(IAsset, IUser)})
	 */
	public static List<AbstractSearchAssetInformation> getAssetsToManageFromIndex(IUser user) {
		List<AbstractSearchAssetInformation> found = new ArrayList<AbstractSearchAssetInformation>();
		// The same walk as for votes, only with the review board test.
		for (IAsset asset : ReviewManager.getInstance().getAssetsUnderReview()) {
			if (shouldAddToReviewManageTable(asset, user)) {
				found.add(new AssetUnderReview(asset));
			}
		}
		return found;
	}

	/**
	 * An asset under review as the lists above give it.
	 */
	private static class AssetUnderReview extends AbstractSearchAssetInformation {
		private final IAsset asset;

		AssetUnderReview(IAsset asset) {
			this.asset = asset;
		}

		public String getId() {
			return asset.getId();
		}

		public String getVersion() {
			return asset.getVersion();
		}

		public String getName() {
			return asset.getName();
		}

		public boolean isSubmissionAsset() {
			return asset.isSubmissionAsset();
		}

		public int getCommunityId() {
			return asset.getCommunityId();
		}

		public String getStateStr() {
			return asset.getStateStr();
		}

		public ManagementStyle getManagementStyle() {
			return asset.getManagementStyle();
		}

		public String getTypeStr() {
			return asset.getTypeStr();
		}
	}

	/**
	 * @return true if the asset is under a review the user takes part in and he or she has not voted
	 *         yet
	 */
	public static boolean shouldAddToReviewTable(IAsset asset, IUser user) {
		return ReviewManager.getInstance().isAwaitingVote(asset, user);
	}

	/**
	 * @return true if the asset is under a review the user's review board manages
	 */
	public static boolean shouldAddToReviewManageTable(IAsset asset, IUser user) {
		return ReviewManager.getInstance().isManagedBy(asset, user);
	}

	/**
	 * @return the XML form of a review configuration (see
	 *         {@link com.ibm.ram.repository.review.ramdefault.ReviewConfiguration#serialize()})
	 */
	public static String encodeToString(HashMap map) {
		return com.ibm.ram.internal.common.util.Utilities.encodeToString(map);
	}

	/**
	 * @return the map the XML form gives back; an empty map for none
	 */
	public static HashMap decodeXML(String xml) {
		return com.ibm.ram.internal.common.util.Utilities.decodeXML(xml);
	}

	/**
	 * @return the name shown for a reviewing user group: its name and its community's
	 */
	public static String getReviewUserGroupDisplayName(UserGroup userGroup) {
		ResourceGroup group = userGroup.getResourceGroup();
		// Without a community the group's own name is shown alone; otherwise the message takes the
		// group's name as its first argument and the community's name as its second.
		return group == null ? userGroup.getName() : MessageFormat.format(CoreMessages.getString("review_user_group_name"), //$NON-NLS-1$
				userGroup.getName(), group.getName());
	}
}
