package com.ibm.ram.repository.web.navigation;

/**
 * A history link only: it is neither shown in its parent's menu nor a breadcrumb link.
 */
public class HistoryOnlyNavigationLink extends DefaultNavigationLink {

    public HistoryOnlyNavigationLink(String key, String viewId) {
        // Flags are menu, crumb and history, in that order; only history is on.
        super(key, viewId, false, false, true);
    }
}
