package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.security.IUser;

/**
 * Shows the link to the lifecycle review page of an asset to registered users; the anonymous
 * user takes no part in reviews.
 */
public class LifecycleReviewRenderTest implements IRenderTest {

    public boolean isRendered(IUser user) {
        // Registration alone decides; no entitlement or asset state is checked here.
        return user.isRegistered();
    }
}
