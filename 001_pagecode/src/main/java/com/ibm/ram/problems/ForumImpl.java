package com.ibm.ram.problems;

import com.ibm.ram.repository.assets.IAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * The discussion forum of an asset.
 */
public class ForumImpl implements Forum {

	/**
	 * This list is the lock getTopics uses. The service changes it through getTopicList inside its
	 * own synchronized methods.
	 */
	private final List<Topic> topics = new ArrayList<Topic>();
	private IAsset[] assets;

	/**
	 * @param asset the asset the forum belongs to
	 */
	ForumImpl(IAsset asset) {
		this.assets = new IAsset[] { asset };
	}

	public int getNumTopics() {
		return topics.size();
	}

	public Topic[] getTopics() {
		synchronized (topics) {
			// Copying under the lock gives callers a snapshot that cannot change the forum.
			return topics.toArray(new Topic[topics.size()]);
		}
	}

	/**
	 * @return the stored topics, to add to and remove from
	 */
	List<Topic> getTopicList() {
		return topics;
	}

	/**
	 * @return the assets the forum belongs to
	 */
	IAsset[] getAssets() {
		return assets;
	}

	/**
	 * @param assets the assets the forum belongs to: their readers may read its posts and attachments
	 */
	public void setAssets(IAsset[] assets) {
		this.assets = assets;
	}

	/**
	 * @return the Jazz project area the forum's work items go to: the one kept for the community of
	 *         the forum's asset, or null if it has none
	 */
	public JazzConfig getJazzConfig() {
		// Only the first asset's community counts, so assets must hold at least one element.
		return JazzConfig.getCommunityConfig(assets[0].getCommunityId());
	}
}
