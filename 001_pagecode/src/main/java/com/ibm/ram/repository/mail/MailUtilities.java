package com.ibm.ram.repository.mail;

import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.security.IUser;

/**
 * Helpers for a community's own e-mail texts.
 */
public class MailUtilities {

	/**
	 * Fills in the variables of a community's own e-mail text: <code>${asset.name}</code>,
	 * <code>${asset.version}</code> and <code>${asset.guid}</code> with those of the asset (when
	 * one is given), <code>${user.id}</code> and <code>${user.name}</code> with those of the user.
	 * 
	 * @param asset the asset the e-mail is about, or null
	 * @param user the user the e-mail is about
	 * @return the text with its variables filled in
	 */
	public static String resolveParameterizedMessage(IAsset asset, IUser user, String message) {
		if (message == null) {
			return null;
		}
		if (asset != null) {
			// Without an asset, the asset variables stay in the text as written.
			message = message.replace("${asset.name}", asset.getName()) //$NON-NLS-1$
					.replace("${asset.version}", asset.getVersion()) //$NON-NLS-1$
					.replace("${asset.guid}", asset.getId()); //$NON-NLS-1$
		}
		// This is a literal replacement, not a regular expression; the user must not be null.
		return message.replace("${user.id}", user.getUid()).replace("${user.name}", user.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
