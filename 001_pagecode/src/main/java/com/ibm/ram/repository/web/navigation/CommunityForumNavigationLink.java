/*
 * Keeps the community link's rule: it shows only as a menu link whose page exists and when the
 * request carries gid.
 */
package com.ibm.ram.repository.web.navigation;

/**
 * A discussion forum of a community.
 */
public class CommunityForumNavigationLink extends CommunityNavigationLink {

    public CommunityForumNavigationLink(String key, String viewId, boolean menu, boolean crumb, boolean history) {
        super(key, viewId, menu, crumb, history);
    }
}
