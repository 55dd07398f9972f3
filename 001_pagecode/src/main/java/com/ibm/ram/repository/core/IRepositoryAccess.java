package com.ibm.ram.repository.core;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.repository.core.sdo.RAMSchemaAccess;

import java.util.Date;

/**
 * Access to the repository's data. There is one implementation, which holds the repository in memory;
 * {@link #FACTORY} hands it out.
 */
public interface IRepositoryAccess {

	/**
	 * Hands out the repository access.
	 */
	public static class Factory {

		private RAMSchemaAccess instance;

		Factory() {
		}

		/**
		 * @return the repository access, made on the first call.
		 */
		public synchronized IRepositoryAccess getInstance() {
			if (instance == null) {
				instance = new RAMSchemaAccess();
			}
			return instance;
		}
	}

	/**
	 * The factory of the repository access.
	 */
	public static final Factory FACTORY = new Factory();

	/**
	 * Thrown when the repository cannot be reached.
	 */
	public static class RepositoryDown extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public RepositoryDown(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when a user the repository should know is not found.
	 */
	public static class UserNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public UserNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * A licence assigned to a user.
	 */
	public static class LicenseAssignment {
		/** the number the repository knows the user by */
		public final int userDBID;
		/** when the user last used the licence, or null if never */
		public Date lastAllocation;

		public LicenseAssignment(int userDBID) {
			this.userDBID = userDBID;
		}
	}

	/**
	 * @return how many users are assigned the licence.
	 */
	long getAssignedLicenseCounts(Feature feature);

	/**
	 * @param feature the licence
	 * @param usedOnly true for only the assignments that have been used
	 * @return the assignments of the licence; the caller closes the iteration.
	 */
	ClosableIterator<LicenseAssignment> getLicenseAssignments(Feature feature, boolean usedOnly);

	/**
	 * @return true if the user is assigned the licence.
	 */
	boolean isLicenseAssigned(int dbUserId, Feature feature);

	/**
	 * Assigns licences to a user. A licence the user already holds stays as it is. A licence the user
	 * does not hold is assigned only while the server has more of it than are assigned.
	 * 
	 * @throws com.ibm.ram.license.LicenseKey.LicenseException if a licence is not available; the
	 *         licences before it in the array are assigned
	 */
	void assignLicenses(int dbUserId, Feature[] features);

	/**
	 * Removes licences from a user; a licence the user does not hold is ignored.
	 */
	void removeLicenses(int dbUserId, Feature[] features);
}
