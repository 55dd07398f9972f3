/*
 * Narrows the default link by one more test: besides the menu flag, the page's presence and any
 * render test, the request must carry a community number.
 */
package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.web.task.ActionType;

/**
 * A page of a community, shown only when the request names a community (parameter
 * <code>gid</code>).
 */
public class CommunityNavigationLink extends DefaultNavigationLink {

    private static final String COMMUNITY_PARAMETER = "gid"; //$NON-NLS-1$

    /**
     * Menu, breadcrumb and history are all true, with no render test and no task actions.
     */
    public CommunityNavigationLink(String key, String viewId) {
        super(key, viewId, true, true, true);
    }

    public CommunityNavigationLink(String key, String viewId, boolean menu, boolean crumb, boolean history) {
        super(key, viewId, menu, crumb, history);
    }

    public CommunityNavigationLink(String key, String viewId, IRenderTest renderTest, ActionType[] actions,
            boolean menu, boolean crumb, boolean history) {
        super(key, viewId, renderTest, actions, menu, crumb, history);
    }

    /**
     * Without gid the link stays hidden even when its render test passes for the user.
     */
    public boolean isRendered() {
        return super.isRendered() && getRequestParameter(COMMUNITY_PARAMETER) != null;
    }
}
