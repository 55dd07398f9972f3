package com.ibm.ram.repository.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The featured content of the repository: the files featured, in order, and how many of them are
 * shown at most.
 */
public class FeaturedContentConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private int count;
	/**
	 * Starts empty, so a configuration never saved still has a list to add to.
	 */
	private List<String> featuredContent = new ArrayList<String>();

	/**
	 * @return how many featured files are shown at most
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Taken as given; no range is checked, so zero or a negative count is kept.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the names of the featured files, in order; changes to the list change them
	 */
	public List<String> getFeaturedContent() {
		return featuredContent;
	}

	public void setFeaturedContent(List<String> featuredContent) {
		this.featuredContent = featuredContent;
	}
}
