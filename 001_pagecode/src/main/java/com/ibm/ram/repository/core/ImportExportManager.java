package com.ibm.ram.repository.core;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.EMFPackage;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.DefaultprofilePackage;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntry;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntryType;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryIntegerEntry;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryStringEntry;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Imports, exports, loads and unloads libraries. A library is a zip of one file per kind of thing
 * it holds:
 * <ul>
 * <li><code>manifest.rmd</code>: the library's GUID, name, version and short description, as the
 * manifest (XMI) of an asset. A zip without it is given a name and version by the importer
 * ({@link #setLibraryName(String)}, {@link #setLibraryVersion(String)}) and a new GUID.</li>
 * <li><code>types.xml</code>: the asset types, <code>&lt;assetType uri="" name="" description=""/&gt;</code>.</li>
 * <li><code>attributes.xmi</code>: the custom attributes (XMI of the attributes, with their URIs).</li>
 * <li><code>categories.xmi</code>: the category schemas with their categories (XMI); a schema's URI
 * is <code>classif/</code>, its name in lower case with '_' for blanks, and <code>.xmi</code>.</li>
 * <li><code>relationships.xml</code>: the relationship types,
 * <code>&lt;relationship name="" reverseName=""/&gt;</code>.</li>
 * <li><code>assets.xml</code>: the assets the library names, <code>&lt;asset id="" version="" name=""/&gt;</code>.
 * The assets are named only: loading a library creates none.</li>
 * </ul>
 * The repository keeps a library version as an asset whose artifacts are the library's files, so
 * that the asset's zip is a library zip too. Loading it puts its asset types, attributes, category schemas and
 * relationship types in the repository (in place of those with the same URI or name) and records
 * what it brought as the library's entries; unloading takes out what no other loaded library holds.
 * Only the repository administrator may store, load or unload libraries.
 */
public class ImportExportManager {

	private static final Logger LOGGER = Logger.getLogger(ImportExportManager.class);

	static final String MANIFEST_ENTRY = "manifest.rmd"; //$NON-NLS-1$
	static final String TYPES_ENTRY = "types.xml"; //$NON-NLS-1$
	static final String ATTRIBUTES_ENTRY = "attributes.xmi"; //$NON-NLS-1$
	static final String CATEGORIES_ENTRY = "categories.xmi"; //$NON-NLS-1$
	static final String RELATIONSHIPS_ENTRY = "relationships.xml"; //$NON-NLS-1$
	static final String ASSETS_ENTRY = "assets.xml"; //$NON-NLS-1$

	/**
	 * How a library is stored when its asset (the same GUID and version) is stored already.
	 */
	public enum StoreOption {
		/** the library is refused */
		optionStoreDefault,
		/** the library stored already is taken */
		optionStoreUseExisting
	}

	/**
	 * What a library holds, as read from its zip or to be written to one.
	 */
	static class Library {
		String externalId;
		String name;
		String version;
		String description;
		final List<AssetType> types = new ArrayList<AssetType>();
		final List<Attribute> attributes = new ArrayList<Attribute>();
		final List<ClassificationSchema_sdo> schemas = new ArrayList<ClassificationSchema_sdo>();
		/** name and reverse name (or null) */
		final List<String[]> relationships = new ArrayList<String[]>();
		/** GUID, version and name */
		final List<String[]> assets = new ArrayList<String[]>();
	}

	/**
	 * A library as it would be loaded: what it holds, each thing with what the repository holds of
	 * it already.
	 */
	public static class ImportInput {

		/**
		 * A thing the library holds.
		 */
		public static abstract class ElementImport {
			private final String name;
			private final boolean exists;
			private final Collection<LibraryAsset> conflictingLibrary;
			private final LibraryEntry libraryEntry;

			ElementImport(String name, boolean exists, Collection<LibraryAsset> conflictingLibrary, LibraryEntry libraryEntry) {
				this.name = name;
				this.exists = exists;
				this.conflictingLibrary = conflictingLibrary;
				this.libraryEntry = libraryEntry;
			}

			public String getName() {
				return name;
			}

			/**
			 * @return true if the repository holds the thing already
			 */
			public boolean isExists() {
				return exists;
			}

			/**
			 * @return the loaded libraries that hold the thing (this one too, if it is loaded)
			 */
			public Collection<LibraryAsset> getConflictingLibrary() {
				return conflictingLibrary;
			}

			/**
			 * @return this library's entry for the thing, or null if the library is not loaded
			 */
			public LibraryEntry getLibraryEntry() {
				return libraryEntry;
			}
		}

		public static class AssetTypeImport extends ElementImport {
			private final int existingId;

			AssetTypeImport(String name, int existingId, Collection<LibraryAsset> conflicting, LibraryEntry entry) {
				// Any id of 0 or more counts as existing; -1 marks a new type.
				super(name, existingId >= 0, conflicting, entry);
				this.existingId = existingId;
			}

			/**
			 * @return the number of the repository's type with the URI, or -1
			 */
			public int getExistingId() {
				return existingId;
			}
		}

		public static class ClassificationSchemaImport extends ElementImport {
			private final String existingURI;

			ClassificationSchemaImport(String name, String existingURI, Collection<LibraryAsset> conflicting, LibraryEntry entry) {
				super(name, existingURI != null, conflicting, entry);
				this.existingURI = existingURI;
			}

			/**
			 * @return the URI, if the repository holds a schema with it; otherwise null
			 */
			public String getExistingURI() {
				return existingURI;
			}
		}

		public static class AttributeImport extends ElementImport {
			private final String existingURI;

			AttributeImport(String name, String existingURI, Collection<LibraryAsset> conflicting, LibraryEntry entry) {
				super(name, existingURI != null, conflicting, entry);
				this.existingURI = existingURI;
			}

			/**
			 * @return the URI, if the repository holds an attribute with it; otherwise null
			 */
			public String getExistingURI() {
				return existingURI;
			}
		}

		public static class AssetRelationshipImport extends ElementImport {
			private final String reverseName;

			AssetRelationshipImport(String name, String reverseName, boolean exists, Collection<LibraryAsset> conflicting,
					LibraryEntry entry) {
				super(name, exists, conflicting, entry);
				this.reverseName = reverseName;
			}

			public String getReverseName() {
				return reverseName;
			}
		}

		public static class AssetImport extends ElementImport {
			private final String externalID;
			private final String version;

			AssetImport(String[] asset, boolean exists, Collection<LibraryAsset> conflicting, LibraryEntry entry) {
				// The array holds GUID, version and name. The name is optional in assets.xml and
				// may be null.
				super(asset[2], exists, conflicting, entry);
				this.externalID = asset[0];
				this.version = asset[1];
			}

			public String getExternalID() {
				return externalID;
			}

			public String getVersion() {
				return version;
			}

			/**
			 * @return 1: every asset is kept in the standard style (a community, 3, is never
			 *         named)
			 */
			public int getManagementStyle() {
				return 1;
			}
		}

		private final IAsset libraryAsset;
		private final LibraryAsset library;
		private final Library contents;
		private final List<AssetTypeImport> types = new ArrayList<AssetTypeImport>();
		private final List<ClassificationSchemaImport> classifications = new ArrayList<ClassificationSchemaImport>();
		private final List<AttributeImport> attributes = new ArrayList<AttributeImport>();
		private final List<AssetRelationshipImport> relations = new ArrayList<AssetRelationshipImport>();
		private final List<AssetImport> assets = new ArrayList<AssetImport>();
		private boolean conflicting;

		ImportInput(IAsset libraryAsset, LibraryAsset library, Library contents) {
			this.libraryAsset = libraryAsset;
			this.library = library;
			this.contents = contents;
			IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
			// This library's entries are keyed as key() builds them; the lookups below join the
			// same kind and identifier. The map is empty when the library is not loaded (null
			// entries), so every getLibraryEntry() is then null.
			Map<String, LibraryEntry> own = new HashMap<String, LibraryEntry>();
			List<LibraryEntry> entries = repository.getLibraryEntries(library);
			if (entries != null) {
				for (LibraryEntry entry : entries) {
					own.put(key(entry), entry);
				}
			}
			for (AssetType type : contents.types) {
				AssetType existing = null;
				try {
					existing = AssetTypeManager.getInstance().getAssetType(type.getURI());
				} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
					// a new type
				}
				types.add(new AssetTypeImport(type.getName(), existing == null ? -1 : existing.getId(), conflicts(
						LibraryEntryType.assetType, type.getURI(), existing != null), own.get(LibraryEntryType.assetType
						+ type.getURI())));
			}
			for (ClassificationSchema_sdo schema : contents.schemas) {
				// Schemas are matched by the URI made from their name.
				boolean exists = ClassificationSchemaManager.getInstance(repository).findSchema(schema.getURI()) != null;
				classifications.add(new ClassificationSchemaImport(schema.getName(), exists ? schema.getURI() : null,
						conflicts(LibraryEntryType.classification, schema.getURI(), exists), own
								.get(LibraryEntryType.classification + schema.getURI())));
			}
			for (Attribute attribute : contents.attributes) {
				boolean exists = true;
				try {
					AssetTypeManager.getInstance().getAttribute(attribute.getUriString());
				} catch (AssetTypeManager.AttributeNotFoundException e) {
					exists = false;
				}
				attributes.add(new AttributeImport(attribute.getName(), exists ? attribute.getUriString() : null, conflicts(
						LibraryEntryType.attribute, attribute.getUriString(), exists), own.get(LibraryEntryType.attribute
						+ attribute.getUriString())));
			}
			for (String[] relationship : contents.relationships) {
				// Relationship types are matched by name only, so one with a different reverse
				// name still counts as existing.
				boolean exists = AssetRelationshipManager.getInstance().findAssetRelationType(relationship[0]) != null;
				relations.add(new AssetRelationshipImport(relationship[0], relationship[1], exists, conflicts(
						LibraryEntryType.relationship, relationship[0], exists), own.get(LibraryEntryType.relationship
						+ relationship[0])));
			}
			for (String[] asset : contents.assets) {
				Asset_sdo existing = findAsset(asset[0], asset[1]);
				Collection<LibraryAsset> holders = new ArrayList<LibraryAsset>();
				if (existing != null) {
					// Asset holders come from the entries recorded for the stored asset's number,
					// not through conflicts(). They are looked for only if the asset is stored.
					for (LibraryIntegerEntry entry : repository.getLibraryEntry(LibraryEntryType.asset, existing.getId())) {
						holders.add(entry.getLibrary());
					}
					conflicting |= isConflict(holders);
				}
				assets.add(new AssetImport(asset, existing != null, holders, existing == null ? null : own
						.get(LibraryEntryType.asset + String.valueOf(existing.getId()))));
			}
		}

		/**
		 * @return the loaded libraries holding the thing; notes a conflict if the repository
		 *         holds the thing and no library, or another library, holds it too
		 */
		private Collection<LibraryAsset> conflicts(LibraryEntryType type, String objId, boolean exists) {
			Collection<LibraryAsset> holders = IRepositoryAccess.FACTORY.getInstance().getLibraryAsset(type, objId);
			if (exists) {
				conflicting |= isConflict(holders);
			}
			return holders;
		}

		/**
		 * A conflict is either a thing the repository holds through no library at all (no holders)
		 * or one held by a library with another GUID. Holders are compared by GUID only, so
		 * another version of this same library never counts as a conflict.
		 */
		private boolean isConflict(Collection<LibraryAsset> holders) {
			if (holders.isEmpty()) {
				return true;
			}
			for (LibraryAsset holder : holders) {
				if (!holder.getExternalId().equals(library.getExternalId())) {
					return true;
				}
			}
			return false;
		}

		public String getExternalId() {
			return contents.externalId;
		}

		public String getName() {
			return contents.name;
		}

		public String getShortDescription() {
			return contents.description;
		}

		public String getVersion() {
			return contents.version;
		}

		/**
		 * @return the library's asset
		 */
		public IAssetInformation getLibraryId() {
			return libraryAsset;
		}

		/**
		 * @return true if the repository holds something of the library that it does not hold
		 *         through this library
		 */
		public boolean isConflicting() {
			return conflicting;
		}

		public AssetTypeImport[] getTypes() {
			return types.toArray(new AssetTypeImport[types.size()]);
		}

		public ClassificationSchemaImport[] getClassifications() {
			return classifications.toArray(new ClassificationSchemaImport[classifications.size()]);
		}

		public AttributeImport[] getAttributes() {
			return attributes.toArray(new AttributeImport[attributes.size()]);
		}

		public AssetRelationshipImport[] getRelations() {
			return relations.toArray(new AssetRelationshipImport[relations.size()]);
		}

		public AssetImport[] getAssets() {
			return assets.toArray(new AssetImport[assets.size()]);
		}
	}

	/**
	 * A library to be made from what the repository holds: the things added to it, and, after
	 * {@link #snapshot(boolean, IUser)}, those of them the repository holds.
	 */
	public static class ExportInput {
		private String externalId;
		private String name;
		private String shortDescription;
		private String version;

		/**
		 * These insertion-ordered sets mean things are written in the order added, and adding one
		 * twice keeps one.
		 */
		private final Set<Integer> addedTypes = new LinkedHashSet<Integer>();
		private final Set<String> addedCategories = new LinkedHashSet<String>();
		private final Set<String> addedAttributes = new LinkedHashSet<String>();
		private final Set<String> addedRelationships = new LinkedHashSet<String>();
		private final Map<String, IAssetInformation> addedAssets = new LinkedHashMap<String, IAssetInformation>();

		private List<AssetType> types = new ArrayList<AssetType>();
		private List<ClassificationSchema_sdo> categories = new ArrayList<ClassificationSchema_sdo>();
		private List<Attribute> attributes = new ArrayList<Attribute>();
		private List<AssetRelationType> relationships = new ArrayList<AssetRelationType>();
		private List<IAssetInformation> assets = new ArrayList<IAssetInformation>();

		public String getExternalId() {
			return externalId;
		}

		public void setExternalId(String externalId) {
			this.externalId = externalId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getShortDescription() {
			return shortDescription;
		}

		public void setShortDescription(String shortDescription) {
			this.shortDescription = shortDescription;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * Example: GUID "A1" and version "2.0" give "A1\n2.0". The newline keeps ("A1", "2.0")
		 * apart from ("A", "12.0").
		 */
		private static String key(IAssetInformation asset) {
			return asset.getId() + '\n' + asset.getVersion();
		}

		public void addAssetType(int id) {
			addedTypes.add(Integer.valueOf(id));
		}

		public void removeAssetType(int id) {
			addedTypes.remove(Integer.valueOf(id));
		}

		public boolean isAddedAssetType(int id) {
			return addedTypes.contains(Integer.valueOf(id));
		}

		public void addCategory(String uri) {
			addedCategories.add(uri);
		}

		public void removeCategory(String uri) {
			addedCategories.remove(uri);
		}

		public boolean isAddedCategory(String uri) {
			return addedCategories.contains(uri);
		}

		public void addGlobalAttribute(String uri) {
			addedAttributes.add(uri);
		}

		public void removeGlobalAttribute(String uri) {
			addedAttributes.remove(uri);
		}

		public boolean isAddedGlobalAttribute(String uri) {
			return addedAttributes.contains(uri);
		}

		public void addAssetRelationship(String name) {
			addedRelationships.add(name);
		}

		public void removeAssetRelationship(String name) {
			addedRelationships.remove(name);
		}

		public boolean isAddedAssetRelationship(String name) {
			return addedRelationships.contains(name);
		}

		void addAsset(IAssetInformation asset) {
			addedAssets.put(key(asset), asset);
		}

		public void removeAsset(IAssetInformation asset) {
			addedAssets.remove(key(asset));
		}

		public boolean isAddedAsset(IAssetInformation asset) {
			return addedAssets.containsKey(key(asset));
		}

		/**
		 * Takes, of the things added, those the repository holds now.
		 * 
		 * @param readableOnly true to take only the assets the user may read
		 */
		public void snapshot(boolean readableOnly, IUser user) {
			IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
			// Each snapshot starts fresh. Things added but no longer held (types, schemas,
			// attributes, relationship types or assets) are left out without error.
			types = new ArrayList<AssetType>();
			for (Integer id : addedTypes) {
				AssetType type = AssetTypeManager.getInstance().findAssetType(id.intValue());
				if (type != null) {
					types.add(type);
				}
			}
			categories = new ArrayList<ClassificationSchema_sdo>();
			for (String uri : addedCategories) {
				ClassificationSchema_sdo schema = ClassificationSchemaManager.getInstance(repository).findSchema(uri);
				if (schema != null) {
					categories.add(schema);
				}
			}
			attributes = new ArrayList<Attribute>();
			for (String uri : addedAttributes) {
				try {
					attributes.add(AssetTypeManager.getInstance().getAttribute(uri));
				} catch (AssetTypeManager.AttributeNotFoundException e) {
					// no longer defined
				}
			}
			relationships = new ArrayList<AssetRelationType>();
			for (String name : addedRelationships) {
				AssetRelationType type = AssetRelationshipManager.getInstance().findAssetRelationType(name);
				if (type != null) {
					relationships.add(type);
				}
			}
			assets = new ArrayList<IAssetInformation>();
			for (IAssetInformation asset : addedAssets.values()) {
				try {
					// With readableOnly, the asset is read through AssetManager as the user and
					// left out if the user may not read it. Otherwise it is taken from the
					// repository whatever the user's rights.
					if (readableOnly) {
						assets.add(AssetManager.getInstance().getAsset(user, asset.getId(), asset.getVersion(), false));
					} else {
						// The first asset the repository returns for the GUID and version is
						// taken.
						assets.add(new RAMAsset(repository.getAssetForExternalId(asset.getId(), asset.getVersion())
								.getAssets().get(0)));
					}
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					// no longer stored
				} catch (RAMEntitlementException e) {
					// not to be read by the user
				}
			}
		}

		/**
		 * Before snapshot() these are empty, whatever has been added.
		 */
		public Collection<AssetType> getAssetTypes() {
			return types;
		}

		public Collection<ClassificationSchema_sdo> getCategories() {
			return categories;
		}

		public Collection<Attribute> getGlobalAttributes() {
			return attributes;
		}

		public Collection<AssetRelationType> getAssetRelationships() {
			return relationships;
		}

		public Collection<IAssetInformation> getIAssetInformations() {
			return assets;
		}

		/**
		 * @return what the snapshot holds, as a library to write
		 */
		Library toLibrary() {
			Library library = new Library();
			library.externalId = externalId;
			library.name = name;
			library.version = version;
			library.description = shortDescription;
			library.types.addAll(types);
			library.attributes.addAll(attributes);
			library.schemas.addAll(categories);
			for (AssetRelationType type : relationships) {
				library.relationships.add(new String[] { type.getName(), type.getReverseName() });
			}
			for (IAssetInformation asset : assets) {
				library.assets.add(new String[] { asset.getId(), asset.getVersion(), asset.getName() });
			}
			return library;
		}
	}

	/**
	 * A new version of a library, starting with what the version it is made from holds.
	 */
	public static class NewVersionExportInput extends ExportInput {
		private final IAssetInformation fromLibrary;

		NewVersionExportInput(IAssetInformation fromLibrary) {
			this.fromLibrary = fromLibrary;
		}

		/**
		 * @return the library version this one is made from
		 */
		public IAssetInformation getFromLibrary() {
			return fromLibrary;
		}
	}

	/**
	 * The whole model of the repository: every asset type, category schema, attribute and
	 * relationship type that is not standard.
	 */
	public static class FullExportInput extends ExportInput {
		private final boolean withAssets;

		/**
		 * @param withAssets true to name every stored asset too (library assets left out)
		 */
		public FullExportInput(boolean withAssets) {
			this.withAssets = withAssets;
		}

		@Override
		public void snapshot(boolean readableOnly, IUser user) {
			IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
			for (AssetType type : AssetTypeManager.getInstance().getAssetTypes()) {
				addAssetType(type.getId());
			}
			for (ClassificationSchema_sdo schema : ClassificationSchemaManager.getInstance(repository)
					.getAllClassificationSchemas()) {
				addCategory(schema.getURI());
			}
			for (Attribute attribute : AssetTypeManager.getInstance().getAttributes()) {
				addGlobalAttribute(attribute.getUriString());
			}
			for (AssetRelationType type : AssetRelationshipManager.getInstance().getAssetRelationshipTypes()) {
				// Only a type's preferred end is taken, and the standard relationships are left
				// out.
				if (type.isPreferredEnd() && !AssetRelationshipManager.STANDARD_RELATIONSHIPS.contains(type.getName())) {
					addAssetRelationship(type.getName());
				}
			}
			if (withAssets) {
				// Library assets are told apart by database number, so they are never named as
				// assets of a library.
				Set<Integer> libraries = new LinkedHashSet<Integer>();
				for (LibraryAsset library : repository.getLibraryAssets()) {
					libraries.add(Integer.valueOf(library.getDbId()));
				}
				for (Asset_sdo asset : repository.getAllAssets().getAssets()) {
					if (!libraries.contains(Integer.valueOf(asset.getId()))) {
						addAsset(new RAMAsset(asset));
					}
				}
			}
			// This must come last, because it resolves everything added above into the snapshot
			// lists.
			super.snapshot(readableOnly, user);
		}
	}

	private final IUser user;
	private String libraryName;
	private String libraryVersion;

	/**
	 * @param user the user the libraries are stored, read, loaded and unloaded as
	 */
	public ImportExportManager(IUser user) {
		this.user = user;
	}

	/**
	 * @param libraryName the name given to a library whose zip has no manifest
	 */
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	/**
	 * @param libraryVersion the version given to a library whose zip has no manifest
	 */
	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	private static IRepositoryAccess repository() {
		return IRepositoryAccess.FACTORY.getInstance();
	}

	private void assertAdministrator() {
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * The key of a library entry: its kind and the thing's URI, name or number.
	 */
	static String key(LibraryEntry entry) {
		// Every entry must be a LibraryStringEntry or a LibraryIntegerEntry; an integer entry's
		// number is written in decimal.
		return entry.getType()
				+ (entry instanceof LibraryStringEntry ? ((LibraryStringEntry) entry).getObjId() : String
						.valueOf(((LibraryIntegerEntry) entry).getObjId()));
	}

	/**
	 * @return the stored asset version, or null
	 */
	static Asset_sdo findAsset(String guid, String version) {
		// The first of the assets returned is taken; an asset not stored gives null.
		try {
			return repository().getAssetForExternalId(guid, version).getAssets().get(0);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the library version of an asset, recorded if it was not
	 */
	static LibraryAsset findLibrary(IAsset asset) {
		// The asset must be an IInternalAsset. Libraries are matched by its database number, not
		// by GUID and version.
		int dbId = ((IInternalAsset) asset).getAssetSDO().getId();
		for (LibraryAsset library : repository().getLibraryAssets()) {
			if (library.getDbId() == dbId) {
				return library;
			}
		}
		LibraryAsset library = new LibraryAsset(dbId, asset.getId(), asset.getVersion(), asset.getName());
		repository().addLibraryAsset(library);
		return library;
	}

	// --- storing and reading

	/**
	 * Stores a library zip as a library's asset.
	 * 
	 * @param file the library's zip
	 * @return the library's asset
	 * @throws ImportModelException if the file is not a library, or has no manifest and no name and
	 *             version were given
	 * @throws IRepositoryAccess.AssetAlreadyExistsException if the library version is stored already
	 *             (with {@link StoreOption#optionStoreDefault})
	 */
	public IAsset storeLibraryAsset(File file, StoreOption option) throws IOException, ImportModelException,
			IRepositoryAccess.AssetAlreadyExistsException, AssetManager.ValidationException {
		assertAdministrator();
		Library library;
		InputStream in = new FileInputStream(file);
		try {
			library = read(in);
		} finally {
			in.close();
		}
		// A zip without a manifest gets a new GUID each time it is stored. Storing it twice makes
		// two libraries, and optionStoreUseExisting never finds the first.
		if (library.externalId == null) {
			// Name and version must not be blank, and they are trimmed when taken.
			if (UtilitiesCommon.isEmptyStringTrimmed(libraryName) || UtilitiesCommon.isEmptyStringTrimmed(libraryVersion)) {
				throw new ImportModelException("The library has no manifest (" + MANIFEST_ENTRY //$NON-NLS-1$
						+ "): it must be given a name and a version"); //$NON-NLS-1$
			}
			library.externalId = UniqueIDGenerator.getUniqueID();
			library.name = libraryName.trim();
			library.version = libraryVersion.trim();
		}
		// With optionStoreUseExisting, a stored asset with the same GUID and version is returned
		// as it is and the new zip's contents are dropped. The asset is only recorded as a library
		// version, if it was not already.
		if (option == StoreOption.optionStoreUseExisting) {
			try {
				IAsset existing = AssetManager.getInstance().getAsset(user, library.externalId, library.version, false);
				findLibrary(existing);
				return existing;
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				// stored below
			}
		}
		return store(library);
	}

	/**
	 * Stores a library as a library's asset: the files of its zip, written anew with its manifest,
	 * are the asset's artifacts.
	 */
	private IAsset store(Library library) throws IOException, IRepositoryAccess.AssetAlreadyExistsException,
			AssetManager.ValidationException {
		// The library is written anew from what was read. The stored artifacts are therefore
		// exactly the files write() produces: the manifest and all five content files (empty ones
		// too), and nothing else the uploaded zip held.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		write(library, zip);
		File temp = StorageAccess.getTempDirectory();
		temp.mkdirs();
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		try {
			ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
			builder.getManifest().setId(library.externalId);
			builder.setName(library.name);
			builder.setVersion(library.version);
			builder.getManifest().setShortDescription(library.description);
			for (Map.Entry<String, byte[]> entry : unzip(new ByteArrayInputStream(zip.toByteArray())).entrySet()) {
				// Every file becomes an artifact at the root path "/", under its own name.
				File file = delta.createArtifactFile("/", entry.getKey()); //$NON-NLS-1$
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(entry.getValue());
				} finally {
					out.close();
				}
				delta.addFileToDelta(file);
				builder.addArtifact(null, entry.getKey(), null, file.length(), new Timestamp(file.lastModified()));
			}
			IAsset asset = AssetManager.getInstance().submitAssetAsDraft(user, builder, ManagementStyle.STANDARD_LITERAL,
					delta, null);
			// The asset is recorded as a library version right after it is submitted.
			repository().addLibraryAsset(
					new LibraryAsset(((IInternalAsset) asset).getAssetSDO().getId(), asset.getId(), asset.getVersion(), asset
							.getName()));
			LOGGER.info("User " + user.getUid() + " stored the library " + library.name + ' ' + library.version); //$NON-NLS-1$ //$NON-NLS-2$
			return asset;
		} finally {
			delta.close();
		}
	}

	/**
	 * @return what the library's asset holds
	 */
	private Library readLibrary(IAsset asset) throws IOException, IRepositoryAccess.AssetNotFoundException,
			ImportModelException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (IArtifact artifact : asset.getArtifacts()) {
			InputStreamInformation content = AssetManager.getInstance().downloadArtifact(user, asset, artifact.getPath(),
					artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			UtilitiesCommon.copyStreams(content.getIs(), bytes, null, true, true);
			// Files are keyed by artifact name alone; the artifact's path is not used.
			files.put(artifact.getName(), bytes.toByteArray());
		}
		Library library = read(files);
		// The GUID, name and version come from the asset, in place of those in its manifest
		// artifact.
		library.externalId = asset.getId();
		library.name = asset.getName();
		library.version = asset.getVersion();
		return library;
	}

	/**
	 * @return the library of the asset as it would be loaded
	 */
	public ImportInput getImportInput(IAsset library) throws IOException, IRepositoryAccess.AssetNotFoundException,
			ImportModelException {
		// Building the input records the asset as a library version if it was not already.
		return new ImportInput(library, findLibrary(library), readLibrary(library));
	}

	/**
	 * Writes the library made of the export's snapshot as a zip.
	 */
	public void exportLibrary(ExportInput input, OutputStream out) throws IOException {
		write(input.toLibrary(), out);
	}

	/**
	 * Stores the library made of the export's snapshot; it is loaded, as the repository holds what
	 * it holds.
	 * 
	 * @return the library's asset
	 */
	public IAsset createLibrary(ExportInput input) throws IOException, IRepositoryAccess.AssetAlreadyExistsException,
			AssetManager.ValidationException {
		assertAdministrator();
		Library library = input.toLibrary();
		IAsset asset = store(library);
		// The new library is recorded as loaded at once, with entries for what it holds, since
		// everything in it was taken from the repository.
		LibraryAsset stored = findLibrary(asset);
		repository().setLibraryEntries(stored, entries(stored, library));
		return asset;
	}

	// --- loading

	/**
	 * @return the entries for what the library holds: the assets only if they are stored
	 */
	private static List<LibraryEntry> entries(LibraryAsset library, Library contents) {
		List<LibraryEntry> entries = new ArrayList<LibraryEntry>();
		for (AssetType type : contents.types) {
			entries.add(new LibraryStringEntry(library, LibraryEntryType.assetType, type.getURI()));
		}
		for (Attribute attribute : contents.attributes) {
			entries.add(new LibraryStringEntry(library, LibraryEntryType.attribute, attribute.getUriString()));
		}
		for (ClassificationSchema_sdo schema : contents.schemas) {
			entries.add(new LibraryStringEntry(library, LibraryEntryType.classification, schema.getURI()));
		}
		for (String[] relationship : contents.relationships) {
			entries.add(new LibraryStringEntry(library, LibraryEntryType.relationship, relationship[0]));
		}
		for (String[] asset : contents.assets) {
			Asset_sdo stored = findAsset(asset[0], asset[1]);
			if (stored != null) {
				entries.add(new LibraryIntegerEntry(library, LibraryEntryType.asset, stored.getId()));
			}
		}
		return entries;
	}

	/**
	 * Loads the library: what it holds takes the place of what the repository holds with the same
	 * URI or name. Loading a loaded library again reverts the changes made since.
	 */
	public void loadLibrary(ImportInput input) {
		assertAdministrator();
		Library contents = input.contents;
		for (AssetType type : contents.types) {
			AssetTypeManager.getInstance().loadAssetType(type);
		}
		for (Attribute attribute : contents.attributes) {
			// A copy is loaded, so the objects read for this ImportInput stay with it as they
			// were.
			AssetTypeManager.getInstance().loadAttribute(EcoreUtil.copy(attribute));
		}
		for (ClassificationSchema_sdo schema : contents.schemas) {
			ClassificationSchemaManager.getInstance(repository()).loadSchema(
					new ClassificationSchema_sdo(schema.getURI(), EcoreUtil.copy(schema.getSchema())));
		}
		for (String[] relationship : contents.relationships) {
			AssetRelationshipManager.getInstance().loadAssetRelationType(relationship[0], relationship[1]);
		}
		// Entries are recorded only after everything is loaded, so a load that fails midway does
		// not mark the library loaded. They replace any earlier entries. Only the named assets
		// that are stored get an entry, since loading creates none.
		repository().setLibraryEntries(input.library, entries(input.library, contents));
		LOGGER.info("User " + user.getUid() + " loaded the library " + contents.name + ' ' + contents.version); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Unloads the library: what it brought and no other loaded library holds is taken out of the
	 * repository.
	 * 
	 * @throws ImportModelException if the library is not loaded
	 */
	public void unload(IAsset asset) throws ImportModelException {
		assertAdministrator();
		// findLibrary records the asset as a library version if it was not, so an asset never
		// recorded is recorded here and then refused as not loaded.
		LibraryAsset library = findLibrary(asset);
		List<LibraryEntry> entries = repository().getLibraryEntries(library);
		// Null entries mean the library is not loaded; an empty list is a loaded library that
		// brought nothing.
		if (entries == null) {
			throw new ImportModelException("The library " + asset.getName() + ' ' + asset.getVersion() + " is not loaded"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Entries are cleared before the loop, so the check below finds only the other loaded
		// libraries that hold a thing. A thing this library alone held is taken out of the
		// repository.
		repository().setLibraryEntries(library, null);
		for (LibraryEntry entry : entries) {
			// Only string entries are taken out. Asset entries are skipped, so the assets a
			// library names stay stored after it is unloaded.
			if (entry instanceof LibraryStringEntry) {
				String objId = ((LibraryStringEntry) entry).getObjId();
				if (repository().getLibraryEntry(entry.getType(), objId).isEmpty()) {
					switch (entry.getType()) {
						case assetType:
							AssetTypeManager.getInstance().unloadAssetType(objId);
							break;
						case attribute:
							AssetTypeManager.getInstance().unloadAttribute(objId);
							break;
						case classification:
							ClassificationSchemaManager.getInstance(repository()).unloadSchema(objId);
							break;
						// Every other string entry kind is taken as a relationship type,
						// identified by its name.
						default:
							AssetRelationshipManager.getInstance().unloadAssetRelationType(objId);
							break;
					}
				}
			}
		}
		LOGGER.info("User " + user.getUid() + " unloaded the library " + asset.getName() + ' ' + asset.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Disconnects the library from what it brought: the repository keeps it, and the library is no
	 * longer loaded.
	 */
	public void disconnect(IAsset asset) {
		assertAdministrator();
		repository().setLibraryEntries(findLibrary(asset), null);
	}

	/**
	 * @return a new version of a library: the things of the library version that the repository
	 *         holds are added
	 */
	NewVersionExportInput createNewVersion(ImportInput input) {
		NewVersionExportInput export = new NewVersionExportInput(input.getLibraryId());
		// The GUID is kept, so the new version belongs to the same library. When it is loaded, its
		// things do not conflict with those of the version it is made from.
		export.setExternalId(input.getExternalId());
		export.setName(input.getName());
		export.setShortDescription(input.getShortDescription());
		export.setVersion(input.getVersion());
		for (ImportInput.AssetTypeImport type : input.getTypes()) {
			if (type.isExists()) {
				// getExistingId() is a real number here, since the type exists.
				export.addAssetType(type.getExistingId());
			}
		}
		for (ImportInput.ClassificationSchemaImport schema : input.getClassifications()) {
			if (schema.isExists()) {
				export.addCategory(schema.getExistingURI());
			}
		}
		for (ImportInput.AttributeImport attribute : input.getAttributes()) {
			if (attribute.isExists()) {
				export.addGlobalAttribute(attribute.getExistingURI());
			}
		}
		for (ImportInput.AssetRelationshipImport relationship : input.getRelations()) {
			if (relationship.isExists()) {
				export.addAssetRelationship(relationship.getName());
			}
		}
		for (ImportInput.AssetImport asset : input.getAssets()) {
			// Assets are looked up again, and those no longer stored are left out.
			Asset_sdo stored = findAsset(asset.getExternalID(), asset.getVersion());
			if (stored != null) {
				export.addAsset(new RAMAsset(stored));
			}
		}
		return export;
	}

	// --- the zip

	/**
	 * Reads a library's zip.
	 * 
	 * @return what it holds; its GUID is null if it has no manifest
	 * @throws ImportModelException if it holds none of the library's files, or one cannot be read
	 */
	static Library read(InputStream in) throws IOException, ImportModelException {
		return read(unzip(in));
	}

	/**
	 * @return the files of a zip, by name
	 */
	private static Map<String, byte[]> unzip(InputStream in) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			UtilitiesCommon.copyStreams(zip, content, null, false, true);
			// Entries keep their full names, so a file in a folder ("lib/types.xml") is not taken
			// as a library file. With two entries of the same name, the last one is kept.
			files.put(entry.getName(), content.toByteArray());
		}
		return files;
	}

	/**
	 * @param files the library's files, by name
	 * @see #read(InputStream)
	 */
	private static Library read(Map<String, byte[]> files) throws ImportModelException, IOException {
		Library library = new Library();
		// A zip must hold at least one of the five content files at its root; a manifest alone is
		// refused.
		if (!files.containsKey(TYPES_ENTRY) && !files.containsKey(ATTRIBUTES_ENTRY) && !files.containsKey(CATEGORIES_ENTRY)
				&& !files.containsKey(RELATIONSHIPS_ENTRY) && !files.containsKey(ASSETS_ENTRY)) {
			throw new ImportModelException("The file is not a library: it holds none of " + TYPES_ENTRY + ", " //$NON-NLS-1$ //$NON-NLS-2$
					+ ATTRIBUTES_ENTRY + ", " + CATEGORIES_ENTRY + ", " + RELATIONSHIPS_ENTRY + ", " + ASSETS_ENTRY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (files.containsKey(MANIFEST_ENTRY)) {
			// Every object in the manifest file is read in turn, so if there are several, the last
			// one's values stay.
			for (EObject object : loadXMI(files.get(MANIFEST_ENTRY), MANIFEST_ENTRY)) {
				Asset manifest = (Asset) object;
				library.externalId = manifest.getId();
				library.name = manifest.getName();
				library.version = manifest.getVersion();
				library.description = manifest.getShortDescription();
			}
			// With a manifest, its GUID, name and version must all be set. A zip without a
			// manifest leaves externalId null, which storeLibraryAsset takes as "no manifest".
			if (UtilitiesCommon.isEmptyString(library.externalId) || UtilitiesCommon.isEmptyString(library.name)
					|| UtilitiesCommon.isEmptyString(library.version)) {
				throw new ImportModelException(MANIFEST_ENTRY + ": the library's id, name and version are needed"); //$NON-NLS-1$
			}
		}
		for (Element type : elements(files, TYPES_ENTRY, "assetType")) { //$NON-NLS-1$
			AssetType assetType = new AssetType();
			// The URI and name are required; the description may be missing.
			assetType.setURI(required(type, "uri", TYPES_ENTRY)); //$NON-NLS-1$
			assetType.setName(required(type, "name", TYPES_ENTRY)); //$NON-NLS-1$
			assetType.setDescription(type.getAttributeValue("description")); //$NON-NLS-1$
			library.types.add(assetType);
		}
		for (EObject object : loadXMI(files.get(ATTRIBUTES_ENTRY), ATTRIBUTES_ENTRY)) {
			Attribute attribute = (Attribute) object;
			// Unlike in the XML files, a URI or name is refused here only when null.
			if (attribute.getUriString() == null || attribute.getName() == null) {
				throw new ImportModelException(ATTRIBUTES_ENTRY + ": an attribute has no URI or no name"); //$NON-NLS-1$
			}
			library.attributes.add(attribute);
		}
		for (EObject object : loadXMI(files.get(CATEGORIES_ENTRY), CATEGORIES_ENTRY)) {
			ClassificationSchema schema = (ClassificationSchema) object;
			if (schema.getName() == null) {
				throw new ImportModelException(CATEGORIES_ENTRY + ": a category schema has no name"); //$NON-NLS-1$
			}
			// A schema's URI is never read from the file; it is made from the schema's name.
			// Loading therefore puts the schema in place of the repository's schema whose name
			// gives the same URI.
			library.schemas.add(new ClassificationSchema_sdo(createSchemaURI(schema.getName()), schema));
		}
		for (Element relationship : elements(files, RELATIONSHIPS_ENTRY, "relationship")) { //$NON-NLS-1$
			// reverseName is optional and is kept as null when missing.
			library.relationships.add(new String[] { required(relationship, "name", RELATIONSHIPS_ENTRY), //$NON-NLS-1$
					relationship.getAttributeValue("reverseName") }); //$NON-NLS-1$
		}
		for (Element asset : elements(files, ASSETS_ENTRY, "asset")) { //$NON-NLS-1$
			library.assets.add(new String[] { required(asset, "id", ASSETS_ENTRY), required(asset, "version", ASSETS_ENTRY), //$NON-NLS-1$ //$NON-NLS-2$
					asset.getAttributeValue("name") }); //$NON-NLS-1$
		}
		return library;
	}

	/**
	 * @return the URI of a category schema: classif/, its name in lower case with '_' for blanks,
	 *         and .xmi
	 */
	static String createSchemaURI(String name) {
		// Example: " My Schema " gives "classif/my_schema.xmi", and "my_schema" gives the same
		// URI. Locale.ENGLISH keeps the lower-casing the same whatever the server's default
		// locale. Only blanks become '_'; tabs and other characters are kept.
		return "classif/" + name.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_') + ".xmi"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String required(Element element, String name, String file) throws ImportModelException {
		String value = element.getAttributeValue(name);
		if (UtilitiesCommon.isEmptyString(value)) {
			throw new ImportModelException(file + ": an element " + element.getName() + " has no " + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Map<String, byte[]> files, String file, String name) throws IOException,
			ImportModelException {
		// A missing file reads as empty, so each of the five files is optional.
		if (!files.containsKey(file)) {
			return new ArrayList<Element>();
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			// The XML files may not pull in external entities or an external DTD, and entity
			// references are left unexpanded. The parser therefore fetches no other files or URLs.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			builder.setExpandEntities(false);
			Document document = builder.build(new ByteArrayInputStream(files.get(file)));
			// Only the root's direct children with the given name are taken. The root's own name
			// and any other elements are not checked.
			return document.getRootElement().getChildren(name);
		} catch (JDOMException e) {
			throw new ImportModelException(file + ": " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private static List<EObject> loadXMI(byte[] content, String file) throws ImportModelException {
		// A missing file reads as empty.
		if (content == null) {
			return new ArrayList<EObject>();
		}
		// the models' packages register themselves when their classes are loaded
		EMFPackage.eINSTANCE.getName();
		DefaultprofilePackage.eINSTANCE.getName();
		Resource resource = new XMIResourceImpl(URI.createURI(file));
		try {
			// An XMI file with a DOCTYPE declaration is refused by the parser, and the failure
			// comes back as an ImportModelException naming the file.
			resource.load(new ByteArrayInputStream(content), Collections.singletonMap(XMLResource.OPTION_PARSER_FEATURES,
					Collections.singletonMap("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE))); //$NON-NLS-1$
		} catch (IOException e) {
			throw new ImportModelException(file + ": " + e.getMessage(), e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			throw new ImportModelException(file + ": " + e.getMessage(), e); //$NON-NLS-1$
		}
		List<EObject> objects = new ArrayList<EObject>(resource.getContents());
		for (EObject object : objects) {
			// Only attributes, category schemas and asset manifests are accepted in any XMI file;
			// anything else refuses the whole library.
			if (!(object instanceof Attribute || object instanceof ClassificationSchema || object instanceof Asset)) {
				throw new ImportModelException(file + ": unexpected " + object.eClass().getName()); //$NON-NLS-1$
			}
		}
		return objects;
	}

	/**
	 * Writes a library's zip; it has a manifest if the library has a GUID.
	 */
	static void write(Library library, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		// A library with a null GUID is written without a manifest. Importing such a zip then
		// needs setLibraryName and setLibraryVersion.
		if (library.externalId != null) {
			Asset manifest = DefaultprofileFactory.eINSTANCE.createAsset();
			manifest.setId(library.externalId);
			manifest.setName(library.name);
			manifest.setVersion(library.version);
			manifest.setShortDescription(library.description);
			List<EObject> objects = new ArrayList<EObject>();
			objects.add(manifest);
			writeXMI(zip, MANIFEST_ENTRY, objects);
		}
		// All five content files are written even when empty, so a zip written here always passes
		// the check in read().
		Element types = new Element("assetTypes"); //$NON-NLS-1$
		for (AssetType type : library.types) {
			Element element = new Element("assetType"); //$NON-NLS-1$
			element.setAttribute("uri", type.getURI()); //$NON-NLS-1$
			element.setAttribute("name", type.getName()); //$NON-NLS-1$
			// Optional attributes are left out when null, so reading them back gives null again.
			if (type.getDescription() != null) {
				element.setAttribute("description", type.getDescription()); //$NON-NLS-1$
			}
			types.addContent(element);
		}
		writeXML(zip, TYPES_ENTRY, types);
		List<EObject> objects = new ArrayList<EObject>();
		for (Attribute attribute : library.attributes) {
			// EMF moves an object into the resource it is added to, out of its former container.
			// The copy leaves the repository's own attribute and schema objects where they are.
			objects.add(EcoreUtil.copy(attribute));
		}
		writeXMI(zip, ATTRIBUTES_ENTRY, objects);
		objects = new ArrayList<EObject>();
		for (ClassificationSchema_sdo schema : library.schemas) {
			objects.add(EcoreUtil.copy(schema.getSchema()));
		}
		writeXMI(zip, CATEGORIES_ENTRY, objects);
		Element relationships = new Element("relationships"); //$NON-NLS-1$
		for (String[] relationship : library.relationships) {
			Element element = new Element("relationship"); //$NON-NLS-1$
			element.setAttribute("name", relationship[0]); //$NON-NLS-1$
			if (relationship[1] != null) {
				element.setAttribute("reverseName", relationship[1]); //$NON-NLS-1$
			}
			relationships.addContent(element);
		}
		writeXML(zip, RELATIONSHIPS_ENTRY, relationships);
		Element assets = new Element("assets"); //$NON-NLS-1$
		for (String[] asset : library.assets) {
			Element element = new Element("asset"); //$NON-NLS-1$
			element.setAttribute("id", asset[0]); //$NON-NLS-1$
			element.setAttribute("version", asset[1]); //$NON-NLS-1$
			if (asset[2] != null) {
				element.setAttribute("name", asset[2]); //$NON-NLS-1$
			}
			assets.addContent(element);
		}
		writeXML(zip, ASSETS_ENTRY, assets);
		// finish() ends the zip without closing out, which stays the caller's to close.
		zip.finish();
	}

	private static void writeXML(ZipOutputStream zip, String file, Element root) throws IOException {
		zip.putNextEntry(new ZipEntry(file));
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), zip);
		zip.closeEntry();
	}

	private static void writeXMI(ZipOutputStream zip, String file, List<EObject> objects) throws IOException {
		Resource resource = new XMIResourceImpl(URI.createURI(file));
		resource.getContents().addAll(objects);
		// The XMI is built in memory first, so a failing save leaves no half-written entry in the
		// zip.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		resource.save(content, null);
		zip.putNextEntry(new ZipEntry(file));
		zip.write(content.toByteArray());
		zip.closeEntry();
	}
}
