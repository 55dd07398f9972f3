package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.sdo.Entitlement;

/**
 * Shows a link to a user who holds the entitlement in some group.
 */
public class EntitlementRenderTest extends EntitlementsRenderTest {

    public EntitlementRenderTest(Entitlement entitlement) {
        // Wraps the one entitlement in an array so the group test of the superclass applies.
        super(new Entitlement[] { entitlement });
    }
}
