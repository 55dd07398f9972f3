package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.security.IUser;

/**
 * Shows the link to the ratings page of an asset, where users rate it, to registered users;
 * the anonymous user cannot rate.
 */
public class RatingEntitlementRenderTest implements IRenderTest {

    public boolean isRendered(IUser user) {
        // Registration alone decides; no rating entitlement is checked.
        return user.isRegistered();
    }
}
