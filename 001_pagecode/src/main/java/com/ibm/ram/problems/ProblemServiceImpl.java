package com.ibm.ram.problems;

import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The discussion forums held in memory while the server runs: each asset version has one forum, made
 * when it is first asked for. An attached file is kept in the storage folder and registered with the
 * repository, which serves it to the readers of the forum's assets.
 */
class ProblemServiceImpl implements ProblemService {

	private static final Logger LOGGER = Logger.getLogger(ProblemServiceImpl.class);

	/**
	 * How many characters of its first post's text a topic started without a title is titled with.
	 */
	private static final int TITLE_LENGTH = 50;

	/**
	 * Forums are keyed by the asset version's SDO id, the number fetchForumById takes. All three
	 * maps are read and changed only in this object's synchronized methods.
	 */
	private final Map<Integer, ForumImpl> forums = new HashMap<Integer, ForumImpl>();
	private final Map<Integer, TopicImpl> topics = new HashMap<Integer, TopicImpl>();
	private final Map<Long, PostImpl> posts = new HashMap<Long, PostImpl>();
	/**
	 * The counters are pre-incremented from 0, so the first topic, post and attachment get 1, and
	 * 0 keeps meaning "not stored".
	 */
	private int lastTopicId;
	private long lastPostId;
	private long lastAttachmentId;

	public synchronized Forum[] fetchAllForums(IAsset asset) {
		// Every IAsset of one version shares a forum. The asset must be an IInternalAsset.
		Integer key = Integer.valueOf(((IInternalAsset) asset).getAssetSDO().getId());
		ForumImpl forum = forums.get(key);
		if (forum == null) {
			forum = new ForumImpl(asset);
			forums.put(key, forum);
		}
		return new Forum[] { forum };
	}

	public synchronized Topic fetchTopicById(int id) {
		return topics.get(Integer.valueOf(id));
	}

	public synchronized Forum fetchForumById(int id) {
		return forums.get(Integer.valueOf(id));
	}

	public synchronized Post fetchPostById(long id) {
		PostImpl stored = posts.get(Long.valueOf(id));
		return stored == null ? null : stored.copy();
	}

