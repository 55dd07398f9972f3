/*
 * Keeps the whole repository in this object's memory behind IRepositoryAccess: asset versions in a
 * list indexed by their number, library versions with their entries, discussion attachments,
 * settings, metric records, licence assignments, groups with their roles, user groups and users,
 * review processes and custom extensions. The public methods that touch this state are
 * synchronized on the instance, so one lock guards all of the maps; the resource set is locked on
 * itself instead. Groups, roles, users, user groups, review processes and custom extensions are
 * stored as copies and handed out as further copies, so a caller's change reaches the store only
 * through an add, update or apply method. Assets, library entries and attachments are stored and
 * returned as the caller's own objects. New numbers come from counters that are incremented before
 * use, so they start at 1 and are not reused after a delete.
 */
package com.ibm.ram.repository.core.sdo;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.storage.AccessContext;
import com.ibm.ram.license.LicenseKey;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.Configuration;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.sdo.ForumAsset;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.ReviewProcess;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroup_Role;
import com.ibm.ram.repository.sdo.UserGroup_User;
import com.ibm.ram.repository.security.IUser;

import java.sql.Timestamp;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The repository access: the repository is held in memory, and starts empty each time the server
 * starts.
 */
public class RAMSchemaAccess implements IRepositoryAccess {

	private static final Logger LOGGER = Logger.getLogger(RAMSchemaAccess.class);

	/**
	 * Use {@link IRepositoryAccess#FACTORY}.
	 */
	public RAMSchemaAccess() {
	}

	/**
	 * Cleans up, at server start, what an earlier run left unfinished. The repository is held in
	 * memory and starts empty, so no earlier run has left anything in it.
	 * 
	 * @param user the user to clean up as; null for the server itself
	 */
	public void startupCleanup(IUser user) {
		LOGGER.debug("Repository start-up clean-up: the repository starts empty, nothing to clean"); //$NON-NLS-1$
	}

	/**
	 * The URI of the resource that holds copies of the custom attributes' definitions.
	 */
	private static final URI ATTRIBUTES_URI = URI.createURI("ram:/attributes"); //$NON-NLS-1$

	/**
	 * Shared by getResourceSet and getLocalClassificationSchemaURIString; the attributes resource
	 * is made in it once and then refilled on each getResourceSet call.
	 */
	private final ResourceSet resourceSet = new ResourceSetImpl();

	/**
	 * The definitions of the custom attributes are copied afresh from the
	 * {@link AssetTypeManager} on each call; the category schemas are put in as the
	 * {@link com.ibm.ram.repository.core.ClassificationSchemaManager} hands them out.
	 */
	public ResourceSet getResourceSet() {
		// Locks the resource set itself rather than this object, so a refill does not wait on the
		// repository lock, while two refills still cannot interleave their clear and add steps.
		synchronized (resourceSet) {
			// Passing false asks only for a resource already in the set, without loading; null
			// therefore means this is the first call, and the resource is created and added once.
			Resource attributes = resourceSet.getResource(ATTRIBUTES_URI, false);
			if (attributes == null) {
				attributes = new XMIResourceImpl(ATTRIBUTES_URI);
				resourceSet.getResources().add(attributes);
			}
			// Clearing first makes the contents match the AssetTypeManager exactly: a definition
			// it no longer returns disappears, and none is added twice.
			attributes.getContents().clear();
			// EcoreUtil.copyAll is used because adding an EMF object to a resource's contents
			// takes it out of its former container; the copies leave the AssetTypeManager's own
			// definitions where they are.
			attributes.getContents().addAll(EcoreUtil.copyAll(Arrays.asList(AssetTypeManager.getInstance().getAttributes())));
		}
		return resourceSet;
	}

	/**
	 * The resource set loads each schema from its own URI, so the URI is the one pages use.
	 */
	public String getLocalClassificationSchemaURIString(URI uri) {
		return Utilities.getClassificationSchemaURIString(uri.toString(), resourceSet);
	}

	/**
	 * The stored asset versions: the one with number n is at n - 1.
	 */
	private final List<Asset_sdo> assets = new ArrayList<Asset_sdo>();

