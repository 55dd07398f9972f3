package com.ibm.ram.repository.core;

import com.ibm.ram.internal.common.bundles.StoredMessage;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.mail.Letter;
import com.ibm.ram.repository.mail.MailMessages;
import com.ibm.ram.repository.mail.PostOffice;
import com.ibm.ram.repository.mail.RAMMailException;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMAssetEntitlementException;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import org.apache.log4j.Logger;

/**
 * Asks by e-mail for a permission a user was refused: the owners of an asset for access to it, the
 * administrators of a community for access to it. A letter that cannot be sent is logged.
 */
public class PermissionRequestManager {

	private static final Logger LOGGER = Logger.getLogger(PermissionRequestManager.class);

	/**
	 * @return the community the refusal is about, or null if it is about none (or it is gone)
	 */
	public static ResourceGroup getTeamSpace(RAMEntitlementException e) {
		try {
			// The community is the first group of the root. A number with no group gives null
			// instead of an exception.
			return IRepositoryAccess.FACTORY.getInstance().getResourceGroup(e.getTeamSpaceID()).getResourceGroups().get(0);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException notFound) {
			return null;
		}
	}

	/**
	 * Asks the owners of the asset the user was refused to let him or her in.
	 * 
	 * @param comments what the user tells them, or null
	 */
	public static void requestAssetAccess(RAMAssetEntitlementException e, String comments) {
		IAsset asset = e.getAsset();
		Letter.Recipients recipients = new Letter.Recipients();
		// An asset with no owners still calls send, with an empty list of uids.
		for (IUserInformation owner : asset.getOwners()) {
			recipients.getUids().add(owner.getUid());
		}
		// For example, a server path P with guid G and version 1.0 gives
		// P/assetDetail/permissions.faces?guid=G&v=1.0.
		String link = IRepositoryAccess.FACTORY.getInstance().getServer() + "/assetDetail/permissions.faces?guid=" //$NON-NLS-1$
				+ asset.getId() + "&v=" + asset.getVersion(); //$NON-NLS-1$
		send(recipients, new StoredMessage(MailMessages.class).addMessage("email.subject.request.asset.access", //$NON-NLS-1$
				new Object[] { asset.getName(), asset.getVersion() }), new StoredMessage(MailMessages.class).addMessage(
				"email.body.request.asset.access", new Object[] { requester(e), asset.getName(), asset.getVersion(), //$NON-NLS-1$
						comments(comments), link }));
	}

	/**
	 * Asks the administrators of the community the refusal is about to let the user in.
	 * 
	 * @param comments what the user tells them, or null
	 */
	public static void requestTeamSpaceAccess(RAMEntitlementException e, String comments) {
		ResourceGroup community = getTeamSpace(e);
		// When the refusal names no community that is stored, no letter is sent and the caller is
		// not told.
		if (community == null) {
			return;
		}
		Letter.Recipients recipients = new Letter.Recipients();
		// Each user found is looked up again as an IUser, only to test the admin entitlement on
		// this community.
		for (IUserInformation user : SecurityManager.getManager().findUsers("")) { //$NON-NLS-1$
			if (SecurityManager.getManager().getUser(user.getUid()).isEntitled(community, Entitlement.ADMIN_LITERAL)) {
				recipients.getUids().add(user.getUid());
			}
		}
		String link = IRepositoryAccess.FACTORY.getInstance().getServer() + "/admin/group/users.faces?gid=" + community.getId(); //$NON-NLS-1$
		send(recipients, new StoredMessage(MailMessages.class).addMessage("email.subject.request.community.access", //$NON-NLS-1$
				new Object[] { community.getName() }), new StoredMessage(MailMessages.class).addMessage(
				"email.body.request.community.access", new Object[] { requester(e), community.getName(), comments(comments), link })); //$NON-NLS-1$
	}

	/**
	 * @return the name and id of the user who was refused
	 */
	private static String requester(RAMEntitlementException e) {
		IUserInformation user = SecurityManager.getManager().getUserInfo(e.getUid());
		// When the user has no information, the bare uid stands in for the name. Otherwise the
		// result reads like "Name (uid)".
		return user == null ? e.getUid() : user.getName() + " (" + e.getUid() + ')'; //$NON-NLS-1$
	}

	private static String comments(String comments) {
		// A null comment becomes an empty string, so the message does not show the word "null".
		return comments == null ? "" : comments; //$NON-NLS-1$
	}

	private static void send(Letter.Recipients recipients, StoredMessage subject, StoredMessage body) {
		try {
			// A mail failure is only logged. The caller gets no exception and cannot tell that the
			// request was not sent.
			PostOffice.send(new Letter(recipients, subject, body, null));
		} catch (RAMMailException e) {
			LOGGER.error("The permission request could not be sent to " + recipients.getUids(), e); //$NON-NLS-1$
		}
	}
}