	public synchronized Post commitNewPost(IAsset asset, IUser user, Post post, Date submissionDate) {
		TopicImpl topic = (TopicImpl) post.getTopic();
		// A new topic is numbered, titled if it has no title, and put in the map and its forum
		// before the post is added.
		if (topic.getID() == 0) {
			topic.setID(++lastTopicId);
			if (topic.getTitle() == null) {
				String text = Utilities.stripHTML(post.getDescription()).trim();
				// For example, 80 characters of plain text give the first 50 plus "...", 53 in
				// all. Text of 50 or fewer characters is kept whole.
				topic.setTitle(text.length() > TITLE_LENGTH ? text.substring(0, TITLE_LENGTH) + "..." : text); //$NON-NLS-1$
			}
			topics.put(Integer.valueOf(topic.getID()), topic);
			((ForumImpl) topic.getForum()).getTopicList().add(topic);
		} else if (topics.get(Integer.valueOf(topic.getID())) != topic) {
			// A numbered topic must be the very object stored under that number. An equal copy or
			// a deleted topic is refused.
			throw new ProblemException("The topic " + topic.getID() + " is not stored"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The page's object is never stored. A fresh PostImpl is made from its values.
		PostImpl stored = new PostImpl();
		stored.setID(++lastPostId);
		stored.setTopic(topic);
		stored.setUserDbId(((IInternalUser) user).getDBUserId());
		stored.setDescription(post.getDescription());
		// The link list handed in is kept itself, not copied.
		stored.setResourceLinks(post.getResourceLinks());
		stored.setLastUpdatedDate(submissionDate != null ? submissionDate : now());
		// If the file cannot be stored, ProblemException is thrown before the post enters the
		// maps.
		stored.setAttachment(store(topic, post.getAttachment()));
		posts.put(Long.valueOf(stored.getID()), stored);
		topic.getPostList().add(stored);
		LOGGER.info("User " + user.getUid() + " posted " + stored.getID() + " in the topic " + topic.getID()); //$NON-NLS-1$ //$NON-NLS-2$
		// The caller gets a copy, so changing it leaves the stored post alone.
		return stored.copy();
	}

	public synchronized void updatePost(IAsset asset, Post post, Attachment attachment, IUser user)
			throws IRepositoryAccess.CollisionDetectedException {
		PostImpl stored = posts.get(Long.valueOf(post.getID()));
		// The post handed in must be a PostImpl, such as one from fetchPostById. A deleted post
		// and one with a different count are both reported as collisions.
		if (stored == null || stored.getModification() != ((PostImpl) post).getModification()) {
			throw new IRepositoryAccess.CollisionDetectedException("The post " + post.getID() //$NON-NLS-1$
					+ " was changed or deleted since it was read"); //$NON-NLS-1$
		}
		// Attachments are compared by identity. Handing back the stored object keeps it; any other
		// object, null included, removes the old file and stores the new one.
		if (attachment != stored.getAttachment()) {
			remove(stored.getAttachment());
			stored.setAttachment(store((TopicImpl) stored.getTopic(), attachment));
		}
		stored.setDescription(post.getDescription());
		stored.setResourceLinks(post.getResourceLinks());
		stored.setLastUpdatedDate(post.getLastUpdatedDate() != null ? post.getLastUpdatedDate() : now());
		// After this increment, other copies read earlier collide on update.
		stored.setModification(stored.getModification() + 1);
		// the post handed in is now the stored one
		((PostImpl) post).setAttachment(stored.getAttachment());
		((PostImpl) post).setLastUpdatedDate(stored.getLastUpdatedDate());
		((PostImpl) post).setModification(stored.getModification());
		LOGGER.info("User " + user.getUid() + " changed the post " + stored.getID()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public synchronized void deletePost(IAsset asset, Post post, IUser user) {
		// Deleting a post that is not stored, or is already deleted, does nothing. No collision
		// check is made.
		PostImpl stored = posts.remove(Long.valueOf(post.getID()));
		if (stored == null) {
			return;
		}
		remove(stored.getAttachment());
		TopicImpl topic = (TopicImpl) stored.getTopic();
		topic.getPostList().remove(stored);
		// Deleting a topic's last post also removes the topic from the map and from its forum.
		if (topic.getPostList().isEmpty()) {
			topics.remove(Integer.valueOf(topic.getID()));
			((ForumImpl) topic.getForum()).getTopicList().remove(topic);
		}
		LOGGER.info("User " + user.getUid() + " deleted the post " + stored.getID()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Date now() {
		// Repository time is used, not this machine's clock, so post dates follow the repository.
		return new Date(IRepositoryAccess.FACTORY.getInstance().getCurrentRepositoryTime().getTime());
	}

	/**
	 * Keeps a new attachment's file in the storage folder, and registers it with the repository
	 * for the assets of the topic's forum.
	 * 
	 * @return the attachment stored, or null for none
	 */
	private Attachment store(TopicImpl topic, Attachment attachment) {
		// An attachment without a stream counts as already stored, or as none, and is returned as
		// it is.
		if (attachment == null || attachment.getFileInputStream() == null) {
			return attachment;
		}
		attachment.setId(++lastAttachmentId);
		// For example, the third attachment stored gets id 3 and the relative URI "attachments/3".
		attachment.setFileURI("attachments/" + attachment.getId()); //$NON-NLS-1$
		try {
			new StorageAccess().store(URI.create(attachment.getFileURI()), attachment.getFileInputStream());
		} catch (IOException e) {
			throw new ProblemException("The attachment " + attachment.getName() + " could not be stored: " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getMessage(), e);
		}
		// Clearing the stream keeps the content out of memory. It also makes a later store of the
		// same object return it unchanged.
		attachment.setFileInputStream(null);
		IAsset[] assets = ((ForumImpl) topic.getForum()).getAssets();
		int[] assetDbIds = new int[assets.length];
		for (int i = 0; i < assets.length; i++) {
			// The file is registered for every asset of the forum, so readers of any of them can
			// get it.
			assetDbIds[i] = ((IInternalAsset) assets[i]).getAssetSDO().getId();
		}
		IRepositoryAccess.FACTORY.getInstance().addAttachment(attachment, assetDbIds);
		return attachment;
	}

	/**
	 * Deletes a stored attachment's file and its record.
	 */
	private void remove(Attachment attachment) {
		if (attachment == null) {
			return;
		}
		// The record is removed before the file. A file that cannot be deleted is only logged, and
		// the post change goes on.
		IRepositoryAccess.FACTORY.getInstance().removeAttachment(attachment.getId());
		try {
			new StorageAccess().delete(URI.create(attachment.getFileURI()));
		} catch (IOException e) {
			LOGGER.warn("The file of the attachment " + attachment.getId() + " could not be deleted", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
