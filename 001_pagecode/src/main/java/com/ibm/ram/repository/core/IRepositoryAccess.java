package com.ibm.ram.repository.core;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.repository.core.sdo.RAMSchemaAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.RAMDataRoot;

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
	 * Thrown when no OAuth consumer or friend server matches.
	 */
	public static class OAuthNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public OAuthNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * A friend server: another server this one calls over OAuth, as its consumer.
	 */
	public static class OAuthFriendServerInfo {
		/** the consumer key and secret this server uses there, with the friend's OAuth URLs (if known) */
		public net.oauth.OAuthConsumer consumer;

		private String friendURL;

		private String jazzRootServicesURL;

		/**
		 * @return the friend's URL; requests to URLs under it go to this friend
		 */
		public String getFriendURL() {
			return friendURL;
		}

		/**
		 * @return the URL of a Jazz friend's root services document, or null
		 */
		public String getJazzRootServicesURL() {
			return jazzRootServicesURL;
		}

		public String getConsumerKey() {
			return consumer.consumerKey;
		}

		public String getConsumerSecret() {
			return consumer.consumerSecret;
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
	 * Thrown when no asset has the given identity.
	 */
	public static class AssetNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public AssetNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when an asset with the same GUID and version is already stored.
	 */
	public static class AssetAlreadyExistsException extends Exception {
		private static final long serialVersionUID = 1L;

		public AssetAlreadyExistsException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when an asset was changed by someone else since it was read for an update.
	 */
	public static class CollisionDetectedException extends Exception {
		private static final long serialVersionUID = 1L;

		public CollisionDetectedException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when the repository fails to store or read data.
	 */
	public static class RepositoryException extends Exception {
		private static final long serialVersionUID = 1L;

		public RepositoryException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when an asset is locked against changes.
	 */
	public static class AssetLockedException extends Exception {
		private static final long serialVersionUID = 1L;

		public AssetLockedException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when no discussion attachment has the given number.
	 */
	public static class AttachmentNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public AttachmentNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Stores a new asset version and gives it its number ({@link Asset_sdo#getId()}).
	 * 
	 * @throws AssetAlreadyExistsException if an asset with the same GUID and version is stored
	 */
	void addAsset(Asset_sdo asset) throws AssetAlreadyExistsException;

	/**
	 * @param dbId the number of the asset version
	 * @return the asset version in {@link RAMDataRoot#getAssets()}
	 */
	RAMDataRoot getAssetForId(int dbId) throws AssetNotFoundException;

	/**
	 * @param guid the asset's GUID
	 * @return every version of the asset, in the order they were stored (none if it is unknown)
	 */
	RAMDataRoot getAssetVersions(String guid);

	/**
	 * @param id the number of a discussion attachment
	 * @return the attachment and the assets whose forums hold it
	 */
	RAMDataRoot getAttachment(long id) throws AttachmentNotFoundException;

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
