package com.ibm.ram.repository.core;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.repository.core.sdo.RAMSchemaAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;

import com.ibm.ram.repository.storage.AccessContext;
import java.util.Collection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Access to the repository's data. There is one implementation, which holds the repository in memory;
 * {@link #FACTORY} hands it out.
 */
public interface IRepositoryAccess {

	/**
	 * Hands out the repository access.
	 */
	public static class Factory {

		/**
		 * Made on the first call and then kept, so every caller of the factory shares one
		 * repository.
		 */
		private RAMSchemaAccess instance;

		/**
		 * Not public, so code outside this package reaches the factory through FACTORY.
		 */
		Factory() {
		}

		/**
		 * @return the repository access, made on the first call.
		 */
		public synchronized IRepositoryAccess getInstance() {
			// The check and the assignment both run under the method's lock, so two first calls
			// cannot make two repositories.
			if (instance == null) {
				instance = new RAMSchemaAccess();
			}
			return instance;
		}

		/**
		 * @param resourceSet a resource set of the repository (see {@link IRepositoryAccess#getResourceSet()})
		 * @return the repository access: there is one repository, whichever resource set is given
		 */
		public IRepositoryAccess getInstance(ResourceSet resourceSet) {
			// Not locked itself; the lock is taken in getInstance().
			return getInstance();
		}
	}

	/**
	 * Whether an asset is being changed by a job of the repository, so that it may not be updated
	 * now.
	 */
	public enum BusyUpdating {
		/** no job changes the asset */
		notBusy
	}

	/**
	 * @return the resource set holding the repository's models: the category schemas (each in a
	 *         resource under its URI) and the definitions of the custom attributes, against which
	 *         manifests resolve their categories and attributes
	 */
	ResourceSet getResourceSet();

	/**
	 * @param uri the URI of a category schema or of a category in it, as the repository's resource
	 *            set loads it
	 * @return the URI as manifests and pages name it
	 */
	String getLocalClassificationSchemaURIString(URI uri);

	/**
	 * The factory of the repository access.
	 */
	public static final Factory FACTORY = new Factory();

	/**
	 * Thrown when the repository cannot be reached.
	 */
	public static class RepositoryDown extends RuntimeException {
		/**
		 * Unchecked, like RepositoryException and DeadlockException, so any call may raise it
		 * without declaring it. Every exception here fixes its serialVersionUID at 1 so that
		 * serialized forms stay readable as the class changes.
		 */
		private static final long serialVersionUID = 1L;

		public RepositoryDown(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when no OAuth consumer or friend server matches.
	 */
	public static class OAuthNotFoundException extends com.ibm.ram.repository.oauth.FriendServers.NotFoundException {
		/**
		 * A handler for FriendServers.NotFoundException catches this type too.
		 */
		private static final long serialVersionUID = 1L;

		public OAuthNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * An OAuth consumer: another server that calls this one over OAuth.
	 */
	public static class OAuthConsumerInfo {
		/** the consumer's key and secret */
		public net.oauth.OAuthConsumer consumer;

		/** true until an administrator approves the consumer */
		public boolean pending;

		/**
		 * Name and description have getters only and are fixed once made, while consumer and
		 * pending are public and may be replaced.
		 */
		private String name;

		private String description;

		/**
		 * @param pending true if an administrator must approve the consumer before it is used
		 */
		public OAuthConsumerInfo(String consumerKey, String name, String description, String consumerSecret,
				boolean pending) {
			// Made with no callback URL and no service provider. This server is the one the
			// consumer calls, so only the key and secret are needed.
			this.consumer = new net.oauth.OAuthConsumer(null, consumerKey, consumerSecret, null);
			this.name = name;
			this.description = description;
			this.pending = pending;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getConsumerKey() {
			// Read from consumer each time, so it follows a replaced consumer.
			return consumer.consumerKey;
		}
	}

	/**
	 * A friend server: another server this one calls over OAuth, as its consumer. The consumer's key
	 * and secret, the friend's OAuth URLs and a Jazz friend's root services URL are kept by the base
	 * class, which the gadget container (part 008) reads.
	 */
	public static class OAuthFriendServerInfo extends com.ibm.ram.repository.oauth.FriendServers.FriendServer {

		/** true until an administrator approves the friend server */
		public boolean pending;

		/** the change count of the stored friend server; an update of an older one is refused */
		public int cc;

		private String friendURL;

		private String name;

		private String description;

		private FriendServerType serverType;

		private boolean jazzTrusted;

		private String jazzTrustedAuthorizationURL;

		private String jazzTrustedUser;

		private String jazzTrustedPassword;

		/**
		 * Every field starts null, false or 0, so until a kind is set, getServerType answers by
		 * the root services URL.
		 */
		public OAuthFriendServerInfo() {
		}

		/**
		 * A copy of the friend server with other OAuth URLs.
		 */
		public OAuthFriendServerInfo(net.oauth.OAuthServiceProvider serviceProvider, OAuthFriendServerInfo friend) {
			// Every field is copied first; then only the consumer is replaced, keeping its key and
			// secret with the new OAuth URLs.
			this(friend);
			consumer = new net.oauth.OAuthConsumer(null, friend.getConsumerKey(), friend.getConsumerSecret(), serviceProvider);
		}

		/**
		 * A copy of the friend server with another consumer secret.
		 */
		public OAuthFriendServerInfo(String consumerSecret, OAuthFriendServerInfo friend) {
			// As above, but the key and the OAuth URLs are kept and only the secret changes.
			this(friend);
			consumer = new net.oauth.OAuthConsumer(null, friend.getConsumerKey(), consumerSecret,
					friend.consumer.serviceProvider);
		}

		private OAuthFriendServerInfo(OAuthFriendServerInfo friend) {
			// The consumer object is taken from friend, not copied. Both public constructors
			// replace it right after, so a copy never shares it with the original.
			consumer = friend.consumer;
			// The root services URL is kept by the base class, so it is copied through its
			// accessors.
			setJazzRootServicesURL(friend.getJazzRootServicesURL());
			pending = friend.pending;
			cc = friend.cc;
			friendURL = friend.friendURL;
			name = friend.name;
			description = friend.description;
			serverType = friend.serverType;
			// Every field of this class must be listed here, jazzServerType included though it is
			// declared further down. A field left out would be lost by both copying constructors.
			jazzServerType = friend.jazzServerType;
			jazzTrusted = friend.jazzTrusted;
			jazzTrustedAuthorizationURL = friend.jazzTrustedAuthorizationURL;
			jazzTrustedUser = friend.jazzTrustedUser;
			jazzTrustedPassword = friend.jazzTrustedPassword;
		}

		/**
		 * @return the name the friend is shown by
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * @return the friend's URL; requests to URLs under it go to this friend
		 */
		public String getFriendURL() {
			return friendURL;
		}

		public void setFriendURL(String friendURL) {
			this.friendURL = friendURL;
		}

		/**
		 * The kinds of Jazz servers, by the services their root services document offers: change
		 * management, quality management, requirements management, architecture management, assets.
		 */
		public enum JazzServerType {
			cm, qm, rm, am, asset
		}

		private JazzServerType jazzServerType;

		/**
		 * @return the kind of a Jazz friend, or null if it is not known
		 */
		public JazzServerType getJazzServerType() {
			return jazzServerType;
		}

		public void setJazzServerType(JazzServerType jazzServerType) {
			this.jazzServerType = jazzServerType;
		}

		/**
		 * The kinds of friend servers: a Jazz server, or another server that offers OAuth.
		 */
		public enum FriendServerType {
			jazzServer, defaultOAuthServer
		}

		/**
		 * @return the kind set; if none was set, a Jazz server for a friend that has a root services
		 *         document, else another OAuth server
		 */
		public FriendServerType getServerType() {
			// A kind that was set wins, even when it does not match whether a root services URL is
			// present.
			if (serverType != null) {
				return serverType;
			}
			// For example, with no kind set, a friend with a root services URL is a jazzServer,
			// and one with a null URL is a defaultOAuthServer.
			return getJazzRootServicesURL() != null ? FriendServerType.jazzServer : FriendServerType.defaultOAuthServer;
		}

		public void setServerType(FriendServerType serverType) {
			this.serverType = serverType;
		}

		/**
		 * @return whether the Jazz friend trusts this server, which then signs in there as the trusted
		 *         user
		 */
		public boolean isJazzTrusted() {
			return jazzTrusted;
		}

		public void setJazzTrusted(boolean jazzTrusted) {
			this.jazzTrusted = jazzTrusted;
		}

		/**
		 * @return the URL the trusted user signs in at, or null
		 */
		public String getJazzTrustedAuthorizationURL() {
			return jazzTrustedAuthorizationURL;
		}

		public void setJazzTrustedAuthoriztionURL(String jazzTrustedAuthorizationURL) {
			this.jazzTrustedAuthorizationURL = jazzTrustedAuthorizationURL;
		}

		public String getJazzTrustedUser() {
			return jazzTrustedUser;
		}

		public void setJazzTrustedUser(String jazzTrustedUser) {
			this.jazzTrustedUser = jazzTrustedUser;
		}

		public String getJazzTrustedPassword() {
			return jazzTrustedPassword;
		}

		public void setJazzTrustedPassword(String jazzTrustedPassword) {
			this.jazzTrustedPassword = jazzTrustedPassword;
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
	 * A record, under a name, telling the repository's servers that some data changed or that some
	 * work is asked for: its short data (such as the id of what changed) and how many times it was
	 * marked (see {@link StaleCacheManager}).
	 */
	public static class StaleData {
		/**
		 * Name and version are fixed when the record is read; only the short data may be changed
		 * afterwards.
		 */
		private final String name;
		private final long version;
		private String shortData;

		public StaleData(String name, long version, String shortData) {
			this.name = name;
			this.version = version;
			this.shortData = shortData;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return how many times the record was marked when it was read
		 */
		public long getVersion() {
			// A snapshot: later marks do not change it, so comparing it with the version of a
			// fresh read shows whether the record was marked since.
			return version;
		}

		public String getShortData() {
			return shortData;
		}

		public void setShortData(String shortData) {
			this.shortData = shortData;
		}
	}

	/**
	 * Thrown when the repository fails to store or read data.
	 */
	public static class RepositoryException extends RuntimeException {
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
	 * Thrown when no asset type has the given URI or number.
	 */
	public static class AssetTypeNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public AssetTypeNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when the repository gave up a request that waited on another one.
	 */
	public static class DeadlockException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public DeadlockException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when an entry (such as a to-do) that is already held is added again.
	 */
	public static class EntryAlreadyExistsException extends Exception {
		private static final long serialVersionUID = 1L;

		public EntryAlreadyExistsException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when an asset cannot be changed or deleted because something still needs it.
	 */
	public static class AssetBusyException extends Exception {
		private static final long serialVersionUID = 1L;

		public AssetBusyException(String message) {
			super(message);
		}
	}

	/**
	 * A library version stored in the repository: its asset holds the library's zip.
	 */
	public static class LibraryAsset {
		/**
		 * Every field is final, so a library version does not change once made and may be shared
		 * between entries.
		 */
		private final int dbId;
		private final String externalId;
		private final String version;
		private final String name;

		/**
		 * @param dbId the number of the library's asset
		 * @param externalId the library's GUID (its asset's)
		 */
		public LibraryAsset(int dbId, String externalId, String version, String name) {
			this.dbId = dbId;
			this.externalId = externalId;
			this.version = version;
			this.name = name;
		}

		/**
		 * @return the number of the library's asset
		 */
		public int getDbId() {
			return dbId;
		}

		public String getExternalId() {
			return externalId;
		}

		public String getVersion() {
			return version;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * The kinds of things a library holds.
	 */
	public enum LibraryEntryType {
		assetType, classification, attribute, relationship, asset
	}

	/**
	 * What became of a thing a loaded library brought, since the library was loaded.
	 */
	public enum LibraryEntryModify {
		notModified, modified, deleted
	}

	/**
	 * A thing that a loaded library brought to the repository.
	 */
	public static abstract class LibraryEntry {
		private final LibraryAsset library;
		private final LibraryEntryType type;
		/**
		 * Every entry starts as notModified; only setModifiedType changes it.
		 */
		private LibraryEntryModify modifiedType = LibraryEntryModify.notModified;

		protected LibraryEntry(LibraryAsset library, LibraryEntryType type) {
			this.library = library;
			this.type = type;
		}

		public LibraryAsset getLibrary() {
			return library;
		}

		public LibraryEntryType getType() {
			return type;
		}

		public LibraryEntryModify getModifiedType() {
			return modifiedType;
		}

		public void setModifiedType(LibraryEntryModify modifiedType) {
			this.modifiedType = modifiedType;
		}
	}

	/**
	 * An entry for a thing named by a string: an asset type's, category schema's or attribute's URI,
	 * or a relationship's name.
	 */
	public static class LibraryStringEntry extends LibraryEntry {
		/**
		 * A string names the thing, while LibraryIntegerEntry names an asset by its number. Which
		 * one an entry is depends on its type.
		 */
		private final String objId;

		public LibraryStringEntry(LibraryAsset library, LibraryEntryType type, String objId) {
			super(library, type);
			this.objId = objId;
		}

		public String getObjId() {
			return objId;
		}
	}

	/**
	 * An entry for an asset, named by its number.
	 */
	public static class LibraryIntegerEntry extends LibraryEntry {
		private final int objId;

		public LibraryIntegerEntry(LibraryAsset library, LibraryEntryType type, int objId) {
			super(library, type);
			this.objId = objId;
		}

		public int getObjId() {
			return objId;
		}
	}

	/**
	 * @return the asset version with the GUID and version in {@link RAMDataRoot#getAssets()}
	 */
	RAMDataRoot getAssetForExternalId(String guid, String version) throws AssetNotFoundException;

	/**
	 * @return the pending submission of the asset version in {@link RAMDataRoot#getAssets()}
	 * @throws AssetNotFoundException always: the repository keeps no pending submissions
	 */
	RAMDataRoot getAssetForExternalIdPending(String guid, String version) throws AssetNotFoundException;

	/**
	 * Updates a stored asset version, as {@link com.ibm.ram.repository.assets.AssetManager} does, for
	 * the user of the context.
	 * 
	 * @param delta the contents given for the artifacts, or null to keep those stored
	 */
	void updateAsset(int dbId, ManifestBuilder builder, boolean validate, DeltaAssetFileBuilder delta,
			AccessContext context) throws AssetLockedException, CollisionDetectedException, AssetAlreadyExistsException,
			AssetNotFoundException;

	/**
	 * Removes a stored asset version, and the library it is a version of, if any.
	 */
	void removeAsset(int dbId) throws AssetNotFoundException;

	/**
	 * Records a stored asset as a version of a library.
	 */
	void addLibraryAsset(LibraryAsset library);

	/**
	 * @return the library versions whose assets are still stored, in the order they were recorded
	 */
	List<LibraryAsset> getLibraryAssets();

	/**
	 * Loads or unloads a library version: its entries are replaced.
	 * 
	 * @param entries what the library brought to the repository; null to unload it
	 */
	void setLibraryEntries(LibraryAsset library, List<LibraryEntry> entries);

	/**
	 * @return the entries of a loaded library version; null if it is not loaded
	 */
	List<LibraryEntry> getLibraryEntries(LibraryAsset library);

	/**
	 * Marks the entries of the loaded libraries for a thing as changed or deleted in the repository.
	 */
	void setLibraryEntryModified(LibraryEntryType type, String objId, LibraryEntryModify modifiedType);

	/**
	 * @return the loaded library versions that hold the thing
	 */
	Collection<LibraryAsset> getLibraryAsset(LibraryEntryType type, String objId);

	/**
	 * @return the entries of the loaded library versions for the thing
	 */
	Collection<LibraryStringEntry> getLibraryEntry(LibraryEntryType type, String objId);

	/**
	 * @return the entries of the loaded library versions for the asset with the number
	 */
	Collection<LibraryIntegerEntry> getLibraryEntry(LibraryEntryType type, int objId);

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
	 * @return every stored asset version, in the order they were stored
	 */
	RAMDataRoot getAllAssets();

	/**
	 * @param id the number of a discussion attachment
	 * @return the attachment and the assets whose forums hold it
	 */
	RAMDataRoot getAttachment(long id) throws AttachmentNotFoundException;

	/**
	 * Registers a stored discussion attachment under its number.
	 * 
	 * @param forumAssetDbIds the numbers of the assets whose forum holds it
	 */
	void addAttachment(Attachment attachment, int[] forumAssetDbIds);

	/**
	 * Forgets a discussion attachment; an unknown number is passed over.
	 */
	void removeAttachment(long id);

	/**
	 * A background job of the repository's job queue.
	 */
	public interface Job {
		/**
		 * @return true while the job runs; false while it waits in the queue
		 */
		boolean isActive();

		/**
		 * @return true if the running job has not reported for longer than it may
		 */
		boolean isStale();

		/**
		 * @return the server the job runs on, or null if it is not known
		 */
		String getServerName();

		/**
		 * @return true while the job runs and has reported within the time it may go without
		 */
		boolean isActiveAndRunning();

		/**
		 * Puts the job in the queue under its name, waiting, unless a job is queued under the name.
		 * 
		 * @return null if it was queued, else the job already queued under the name
		 */
		Job queueSingletonJob();

		/**
		 * Puts the job back in the queue under its name, waiting.
		 * 
		 * @throws JobCollisionDetectedException if another job is queued under the name
		 */
		void queueJob() throws JobCollisionDetectedException;
	}

	/**
	 * Thrown when a job of the queue is not the one queued or running under its name.
	 */
	public static class JobCollisionDetectedException extends Exception {
		private static final long serialVersionUID = 1L;

		public JobCollisionDetectedException(String message) {
			super(message);
		}
	}

	/**
	 * The units of time of the job queue's intervals.
	 */
	public enum JobTimeUnit {
		/**
		 * hours is the only unit declared.
		 */
		hours
	}

	/**
	 * What the repository finds wrong with the database and the application server it was set up
	 * on by hand.
	 */
	public enum ManualConfigurationStatus {
		wsWrongLevel, wsNeedIfixPK60523, wsJMSNotConfigured, dbMissing_SYSTEM_TEMPSPACE16K, dbMissing_USER_TEMPSPACE16K,
		dbMissing_USER_SPACE16K, dbMissing_UTF8_DB2, dbMissing_AL32UTF8_Oracle, dbSQLServerMissingBIN, dbWrongAuthorizations,
		testFixInstallationFailsVerification
	}

	/**
	 * @return the stored setting with the key (none if it is not stored), to change and hand back to
	 *         {@link #applyConfigurationChanges(RAMDataRoot)}
	 */
	RAMDataRoot getConfiguration(String key);

	/**
	 * Stores the settings of the root.
	 */
	void applyConfigurationChanges(RAMDataRoot root);

	/**
	 * @return the address of the web program (setting <code>ram.serverPath</code>), such as
	 *         <code>http://host:8080/ram</code>; links to its pages start with it
	 */
	String getServer();

	/**
	 * @return the repository's time now
	 */
	Timestamp getCurrentRepositoryTime();

	/**
	 * A record of the metrics: something that happened to an asset (its kind tells what, such as
	 * 150 for the date the asset expires), when, and by whom.
	 */
	public static class MetricsQueryResult {
		private final long metricId;
		private final int kind;
		private final int assetDbId;
		private final String data;
		/**
		 * Time, user and number are not final because they are what updateMetric may change. The
		 * id, kind, asset and text stay as recorded.
		 */
		private Timestamp timestamp;
		private int userDbId;
		private long numberData;

		/**
		 * @param userDbId the number of the user, or 0 for none
		 * @param data the text the record holds (such as an artifact's path), or null
		 */
		public MetricsQueryResult(long metricId, int kind, Timestamp timestamp, int assetDbId, int userDbId,
				long numberData, String data) {
			this.metricId = metricId;
			this.kind = kind;
			this.timestamp = timestamp;
			this.assetDbId = assetDbId;
			// 0 stands for no user, so user numbers start above 0.
			this.userDbId = userDbId;
			this.numberData = numberData;
			this.data = data;
		}

		/**
		 * @return the number the repository knows the record by
		 */
		public long getMetricId() {
			return metricId;
		}

		public int getKind() {
			return kind;
		}

		public Timestamp getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Timestamp timestamp) {
			this.timestamp = timestamp;
		}

		public int getAssetDbId() {
			return assetDbId;
		}

		public int getUserDbId() {
			return userDbId;
		}

		public void setUserDbId(int userDbId) {
			this.userDbId = userDbId;
		}

		public long getNumberData() {
			return numberData;
		}

		public void setNumberData(long numberData) {
			this.numberData = numberData;
		}

		public String getData() {
			return data;
		}
	}

	/**
	 * Adds a record to the metrics; its number is given here.
	 */
	void addMetric(int kind, Timestamp timestamp, int assetDbId, int userDbId, long numberData, String data);

	/**
	 * Changes a record's time, user and number.
	 * 
	 * @param metricId the number of the record
	 * @param timestamp the new time, or null to keep it
	 * @param userDbId the number of the new user, or null to keep it
	 * @param numberData the new number, or null to keep it
	 */
	void updateMetric(long metricId, Timestamp timestamp, Integer userDbId, Long numberData);

	/**
	 * @param userDbId the number of the user the records are by
	 * @param from the earliest time of the records, or null
	 * @param to the latest time of the records, or null
	 * @param kind the kind of the records
	 * @param data the text the records hold, or null for any
	 * @return copies of the records, the latest first; the caller closes the iteration
	 */
	ClosableIterator<MetricsQueryResult> getMetricsQueryIterator(int userDbId, Date from, Date to, int assetDbId, int kind,
			String data);

	/**
	 * @param ascending true for the earliest record first, false for the latest first
	 * @param kinds the kinds of the records
	 * @return copies of the records of the asset of any user; the caller closes the iteration
	 * @see #getMetricsQueryIterator(int, Date, Date, int, int, String)
	 */
	ClosableIterator<MetricsQueryResult> getMetricsQueryIterator(Date from, Date to, int assetDbId, boolean ascending,
			int[] kinds);

	/**
	 * A licence assigned to a user.
	 */
	public static class LicenseAssignment {
		/** the number the repository knows the user by */
		public final int userDBID;
		/** when the user last used the licence, or null if never */
		public Date lastAllocation;

		/**
		 * lastAllocation starts null, meaning the licence has not been used.
		 */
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

	/**
	 * @return the licences assigned to a user, by licence.
	 */
	Map<Feature, LicenseAssignment> getLicenseAssignments(int dbUserId);

	/**
	 * Thrown when no group of the repository (community) has the given number.
	 */
	public static class ResourceGroupNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public ResourceGroupNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when no role has the given number.
	 */
	public static class RoleNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public RoleNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when no user group has the given number.
	 */
	public static class UserGroupNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public UserGroupNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * @return an answer that holds nothing, to be filled by the caller
	 */
	RAMDataRoot createEmptyDataRoot();

	/**
	 * The groups, roles, user groups and users the queries below answer with are copies: changing them
	 * changes nothing in the repository until they are written back.
	 * 
	 * @return every group (community)
	 */
	List<ResourceGroup> getResourceGroups();

	/**
	 * @return the group in {@link RAMDataRoot#getResourceGroups()}, its roles and its user groups
	 */
	RAMDataRoot getResourceGroup(int id) throws ResourceGroupNotFoundException;

	/**
	 * @param withUsers true to answer with the group's members too (in {@link RAMDataRoot#getUsers()}):
	 *            the users who hold a role in it or belong to one of its user groups
	 * @see #getResourceGroup(int)
	 */
	RAMDataRoot getResourceGroup(int id, boolean withUsers) throws ResourceGroupNotFoundException;

	/**
	 * Adds a group and its roles, and gives them their numbers.
	 */
	void addResourceGroup(ResourceGroup group, RepositoryRole[] roles);

	/**
	 * Writes back a group's name and description.
	 */
	void updateResourceGroup(ResourceGroup group) throws ResourceGroupNotFoundException;

	/**
	 * Removes a group with its roles, its user groups and the roles the users held in it.
	 */
	void deleteResourceGroup(int id) throws ResourceGroupNotFoundException;

	/**
	 * The repository holds a role with its holders, so the flags (whether to answer with the users and
	 * the user groups that hold it) change nothing.
	 * 
	 * @return the role in {@link RAMDataRoot#getRepositoryRoles()}
	 */
	RAMDataRoot getRole(int id, boolean withUsers, boolean withUserGroups) throws RoleNotFoundException;

	/**
	 * Adds a user; the user keeps the number he or she has.
	 */
	void addUser(User user);

	/**
	 * @return the user in {@link RAMDataRoot#getUsers()}, with the user groups he or she belongs to,
	 *         and the roles the user holds himself or herself (not through a user group) in
	 *         {@link RAMDataRoot#getRepositoryRoles()}
	 */
	RAMDataRoot getUser(int dbUserId) throws UserNotFoundException;

	/**
	 * Sets the roles a user holds himself or herself in a group: the roles he or she held there are
	 * replaced.
	 * 
	 * @param roleIds the numbers of roles of the group
	 */
	void setUserRoles(int dbUserId, int groupId, int[] roleIds) throws ResourceGroupNotFoundException;

	/**
	 * @return the user group in {@link RAMDataRoot#getUsergroups()}, with its roles and members
	 */
	RAMDataRoot getUserGroup(int id) throws UserGroupNotFoundException;

	/**
	 * Adds a user group with its roles and members (of which the numbers are read), or writes back one
	 * that was added (its number is set).
	 * 
	 * @throws UserGroupNotFoundException if the user group to write back is no longer there
	 */
	void updateUserGroup(UserGroup group) throws UserGroupNotFoundException;

	// --- review processes and custom extensions

	/**
	 * Thrown when no problem-tracking (defect or review) repository has a given number.
	 */
	public static class ProblemTrackingRepositoryNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public ProblemTrackingRepositoryNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when no custom extension has a given number.
	 */
	public static class ExtensionPointNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public ExtensionPointNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * The review processes answered with are copies: changing them changes nothing in the repository
	 * until they are written back with {@link #applyReviewProcessChanges(RAMDataRoot)}.
	 * 
	 * @return the group in {@link RAMDataRoot#getResourceGroups()} and its review processes, in their
	 *         order, in {@link RAMDataRoot#getReviewProcesses()}
	 */
	RAMDataRoot getReviewProcesses(ResourceGroup group);

	/**
	 * Writes back the review processes of the answer: one with no number (-1) is added and gets its
	 * number; the others replace the stored ones with the same number.
	 */
	void applyReviewProcessChanges(RAMDataRoot root);

	/**
	 * @return the custom extensions of the kind (copies) in {@link RAMDataRoot#getExtensionPoints()}
	 */
	RAMDataRoot getExtensionPoints(ExtensionPointKind kind);

	/**
	 * @return the custom extension (a copy) in {@link RAMDataRoot#getExtensionPoints()}
	 */
	RAMDataRoot getExtensionPoint(int id) throws ExtensionPointNotFoundException;

	/**
	 * Adds a custom extension, or writes back one that was added (its number is set).
	 * 
	 * @throws ExtensionPointNotFoundException if the extension to write back is no longer there
	 */
	void updateExtensionPoint(ExtensionPoint extensionPoint) throws ExtensionPointNotFoundException;

	/**
	 * Removes a custom extension.
	 */
	void deleteExtensionPoint(int id) throws ExtensionPointNotFoundException;
}
