package com.ibm.ram.repository.core;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the asset types and the custom attributes the repository defines, by URI. They come from
 * the libraries loaded and from the administrator's pages; only the repository administrator may
 * change them. A change or removal of something a loaded library brought is recorded on the
 * library's entry.
 */
public class AssetTypeManager {

	/**
	 * Thrown when the repository defines no attribute with a given URI.
	 */
	public static class AttributeNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public AttributeNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * The URI an attribute or asset type made here is given: this prefix and its name in lower case,
	 * blanks made '_'.
	 */
	private static final String URI_PREFIX = "classif/assetTypesSchema.xmi#"; //$NON-NLS-1$

	/**
	 * Made eagerly; every method that reads or changes the maps holds this object's lock.
	 */
	private static final AssetTypeManager instance = new AssetTypeManager();

	private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	private final Map<String, AssetType> assetTypes = new LinkedHashMap<String, AssetType>();

	/**
	 * The number the next asset type added gets.
	 */
	private int nextTypeId = 1;

	public static AssetTypeManager getInstance() {
		return instance;
	}

	/**
	 * @return a URI for a thing of the given name: the prefix and the name in lower case, blanks made
	 *         '_', followed by a number if the URI is taken
	 */
	static String createURI(String name, Map<String, ?> taken) {
		// Locale.ENGLISH keeps lower-casing the same whatever the server's locale. Only spaces are
		// replaced. For example, " My Type " gives the prefix followed by "my_type".
		String uri = URI_PREFIX + name.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');
		String free = uri;
		// Starts at 2, so a taken "my_type" becomes "my_type2", then "my_type3".
		for (int n = 2; taken.containsKey(free); n++) {
			free = uri + n;
		}
		return free;
	}

