package com.ibm.ram.repository.security;

/**
 * A user as the repository stores him or her.
 */
public interface IInternalUser extends IUser {

	/**
	 * @return the number the repository knows the user by.
	 */
	int getDBUserId();
}
