package com.ibm.ram.repository.sdo;

import com.ibm.ram.common.emf.SubscriptionFrequency;

import java.sql.Timestamp;

/**
 * A user's subscription to a search: the user is told, as often as chosen, of the assets the
 * search finds.
 */
public class Subscription {

	/**
	 * Every field is final, so changing a subscription means making a new one. The Timestamp is
	 * kept as given, so changing it later changes created.
	 */
	private final int id;
	private final String userId;
	private final String name;
	private final String searchNode;
	private final SubscriptionFrequency frequency;
	private final Timestamp created;

	/**
	 * @param userId the user id of the subscriber
	 * @param searchNode the search, as a search node ("ramSearch:(...)")
	 */
	public Subscription(int id, String userId, String name, String searchNode, SubscriptionFrequency frequency,
			Timestamp created) {
		this.id = id;
		this.userId = userId;
		this.name = name;
		this.searchNode = searchNode;
		this.frequency = frequency;
		this.created = created;
	}

	public int getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the search, as a search node ("ramSearch:(...)")
	 */
	public String getSearchNode() {
		return searchNode;
	}

	public SubscriptionFrequency getFrequency() {
		return frequency;
	}

	public Timestamp getCreated() {
		return created;
	}
}
