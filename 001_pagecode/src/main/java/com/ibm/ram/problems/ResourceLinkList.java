package com.ibm.ram.problems;

import java.util.ArrayList;
import java.util.List;

/**
 * The resource links of a custom attribute (or a post), as the pages read and write them in JSON:
 * the links, the community and user they are edited for, and whether the user may edit them.
 */
public class ResourceLinkList {

	/**
	 * The no-argument constructor starts with an empty list. JSON reading may set it to null,
	 * which assignUser allows.
	 */
	private List<ResourceLink> links = new ArrayList<ResourceLink>();
	private int communityId;
	private String userId;
	private boolean canEdit;

	public ResourceLinkList() {
	}

	/**
	 * @param links the links; null for none
	 * @param canEdit whether the user may edit them; null if not known (no)
	 */
	public ResourceLinkList(List<ResourceLink> links, int communityId, String userId, Boolean canEdit) {
		if (links != null) {
			// The list passed in is kept itself, so assignUser changes the links in the caller's
			// list.
			this.links = links;
		}
		this.communityId = communityId;
		this.userId = userId;
		// Boolean.TRUE.equals counts null as no.
		this.canEdit = Boolean.TRUE.equals(canEdit);
	}

	/**
	 * @return the links; changes to the list change them (null if a JSON text held none)
	 */
	public List<ResourceLink> getLinks() {
		return links;
	}

	/**
	 * Gives each link that names no user, as one entered on a page, the list's user, whose connection
	 * to the link's server then reaches it.
	 */
	public void assignUser() {
		if (links != null) {
			for (ResourceLink link : links) {
				// Only a null user is replaced; a link that names a user keeps it. If the list's
				// own userId is null, nothing changes.
				if (link.getUserId() == null) {
					link.setUserId(userId);
				}
			}
		}
	}

	public int getCommunityId() {
		return communityId;
	}

	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
}
