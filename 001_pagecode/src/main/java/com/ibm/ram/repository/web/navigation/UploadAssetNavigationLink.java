package com.ibm.ram.repository.web.navigation;

import javax.faces.context.FacesContext;

/**
 * A step of the wizard that submits or updates an asset. Besides being a menu link, the step is
 * shown only when the session's wizard (the bean <code>submitAssetHandler</code>) lets the user go to
 * its page.
 */
public class UploadAssetNavigationLink extends DefaultNavigationLink {

    private static final String HANDLER = "#{submitAssetHandler}"; //$NON-NLS-1$

    private static final String HANDLER_IS_ENABLED = "#{submitAssetHandler.isEnabled}"; //$NON-NLS-1$

    /**
     * @param menu true if the step is shown in the wizard's menu
     * @param crumb true if the step is a breadcrumb link (not kept)
     */
    public UploadAssetNavigationLink(String key, String viewId, boolean menu, boolean crumb) {
        super(key, viewId, menu, crumb, false);
    }

    public boolean isRendered() {
        if (!super.isRendered()) {
            return false;
        }
        FacesContext context = FacesContext.getCurrentInstance();
        if (context.getApplication().createValueBinding(HANDLER).getValue(context) == null) {
            return false;
        }
        Boolean enabled = (Boolean) context.getApplication()
                .createMethodBinding(HANDLER_IS_ENABLED, new Class[] { String.class })
                .invoke(context, new Object[] { getViewId() });
        return enabled.booleanValue();
    }
}
