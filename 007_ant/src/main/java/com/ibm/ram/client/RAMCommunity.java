package com.ibm.ram.client;

import com.ibm.ram.common.data.CommunityInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * A community of the repository with the viewlets of its home page. A new community has the id
 * 0 until it is put.
 */
public class RAMCommunity extends CommunityInformation {

	private RAMSession session;
	/** read from the server when first asked for */
	private List<RAMHomepageViewlet> viewlets;

	RAMCommunity(RAMSession session) {
		this.session = session;
	}

	/**
	 * @return the viewlet with the id, or null
	 */
	public RAMHomepageViewlet getHomepageViewlet(String id) {
		for (RAMHomepageViewlet viewlet : getHomepageViewlets()) {
			if (viewlet.getId().equals(id)) {
				return viewlet;
			}
		}
		return null;
	}

	/**
	 * @return the viewlets of the community's home page
	 */
	public List<RAMHomepageViewlet> getHomepageViewlets() {
		if (viewlets == null) {
			viewlets = new ArrayList<RAMHomepageViewlet>();
			// A community not yet put (id 0) has nothing on the server. Its list starts empty and
			// no request is made.
			if (getId() != 0) {
				viewlets.addAll(session.getHomepageViewlets(this));
			}
		}
		return viewlets;
	}

	/**
	 * @return true if the viewlets have been read (and so may have been changed)
	 */
	boolean isViewletsRead() {
		// The session sends viewlets only when this is true, so the server's viewlets are never
		// replaced by an unread, empty list.
		return viewlets != null;
	}
}
