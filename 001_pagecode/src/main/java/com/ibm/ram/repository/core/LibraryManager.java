package com.ibm.ram.repository.core;

import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntry;
import com.ibm.ram.repository.security.IUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The libraries stored in the repository, for a user: each library (GUID) with its versions, and
 * what is done to a library version by its GUID and version.
 */
public class LibraryManager {

	/**
	 * A stored library version.
	 */
	public static class LibraryInformation {
		private final String id;
		private final String name;
		private final String version;
		private final String description;
		private final boolean loaded;
		private final boolean modified;

		LibraryInformation(String id, String name, String version, String description, boolean loaded, boolean modified) {
			this.id = id;
			this.name = name;
			this.version = version;
			this.description = description;
			this.loaded = loaded;
			this.modified = modified;
		}

		/**
		 * @return the library's GUID
		 */
		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getDescription() {
			return description;
		}

		public boolean isLoaded() {
			return loaded;
		}

		/**
		 * @return true if something the loaded library brought was changed or deleted since
		 */
		public boolean isModified() {
			return modified;
		}
	}

	private final IUser user;

	private final ImportExportManager importExportManager;

	/**
	 * The library versions, read on first use and again after {@link #refreshLibrariesInSystem()}.
	 */
	private List<LibraryInformation> libraries;

	public LibraryManager(IUser user) {
		this.user = user;
		this.importExportManager = new ImportExportManager(user);
	}

	public ImportExportManager getImportExportManager() {
		return importExportManager;
	}

	/**
	 * Reads the library versions again, as the next calls will.
	 */
	public void refreshLibrariesInSystem() {
		libraries = null;
	}

	private List<LibraryInformation> getLibraries() {
		// The list is read once and kept until refreshLibrariesInSystem sets it back to null, so
		// changes made in the repository meanwhile are not seen before that.
		if (libraries == null) {
			IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
			libraries = new ArrayList<LibraryInformation>();
			for (LibraryAsset library : repository.getLibraryAssets()) {
				List<LibraryEntry> entries = repository.getLibraryEntries(library);
				boolean modified = false;
				// The repository gives null entries for a library version that is not loaded,
				// which is why the loaded flag is entries != null below.
				if (entries != null) {
					for (LibraryEntry entry : entries) {
						// One entry whose modified type is not notModified is enough to mark the
						// whole library version as modified.
						modified |= entry.getModifiedType() != IRepositoryAccess.LibraryEntryModify.notModified;
					}
				}
				String description = null;
				try {
					// The description comes from the manifest of the first asset under the
					// library's number. If that asset is gone, the exception is caught and the
					// description stays null.
					description = repository.getAssetForId(library.getDbId()).getAssets().get(0).getManifest()
							.getShortDescription();
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					// deleted meanwhile: no description
				}
				libraries.add(new LibraryInformation(library.getExternalId(), library.getName(), library.getVersion(),
						description, entries != null, modified));
			}
		}
		return libraries;
	}

	/**
	 * @return the GUIDs of the libraries, each once
	 */
	public String[] getUniqueLibraryIDs() {
		// A LinkedHashSet drops repeats and keeps the order each GUID was first seen. For example,
		// GUID A in 1.0 and 2.0 and then GUID B gives {A, B}.
		Set<String> ids = new LinkedHashSet<String>();
		for (LibraryInformation library : getLibraries()) {
			ids.add(library.getId());
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * @return the versions of the library, in the order they were stored
	 */
	public LibraryInformation[] getVersions(String id) {
		List<LibraryInformation> versions = new ArrayList<LibraryInformation>();
		for (LibraryInformation library : getLibraries()) {
			if (library.getId().equals(id)) {
				versions.add(library);
			}
		}
		return versions.toArray(new LibraryInformation[versions.size()]);
	}

	/**
	 * @return the library version, or null if it is not stored
	 */
	public LibraryInformation getLibrary(String id, String version) {
		for (LibraryInformation library : getLibraries()) {
			if (library.getId().equals(id) && library.getVersion().equals(version)) {
				return library;
			}
		}
		return null;
	}

	private IAsset getAsset(String id, String version) throws IRepositoryAccess.AssetNotFoundException {
		// The library is checked against the cached list first, so a GUID and version the
		// repository does not list as a library fails here, even if the asset manager holds such
		// an asset.
		if (getLibrary(id, version) == null) {
			throw new IRepositoryAccess.AssetNotFoundException("No library " + id + " is stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return AssetManager.getInstance().getAsset(user, id, version, false);
	}

	/**
	 * @return the library version as it would be loaded
	 */
	public ImportExportManager.ImportInput getImportInput(String id, String version)
			throws IRepositoryAccess.AssetNotFoundException, IOException, ImportModelException {
		return importExportManager.getImportInput(getAsset(id, version));
	}

	/**
	 * @return a new version of the library, holding what the loaded version holds; its version is to
	 *         be changed before it is created
	 * @throws IllegalArgumentException if the library version is not loaded
	 */
	public ImportExportManager.ExportInput createNewVersion(String id, String version)
			throws IRepositoryAccess.AssetNotFoundException, IOException, ImportModelException {
		// The import input is read before isLoaded is checked. A version that is not stored throws
		// AssetNotFoundException here, before getLibrary could return null on the next line.
		ImportExportManager.ImportInput input = getImportInput(id, version);
		if (!getLibrary(id, version).isLoaded()) {
			throw new IllegalArgumentException("A new version is made only of a loaded library; " + id + ' ' + version //$NON-NLS-1$
					+ " is not loaded"); //$NON-NLS-1$
		}
		return importExportManager.createNewVersion(input);
	}

	/**
	 * Loads the library version, in place of what the repository holds with the same URIs or names.
	 * 
	 * @return true: what conflicts is taken over by the library
	 */
	public boolean loadLibrary(String id, String version) throws IOException, IRepositoryAccess.AssetNotFoundException,
			ImportModelException {
		importExportManager.loadLibrary(getImportInput(id, version));
		// The loaded and modified flags change on load, so the cached list is dropped.
		refreshLibrariesInSystem();
		return true;
	}

	/**
	 * Disconnects the library version from what it brought, which the repository keeps; a library
	 * that is not loaded is loaded first, so that the repository holds what it holds.
	 */
	public void disassociateLibrary(String id, String version) throws IOException,
			IRepositoryAccess.AssetNotFoundException, ImportModelException {
		IAsset asset = getAsset(id, version);
		// getAsset has already thrown if the version is not stored, so getLibrary is not null
		// here.
		if (!getLibrary(id, version).isLoaded()) {
			importExportManager.loadLibrary(importExportManager.getImportInput(asset));
		}
		importExportManager.disconnect(asset);
		// Disconnecting changes the entries, so the cached list is dropped.
		refreshLibrariesInSystem();
	}
}
