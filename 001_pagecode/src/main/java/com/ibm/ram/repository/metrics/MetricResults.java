package com.ibm.ram.repository.metrics;

import java.util.List;

/**
 * The asset metrics: for each asset, how often it was downloaded, its artifacts browsed and
 * subscribed to.
 */
public class MetricResults {

	/**
	 * The counts of one asset.
	 */
	public static class AssetInformation {
		private final String name;
		private int downloadCount;
		private int artifactBrowseCount;
		private int subscriptionCount;

		/**
		 * @param name the asset's name and version
		 */
		AssetInformation(String name) {
			// The name is the target of the first activity counted for the asset.
			this.name = name;
		}

		/**
		 * @return the asset's name and version
		 */
		public String getName() {
			return name;
		}

		public int getDownloadCount() {
			return downloadCount;
		}

		public int getArtifactBrowseCount() {
			return artifactBrowseCount;
		}

		public int getSubscriptionCount() {
			return subscriptionCount;
		}

		/**
		 * Every category other than downloads and artifact browses counts as a subscription;
		 * getCount reads them by the same rule.
		 */
		void count(RepositoryMetricsManager.SortCategory category) {
			if (category == RepositoryMetricsManager.SortCategory.DOWNLOADS) {
				downloadCount++;
			} else if (category == RepositoryMetricsManager.SortCategory.ARTIFACT_BROWSE) {
				artifactBrowseCount++;
			} else {
				subscriptionCount++;
			}
		}

		int getCount(RepositoryMetricsManager.SortCategory category) {
			if (category == RepositoryMetricsManager.SortCategory.DOWNLOADS) {
				return downloadCount;
			} else if (category == RepositoryMetricsManager.SortCategory.ARTIFACT_BROWSE) {
				return artifactBrowseCount;
			}
			return subscriptionCount;
		}
	}

	/**
	 * The list is kept as given, already sorted by RepositoryMetricsManager.
	 */
	private final List<AssetInformation> assets;

	MetricResults(List<AssetInformation> assets) {
		this.assets = assets;
	}

	/**
	 * @return the assets counted, sorted as asked
	 */
	public List<AssetInformation> getAssets() {
		return assets;
	}
}
