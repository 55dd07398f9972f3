package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.task.ActionType;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.context.FacesContext;

/**
 * A navigation link. It is shown in its parent's menu when it is a menu link, its page (a Facelets
 * view) is in this program and its render test, if any, passes for the current user.
 * <p>
 * The constructors also take whether the link is a breadcrumb and a history link, and the task
 * actions its page offers; the breadcrumb here is the chain of default parents and the menu shows no
 * task actions, so these are not kept.
 */
public class DefaultNavigationLink implements INavigationLink {

    /*
     * The request parameters that name the community (gid), the asset (guid, v) and the discussion
     * topic (tid) a page is about. A link below a top link carries their values in the current
     * request on, so that the breadcrumb and the menus of a page stay on the same community or asset.
     */
    private static final String[] CONTEXT_PARAMETERS = { "gid", "guid", "v", "tid" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private final String key;

    private final String viewId;

    private final IRenderTest renderTest;

    private final boolean menu;

    /**
     * The children in the order added; a link added twice appears twice.
     */
    private final List children = new ArrayList();

    /**
     * Null for a top link. Set by the first parent that adds the link, unless set before.
     */
    private INavigationLink defaultParent;

    /**
     * A link without a render test that is in no menu: the model gives this shape to the pages another
     * page opens for one thing (an editor, a detail or status page).
     * 
     * @param key the bundle key of the label
     * @param viewId the path of the page, such as <code>/home.faces</code>
     */
    public DefaultNavigationLink(String key, String viewId) {
        // menu is false, so this link is never rendered in a menu.
        this(key, viewId, null, null, false, true, true);
    }

    public DefaultNavigationLink(String key, String viewId, ActionType[] actions) {
        this(key, viewId, null, actions, true, true, true);
    }

    public DefaultNavigationLink(String key, String viewId, boolean menu, boolean crumb, boolean history) {
        this(key, viewId, null, null, menu, crumb, history);
    }

    public DefaultNavigationLink(String key, String viewId, ActionType[] actions, boolean menu, boolean crumb,
            boolean history) {
        this(key, viewId, null, actions, menu, crumb, history);
    }

    public DefaultNavigationLink(String key, String viewId, IRenderTest renderTest) {
        this(key, viewId, renderTest, null, true, true, true);
    }

    public DefaultNavigationLink(String key, String viewId, IRenderTest renderTest, boolean menu, boolean crumb,
            boolean history) {
        this(key, viewId, renderTest, null, menu, crumb, history);
    }

    /**
     * @param key the bundle key of the label
     * @param viewId the path of the page, such as <code>/home.faces</code>
     * @param renderTest decides whether the link is shown to the current user; null: to every user
     * @param actions the task actions the page offers (not kept)
     * @param menu true if the link is shown in its parent's menu
     * @param crumb true if the link is a breadcrumb link (not kept)
     * @param history true if the link is a history link (not kept)
     */
    public DefaultNavigationLink(String key, String viewId, IRenderTest renderTest, ActionType[] actions,
            boolean menu, boolean crumb, boolean history) {
        this.key = key;
        this.viewId = viewId;
        this.renderTest = renderTest;
        // actions, crumb and history are taken but not kept.
        this.menu = menu;
    }

    public String getViewId() {
        return viewId;
    }

    public String getLabel() {
        return WebMessages.getString(key);
    }

    public String getUrl() {
        StringBuffer url = new StringBuffer(FacesContext.getCurrentInstance().getExternalContext()
                .getRequestContextPath()).append(viewId);
        // Only links with a default parent carry the context on; a top link always goes to its
        // bare page.
        if (defaultParent != null) {
            boolean first = true;
            // Parameters are appended in the order gid, guid, v, tid, and only those present in
            // the current request. first marks the first one appended.
            for (int i = 0; i < CONTEXT_PARAMETERS.length; i++) {
                String value = getRequestParameter(CONTEXT_PARAMETERS[i]);
                if (value != null) {
                    UtilitiesCommon.appendQueryParm(CONTEXT_PARAMETERS[i], value, first, url);
                    first = false;
                }
            }
        }
        return url.toString();
    }

    public boolean isRendered() {
        // A link that is not a menu link, or whose page is absent, is never shown, whatever its
        // render test says.
        if (!menu || !isPageHere()) {
            return false;
        }
        if (renderTest == null) {
            return true;
        }
        RepositorySessionHandler session = RepositorySessionHandler.getRepositorySessionHandler();
        // A link with a render test is hidden when there is no session or no current user.
        IUser user = (session == null) ? null : session.getCurrentUser();
        return user != null && renderTest.isRendered(user);
    }

    public void addChild(INavigationLink child) {
        children.add(child);
        // The first parent to add a link becomes its default parent. Later parents list it too but
        // do not replace it.
        if (child.getDefaultParent() == null) {
            child.setDefaultParent(this);
        }
    }

    public List getChildren() {
        return children;
    }

    public void setDefaultParent(INavigationLink parent) {
        defaultParent = parent;
    }

    public INavigationLink getDefaultParent() {
        return defaultParent;
    }

    public List getParentChain() {
        List chain = new ArrayList();
        // The default parents must not form a loop, or this never ends.
        for (INavigationLink link = defaultParent; link != null; link = link.getDefaultParent()) {
            chain.add(link);
        }
        // Reversed so the top link comes first; the link itself is not in the chain.
        Collections.reverse(chain);
        return chain;
    }

    /**
     * The link's page is the view of its path with the suffix .xhtml.
     */
    public boolean isPageHere() {
        // Only the length of FACES_SUFFIX is cut from viewId, so viewId must end with it; a
        // shorter viewId throws StringIndexOutOfBoundsException.
        String view = viewId.substring(0, viewId.length() - NavigationLinkManager.FACES_SUFFIX.length()) + ".xhtml"; //$NON-NLS-1$
        try {
            return FacesContext.getCurrentInstance().getExternalContext().getResource(view) != null;
        } catch (MalformedURLException e) {
            // A path that makes no valid URL counts as no page.
            return false;
        }
    }

    /**
     * @return the value of the parameter in the current request, or null.
     */
    protected static String getRequestParameter(String name) {
        // For a parameter given more than once, this map holds one value.
        return FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(name);
    }
}
