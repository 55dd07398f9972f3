package com.ibm.ram.problems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A topic of a discussion forum.
 */
public class TopicImpl implements Topic {

	private int id;
	private String title;
	private final Date submissionDate;
	private final Forum forum;
	/**
	 * This list is the lock getPosts uses. The service adds and removes posts through getPostList
	 * inside its own synchronized methods.
	 */
	private final List<Post> posts = new ArrayList<Post>();

	/**
	 * @param forum the forum that holds the topic
	 */
	public TopicImpl(int id, String title, Date submissionDate, Forum forum) {
		this.id = id;
		this.title = title;
		this.submissionDate = submissionDate;
		this.forum = forum;
	}

	public int getID() {
		return id;
	}

	/**
	 * @param id the number the topic is stored under (0 while it is not stored)
	 */
	void setID(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getSubmissionDate() {
		return submissionDate;
	}

	public Forum getForum() {
		return forum;
	}

	public Post[] getPosts() {
		synchronized (posts) {
			// Sorting a copy leaves the stored posts in the order they were added.
			List<Post> sorted = new ArrayList<Post>(posts);
			Collections.sort(sorted, new Comparator<Post>() {
				public int compare(Post a, Post b) {
					// Newest update comes first. A post with a null date throws
					// NullPointerException here, so every stored post needs one; the service
					// always sets it.
					return b.getLastUpdatedDate().compareTo(a.getLastUpdatedDate());
				}
			});
			return sorted.toArray(new Post[sorted.size()]);
		}
	}

	/**
	 * @return the stored posts, to add to and remove from
	 */
	List<Post> getPostList() {
		return posts;
	}
}
