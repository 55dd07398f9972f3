package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IUser;

/**
 * Shows a link to a user who holds at least one of the entitlements in some group.
 */
public class EntitlementsRenderTest implements IRenderTest {

    private final Entitlement[] entitlements;

    public EntitlementsRenderTest(Entitlement[] entitlements) {
        this.entitlements = entitlements;
    }

    public boolean isRendered(IUser user) {
        // The user sees the link if any group holds any of the entitlements. An empty result hides
        // it.
        return user.getEntitledGroups(entitlements, false).length > 0;
    }
}
