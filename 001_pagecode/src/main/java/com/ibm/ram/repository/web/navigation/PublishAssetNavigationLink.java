package com.ibm.ram.repository.web.navigation;

/**
 * A step of the wizard that publishes an asset to a service registry.
 */
public class PublishAssetNavigationLink extends DefaultNavigationLink {

    /**
     * @param menu true if the step is shown in the wizard's menu
     * @param crumb true if the step is a breadcrumb link (not kept)
     */
    public PublishAssetNavigationLink(String key, String viewId, boolean menu, boolean crumb) {
        // History is always off here, so a wizard step is never kept as a history link.
        super(key, viewId, menu, crumb, false);
    }
}
