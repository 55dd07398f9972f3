package com.ibm.ram.problems;

import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.security.IUser;

import java.util.Date;

/**
 * The discussion forums of the assets, their topics and posts.
 */
public interface ProblemService {

	/**
	 * @return the forums of the asset
	 */
	Forum[] fetchAllForums(IAsset asset);

	/**
	 * @return the topic stored under the number, or null if there is none
	 */
	Topic fetchTopicById(int id);

	/**
	 * @return the forum stored under the number (the id of the asset version it belongs to), or null
	 *         if there is none
	 */
	Forum fetchForumById(int id);

	/**
	 * @return a copy of the post stored under the number, or null if there is none
	 */
	Post fetchPostById(long id);

	/**
	 * Stores a new post in its topic, with its attachment. A topic not stored yet (numbered 0) is
	 * started by the post in its forum.
	 * 
	 * @param asset the asset whose forum holds the topic
	 * @param user the author
	 * @param submissionDate when the post is made; null for now
	 * @return a copy of the post stored
	 */
	Post commitNewPost(IAsset asset, IUser user, Post post, Date submissionDate);

	/**
	 * Stores the changed text and links of a post, and its attachment.
	 * 
	 * @param attachment the post's stored attachment to keep it, a new one (made by SDOFactory, with
	 *            its content) to replace it, or null to remove it
	 * @param user the user who changes it
	 * @throws IRepositoryAccess.CollisionDetectedException if the post was changed since it was read
	 */
	void updatePost(IAsset asset, Post post, Attachment attachment, IUser user)
			throws IRepositoryAccess.CollisionDetectedException;

	/**
	 * Deletes a post with its attachment; a topic left without posts is deleted too.
	 * 
	 * @param user the user who deletes it
	 */
	void deletePost(IAsset asset, Post post, IUser user);
}
