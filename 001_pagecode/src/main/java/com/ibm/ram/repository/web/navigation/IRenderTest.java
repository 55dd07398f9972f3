package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.security.IUser;

/**
 * Decides whether a navigation link is shown to a user.
 */
public interface IRenderTest {

    /**
     * @return true if the link is shown to the user.
     */
    boolean isRendered(IUser user);
}
