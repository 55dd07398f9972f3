package com.ibm.ram.repository.metrics;

/**
 * What the asset metrics are asked for: the time they count over and the count they are sorted by.
 */
public class MetricsQueryBuilder {

	/**
	 * Unless set, the assets are sorted by downloads over the last week.
	 */
	private RepositoryMetricsManager.SortCategory sortCategory = RepositoryMetricsManager.SortCategory.DOWNLOADS;
	private RepositoryMetricsManager.SortRange sortRange = RepositoryMetricsManager.SortRange.WEEK;

	/**
	 * @param sortCategory the count the assets are sorted by, the highest first (downloads unless
	 *            set)
	 */
	public void setSortCategory(RepositoryMetricsManager.SortCategory sortCategory) {
		this.sortCategory = sortCategory;
	}

	public RepositoryMetricsManager.SortCategory getSortCategory() {
		return sortCategory;
	}

	/**
	 * @param sortRange the time counted over, up to now (a week unless set)
	 */
	public void setSortRange(RepositoryMetricsManager.SortRange sortRange) {
		// The range's ordinal is used as the index of the range start, so SortRange must stay in
		// the order week, month, quarter, year.
		this.sortRange = sortRange;
	}

	public RepositoryMetricsManager.SortRange getSortRange() {
		return sortRange;
	}
}
