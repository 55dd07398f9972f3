package com.ibm.ram.repository.rest;

import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.repository.security.IUser;

/**
 * Makes the REST API's objects from the repository's.
 */
public class RestUtils {

	/**
	 * @param user a user of the repository
	 * @param base the base URI of the server's REST API, ending with '/'
	 * @return the user as the REST API shows him or her, linked to his or her resource
	 */
	public static User getUser(IUser user, String base) {
		User pojo = new User();
		pojo.setIdentifier(user.getUid());
		pojo.setName(user.getName());
		pojo.setAnonymous(user.isAnonymous());
		pojo.setRegistered(user.isRegistered());
		pojo.setHref(base + JAXBLinksUtil.USERS_PATH + JAXButil.urlEncode(user.getUid()));
		return pojo;
	}
}
