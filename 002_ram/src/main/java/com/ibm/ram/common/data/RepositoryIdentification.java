/*
 * Identifies a repository by its URL alone; equals, hashCode and toString all derive from that one
 * field.
 */
package com.ibm.ram.common.data;

/**
 * Identifies the repository that owns an asset, by the repository's URL.
 */
public class RepositoryIdentification {

	private String url;

	public RepositoryIdentification() {
	}

	public RepositoryIdentification(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof RepositoryIdentification) {
			String other = ((RepositoryIdentification) obj).url;
			// Two instances without a URL are equal; otherwise strings must match exactly, so a
			// trailing slash makes them differ.
			return url == null ? other == null : url.equals(other);
		}
		return false;
	}

	public int hashCode() {
		// Returning 1 for null keeps the hash consistent with equals.
		return url == null ? 1 : url.hashCode();
	}

	public String toString() {
		// String.valueOf yields "null" rather than throwing when the URL is unset.
		return String.valueOf(url);
	}
}
