package pagecode.admin.repository;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetNotFoundException;
import com.ibm.ram.repository.core.IRepositoryAccess.DeadlockException;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntry;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntryModify;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntryType;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryIntegerEntry;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryStringEntry;
import com.ibm.ram.repository.core.ImportExportManager.ImportInput.AssetRelationshipImport;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModifyLibrary extends RepositoryAdministrationPageCodeBase {
	private static Logger logger = Logger.getLogger(ModifyLibrary.class);
	private static final String URL_ASSET_ATTRIBUTE = RestUtils.getServerBaseURL()
			+ "admin/repository/modifyAttribute.faces?auri={0}";
	private static final String URL_ASSET_RELATIONSHIP = RestUtils.getServerBaseURL()
			+ "admin/repository/relationships.faces";
	private static final String URL_ASSET = RestUtils.getServerBaseURL() + "assetDetail/index.faces?guid={0}&v={1}";

	/**
	 * A simple id, version and display name for a library that an element collides with; id and
	 * version are null for the repository placeholder.
	 */
	public static class LibraryIdentification {
		private String id;
		private String version;
		private String name;

		public LibraryIdentification() {
			super();
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Wraps an attribute from either an import input or an existing SDO attribute for display.
	 * Only the import path computes conflicts and modification state.
	 */
	public class AssetAttributeWrapper extends ElementWrapper {
		private com.ibm.ram.repository.core.ImportExportManager.ImportInput.AttributeImport inAttribute;
		private Attribute inAttributeSDO;
		private String uri;

		public AssetAttributeWrapper(com.ibm.ram.repository.core.ImportExportManager.ImportInput.AttributeImport inAttribute, boolean removable, int loadAction, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inAttribute = inAttribute;
			setRemovable(removable);
			refresh(loadAction, assetToElementConflictMap);
		}

		public AssetAttributeWrapper(Attribute attr, boolean removable, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inAttributeSDO = attr;
			setRemovable(removable);
			refresh(-1, assetToElementConflictMap);
		}

		/**
		 * Resets the modified and colliding flags and the colliding library list first, so calling
		 * refresh again does not keep stale state. The import input is used when present,
		 * otherwise the SDO attribute.
		 */
		private void refresh(int loadAction, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			setModified(false);
			setColliding(false);
			List<LibraryIdentification> collidingLibraries = getCollidingLibraries();
			collidingLibraries.clear();
			if (inAttribute != null) {
				setName(inAttribute.getName());
				this.setUri(inAttribute.getExistingURI());
				setExists(inAttribute.isExists());
				try {
					// The URI is URL-encoded before it goes into the query string. UTF-8 is always
					// supported, so the empty catch is not expected to run; the link is null when
					// there is no existing URI.
					setLink((inAttribute.getExistingURI() == null) ? null : (
							 MessageFormat
							.format(URL_ASSET_ATTRIBUTE, URLEncoder.encode(inAttribute.getExistingURI(), "UTF-8"))));
				} catch (UnsupportedEncodingException e) {

				}
				LibraryStringEntry libraryEntry = (LibraryStringEntry) inAttribute.getLibraryEntry();
				// Conflicts are only worked out for a real load (action of zero or more) and for
				// attributes that already exist in the repository. The second constructor passes
				// -1, so SDO-backed wrappers never show as colliding.
				if (loadAction > -1 && inAttribute.isExists()) {
					if (libraryEntry != null) {
						// For an existing attribute the library entry's object id replaces the
						// existing URI set just above, so the wrapper points at the library's
						// copy.
						this.setUri(libraryEntry.getObjId());
					}
					Collection<LibraryAsset> libraries = inAttribute.getConflictingLibrary();
					// Conflicting libraries equal to the current schema set are skipped, so an
					// element never collides with its own library. If every listed library is
					// skipped, the element stays non-colliding and the "Repository conflicts"
					// branch is not taken either.
					if (libraries != null && libraries.size() >= 1) {
						for (LibraryAsset conflictingLibrary : libraries) {
							if (conflictingLibrary != null && !conflictingLibrary.getExternalId().equals(getSchemaSetID())) {
								setColliding(true);
								putConflictingEntry(conflictingLibrary, this, assetToElementConflictMap);
								LibraryIdentification lib = new LibraryIdentification();
								lib.setId(conflictingLibrary.getExternalId());
								lib.setVersion(conflictingLibrary.getVersion());
								lib.setName(MessageFormat.format(WebMessages.getString("common_asset_version"),
										new Object[] { conflictingLibrary.getName(), conflictingLibrary.getVersion() }));
								collidingLibraries.add(lib);
							}
						}
					} else {
						// An empty or null conflict list on an existing element means it clashes
						// with the repository itself rather than a library. It is filed under a
						// null library key and a placeholder entry with no id or version.
						putConflictingEntry(null, this, assetToElementConflictMap);
						LibraryIdentification repoLib = new LibraryIdentification();
						repoLib.setName("Repository conflicts");
						repoLib.setId(null);
						repoLib.setVersion(null);
						setColliding(true);
						collidingLibraries.add(repoLib);
					}
				}
				// A null library entry counts as not modified. A modified entry gets a leading "*"
				// on its name; modified and deleted both set the modified flag.
				LibraryEntryModify modifiedType = (libraryEntry == null) ? LibraryEntryModify.notModified : libraryEntry
						.getModifiedType();
				switch (modifiedType) {
					case modified: {
						setName("*" + inAttribute.getName());
						setImage(RAMImageRegistry.getImagePath(59));
						setModified(true);
						break;
					}
					case deleted: {
						setImage(RAMImageRegistry.getImagePath(58));
						setModified(true);
						break;
					}
					default:
						setImage(RAMImageRegistry.getImagePath(47));
						break;
				}
				// Load action 16 overrides whatever image the modified-type switch chose: the
				// attribute keeps its normal image only if more than one library entry shares its
				// object id, otherwise it gets the deleted image. This call casts the library
				// entry to LibraryStringEntry without a null check, so an existing attribute with
				// no library entry would fail here.
				if (16 == loadAction) {
					if (inAttribute.isExists()) {
						Collection<LibraryStringEntry> collection = getRAMAccess().getLibraryEntry(LibraryEntryType.attribute,
								((LibraryStringEntry) inAttribute.getLibraryEntry()).getObjId());
						if (collection != null && collection.size() > 1) {
							setImage(RAMImageRegistry.getImagePath(47));
						} else {
							setImage(RAMImageRegistry.getImagePath(58));
						}
					} else {
						setImage(RAMImageRegistry.getImagePath(58));
					}
				}
			} else {
				this.setUri(inAttributeSDO.getUriString());
				setName(inAttributeSDO.getName());
				setImage(RAMImageRegistry.getImagePath(47));
				try {
					setLink((inAttributeSDO.getUriString() == null) ? null : (MessageFormat.format(URL_ASSET_ATTRIBUTE,
							URLEncoder.encode(inAttributeSDO.getUriString(), "UTF-8"))));
				} catch (UnsupportedEncodingException e) {

				}
			}
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}
	}

	/**
	 * Wraps an asset from either an import input or an exported asset's information; name is shown
	 * as name plus version.
	 */
	public class AssetWrapper extends ElementWrapper {
		private com.ibm.ram.repository.core.ImportExportManager.ImportInput.AssetImport inAssetImport;
		private IAssetInformation inAssetExport;
		private String id;
		private String version;
		private int managementStyle;

		public AssetWrapper(com.ibm.ram.repository.core.ImportExportManager.ImportInput.AssetImport inAsset, boolean removable,
				int loadAction, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inAssetImport = inAsset;
			setRemovable(removable);
			refresh(loadAction, assetToElementConflictMap);

		}

		public AssetWrapper(IAssetInformation inAsset, boolean removable, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inAssetExport = inAsset;
			setRemovable(removable);
			refresh(-1, assetToElementConflictMap);

		}

		private String getName(String name, String version) {
			return MessageFormat.format(WebMessages.getString("common_asset_version"), new Object[] { name, version });
		}

		/**
		 * Same order as the attribute wrapper: clear state, set name, id and link, work out
		 * conflicts, then pick the image from the modified type, with load action 16 able to
		 * override it.
		 */
		private void refresh(int loadAction, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			setModified(false);
			setColliding(false);
			List<LibraryIdentification> collidingLibraries = getCollidingLibraries();
			collidingLibraries.clear();
			if (inAssetImport != null) {
				setName(getName(inAssetImport.getName(), inAssetImport.getVersion()));
				setId(inAssetImport.getExternalID());
				setExists(inAssetImport.isExists());
				try {
					// Both the external id and the version are needed for the asset link; if
					// either is null there is no link.
					setLink((inAssetImport.getExternalID() == null) || (inAssetImport.getVersion() == null) ? null : (
							 MessageFormat.format(URL_ASSET, URLEncoder.encode(inAssetImport.getExternalID(), "UTF-8"),
									URLEncoder.encode(inAssetImport.getVersion(), "UTF-8"))));
				} catch (UnsupportedEncodingException e) {

				}
				// As with attributes, conflicts are only checked for a real load of an asset that
				// already exists. The current schema set is excluded, and an empty list is treated
				// as a repository-level conflict.
				if (loadAction > -1 && inAssetImport.isExists()) {
					Collection<LibraryAsset> libraries = inAssetImport.getConflictingLibrary();
					if (libraries != null && libraries.size() >= 1) {
						for (LibraryAsset conflictingLibrary : libraries) {
							if (conflictingLibrary != null && !conflictingLibrary.getExternalId().equals(getSchemaSetID())) {
								setColliding(true);
								putConflictingEntry(conflictingLibrary, this, assetToElementConflictMap);
								LibraryIdentification lib = new LibraryIdentification();
								lib.setId(conflictingLibrary.getExternalId());
								lib.setVersion(conflictingLibrary.getVersion());
								lib.setName(MessageFormat.format(WebMessages.getString("common_asset_version"),
										new Object[] { conflictingLibrary.getName(), conflictingLibrary.getVersion() }));
								collidingLibraries.add(lib);
							}
						}
					} else {
						putConflictingEntry(null, this, assetToElementConflictMap);
						LibraryIdentification repoLib = new LibraryIdentification();
						repoLib.setName("Repository conflicts");
						repoLib.setId(null);
						repoLib.setVersion(null);
						setColliding(true);
						collidingLibraries.add(repoLib);
					}
				}
				LibraryEntry libraryEntry = inAssetImport.getLibraryEntry();
				LibraryEntryModify modifiedType = (libraryEntry == null) ? LibraryEntryModify.notModified : libraryEntry
						.getModifiedType();
				switch (modifiedType) {
					case modified: {
						setName("*" + getName(inAssetImport.getName(), inAssetImport.getVersion()));
						setImage(RAMImageRegistry.getImagePath(65));
						setModified(true);
						break;
					}
					case deleted: {
						setImage(RAMImageRegistry.getImagePath(64));
						setModified(true);
						break;
					}
					default:
						setImage(RAMImageRegistry.getImagePath(63));
						break;
				}
				// Load action 16 replaces the image from the switch above. The asset keeps its
				// normal image only when it can be found by external id and version and more than
				// one library entry refers to its id; a lookup failure, a missing asset or a
				// single entry all fall through to the deleted image.
				if (16 == loadAction) {
					if (inAssetImport.isExists()) {
						RAMDataRoot root = null;
						try {
							root = getRAMAccess().getAssetForExternalId(inAssetImport.getExternalID(),
									inAssetImport.getVersion());
						} catch (DeadlockException exception) {
							logger.warn("Unable to determine asset existence", exception);
						} catch (AssetNotFoundException exception) {
							logger.warn("Unable to determine asset existence", exception);
						}
						Asset_sdo assetSDO = null;
						if (root != null) {
							// Only the first asset in the returned root is used; the lookup is by
							// external id and version, so one match is expected.
							assetSDO = (Asset_sdo) root.getAssets().get(0);
						}
						Collection<LibraryIntegerEntry> collection = null;
						if (assetSDO != null) {
							collection = getRAMAccess().getLibraryEntry(LibraryEntryType.asset, assetSDO.getId());
						}
						if (collection != null && collection.size() > 1) {
							setImage(RAMImageRegistry.getImagePath(63));
						} else {
							setImage(RAMImageRegistry.getImagePath(64));
						}
					} else {
						setImage(RAMImageRegistry.getImagePath(64));
					}
				}
			} else {
				// The export branch sets the version field, but the import branch never does.
				setId(inAssetExport.getId());
				setVersion(inAssetExport.getVersion());
				setName(getName(inAssetExport.getName(), inAssetExport.getVersion()));
				setImage(RAMImageRegistry.getImagePath(63));
				try {
					setLink((inAssetExport.getId() == null) || (inAssetExport.getVersion() == null) ? null : (
							 MessageFormat.format(URL_ASSET, URLEncoder.encode(inAssetExport.getId(), "UTF-8"),
									URLEncoder.encode(inAssetExport.getVersion(), "UTF-8"))));
				} catch (UnsupportedEncodingException e) {

				}
			}
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public int getManagementStyle() {
			return managementStyle;
		}

		public void setManagementStyle(int managementStyle) {
			this.managementStyle = managementStyle;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	/**
	 * Wraps a relationship type from an import input or an SDO relation type, keeping its reverse
	 * name.
	 */
	public class RelationshipWrapper extends ElementWrapper {
		private String reverseType;
		private AssetRelationshipImport inRelation;
		private AssetRelationType inRelationSDO;

		public RelationshipWrapper(AssetRelationshipImport inRelation, boolean removable, int loadAction,
				Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inRelation = inRelation;
			setRemovable(removable);
			refresh(loadAction, assetToElementConflictMap);
		}

		public RelationshipWrapper(AssetRelationType rel, boolean removable,
				Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inRelationSDO = rel;
			setRemovable(removable);
			refresh(-1, assetToElementConflictMap);
		}

		/**
		 * The link is always the shared relationships page, whatever the input. Reverse type comes
		 * from whichever input is present.
		 */
		private void refresh(int loadAction, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			setModified(false);
			setColliding(false);
			setLink(URL_ASSET_RELATIONSHIP);
			List<LibraryIdentification> collidingLibraries = getCollidingLibraries();
			collidingLibraries.clear();
			if (inRelation != null) {
				setName(inRelation.getName());
				reverseType = inRelation.getReverseName();
				setExists(inRelation.isExists());
				// Conflict handling matches the other wrappers: only existing relationships on a
				// real load, excluding the current schema set.
				if (loadAction > -1 && inRelation.isExists()) {
					Collection<LibraryAsset> libraries = inRelation.getConflictingLibrary();
					if (libraries != null && libraries.size() >= 1) {
						for (LibraryAsset conflictingLibrary : libraries) {
							if (conflictingLibrary != null && !conflictingLibrary.getExternalId().equals(getSchemaSetID())) {
								setColliding(true);
								putConflictingEntry(conflictingLibrary, this, assetToElementConflictMap);
								LibraryIdentification lib = new LibraryIdentification();
								lib.setId(conflictingLibrary.getExternalId());
								lib.setVersion(conflictingLibrary.getVersion());
								lib.setName(MessageFormat.format(WebMessages.getString("common_asset_version"),
										new Object[] { conflictingLibrary.getName(), conflictingLibrary.getVersion() }));
								collidingLibraries.add(lib);
							}
						}
					} else {
						putConflictingEntry(null, this, assetToElementConflictMap);
						LibraryIdentification repoLib = new LibraryIdentification();
						repoLib.setName("Repository conflicts");
						repoLib.setId(null);
						repoLib.setVersion(null);
						setColliding(true);
						collidingLibraries.add(repoLib);
					}
				}
				LibraryEntry libraryEntry = inRelation.getLibraryEntry();
				LibraryEntryModify modifiedType = (libraryEntry == null) ? LibraryEntryModify.notModified : libraryEntry
						.getModifiedType();
				switch (modifiedType) {
					case modified: {
						setName("*" + inRelation.getName());
						setImage(RAMImageRegistry.getImagePath(61));
						setModified(true);
						break;
					}
					case deleted: {
						setImage(RAMImageRegistry.getImagePath(60));
						setModified(true);
						break;
					}
					default:
						setImage(RAMImageRegistry.getImagePath(46));
						break;
				}
				// Load action 16 overrides the switch result the same way as for attributes: keep
				// the normal image only if more than one library entry shares the relationship's
				// object id. The cast has no null check on the library entry.
				if (16 == loadAction) {
					if (inRelation.isExists()) {
						Collection<LibraryStringEntry> collection = getRAMAccess().getLibraryEntry(LibraryEntryType.relationship,
								((LibraryStringEntry) inRelation.getLibraryEntry()).getObjId());
						if (collection != null && collection.size() > 1) {
							setImage(RAMImageRegistry.getImagePath(46));
						} else {
							setImage(RAMImageRegistry.getImagePath(60));
						}
					} else {
						setImage(RAMImageRegistry.getImagePath(60));
					}
				}
			} else {
				setName(inRelationSDO.getName());
				reverseType = inRelationSDO.getReverseName();
				setImage(RAMImageRegistry.getImagePath(46));
			}

		}

		public String getReverseType() {
			return reverseType;
		}

		public void setReverseType(String reverseType) {
			this.reverseType = reverseType;
		}
	}
}
