/*
 * Answers a GET for one user of the repository, to signed-in users only. The uid comes from the
 * request path, and the user's information supplies the email address. The user is written as
 * JSON, as XML or as a one-entry Atom feed.
 */
package com.ibm.ram.repository.rest;

import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SecurityManager;

/**
 * A user of the repository, <code>internal/users/&lt;uid&gt;</code>; shown to signed-in users, as
 * the user pages are.
 */
class UserRestService extends RepositoryRestService {

	UserRestService(Request request) {
		super(request);
	}

	public Response doGet() {
		// The returned user is not used; the call is made for the RAMEntitlementException it
		// throws for the anonymous user.
		getSignedInUser();
		String uid = JAXBLinksUtil.getUserIdentifier(getPath());
		IUserInformation information = SecurityManager.getManager().getUserInfo(uid);
		// An unknown uid gives a not-found error rather than a user with no details.
		if (information == null) {
			throw new ResourceNotFoundException("No user " + uid); //$NON-NLS-1$
		}
		User pojo = RestUtils.getUser(SecurityManager.getManager().getUser(uid), getBase());
		pojo.setEmail(information.getEmail());
		// The user's name is the feed's title when Atom is chosen.
		return respond(pojo, new ObjectFactory().createUser(pojo), new EntryType[] { JAXButil.createAtomEntry(pojo, getBase()) },
				pojo.getName());
	}
}
