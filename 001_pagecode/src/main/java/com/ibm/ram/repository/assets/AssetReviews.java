package com.ibm.ram.repository.assets;

import com.ibm.ram.policy.Result;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * The reviews an asset has been through, with the results of the policies run on it (see
 * {@link com.ibm.ram.repository.review.ReviewManager#getAssetReviews(IAsset)}).
 */
public class AssetReviews {

	/**
	 * The list and the map are held as given, not copied, so changes the caller makes to them show
	 * here.
	 */
	private final List<AssetReviewInstance> reviewInstances;
	private final AssetReviewInstance currentReviewInstance;
	private final Map<Long, AssetPolicyComplianceResult[]> results;

	/**
	 * @param reviewInstances the reviews, the first first
	 * @param currentReviewInstance the review under way, or null
	 * @param results the results of the policies run during each review, the latest first, by the
	 *            review's number
	 */
	public AssetReviews(List<AssetReviewInstance> reviewInstances, AssetReviewInstance currentReviewInstance,
			Map<Long, AssetPolicyComplianceResult[]> results) {
		this.reviewInstances = reviewInstances;
		this.currentReviewInstance = currentReviewInstance;
		this.results = results;
	}

	/**
	 * One review of the asset.
	 */
	public static class AssetReviewInstance {

		private final long metricID;

		public AssetReviewInstance(long metricID) {
			this.metricID = metricID;
		}

		/**
		 * @return the number of the review's record in the metrics
		 */
		public long getMetricID() {
			return metricID;
		}
	}

	/**
	 * The result of a policy run on the asset during a review.
	 */
	public static class AssetPolicyComplianceResult {

		private final Timestamp timestamp;
		private final Result result;

		public AssetPolicyComplianceResult(Timestamp timestamp, Result result) {
			this.timestamp = timestamp;
			this.result = result;
		}

		/**
		 * @return when the policy was run
		 */
		public Timestamp getTimestamp() {
			return timestamp;
		}

		public Result getResult() {
			return result;
		}
	}

	/**
	 * @return the reviews, the first first
	 */
	public List<AssetReviewInstance> getReviewInstances() {
		return reviewInstances;
	}

	/**
	 * @return the number of the review under way, or -1 if none is
	 */
	public int getCurrentReviewInstanceID() {
		// -1 stands for no review under way; otherwise the record number is narrowed from long to
		// int.
		return currentReviewInstance == null ? -1 : (int) currentReviewInstance.getMetricID();
	}

	/**
	 * @return the review under way, or null if none is
	 */
	public AssetReviewInstance getCurrentReviewInstance() {
		return currentReviewInstance;
	}

	/**
	 * @param metricID the number of a review's record
	 * @return the results of the policies run during the review, the latest first
	 */
	public AssetPolicyComplianceResult[] getAssetPolicyComplianceResultMetrics(long metricID) {
		// The map is keyed by Long, so the number is boxed to match. A review with no results
		// recorded gets an empty array, never null.
		AssetPolicyComplianceResult[] found = results.get(Long.valueOf(metricID));
		return found == null ? new AssetPolicyComplianceResult[0] : found;
	}
}
