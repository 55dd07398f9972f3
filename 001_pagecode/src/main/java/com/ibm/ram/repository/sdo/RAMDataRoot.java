package com.ibm.ram.repository.sdo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the repository answers a query with.
 */
public class RAMDataRoot {

	private final List<Asset_sdo> assets = new ArrayList<Asset_sdo>();
	private final List<Attachment> attachments = new ArrayList<Attachment>();
	private final List<ForumAsset> forumAssets = new ArrayList<ForumAsset>();

	public List<Asset_sdo> getAssets() {
		return assets;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * @return the assets whose forums hold the attachments
	 */
	public List<ForumAsset> getForumAssets() {
		return forumAssets;
	}
}