	/**
	 * A GUID and version pair may be stored only once among the present assets; removed versions
	 * are null slots and are skipped, so a removed pair can be added again and then gets a new
	 * number.
	 */
	public synchronized void addAsset(Asset_sdo asset) throws AssetAlreadyExistsException {
		String guid = asset.getManifest().getId();
		String version = asset.getManifest().getVersion();
		for (Asset_sdo stored : assets) {
			if (stored != null && stored.getManifest().getId().equals(guid) && stored.getManifest().getVersion().equals(version)) {
				throw new AssetAlreadyExistsException("The asset " + guid + " is already stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// The number is the list size after adding, so the first asset gets 1; because removeAsset
		// leaves a null slot instead of shrinking the list, numbers are not reused: add three
		// assets (1, 2, 3), remove 2, and the next gets 4.
		assets.add(asset);
		// The number is set on the caller's object, which is the object kept in the list.
		asset.setId(assets.size());
	}

	public synchronized RAMDataRoot getAssetForId(int dbId) throws AssetNotFoundException {
		// Rejects numbers outside 1 to size and removed slots: with three slots, 0 and 4 fail, and
		// 2 fails after removeAsset(2).
		if (dbId < 1 || dbId > assets.size() || assets.get(dbId - 1) == null) {
			throw new AssetNotFoundException("No asset has the number " + dbId); //$NON-NLS-1$
		}
		RAMDataRoot root = new RAMDataRoot();
		// The root holds the stored object itself, so changing it changes the repository.
		root.getAssets().add(assets.get(dbId - 1));
		return root;
	}

	public synchronized RAMDataRoot getAllAssets() {
		RAMDataRoot root = new RAMDataRoot();
		// Removed slots are skipped; the rest come in number order.
		for (Asset_sdo stored : assets) {
			if (stored != null) {
				root.getAssets().add(stored);
			}
		}
		return root;
	}

	public synchronized RAMDataRoot getAssetVersions(String guid) {
		RAMDataRoot root = new RAMDataRoot();
		// Every present version of the GUID, in the order the versions were added, which
		// LibraryManager also relies on for its library versions.
		for (Asset_sdo stored : assets) {
			if (stored != null && stored.getManifest().getId().equals(guid)) {
				root.getAssets().add(stored);
			}
		}
		return root;
	}

	public synchronized RAMDataRoot getAssetForExternalId(String guid, String version) throws AssetNotFoundException {
		for (Asset_sdo stored : assets) {
			// The first match is the only one, since addAsset keeps each GUID and version pair
			// unique among present assets.
			if (stored != null && stored.getManifest().getId().equals(guid)
					&& stored.getManifest().getVersion().equals(version)) {
				RAMDataRoot root = new RAMDataRoot();
				root.getAssets().add(stored);
				return root;
			}
		}
		throw new AssetNotFoundException("No asset " + guid + " is stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public RAMDataRoot getAssetForExternalIdPending(String guid, String version) throws AssetNotFoundException {
		// Nothing is held as a pending submission here, so this lookup throws for every GUID and
		// version.
		throw new AssetNotFoundException("No pending submission of the asset " + guid + " version " + version); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Updates the asset through the asset manager, which keeps its artifacts' contents with it.
	 * 
	 * @throws IllegalArgumentException if the manifest is not valid
	 * @throws RepositoryDown if the contents could not be stored
	 */
	public void updateAsset(int dbId, ManifestBuilder builder, boolean validate, DeltaAssetFileBuilder delta,
			AccessContext context) throws AssetLockedException, CollisionDetectedException, AssetAlreadyExistsException,
			AssetNotFoundException {
		// Looking the number up first makes an unknown or removed number fail with
		// AssetNotFoundException before the asset manager is called; the stored object is wrapped,
		// so the asset manager works on the repository's own asset.
		Asset_sdo asset = getAssetForId(dbId).getAssets().get(0);
		try {
			AssetManager.getInstance().updateAsset(context.getUser(), new RAMAsset(asset), builder, validate, delta, 0,
					null, null);
		} catch (AssetManager.ValidationException e) {
			// A validation failure becomes IllegalArgumentException with the same message; storage
			// and input/output failures become RepositoryDown, which is given only the message.
			throw new IllegalArgumentException(e.getMessage(), e);
		} catch (RepositoryException e) {
			throw new RepositoryDown(e.getMessage());
		} catch (IOException e) {
			throw new RepositoryDown(e.getMessage());
		}
	}

	/**
	 * Removes a stored asset version; its number is not given again. The library it is a version of,
	 * if any, goes with it.
	 */
	public synchronized void removeAsset(int dbId) throws AssetNotFoundException {
		// Throws for an unknown or already removed number, so a second removal of the same number
		// fails.
		getAssetForId(dbId);
		// Setting the slot to null instead of removing it keeps every later asset at index number
		// - 1.
		assets.set(dbId - 1, null);
		// The iterator's remove is used because removing from the key set inside a for-each loop
		// would throw ConcurrentModificationException; dropping the key drops the library's
		// entries with it.
		for (Iterator<LibraryAsset> i = libraries.keySet().iterator(); i.hasNext();) {
			if (i.next().getDbId() == dbId) {
				i.remove();
			}
		}
	}

	/**
	 * The library versions, each with its entries while it is loaded (null while it is not).
	 */
	private final Map<LibraryAsset, List<LibraryEntry>> libraries = new LinkedHashMap<LibraryAsset, List<LibraryEntry>>();

	/**
	 * A null value marks the library version as not loaded; putting an equal key again keeps its
	 * place in the insertion order but resets its entries to null.
	 */
	public synchronized void addLibraryAsset(LibraryAsset library) {
		libraries.put(library, null);
	}

	/**
	 * A new list, so a caller can iterate it while the map changes; the order is the order the
	 * libraries were first added.
	 */
	public synchronized List<LibraryAsset> getLibraryAssets() {
		return new ArrayList<LibraryAsset>(libraries.keySet());
	}

	public synchronized void setLibraryEntries(LibraryAsset library, List<LibraryEntry> entries) {
		// Only a library added through addLibraryAsset gets entries; for any other the call does
		// nothing.
		if (libraries.containsKey(library)) {
			// The list is copied but the entries in it are the caller's objects; null turns the
			// library back into one that is not loaded.
			libraries.put(library, entries == null ? null : new ArrayList<LibraryEntry>(entries));
		}
	}

	public synchronized List<LibraryEntry> getLibraryEntries(LibraryAsset library) {
		List<LibraryEntry> entries = libraries.get(library);
		// A new list shields the stored list, but the entries are the stored objects; null means
		// not loaded, which LibraryManager reads as isLoaded() false.
		return entries == null ? null : new ArrayList<LibraryEntry>(entries);
	}

	/**
	 * @return the entries of the loaded libraries for the thing
	 */
	private List<LibraryEntry> findEntries(LibraryEntryType type, String objId) {
		// Not synchronized itself; every caller shown is a synchronized method, which holds the
		// lock over the whole walk.
		List<LibraryEntry> found = new ArrayList<LibraryEntry>();
		for (List<LibraryEntry> entries : libraries.values()) {
			if (entries != null) {
				for (LibraryEntry entry : entries) {
					// Only string entries match here; the int overload of getLibraryEntry does the
					// same walk for integer entries. Libraries that are not loaded have null and
					// are skipped.
					if (entry.getType() == type && entry instanceof LibraryStringEntry
							&& ((LibraryStringEntry) entry).getObjId().equals(objId)) {
						found.add(entry);
					}
				}
			}
		}
		return found;
	}

	public synchronized void setLibraryEntryModified(LibraryEntryType type, String objId, LibraryEntryModify modifiedType) {
		for (LibraryEntry entry : findEntries(type, objId)) {
			// The stored entries are changed in place, so LibraryManager, after its next read,
			// sees any library holding such an entry as modified unless the type set is
			// notModified.
			entry.setModifiedType(modifiedType);
		}
	}

	public synchronized Collection<LibraryAsset> getLibraryAsset(LibraryEntryType type, String objId) {
		List<LibraryAsset> found = new ArrayList<LibraryAsset>();
		for (LibraryEntry entry : findEntries(type, objId)) {
			// One library per matching entry, so a library with two matching entries appears
			// twice.
			found.add(entry.getLibrary());
		}
		return found;
	}

	public synchronized Collection<LibraryStringEntry> getLibraryEntry(LibraryEntryType type, String objId) {
		List<LibraryStringEntry> found = new ArrayList<LibraryStringEntry>();
		for (LibraryEntry entry : findEntries(type, objId)) {
			// The cast cannot fail: findEntries keeps only LibraryStringEntry instances.
			found.add((LibraryStringEntry) entry);
		}
		return found;
	}

	public synchronized Collection<LibraryIntegerEntry> getLibraryEntry(LibraryEntryType type, int objId) {
		List<LibraryIntegerEntry> found = new ArrayList<LibraryIntegerEntry>();
		for (List<LibraryEntry> entries : libraries.values()) {
			if (entries != null) {
				for (LibraryEntry entry : entries) {
					// Same walk as findEntries, but the object number is compared as an int with
					// ==.
					if (entry.getType() == type && entry instanceof LibraryIntegerEntry
							&& ((LibraryIntegerEntry) entry).getObjId() == objId) {
						found.add((LibraryIntegerEntry) entry);
					}
				}
			}
		}
		return found;
	}

	/**
	 * The discussion attachments by number, and the numbers of the assets whose forums hold them.
	 */
	private final Map<Long, Attachment> attachments = new HashMap<Long, Attachment>();
	/**
	 * Holds the same keys as attachments: addAttachment and removeAttachment change both maps
	 * together, and getAttachment reads this one for every attachment it finds.
	 */
	private final Map<Long, int[]> attachmentAssets = new HashMap<Long, int[]>();

	public synchronized RAMDataRoot getAttachment(long id) throws AttachmentNotFoundException {
		Attachment attachment = attachments.get(Long.valueOf(id));
		if (attachment == null) {
			throw new AttachmentNotFoundException("No attachment has the number " + id); //$NON-NLS-1$
		}
		RAMDataRoot root = new RAMDataRoot();
		root.getAttachments().add(attachment);
		// Each recorded asset number becomes its own ForumAsset; the loop variable is final so the
		// anonymous class can return it.
		for (final int assetDbId : attachmentAssets.get(Long.valueOf(id))) {
			root.getForumAssets().add(new ForumAsset() {
				public int getAssetId() {
					return assetDbId;
				}
			});
		}
		return root;
	}

	public synchronized void addAttachment(Attachment attachment, int[] forumAssetDbIds) {
		attachments.put(Long.valueOf(attachment.getId()), attachment);
		// The array is cloned so that later changes to the caller's array do not change which
		// assets are recorded; adding an attachment number again replaces both records.
		attachmentAssets.put(Long.valueOf(attachment.getId()), forumAssetDbIds.clone());
	}

	/**
	 * An unknown number changes nothing and throws nothing.
	 */
	public synchronized void removeAttachment(long id) {
		attachments.remove(Long.valueOf(id));
		attachmentAssets.remove(Long.valueOf(id));
	}

	/**
	 * The settings stored in the repository, by key.
	 */
	private final Map<String, String> configurations = new HashMap<String, String>();

	public synchronized RAMDataRoot getConfiguration(String key) {
		RAMDataRoot root = new RAMDataRoot();
		// An unknown key gives an empty root rather than an exception; a new Configuration is
		// built on each call, so changing the returned one changes nothing stored.
		if (configurations.containsKey(key)) {
			Configuration configuration = SDOFactory.eINSTANCE.createConfiguration();
			configuration.setKey(key);
			configuration.setValue(configurations.get(key));
			root.getConfigurations().add(configuration);
		}
		return root;
	}

	public synchronized void applyConfigurationChanges(RAMDataRoot root) {
		for (Configuration configuration : root.getConfigurations()) {
			// Each key is overwritten by the last configuration with that key; a stored null value
			// still counts as present, so getConfiguration then returns a configuration whose
			// value is null.
			configurations.put(configuration.getKey(), configuration.getValue());
		}
	}

	public String getServer() {
		// Read from the ConfigurationManager on each call, not stored here;
		// PermissionRequestManager builds its links on this value.
		return ConfigurationManager.getInstance().getProperty("ram.serverPath"); //$NON-NLS-1$
	}

	public Timestamp getCurrentRepositoryTime() {
		// The server's own clock; the repository keeps no time of its own.
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * The records of the metrics, in the order they were added.
	 */
	private final List<MetricsQueryResult> metrics = new ArrayList<MetricsQueryResult>();

	public synchronized void addMetric(int kind, Timestamp timestamp, int assetDbId, int userDbId, long numberData,
			String data) {
		// The metric number is the position plus one, so the first record is 1 and the third is 3;
		// records are never removed, so updateMetric finds a record at number - 1.
		metrics.add(new MetricsQueryResult(metrics.size() + 1, kind, timestamp, assetDbId, userDbId, numberData, data));
	}

	public synchronized void updateMetric(long metricId, Timestamp timestamp, Integer userDbId, Long numberData) {
		// Number 5 is read at index 4; an unknown number makes List.get throw
		// IndexOutOfBoundsException. The record is changed in place, and each null argument leaves
		// its field as it was.
		MetricsQueryResult stored = metrics.get((int) metricId - 1);
		if (timestamp != null) {
			stored.setTimestamp(timestamp);
		}
		if (userDbId != null) {
			stored.setUserDbId(userDbId.intValue());
		}
		if (numberData != null) {
			stored.setNumberData(numberData.longValue());
		}
	}

	/**
	 * Queries hand out new record objects, so a caller changing a result does not change the
	 * stored record.
	 */
	private static MetricsQueryResult copy(MetricsQueryResult metric) {
		return new MetricsQueryResult(metric.getMetricId(), metric.getKind(), metric.getTimestamp(), metric
				.getAssetDbId(), metric.getUserDbId(), metric.getNumberData(), metric.getData());
	}

	public synchronized ClosableIterator<MetricsQueryResult> getMetricsQueryIterator(int userDbId, Date from, Date to,
			int assetDbId, int kind, String data) {
		List<MetricsQueryResult> found = new ArrayList<MetricsQueryResult>();
		for (MetricsQueryResult metric : metrics) {
			// User, asset and kind must all match exactly; a null data value matches any data.
			// Results come newest first.
			if (metric.getUserDbId() == userDbId && metric.getAssetDbId() == assetDbId && metric.getKind() == kind
					&& (data == null || data.equals(metric.getData())) && isBetween(metric, from, to)) {
				found.add(copy(metric));
			}
		}
		return new ClosableIterator.OfCollection<MetricsQueryResult>(sortByTime(found, false));
	}

	public synchronized ClosableIterator<MetricsQueryResult> getMetricsQueryIterator(Date from, Date to, int assetDbId,
			boolean ascending, int[] kinds) {
		List<MetricsQueryResult> found = new ArrayList<MetricsQueryResult>();
		for (MetricsQueryResult metric : metrics) {
			boolean kindFound = false;
			// A record matches if its kind equals any of the kinds given; an empty array matches
			// no record.
			for (int kind : kinds) {
				kindFound |= metric.getKind() == kind;
			}
			if (kindFound && metric.getAssetDbId() == assetDbId && isBetween(metric, from, to)) {
				found.add(copy(metric));
			}
		}
		return new ClosableIterator.OfCollection<MetricsQueryResult>(sortByTime(found, ascending));
	}

	private static boolean isBetween(MetricsQueryResult metric, Date from, Date to) {
		// Both bounds are inclusive and a null bound is open: with from 10:00 and to 11:00, a
		// record at exactly 11:00 is kept and one a millisecond later is not.
		return (from == null || !metric.getTimestamp().before(from)) && (to == null || !metric.getTimestamp().after(to));
	}

	private static List<MetricsQueryResult> sortByTime(List<MetricsQueryResult> found, final boolean ascending) {
		// Collections.sort is stable and negating a tie still gives 0, so records with equal
		// timestamps keep their insertion order in both directions.
		Collections.sort(found, new Comparator<MetricsQueryResult>() {
			public int compare(MetricsQueryResult m1, MetricsQueryResult m2) {
				int order = m1.getTimestamp().compareTo(m2.getTimestamp());
				return ascending ? order : -order;
			}
		});
		return found;
	}

	/**
	 * The licence assignments: for each licence, the assignments by user number.
	 */
	private final Map<Feature, Map<Integer, LicenseAssignment>> licenseAssignments = new EnumMap<Feature, Map<Integer, LicenseAssignment>>(
			Feature.class);

	/**
	 * Creates the feature's map on first use, so a feature never assigned counts 0 and iterates
	 * empty instead of failing; its callers hold the lock.
	 */
	private Map<Integer, LicenseAssignment> assignments(Feature feature) {
		Map<Integer, LicenseAssignment> assignments = licenseAssignments.get(feature);
		if (assignments == null) {
			assignments = new LinkedHashMap<Integer, LicenseAssignment>();
			licenseAssignments.put(feature, assignments);
		}
		return assignments;
	}

	public synchronized long getAssignedLicenseCounts(Feature feature) {
		// The number of users assigned the feature, not the number of licences available.
		return assignments(feature).size();
	}

	public synchronized ClosableIterator<LicenseAssignment> getLicenseAssignments(Feature feature, boolean usedOnly) {
		List<LicenseAssignment> found = new ArrayList<LicenseAssignment>();
		for (LicenseAssignment assignment : assignments(feature).values()) {
			// With usedOnly, only assignments whose lastAllocation is set are kept; the stored
			// assignment objects are returned.
			if (!usedOnly || assignment.lastAllocation != null) {
				found.add(assignment);
			}
		}
		return new ClosableIterator.OfCollection<LicenseAssignment>(found);
	}

	public synchronized boolean isLicenseAssigned(int dbUserId, Feature feature) {
		return assignments(feature).containsKey(Integer.valueOf(dbUserId));
	}

	public synchronized void assignLicenses(int dbUserId, Feature[] features) {
		// Features are handled in turn, so when one throws, the features before it in the array
		// stay assigned.
		for (Feature feature : features) {
			Map<Integer, LicenseAssignment> assignments = assignments(feature);
			// A user already assigned the feature is skipped and uses no further licence.
			if (assignments.containsKey(Integer.valueOf(dbUserId))) {
				continue;
			}
			int available = 0;
			try {
				available = LicenseManager.getManager().getAvailableLicenses(feature);
			} catch (LicenseKey.FeatureNotFoundException e) {
				// not offered: none available
			} catch (LicenseManager.LicenseManagerException e) {
				// not started: none available
			}
			// A feature the licence manager does not know, or a manager that is not started,
			// counts as 0 available, so the assignment fails; with 5 available, a sixth user is
			// refused when 5 are assigned, and a fifth is let in when 4 are.
			if (available <= assignments.size()) {
				throw new LicenseKey.LicenseException("No license " + feature + " is available: " + available //$NON-NLS-1$ //$NON-NLS-2$
						+ " in all, " + assignments.size() + " assigned"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			assignments.put(Integer.valueOf(dbUserId), new LicenseAssignment(dbUserId));
		}
	}

	public synchronized void removeLicenses(int dbUserId, Feature[] features) {
		for (Feature feature : features) {
			// Removing a user who holds no assignment for the feature does nothing.
			assignments(feature).remove(Integer.valueOf(dbUserId));
		}
	}

	/**
	 * Only features with an assignment for the user appear in the map.
	 */
	public synchronized Map<Feature, LicenseAssignment> getLicenseAssignments(int dbUserId) {
		Map<Feature, LicenseAssignment> found = new EnumMap<Feature, LicenseAssignment>(Feature.class);
		for (Map.Entry<Feature, Map<Integer, LicenseAssignment>> entry : licenseAssignments.entrySet()) {
			LicenseAssignment assignment = entry.getValue().get(Integer.valueOf(dbUserId));
			if (assignment != null) {
				found.put(entry.getKey(), assignment);
			}
		}
		return found;
	}

	// --- groups (communities), their roles and user groups, and the users

	/**
	 * The groups by number. The repository's administration (the console) is group 0 and is not kept
	 * here, so the groups kept here are numbered from 1.
	 */
	private final Map<Integer, ResourceGroup> groups = new LinkedHashMap<Integer, ResourceGroup>();
	/**
	 * Incremented before use, so the first group gets 1 and a deleted group's number is not given
	 * again.
	 */
	private int lastGroupId;

	/**
	 * The roles of the groups by number.
	 */
	private final Map<Integer, RepositoryRole> roles = new LinkedHashMap<Integer, RepositoryRole>();
	/**
	 * One counter for the roles of every group, so role numbers are unique across groups.
	 */
	private int lastRoleId;

	/**
	 * The users by number, without their user groups.
	 */
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();

	/**
	 * The numbers of the roles each user holds himself or herself, by user number.
	 */
	private final Map<Integer, Set<Integer>> userRoles = new HashMap<Integer, Set<Integer>>();

	/**
	 * The user groups by number, without their roles and members, which are kept by user group number
	 * as role and user numbers.
	 */
	private final Map<Integer, UserGroup> userGroups = new LinkedHashMap<Integer, UserGroup>();
	/**
	 * Keyed by user group number; updateUserGroup sets both of these together with userGroups, and
	 * deleteResourceGroup removes all three.
	 */
	private final Map<Integer, Set<Integer>> userGroupRoles = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, Set<Integer>> userGroupUsers = new HashMap<Integer, Set<Integer>>();
	private int lastUserGroupId;

	/**
	 * Touches no stored state, so it needs no lock.
	 */
	public RAMDataRoot createEmptyDataRoot() {
		return new RAMDataRoot();
	}

	public synchronized List<ResourceGroup> getResourceGroups() {
		List<ResourceGroup> found = new ArrayList<ResourceGroup>();
		for (ResourceGroup group : groups.values()) {
			// Copies, so changing a returned group changes nothing until updateResourceGroup is
			// called.
			found.add(copy(group));
		}
		return found;
	}

	public RAMDataRoot getResourceGroup(int id) throws ResourceGroupNotFoundException {
		return getResourceGroup(id, false);
	}

	public synchronized RAMDataRoot getResourceGroup(int id, boolean withUsers) throws ResourceGroupNotFoundException {
		RAMDataRoot root = new RAMDataRoot();
		// An unknown number throws before anything is gathered.
		root.getResourceGroups().add(copy(group(id)));
		for (RepositoryRole role : roles.values()) {
			if (role.getResourceGroupId() == id) {
				root.getRepositoryRoles().add(copy(role));
			}
		}
		// A set, so a user who is in several user groups of the group, or who also holds its roles
		// directly, is listed once.
		Set<Integer> members = new LinkedHashSet<Integer>();
		for (UserGroup userGroup : userGroups.values()) {
			if (userGroup.getResourceGroupId() == id) {
				root.getUsergroups().add(copy(userGroup, false));
				// The member set is present for each stored user group, because updateUserGroup
				// puts it in the same step.
				members.addAll(userGroupUsers.get(Integer.valueOf(userGroup.getId())));
			}
		}
		if (withUsers) {
			for (Map.Entry<Integer, Set<Integer>> entry : userRoles.entrySet()) {
				for (Integer roleId : entry.getValue()) {
					// roles.get finds each held role, because deleteResourceGroup takes a deleted
					// role out of every user's set.
					if (roles.get(roleId).getResourceGroupId() == id) {
						members.add(entry.getKey());
					}
				}
			}
			// Walking the stored users rather than the member numbers lists only users added
			// through addUser, in the order they were added.
			for (User user : users.values()) {
				if (members.contains(Integer.valueOf(user.getId()))) {
					root.getUsers().add(copy(user, true));
				}
			}
		}
		return root;
	}

	public synchronized void addResourceGroup(ResourceGroup group, RepositoryRole[] groupRoles) {
		// The number is written to the caller's object too, so the caller learns it; the store
		// keeps a copy.
		group.setId(++lastGroupId);
		groups.put(Integer.valueOf(group.getId()), copy(group));
		for (RepositoryRole role : groupRoles) {
			// Each role is numbered and tied to the new group on the caller's object before its
			// copy is stored.
			role.setId(++lastRoleId);
			role.setResourceGroupId(group.getId());
			roles.put(Integer.valueOf(role.getId()), copy(role));
		}
	}

	public synchronized void updateResourceGroup(ResourceGroup group) throws ResourceGroupNotFoundException {
		// Fails for an unknown number, so an update cannot create a group; only id, name and
		// description are replaced, and the group's roles stay as they are.
		group(group.getId());
		groups.put(Integer.valueOf(group.getId()), copy(group));
	}

	public synchronized void deleteResourceGroup(int id) throws ResourceGroupNotFoundException {
		group(id);
		groups.remove(Integer.valueOf(id));
		for (Iterator<RepositoryRole> i = roles.values().iterator(); i.hasNext();) {
			RepositoryRole role = i.next();
			if (role.getResourceGroupId() == id) {
				i.remove();
				// Taking the role out of every user's direct roles keeps getUser and
				// getResourceGroup from looking up a role that is gone.
				for (Set<Integer> held : userRoles.values()) {
					held.remove(Integer.valueOf(role.getId()));
				}
			}
		}
		for (Iterator<UserGroup> i = userGroups.values().iterator(); i.hasNext();) {
			UserGroup userGroup = i.next();
			if (userGroup.getResourceGroupId() == id) {
				i.remove();
				// A user group of the deleted group goes with its role and member records.
				userGroupRoles.remove(Integer.valueOf(userGroup.getId()));
				userGroupUsers.remove(Integer.valueOf(userGroup.getId()));
			}
		}
	}

	public synchronized RAMDataRoot getRole(int id, boolean withUsers, boolean withUserGroups) throws RoleNotFoundException {
		// An unknown number throws RoleNotFoundException; otherwise the root holds a copy of the
		// role.
		RepositoryRole role = roles.get(Integer.valueOf(id));
		if (role == null) {
			throw new RoleNotFoundException("No role has the number " + id); //$NON-NLS-1$
		}
		RAMDataRoot root = new RAMDataRoot();
		root.getRepositoryRoles().add(copy(role));
		return root;
	}

	public synchronized void addUser(User user) {
		// Kept under the number the user already carries, so no number is given here and adding
		// the same number replaces the user.
		users.put(Integer.valueOf(user.getId()), copy(user, false));
	}

	public synchronized RAMDataRoot getUser(int dbUserId) throws UserNotFoundException {
		User user = users.get(Integer.valueOf(dbUserId));
		if (user == null) {
			throw new UserNotFoundException("No user has the number " + dbUserId); //$NON-NLS-1$
		}
		RAMDataRoot root = new RAMDataRoot();
		root.getUsers().add(copy(user, true));
		// Only the roles the user holds directly; roles through user groups come with the user
		// groups that copy(user, true) adds.
		Set<Integer> held = userRoles.get(Integer.valueOf(dbUserId));
		if (held != null) {
			for (Integer roleId : held) {
				root.getRepositoryRoles().add(copy(roles.get(roleId)));
			}
		}
		return root;
	}

	public synchronized void setUserRoles(int dbUserId, int groupId, int[] roleIds) throws ResourceGroupNotFoundException {
		// Fails for an unknown group; the user's roles in other groups are kept: a user holding 3
		// in group 1 and 7 in group 2 holds 7 and 4 after setUserRoles(user, 1, {4}), and an empty
		// array clears the group's roles.
		group(groupId);
		Set<Integer> held = userRoles.get(Integer.valueOf(dbUserId));
		if (held == null) {
			held = new LinkedHashSet<Integer>();
			userRoles.put(Integer.valueOf(dbUserId), held);
		}
		for (Iterator<Integer> i = held.iterator(); i.hasNext();) {
			if (roles.get(i.next()).getResourceGroupId() == groupId) {
				i.remove();
			}
		}
		for (int roleId : roleIds) {
			RepositoryRole role = roles.get(Integer.valueOf(roleId));
			// Each role given must exist and belong to the group, or IllegalArgumentException is
			// thrown.
			if (role == null || role.getResourceGroupId() != groupId) {
				throw new IllegalArgumentException("The role " + roleId + " is not a role of the group " + groupId); //$NON-NLS-1$ //$NON-NLS-2$
			}
			held.add(Integer.valueOf(roleId));
		}
	}

	public synchronized RAMDataRoot getUserGroup(int id) throws UserGroupNotFoundException {
		UserGroup userGroup = userGroups.get(Integer.valueOf(id));
		if (userGroup == null) {
			throw new UserGroupNotFoundException("No user group has the number " + id); //$NON-NLS-1$
		}
		RAMDataRoot root = new RAMDataRoot();
		root.getUsergroups().add(copy(userGroup, true));
		return root;
	}

	public synchronized void updateUserGroup(UserGroup group) throws UserGroupNotFoundException {
		// -1 marks a new user group; any other number must already be stored.
		if (group.getId() != -1 && !userGroups.containsKey(Integer.valueOf(group.getId()))) {
			throw new UserGroupNotFoundException("No user group has the number " + group.getId()); //$NON-NLS-1$
		}
		Set<Integer> roleIds = new LinkedHashSet<Integer>();
		// Roles and members are reduced to their numbers; a number given twice is kept once.
		for (UserGroup_Role role : group.getUsergroupRoles()) {
			roleIds.add(Integer.valueOf(role.getRepositoryrole().getId()));
		}
		Set<Integer> userIds = new LinkedHashSet<Integer>();
		for (UserGroup_User member : group.getUsergroupUsers()) {
			// Each member must be a stored user; this is checked before any map or the counter
			// changes, so a failing call leaves the store as it was.
			if (!users.containsKey(Integer.valueOf(member.getUser().getId()))) {
				throw new IllegalArgumentException("No user has the number " + member.getUser().getId()); //$NON-NLS-1$
			}
			userIds.add(Integer.valueOf(member.getUser().getId()));
		}
		if (group.getId() == -1) {
			// The new number is written to the caller's object.
			group.setId(++lastUserGroupId);
		}
		Integer id = Integer.valueOf(group.getId());
		userGroupRoles.put(id, roleIds);
		userGroupUsers.put(id, userIds);
		// Stored after the role and member sets, because copy(group, false) reads userGroupRoles,
		// so the stored copy already carries its role links.
		userGroups.put(id, copy(group, false));
	}

	/**
	 * Shared lookup for the group methods; not synchronized itself, its callers hold the lock.
	 */
	private ResourceGroup group(int id) throws ResourceGroupNotFoundException {
		ResourceGroup group = groups.get(Integer.valueOf(id));
		if (group == null) {
			throw new ResourceGroupNotFoundException("No group has the number " + id); //$NON-NLS-1$
		}
		return group;
	}

	/**
	 * Only id, name and description are copied, so anything else set on a group is not kept.
	 */
	private static ResourceGroup copy(ResourceGroup group) {
		ResourceGroup copy = new ResourceGroup();
		copy.setId(group.getId());
		copy.setName(group.getName());
		copy.setDescription(group.getDescription());
		return copy;
	}

	private static RepositoryRole copy(RepositoryRole role) {
		RepositoryRole copy = new RepositoryRole();
		copy.setId(role.getId());
		copy.setResourceGroupId(role.getResourceGroupId());
		copy.setName(role.getName());
		copy.setAdmin(role.isAdmin());
		copy.setHidden(role.isHidden());
		copy.setAssetRelationship(role.isAssetRelationship());
		// A new entitlement list holding the same entitlement values, so adding to the returned
		// role's list does not change the stored role.
		copy.getEntitlements().addAll(role.getEntitlements());
		return copy;
	}

	/**
	 * @param withUserGroups true to copy the user groups the user belongs to (without their members)
	 */
	private User copy(User user, boolean withUserGroups) {
		User copy = new User();
		copy.setId(user.getId());
		copy.setUserid(user.getUserid());
		copy.setName(user.getName());
		copy.setEmail(user.getEmail());
		if (withUserGroups) {
			for (UserGroup userGroup : userGroups.values()) {
				// Scans every user group for the user; each link pairs a user group copy without
				// members with this user copy, which keeps copying from going back and forth
				// between users and user groups.
				if (userGroupUsers.get(Integer.valueOf(userGroup.getId())).contains(Integer.valueOf(user.getId()))) {
					copy.getUsergroupUsers().add(new UserGroup_User(copy(userGroup, false), copy));
				}
			}
		}
		return copy;
	}

	/**
	 * @param withUsers true to copy the members (without their user groups)
	 */
	private UserGroup copy(UserGroup userGroup, boolean withUsers) {
		UserGroup copy = new UserGroup();
		copy.setId(userGroup.getId());
		copy.setResourceGroupId(userGroup.getResourceGroupId());
		copy.setName(userGroup.getName());
		copy.setDescription(userGroup.getDescription());
		copy.setBindingType(userGroup.getBindingType());
		copy.setBindingId(userGroup.getBindingId());
		// The roles are copied from the role map, so the user group shows the roles' current data.
		Set<Integer> roleIds = userGroupRoles.get(Integer.valueOf(userGroup.getId()));
		if (roleIds != null) {
			for (Integer roleId : roleIds) {
				copy.getUsergroupRoles().add(new UserGroup_Role(copy, copy(roles.get(roleId))));
			}
		}
		if (withUsers) {
			// Members are copied without their user groups, the other half of the rule in
			// copy(User, boolean).
			for (Integer userId : userGroupUsers.get(Integer.valueOf(userGroup.getId()))) {
				copy.getUsergroupUsers().add(new UserGroup_User(copy, copy(users.get(userId), false)));
			}
		}
		return copy;
	}

	// --- review processes and custom extensions

	/**
	 * The review processes by number.
	 */
	private final Map<Integer, ReviewProcess> reviewProcesses = new LinkedHashMap<Integer, ReviewProcess>();
	private int lastReviewProcessId;

	/**
	 * The given group is put in the root as a copy; processes are matched by group number and
	 * sorted by ascending order value.
	 */
	public synchronized RAMDataRoot getReviewProcesses(ResourceGroup group) {
		RAMDataRoot root = new RAMDataRoot();
		root.getResourceGroups().add(copy(group));
		List<ReviewProcess> found = new ArrayList<ReviewProcess>();
		for (ReviewProcess process : reviewProcesses.values()) {
			if (process.getResourceGroup().getId() == group.getId()) {
				found.add(copy(process));
			}
		}
		Collections.sort(found, new Comparator<ReviewProcess>() {
			public int compare(ReviewProcess p1, ReviewProcess p2) {
				return Double.compare(p1.getOrder(), p2.getOrder());
			}
		});
		root.getReviewProcesses().addAll(found);
		return root;
	}

	public synchronized void applyReviewProcessChanges(RAMDataRoot root) {
		for (ReviewProcess process : root.getReviewProcesses()) {
			// A negative number marks a new process, which gets the next number, written back to
			// the object in the caller's root; any other number is stored as given, replacing a
			// process with that number.
			if (process.getId() < 0) {
				process.setId(++lastReviewProcessId);
			}
			reviewProcesses.put(Integer.valueOf(process.getId()), copy(process));
		}
	}

	/**
	 * The process's group is reduced to the copy made by copy(ResourceGroup).
	 */
	private ReviewProcess copy(ReviewProcess process) {
		ReviewProcess copy = new ReviewProcess();
		copy.setId(process.getId());
		copy.setResourceGroup(copy(process.getResourceGroup()));
		copy.setOrder(process.getOrder());
		copy.setReviewInfoXML(process.getReviewInfoXML());
		return copy;
	}

	/**
	 * The custom extensions by number.
	 */
	private final Map<Integer, ExtensionPoint> extensionPoints = new LinkedHashMap<Integer, ExtensionPoint>();
	private int lastExtensionPointId;

	public synchronized RAMDataRoot getExtensionPoints(ExtensionPointKind kind) {
		RAMDataRoot root = new RAMDataRoot();
		for (ExtensionPoint extensionPoint : extensionPoints.values()) {
			// The kind is matched by its numeric value against the stored type number.
			if (extensionPoint.getTypeId() == kind.getValue()) {
				root.getExtensionPoints().add(copy(extensionPoint));
			}
		}
		return root;
	}

	public synchronized RAMDataRoot getExtensionPoint(int id) throws ExtensionPointNotFoundException {
		RAMDataRoot root = new RAMDataRoot();
		root.getExtensionPoints().add(copy(extensionPoint(id)));
		return root;
	}

	public synchronized void updateExtensionPoint(ExtensionPoint extensionPoint) throws ExtensionPointNotFoundException {
		// A negative number marks a new custom extension; any other number must already be stored,
		// so an update cannot create one under a number of its choosing.
		if (extensionPoint.getId() < 0) {
			extensionPoint.setId(++lastExtensionPointId);
		} else {
			extensionPoint(extensionPoint.getId());
		}
		extensionPoints.put(Integer.valueOf(extensionPoint.getId()), copy(extensionPoint));
	}

	public synchronized void deleteExtensionPoint(int id) throws ExtensionPointNotFoundException {
		// Fails for an unknown number before anything is removed.
		extensionPoint(id);
		extensionPoints.remove(Integer.valueOf(id));
	}

	/**
	 * Shared lookup; its callers hold the lock.
	 */
	private ExtensionPoint extensionPoint(int id) throws ExtensionPointNotFoundException {
		ExtensionPoint extensionPoint = extensionPoints.get(Integer.valueOf(id));
		if (extensionPoint == null) {
			throw new ExtensionPointNotFoundException("No custom extension has the number " + id); //$NON-NLS-1$
		}
		return extensionPoint;
	}

	private static ExtensionPoint copy(ExtensionPoint extensionPoint) {
		ExtensionPoint copy = new ExtensionPoint();
		copy.setId(extensionPoint.getId());
		copy.setName(extensionPoint.getName());
		copy.setTypeId(extensionPoint.getTypeId());
		copy.setConfiguration(extensionPoint.getConfiguration());
		copy.setExtAssetID(extensionPoint.getExtAssetID());
		return copy;
	}
}
