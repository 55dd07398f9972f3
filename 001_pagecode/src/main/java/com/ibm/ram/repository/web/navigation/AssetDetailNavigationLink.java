package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.web.task.ActionType;

/**
 * A page of an asset, shown only when the request names an asset (parameter <code>guid</code>).
 */
public class AssetDetailNavigationLink extends DefaultNavigationLink {

    private static final String ASSET_PARAMETER = "guid"; //$NON-NLS-1$

    public AssetDetailNavigationLink(String key, String viewId, ActionType[] actions) {
        super(key, viewId, actions);
    }

    protected AssetDetailNavigationLink(String key, String viewId, boolean menu, boolean crumb, boolean history) {
        super(key, viewId, menu, crumb, history);
    }

    public boolean isRendered() {
        // Only a missing guid hides the link; an empty value still counts as present.
        return super.isRendered() && getRequestParameter(ASSET_PARAMETER) != null;
    }
}
