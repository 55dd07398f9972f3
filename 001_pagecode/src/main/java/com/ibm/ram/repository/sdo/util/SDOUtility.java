package com.ibm.ram.repository.sdo.util;

import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.Locale;

/**
 * Helpers for the repository's data objects.
 */
public class SDOUtility {

	private SDOUtility() {
	}

	/**
	 * @return the name to show for the user; the repository's pseudo-users (anyone, every registered
	 *         user) get their name in the locale
	 */
	public static String getTranslatedUserName(User user, Locale locale) {
		// The pseudo-user ids are checked before the stored name, so their translated names are
		// shown even when a name is stored for them.
		if (SecurityManager.ANY_USER_UID.equals(user.getUserid())) {
			return CoreMessages.getString("user_name_anyuser", locale); //$NON-NLS-1$
		}
		if (SecurityManager.REGISTERED_USER_UID.equals(user.getUserid())) {
			return CoreMessages.getString("user_name_registereduser", locale); //$NON-NLS-1$
		}
		// A user with no stored name is shown by his or her user id.
		return user.getName() != null ? user.getName() : user.getUserid();
	}

	/**
	 * @return the name to show for the user group (user groups are named by the administrators, so
	 *         the locale changes nothing)
	 */
	public static String getTranslatedUserGroupName(UserGroup userGroup, Locale locale) {
		return userGroup.getName();
	}

	/**
	 * @return the name shown for the state
	 */
	public static String getStateDisplayName(State state) {
		// The message key is built from the state's id: id 3 gives the key asset_state_3. No
		// locale is passed here.
		return CoreMessages.getString("asset_state_" + state.getId()); //$NON-NLS-1$
	}
}
