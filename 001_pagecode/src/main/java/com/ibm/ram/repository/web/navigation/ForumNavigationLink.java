package com.ibm.ram.repository.web.navigation;

/**
 * A discussion forum of an asset.
 */
public class ForumNavigationLink extends AssetDetailNavigationLink {

    public ForumNavigationLink(String key, String viewId, boolean menu, boolean crumb, boolean history) {
        // Adds nothing to its superclass; the type alone marks the link as a forum.
        super(key, viewId, menu, crumb, history);
    }
}
