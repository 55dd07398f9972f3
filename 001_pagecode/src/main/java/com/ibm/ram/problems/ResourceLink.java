package com.ibm.ram.problems;

/**
 * A link from an asset (or a post) to a resource of a Jazz server, such as a work item: the
 * resource's URL, the label shown for it and the user whose Jazz connection reaches it.
 */
public class ResourceLink {

	private String url;
	private String label;
	private String userId;

	/**
	 * @param url the resource's URL
	 */
	public ResourceLink(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the id of the user whose connection reaches the resource
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Links are equal when they link the same URL.
	 */
	public boolean equals(Object obj) {
		// Links are equal by URL alone; label and user are ignored. A link with a null URL equals
		// no link, not even itself.
		return obj instanceof ResourceLink && url != null && url.equals(((ResourceLink) obj).url);
	}

	public int hashCode() {
		// This agrees with equals: a null URL hashes to 0.
		return url == null ? 0 : url.hashCode();
	}
}
