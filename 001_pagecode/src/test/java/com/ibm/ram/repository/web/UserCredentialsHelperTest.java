package com.ibm.ram.repository.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.SecurityManager;

import org.junit.Test;

/**
 * The registry credentials a user keeps: saved again with other values they are updated in place,
 * not kept twice; the last one removed is gone; the passwords are not kept as they were entered.
 */
public class UserCredentialsHelperTest {

	private static final UserCredentialsHelper helper = UserCredentialsHelper.INSTANCE;

	@Test
	public void updatedRatherThanDuplicated() throws Exception {
		// The nanoTime suffix gives a user no earlier run has saved credentials for.
		IUser user = SecurityManager.getManager().getUser("credentials" + System.nanoTime()); //$NON-NLS-1$
		helper.saveCredentials(user, 7, "registrar", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
		helper.saveCredentials(user, 8, "other", "pass"); //$NON-NLS-1$ //$NON-NLS-2$
		// The stored string must not contain the password as it was entered.
		assertFalse(PreferenceManager.getWSRRCredentials(user).contains("secret")); //$NON-NLS-1$

		// both the user name and the password change
		helper.saveCredentials(user, 7, "clerk", "new secret"); //$NON-NLS-1$ //$NON-NLS-2$
		// Stored entries are split on ":". Two pieces after saving ID 7 again mean its entry was
		// replaced, not added a second time.
		assertEquals(2, PreferenceManager.getWSRRCredentials(user).split(":").length); //$NON-NLS-1$
		assertEquals("clerk", helper.getUserCredential(7, user).getUserName()); //$NON-NLS-1$
		assertEquals("new secret", helper.getUserCredential(7, user).getPassword()); //$NON-NLS-1$

		// the same again, and only the password changed
		helper.saveCredentials(user, 7, "clerk", "new secret"); //$NON-NLS-1$ //$NON-NLS-2$
		helper.saveCredentials(user, 7, "clerk", "newer"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, PreferenceManager.getWSRRCredentials(user).split(":").length); //$NON-NLS-1$
		assertEquals("newer", helper.getUserCredential(7, user).getPassword()); //$NON-NLS-1$
		assertEquals("pass", helper.getUserCredential(8, user).getPassword()); //$NON-NLS-1$

		// removed, down to the last one
		helper.removeCredentials(user, 8);
		assertNull(helper.getUserCredential(8, user));
		helper.removeCredentials(user, 7);
		assertNull(helper.getUserCredential(7, user));
		// Once the last credential is removed, nothing is stored: null, not an empty string.
		assertNull(PreferenceManager.getWSRRCredentials(user));
	}
}
