package com.ibm.ram.problems;

/**
 * A discussion forum of an asset.
 */
public interface Forum {

	/**
	 * @return how many topics the forum holds
	 */
	int getNumTopics();

	/**
	 * @return the forum's topics
	 */
	Topic[] getTopics();
}
