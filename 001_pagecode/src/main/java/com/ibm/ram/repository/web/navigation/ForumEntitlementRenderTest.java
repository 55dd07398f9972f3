package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.security.IUser;

/**
 * Shows the link to the forums of an asset, where users discuss it, to registered users; the
 * anonymous user cannot take part in a discussion.
 */
public class ForumEntitlementRenderTest implements IRenderTest {

    public boolean isRendered(IUser user) {
        // Only registration counts; no entitlement is checked, so any registered user sees the
        // link.
        return user.isRegistered();
    }
}
