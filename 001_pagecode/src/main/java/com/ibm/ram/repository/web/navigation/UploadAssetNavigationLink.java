package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import javax.faces.context.FacesContext;

/**
 * A step of the wizard that submits or updates an asset. Besides being a menu link, the step is
 * shown only when the session's wizard (the bean <code>submitAssetHandler</code>) lets the user go to
 * its page.
 */
public class UploadAssetNavigationLink extends DefaultNavigationLink {

    /*
     * Read from the session, not through an expression: this link is itself read by the menu's
     * expressions, which an expression evaluated here would upset.
     */
    private static final String HANDLER = "submitAssetHandler"; //$NON-NLS-1$

    /**
     * @param menu true if the step is shown in the wizard's menu
     * @param crumb true if the step is a breadcrumb link (not kept)
     */
    public UploadAssetNavigationLink(String key, String viewId, boolean menu, boolean crumb) {
        super(key, viewId, menu, crumb, false);
    }

    public boolean isRendered() {
        // The menu test runs first, so the session is read only for a step that would otherwise
        // show.
        if (!super.isRendered()) {
            return false;
        }
        // With no handler in the session the step is hidden. Otherwise the handler decides, by
        // this step's view id, whether its page may be reached.
        SubmitAssetHandler handler = (SubmitAssetHandler) FacesContext.getCurrentInstance().getExternalContext()
                .getSessionMap().get(HANDLER);
        return handler != null && handler.isEnabled(getViewId());
    }
}
