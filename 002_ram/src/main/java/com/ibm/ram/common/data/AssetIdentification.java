package com.ibm.ram.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Identification data for an asset.
 * <ul>
 * <li><b>Universal ID</b> - A string representing a unique identifier for the
 * asset. Typically the GUID of the asset.</li>
 * <li><b>Version</b> - A string representing the version of the asset. This
 * version is not required to be unique, or the entirety of the asset
 * information.</li>
 * <li><b>PendingAsset</b> - A flag that is true if this asset information is
 * still awaiting approval of the registration request (forward state asset).</li>
 * <li><b>RepositoryIdentification</b> - The ID of the repository that owns the
 * asset.</li>
 * </ul>
 * 
 * @see RepositoryIdentification
 */
/*
 * NOTE: RepositoryIdentification is not included in the XML propOrder.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetID", propOrder = { "GUID", "version" })
public class AssetIdentification {
	@XmlElement(name = "guid", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	private String GUID;
	@XmlElement(required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	private String version;
	private boolean pendingAsset;
	private RepositoryIdentification repositoryIdentification;

	public AssetIdentification() {
		this(null, null, false, null);
	}

	public AssetIdentification(String GUID, String version) {
		this(GUID, version, false, null);
	}

	public AssetIdentification(String GUID, String version, boolean pending) {
		this(GUID, version, pending, null);
	}

	public AssetIdentification(String GUID, String version, boolean pending,
			RepositoryIdentification repositoryIdentification) {
		this.GUID = GUID;
		this.version = version;
		this.pendingAsset = pending;
		this.repositoryIdentification = repositoryIdentification;
	}

	// Repository identification is compared only when both sides have one; if either is null,
	// GUID, version and pending flag alone decide equality.
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof AssetIdentification) {
			AssetIdentification ai = (AssetIdentification) obj;
			if (objectsEqual(getGUID(), ai.getGUID())
					&& objectsEqual(getVersion(), ai.getVersion())
					&& isPendingAsset() == ai.isPendingAsset()) {
				// This makes equality loose: two IDs from different repositories can both equal a
				// third ID with no repository.
				if (getRepositoryIdentification() != null
						&& ai.getRepositoryIdentification() != null) {
					if (objectsEqual(getRepositoryIdentification(), ai
							.getRepositoryIdentification()))
						return true;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	// Mixes GUID, version and pending flag, using 1 for null members; the repository is left out
	// because equals may skip it.
	public int hashCode() {
		int prime = 31;
		int result = (GUID == null) ? 1 : GUID.hashCode();
		result = prime * result
				+ ((version == null) ? 1 : version.hashCode());
		result = prime * result + Boolean.valueOf(pendingAsset).hashCode();
		return result;
	}

	public String getGUID() {
		return GUID;
	}

	public void setGUID(String id) {
		GUID = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isPendingAsset() {
		return pendingAsset;
	}

	public void setPendingAsset(boolean pendingAsset) {
		this.pendingAsset = pendingAsset;
	}

	public RepositoryIdentification getRepositoryIdentification() {
		return repositoryIdentification;
	}

	public void setRepositoryIdentification(
			RepositoryIdentification repositoryIdentification) {
		this.repositoryIdentification = repositoryIdentification;
	}

	// Example: GUID "a1", version "1.0", pending and no repository gives "a1 [1.0] , Pending".
	public String toString() {
		StringBuffer idString = new StringBuffer();
		idString.append(GUID);
		idString.append(" [");
		idString.append(version);
		idString.append("] ");
		if (isPendingAsset())
			idString.append(", Pending");
		if (repositoryIdentification != null) {
			idString.append(", ");
			idString.append(repositoryIdentification);
		}
		return idString.toString();
	}

	// Null-safe equality: two nulls count as equal, and one null against a value counts as
	// unequal.
	private boolean objectsEqual(Object before, Object after) {
		if (before != null) {
			return before.equals(after);
		} else {
			if (after == null)
				return true;
		}
		return false;
	}
}
