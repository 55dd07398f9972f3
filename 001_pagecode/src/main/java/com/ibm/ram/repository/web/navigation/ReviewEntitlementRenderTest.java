package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.security.IUser;

/**
 * Shows the link to the review page of an asset, where reviewers review it, to registered
 * users; the anonymous user takes no part in reviews.
 */
public class ReviewEntitlementRenderTest implements IRenderTest {

    public boolean isRendered(IUser user) {
        // Registration alone decides; no reviewer entitlement is checked.
        return user.isRegistered();
    }
}
