package com.ibm.ram.repository.web.navigation;

import java.util.List;

/**
 * A page of the navigation model: its label, its address, the pages below it (children) and the
 * page above it (default parent). Together they drive the pages' navigation menu and breadcrumb.
 */
public interface INavigationLink {

    /**
     * @return the path of the page in the web program, such as <code>/home.faces</code>.
     */
    String getViewId();

    /**
     * @return the label of the link in the session's language.
     */
    String getLabel();

    /**
     * @return the address of the page: the context path and the view id, with the community and
     *         asset parameters of the current request that the page needs.
     */
    String getUrl();

    /**
     * @return true if the link is shown in a menu to the current user.
     */
    boolean isRendered();

    /**
     * @return true if this program has the link's page.
     */
    boolean isPageHere();

    /**
     * Adds a page below this one. A child that has no default parent yet takes this link as its
     * default parent.
     */
    void addChild(INavigationLink child);

    /**
     * @return the {@link INavigationLink links} below this one, in the order they were added.
     */
    List getChildren();

    /**
     * Sets the page shown above this one in the breadcrumb.
     */
    void setDefaultParent(INavigationLink parent);

    /**
     * @return the page shown above this one in the breadcrumb, or null for a top link.
     */
    INavigationLink getDefaultParent();

    /**
     * @return the {@link INavigationLink links} of the breadcrumb above this one, from the top link
     *         down to the default parent; empty for a top link.
     */
    List getParentChain();
}
