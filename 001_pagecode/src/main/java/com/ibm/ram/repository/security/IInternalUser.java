package com.ibm.ram.repository.security;

import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.User;

/**
 * A user as the repository stores him or her.
 */
public interface IInternalUser extends IUser {

	/**
	 * @return the number the repository knows the user by.
	 */
	int getDBUserId();

	/**
	 * @return the repository's record of the user, with the user groups he or she belongs to
	 */
	User getDBUser();

	/**
	 * @return the URIs of the asset types the user may submit in the community, or null if no type
	 *         is kept from him or her
	 */
	String[] getValidTypesForCreate(ResourceGroup group);
}
