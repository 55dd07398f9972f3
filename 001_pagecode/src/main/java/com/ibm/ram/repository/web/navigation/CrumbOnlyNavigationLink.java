package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.web.task.ActionType;

/**
 * A breadcrumb link only: it is not shown in its parent's menu.
 */
public class CrumbOnlyNavigationLink extends DefaultNavigationLink {

    public CrumbOnlyNavigationLink(String key, String viewId) {
        // menu is false, so isRendered always returns false.
        super(key, viewId, false, true, false);
    }

    public CrumbOnlyNavigationLink(String key, String viewId, ActionType[] actions) {
        super(key, viewId, actions, false, true, false);
    }
}
