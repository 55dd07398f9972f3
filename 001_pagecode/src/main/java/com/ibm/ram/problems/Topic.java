package com.ibm.ram.problems;

import java.util.Date;

/**
 * A topic of a discussion forum.
 */
public interface Topic {

	/**
	 * This is 0 for a topic not stored yet. Stored topics are numbered from 1.
	 */
	int getID();

	String getTitle();

	/**
	 * @return when the topic was started
	 */
	Date getSubmissionDate();

	/**
	 * @return the forum that holds the topic
	 */
	Forum getForum();

	/**
	 * @return the topic's posts, the most recently updated first
	 */
	Post[] getPosts();
}