	private static void assertAdministrator(IUser user) {
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * @param uri the URI of the attribute
	 * @return the attribute
	 * @throws AttributeNotFoundException if the repository defines no attribute with the URI
	 */
	public synchronized Attribute getAttribute(String uri) throws AttributeNotFoundException {
		Attribute attribute = attributes.get(uri);
		if (attribute == null) {
			throw new AttributeNotFoundException("No attribute has the URI " + uri); //$NON-NLS-1$
		}
		return attribute;
	}

	/**
	 * @param uris URIs of attributes
	 * @return the attributes the repository defines among them, by URI
	 */
	public synchronized Map<String, Attribute> getAttributes(String[] uris) {
		Map<String, Attribute> found = new LinkedHashMap<String, Attribute>();
		for (String uri : uris) {
			// URIs not defined are skipped and duplicates collapse, so the map may be smaller than
			// the array.
			if (attributes.containsKey(uri)) {
				found.put(uri, attributes.get(uri));
			}
		}
		return found;
	}

	/**
	 * @return the asset types a community offers its assets: every type
	 */
	public List<AssetType> getAssetTypes(ResourceGroup group) {
		// The community is ignored.
		return getAssetTypes();
	}

	/**
	 * @throws IRepositoryAccess.AssetTypeNotFoundException if no asset type has the number
	 */
	public AssetType getAssetType(int id) throws IRepositoryAccess.AssetTypeNotFoundException {
		AssetType type = findAssetType(id);
		if (type == null) {
			throw new IRepositoryAccess.AssetTypeNotFoundException("No asset type has the number " + id); //$NON-NLS-1$
		}
		return type;
	}

	/**
	 * @return every attribute, in the order they were added
	 */
	public synchronized Attribute[] getAttributes() {
		// A new array, so changes to it do not reach the repository.
		return attributes.values().toArray(new Attribute[attributes.size()]);
	}

	/**
	 * Adds attributes; one without a URI is given one made from its name.
	 */
	public synchronized void addAttributes(Attribute[] added, IUser user) {
		assertAdministrator(user);
		for (Attribute attribute : added) {
			if (attribute.getUriString() == null) {
				// Each attribute is put before the next URI is made. Two added in one call with
				// the same name get "x" and "x2".
				attribute.setUriString(createURI(attribute.getName(), attributes));
			}
			// An attribute whose URI is already used replaces the one held.
			attributes.put(attribute.getUriString(), attribute);
		}
	}

	/**
	 * Replaces the attribute with the same URI.
	 * 
	 * @throws AttributeNotFoundException if the repository defines no attribute with its URI
	 */
	public synchronized void updateAttribute(Attribute attribute, IUser user) throws AttributeNotFoundException {
		assertAdministrator(user);
		// Throws before anything is replaced.
		getAttribute(attribute.getUriString());
		attributes.put(attribute.getUriString(), attribute);
		IRepositoryAccess.FACTORY.getInstance().setLibraryEntryModified(IRepositoryAccess.LibraryEntryType.attribute,
				attribute.getUriString(), IRepositoryAccess.LibraryEntryModify.modified);
	}

	/**
	 * Removes attributes; one the repository does not define is passed over.
	 */
	public synchronized void deleteAttributes(Attribute[] deleted, IUser user) {
		assertAdministrator(user);
		for (Attribute attribute : deleted) {
			// Marked on the library entry only when something was removed.
			if (attributes.remove(attribute.getUriString()) != null) {
				IRepositoryAccess.FACTORY.getInstance().setLibraryEntryModified(
						IRepositoryAccess.LibraryEntryType.attribute, attribute.getUriString(),
						IRepositoryAccess.LibraryEntryModify.deleted);
			}
		}
	}

	/**
	 * Adds an attribute a library brings, or puts it in place of the one with the same URI.
	 */
	synchronized void loadAttribute(Attribute attribute) {
		// No administrator check and no library-entry mark: this is for loading libraries.
		attributes.put(attribute.getUriString(), attribute);
	}

	/**
	 * Removes an attribute no loaded library holds any more.
	 */
	synchronized void unloadAttribute(String uri) {
		attributes.remove(uri);
	}

	/**
	 * @return every asset type, in the order they were added
	 */
	public synchronized List<AssetType> getAssetTypes() {
		return new ArrayList<AssetType>(assetTypes.values());
	}

	/**
	 * @throws IRepositoryAccess.AssetTypeNotFoundException if no asset type has the URI
	 */
	public synchronized AssetType getAssetType(String uri) throws IRepositoryAccess.AssetTypeNotFoundException {
		AssetType type = assetTypes.get(uri);
		if (type == null) {
			throw new IRepositoryAccess.AssetTypeNotFoundException("No asset type has the URI " + uri); //$NON-NLS-1$
		}
		return type;
	}

	/**
	 * @return null if no asset type has the number
	 */
	synchronized AssetType findAssetType(int id) {
		for (AssetType type : assetTypes.values()) {
			if (type.getId() == id) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Removes asset types; one the repository does not define is passed over.
	 * 
	 * @throws IRepositoryAccess.CollisionDetectedException if a type was changed since it was read
	 */
	public synchronized void deleteAssetTypes(AssetType[] deleted, IUser user)
			throws IRepositoryAccess.CollisionDetectedException {
		assertAdministrator(user);
		for (AssetType type : deleted) {
			// Every type is checked before any is removed, so a collision leaves them all in
			// place.
			AssetType stored = assetTypes.get(type.getURI());
			// Same URI but a different number means the type was removed and added again since it
			// was read.
			if (stored != null && stored.getId() != type.getId()) {
				throw new IRepositoryAccess.CollisionDetectedException("The asset type " + type.getURI() //$NON-NLS-1$
						+ " was replaced since it was read"); //$NON-NLS-1$
			}
		}
		for (AssetType type : deleted) {
			if (assetTypes.remove(type.getURI()) != null) {
				IRepositoryAccess.FACTORY.getInstance().setLibraryEntryModified(
						IRepositoryAccess.LibraryEntryType.assetType, type.getURI(),
						IRepositoryAccess.LibraryEntryModify.deleted);
			}
		}
	}

	/**
	 * Adds an asset type, or gives the one with its URI its name and description; one without a
	 * URI is given one made from its name.
	 * 
	 * @return the type the repository holds
	 */
	public synchronized AssetType putAssetType(AssetType type, IUser user) {
		assertAdministrator(user);
		if (type.getURI() == null) {
			// The caller's object is given the URI.
			type.setURI(createURI(type.getName(), assetTypes));
		}
		// Returns the stored object, not the one passed; the caller's number is not used.
		return loadAssetType(type);
	}

	/**
	 * Adds an asset type a library brings, giving it a number; one with the same URI keeps its number
	 * and takes the name and description brought.
	 * 
	 * @return the type the repository holds
	 */
	synchronized AssetType loadAssetType(AssetType type) {
		AssetType stored = assetTypes.get(type.getURI());
		if (stored == null) {
			// A new object holding only the number, URI, name and description, so later changes to
			// the caller's type do not reach the repository.
			stored = new AssetType();
			stored.setId(nextTypeId++);
			stored.setURI(type.getURI());
			assetTypes.put(stored.getURI(), stored);
		}
		// An existing type keeps its number; only its name and description change.
		stored.setName(type.getName());
		stored.setDescription(type.getDescription());
		return stored;
	}

	/**
	 * Removes an asset type no loaded library holds any more.
	 */
	synchronized void unloadAssetType(String uri) {
		// Not marked on a library entry, unlike deleteAssetTypes.
		assetTypes.remove(uri);
	}

	/**
	 * System asset types hold the repository's own assets and are not offered to libraries. This
	 * repository has none: a library's asset has no type.
	 */
	public static boolean isSystemType(AssetType type) {
		// Always false, whatever the type.
		return false;
	}
}
