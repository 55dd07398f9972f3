package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.web.task.ActionType;

/**
 * The link of the search page, a top link with the asset pages below it.
 */
public class SearchNavigationLink extends DefaultNavigationLink {

    public SearchNavigationLink(String key, String viewId, ActionType[] actions) {
        // The actions are those the search page offers to the session's task.
        super(key, viewId, actions);
    }
}
