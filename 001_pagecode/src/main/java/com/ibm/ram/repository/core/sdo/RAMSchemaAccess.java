package com.ibm.ram.repository.core.sdo;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.license.LicenseKey;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.security.IUser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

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
	 * The stored asset versions: the one with number n is at n - 1.
	 */
	private final List<Asset_sdo> assets = new ArrayList<Asset_sdo>();

	public synchronized void addAsset(Asset_sdo asset) throws AssetAlreadyExistsException {
		String guid = asset.getManifest().getId();
		String version = asset.getManifest().getVersion();
		for (Asset_sdo stored : assets) {
			if (stored.getManifest().getId().equals(guid) && stored.getManifest().getVersion().equals(version)) {
				throw new AssetAlreadyExistsException("The asset " + guid + " is already stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		assets.add(asset);
		asset.setId(assets.size());
	}

	public synchronized RAMDataRoot getAssetForId(int dbId) throws AssetNotFoundException {
		if (dbId < 1 || dbId > assets.size()) {
			throw new AssetNotFoundException("No asset has the number " + dbId); //$NON-NLS-1$
		}
		RAMDataRoot root = new RAMDataRoot();
		root.getAssets().add(assets.get(dbId - 1));
		return root;
	}

	public synchronized RAMDataRoot getAssetVersions(String guid) {
		RAMDataRoot root = new RAMDataRoot();
		for (Asset_sdo stored : assets) {
			if (stored.getManifest().getId().equals(guid)) {
				root.getAssets().add(stored);
			}
		}
		return root;
	}

	/**
	 * No discussion is held here yet, so no attachment is found.
	 */
	public RAMDataRoot getAttachment(long id) throws AttachmentNotFoundException {
		throw new AttachmentNotFoundException("No attachment has the number " + id); //$NON-NLS-1$
	}

	/**
	 * The licence assignments: for each licence, the assignments by user number.
	 */
	private final Map<Feature, Map<Integer, LicenseAssignment>> licenseAssignments = new EnumMap<Feature, Map<Integer, LicenseAssignment>>(
			Feature.class);

	private Map<Integer, LicenseAssignment> assignments(Feature feature) {
		Map<Integer, LicenseAssignment> assignments = licenseAssignments.get(feature);
		if (assignments == null) {
			assignments = new LinkedHashMap<Integer, LicenseAssignment>();
			licenseAssignments.put(feature, assignments);
		}
		return assignments;
	}

	public synchronized long getAssignedLicenseCounts(Feature feature) {
		return assignments(feature).size();
	}

	public synchronized ClosableIterator<LicenseAssignment> getLicenseAssignments(Feature feature, boolean usedOnly) {
		List<LicenseAssignment> found = new ArrayList<LicenseAssignment>();
		for (LicenseAssignment assignment : assignments(feature).values()) {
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
		for (Feature feature : features) {
			Map<Integer, LicenseAssignment> assignments = assignments(feature);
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
			if (available <= assignments.size()) {
				throw new LicenseKey.LicenseException("No license " + feature + " is available: " + available //$NON-NLS-1$ //$NON-NLS-2$
						+ " in all, " + assignments.size() + " assigned"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			assignments.put(Integer.valueOf(dbUserId), new LicenseAssignment(dbUserId));
		}
	}

	public synchronized void removeLicenses(int dbUserId, Feature[] features) {
		for (Feature feature : features) {
			assignments(feature).remove(Integer.valueOf(dbUserId));
		}
	}
}
