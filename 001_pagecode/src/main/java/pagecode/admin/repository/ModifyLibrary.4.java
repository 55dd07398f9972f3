package pagecode.admin.repository;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.ImportModelException;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.task.NewLibraryTask;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;

/**
 * <p>The pagecode class for the modify library page.</p>
 * <p>The core responsibilities of this pagecode class are as follows:</p>
 * <ol>
 * <li>Initialize in-memory data based on the dynamic values set via the first request
 * from the page (e.g. - the schema set ID)</li>
 * <li>Read the managed library</li>
 * <li>Contain backing methods for all of the main actions a user can perform against
 * a managed library (e.g. - delete, update, revert, etc.)</li>
 * </ol>
 */
public class ModifyLibrary extends RepositoryAdministrationPageCodeBase  {
	
	// A selectable row in one of the "available" tables
	public class AvailableElementWrapper {
		private boolean selected;
		private String name;
		private String image;
		
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getImage() {
			return image;
		}
		public void setImage(String image) {
			this.image = image;
		}
	}
	
	public class AvailableAssetTypeWrapper extends AvailableElementWrapper {
		private String uri;
		private int id;
		
		/**
		 * Each available row starts unselected and keeps the type's URI and numeric ID for later
		 * lookup.
		 */
		public AvailableAssetTypeWrapper(AssetType type) {
			super();
			setName(type.getName());
			setImage(RAMImageRegistry.getImagePath(35));
			setSelected(false);
			setUri(type.getURI());
			setId(type.getId());
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
	}
	
	public class AvailableCategorySchemaWrapper extends AvailableElementWrapper {
		private String uri;
		
		public AvailableCategorySchemaWrapper(ClassificationSchema_sdo cs) {
			super();
			setName(cs.getName());
			setImage(RAMImageRegistry.getImagePath(37));
			setSelected(false);
			setUri(cs.getURI());
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
	}
	
	public class AvailableAttributeWrapper extends AvailableElementWrapper {
		private String uri;
		
		public AvailableAttributeWrapper(Attribute attr) {
			super();
			setName(attr.getName());
			setImage(RAMImageRegistry.getImagePath(47));
			setSelected(false);
			setUri(attr.getUriString());
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
	}
	
	public class AvailableRelationshipWrapper extends AvailableElementWrapper {
		private String name;
		
		public AvailableRelationshipWrapper(AssetRelationType rel) {
			super();
			setName(rel.getName());
			setImage(RAMImageRegistry.getImagePath(46));
			setSelected(false);
			// The name is set twice, and both calls go to this class's own name field through the
			// override.
			setName(rel.getName());
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public void setName(String name) {
			this.name = name;
		}
	}

	// The library manager responsible for managing all of the schema sets and their related artifacts
	private LibraryManager manager = new LibraryManager(getRAMUser());

	// The current action to take (e.g. - "load")
	private String action;
	
	// Base the library ID and version values can be encoded with "-1" if no
	// library is actually available (e.g. - we are creating a library and the user
	// has not yet entered a name) 
	private String schemaSetID;
	private String schemaSetVersion;
	
	// The currently selected tab (e.g. - "assettypes")
	private String tabID;
		
	// A container for the editable metadata of the managed library - manages validation
	// and the in-progress changes to the managed library for a particular HTTP session
	private SchemaSetWrapper wrapper = null;
    
    // Current selected asset type (in available table) 
    private AssetType selectedCreateAssetType;
    // Current selected category schema (in available table) 
    private ClassificationSchema_sdo selectedCreateCategorySchema;
    // Current selected asset relation type (in available table) 
    private AssetRelationType selectedRelationship;
    // Current selected attribute (in available table) 
    private Attribute selectedCreateAttribute;
	
    private boolean hasCreateError = false;
	
	// A status message indicating some general information (e.g. - "This schema set is loaded . . .")
	private FacesMessage actionMessage = null;
	
	// <code>true</code> if we already attempted to read a library
	private boolean libraryReadAttempted = false;

	// Local reference to all asset types/category schemas/global attributes/asset relationship types
	private List<AssetType> allAssetTypes = null;
	private List<ClassificationSchema_sdo> allCategorySchemas = null;
	private List<Attribute> allAttributes = null;
	private List<AssetRelationType> allRelationships = null;
	private List<AvailableAssetTypeWrapper> availableTypes = null;
	private List<AvailableCategorySchemaWrapper> availableCategorySchemas = null;
	private List<AvailableAttributeWrapper> availableAttributes = null;
	private List<AvailableRelationshipWrapper> availableRelationships = null;
	private IRepositoryAccess repositoryAccess;
	
	/**
	 * Default constructor
	 */
	public ModifyLibrary() {
		// Building the action message reads the action from the request context. For "load" it
		// also builds the schema set wrapper during construction.
		refreshActionMessage();
	}
	
	public void putConflictingEntry(IRepositoryAccess.LibraryAsset conflictingLibrary, ElementWrapper wrapper, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap)
	{
		ConflictLibrary existingAsset = null;
    					
		// A null conflicting library stands for conflicts with the repository itself. It is keyed
		// by a null ID and version and labelled "Repository conflicts".
		String conflictExternalId = conflictingLibrary == null? null : conflictingLibrary.getExternalId();
		String conflictVersion = conflictingLibrary == null? null : conflictingLibrary.getVersion();
		String conflictName = conflictingLibrary==null? "Repository conflicts" : conflictingLibrary.getName();
		for (ConflictLibrary entry : assetToElementConflictMap.keySet()) {
			// An entry with a null ID and version matches only the null-library case. Checking it
			// first also keeps the equals calls below from being made on null.
			if (null == entry.getId() && null == entry.getVersion()) {
				if (conflictExternalId != null || conflictVersion !=null)
					continue;
				existingAsset = entry;
				break;
			}
			
			// An entry matches only when both its external ID and its version match. Otherwise the
			// wrapper starts a new group.
			if (!entry.getId().equals(conflictExternalId) || !entry.getVersion().equals(conflictVersion))
				continue;

			existingAsset = entry;
			break;
		}

		if (existingAsset != null) {
			assetToElementConflictMap.get(existingAsset).add(wrapper);
		}
		else {
			List<ElementWrapper> list  = new ArrayList<ElementWrapper>();
			list.add(wrapper);
			ConflictLibrary conflict = new ConflictLibrary();
			conflict.setId(conflictExternalId);
			// A version suffix is added to the label only when the version is non-empty. Otherwise
			// the plain name is used.
			conflict.setName(conflictVersion != null && conflictVersion.length() >= 1 ?
					MessageFormat.format(WebMessages.getString("common_asset_version"), conflictName, conflictVersion) 
					: conflictName);
			conflict.setVersion(conflictVersion);
			assetToElementConflictMap.put(conflict, list);
		}
	}	
	/**
	 * Gets the action currently being taken  (available strictly 
	 * in the request scope . . . made available for the JSP to easily extract)
	 * 
	 * @return 		the action currently being taken (e.g. - "createnewversion")
	 */
	public String getAction() {
		// Each of these getters reads its value from the RAM context once and caches it for the
		// life of this page object.
		if (action == null)
			action = getRAMContext("action");
		return action;
	}

	/**
	 * Gets the schema set ID.  In the case of a collection this will be a collection ID.
	 * Note that if the value does not currently exist in the URL the underlying code
	 * will encode the value to '-1'
	 * 
	 * @return		the schema set (or collection) ID 
	 */
	public String getSchemaSetID() {
		if (schemaSetID == null) {
			schemaSetID = getRAMContext("lid");
			}
		return schemaSetID;
	}
	
	/**
	 * Gets the schema set (or collection) version
	 * Note that if the value does not currently exist in the URL the underlying code
	 * will encode the value to '-1'
	 * 
	 * @return		the schema set version ID 
	 */
	public String getSchemaSetVersion() {
		if (schemaSetVersion == null)
			schemaSetVersion = getRAMContext("v");
		return schemaSetVersion;
	}	
	
	/**
	 * Gets the current tab ID on the page (meaning, the table to show)
	 * 
	 * @return	the tab ID on the page (meaning, the table to show)
	 */
	public String getTabID() {
		if (tabID == null)
			tabID = getRAMContext("tab");
		return tabID;
	}
	
	/**
	 * A minimal asset identity carrying only an ID and version, used to name the asset to remove
	 * from a new version's export. Every other field returns a fixed placeholder, and getDbId
	 * throws.
	 */
	private static class InnerAssetInformation
	implements IAssetInformation {
		private final String id;
		private final String version;
		private AssetIdentification assetIdentification;
		
		public InnerAssetInformation(String id, String version) {
			this.id = id;
			this.version = version;
		}

		public double getAvgRating() {return 0;}

		public String getGroupStr() {return null;}

		public int getDbId() {throw new UnsupportedOperationException();}

		public String getId() {return id;}

		public Date getLastModified() {return null; }

		public int getRevisionCount() {return -1;}

		public ManagementStyle getManagementStyle() {return null;}

		public String getName() {return null;}

		public String getShortDescription() {return null;}

		public int getStateId() {return 0;}

		public int getCommunityId() {return 0;}

		public String getJazzStateId() {return null;}

		public String getWorkflowId() {return null;}

		public String getStateStr() {return null;}

		public String getTypeStr() {return null;}

		public String getVersion() {return version;}

		public void loadAssetInformationFields() {}

		public boolean isSubmissionAsset() {return false;}

		public boolean isSubmissionPending() {return false;}
		
		public AssetIdentification getAssetIdentification() {
		  // The identification is built lazily on first use and then reused. It is never a
		  // submission asset.
		  if (assetIdentification == null)
			  assetIdentification = new AssetIdentification(getId(), getVersion(), isSubmissionAsset(), null);
		  return assetIdentification;
	  }

	  public AssetIdentification getMainAssetIdentification() {
		  return getAssetIdentification();
	  }
	  
	  public AssetIdentification getSubmissionAssetIndentification() {
		  return null;
	  }
	  
	  public String getResourceURI() {
	     // The ID and version are URL-encoded separately. For example, ID "a b" and version "1.0"
	     // give "/oslc/assets/a%20b/1.0", assuming space encodes as %20.
	     return new StringBuilder("/oslc/assets/").append(JAXButil.urlEncode(getId()))
	     		.append("/") 
	     		.append(JAXButil.urlEncode(getVersion()))
	     		.toString(); 
	  }
	}
	
	/**
	 * Gets the metadata wrapper for the managed library
	 * 
	 * @return 	the metadata wrapper for the managed library
	 */
	public SchemaSetWrapper getSchemaSetWrapper() {
		if (wrapper == null) {		
			if (manager == null) {
				manager = new LibraryManager(getRAMUser());
			}
			
			// first try to read the library data from what we have persisted in session
			wrapper = getPersistedLibrary();
			if (wrapper != null) {
				/*
				 * in the case where we're creating a new version we need to ensure the persisted library is
				 * actually a candidate for the new version (it could have been created in memory, but abandoned
				 * before persisting it).  We have to check the 'links' in the export input since it is possible
				 * the version to create from is not the latest
				 */
				if ("createnewversion".equals(getAction())) {
					// The cast is only valid for "createnewversion", where the session wrapper was
					// built from the ExportInput that createNewVersion returned. It compares
					// against the library the version was made from rather than the latest one,
					// because a new version can be based on an older version.
					IAssetInformation fromVersion = ((ImportExportManager.NewVersionExportInput)(Object)wrapper.exportLibrary).getFromLibrary(); 
					// If a new-version draft for some other library or version is still in
					// session, it is dropped and the session entry is overwritten with null, so a
					// fresh draft is built further down.
					if (!fromVersion.getId().equals(getSchemaSetID()) || !fromVersion.getVersion().equals(getSchemaSetVersion())) {
						wrapper = null;
						persistLibrary();
					}
				}
				/*
				 * in all other cases anything in session can only be viewed as long as the library ID
				 * matches what is requested
				 */
				else {
					String wrapperID = wrapper.getId(); 
					String wrapperVersion = wrapper.getVersion();
					// A "-1" or missing ID or version means no specific library was requested, for
					// example while creating one before a name is entered. In that case any
					// wrapper already in session is kept as is.
					if (getSchemaSetID() != null && getSchemaSetVersion() != null &&
						!"-1".equals(getSchemaSetID()) && !"-1".equals(getSchemaSetVersion())) {
						// A session wrapper for a different library is discarded and removed from
						// session, so one library's in-progress edits are never shown under
						// another's URL.
						if (!wrapperID.equals(getSchemaSetID()) || !wrapperVersion.equals(getSchemaSetVersion())) {
							wrapper = null;
							clearPersistLibrary();
						}
					}
				}
			}
	       
			// if we couldn't read a library from the session, read it from the repository
			if (wrapper == null) {
				
				/*
				 * there is no library we can read, so see if we were trying to create one
				 */
				if (!libraryReadAttempted) {
					if ("create".equals(getAction())) {			
						String id = getSchemaSetID();
						String version = getSchemaSetVersion();
						
						// "-1" marks a library that has no ID yet, so a fresh unique ID is
						// generated. A "-1" version becomes an empty string for the new export.
						if ("-1".equals(id)) {
							id = UniqueIDGenerator.getUniqueID();
						}
						if ("-1".equals(version)) {
							version = "";
						}
						String name = "";
						String description = "";
						
						ImportExportManager.ExportInput export = new ImportExportManager.ExportInput();
						export.setExternalId(id);
						export.setName(name);
						export.setShortDescription(description);
						export.setVersion(version);
						// The snapshot is taken before the wrapper is built, so the wrapper starts
						// from the captured export state.
						export.snapshot(true, getRAMUser());
						wrapper = new SchemaSetWrapper(export, false, false);					
					}

					/*
					 * are we dealing with an existing library?
					 */
					else if ("view".equals(getAction()) || "import".equals(getAction()) || "load".equals(getAction()) ||
							 "unload".equals(getAction()) || "delete".equals(getAction()) || "disassociateEnabled".equals(getAction()) || "revert".equals(getAction())) {
						// This lookup returns null when no library matches the ID and version, and
						// that case is reported below with both values in the message.
						LibraryManager.LibraryInformation library = manager.getLibrary(getSchemaSetID(), getSchemaSetVersion());
						if (library != null) {
							ImportExportManager.ImportInput importInput = null;
							try {
								importInput = manager.getImportInput(library.getId(), library.getVersion());
							}
							catch (IRepositoryAccess.AssetNotFoundException e) {
								libraryReadAttempted = true;
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
							}
							catch (IOException e) {
								libraryReadAttempted = true;
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
							}
							catch (ImportModelException e) {
								libraryReadAttempted = true;
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, convertLineDelimitersToHTML(e.getLocalizedMessage()), null));
							}
							// data format code handed to the wrapper for load/unload actions
							int loadDataFormat = -1;
							if ("load".equals(getAction())) {
								loadDataFormat = 8;
							}
							else if ("unload".equals(getAction())) {
								loadDataFormat = 16;
							}
							
							// If reading the import input failed, the error was already queued,
							// and the wrapper still falls back to the library's basic fields so
							// the page can render.
							if (importInput != null) {
								wrapper = new SchemaSetWrapper(importInput, library.isLoaded(), library.isModified(), loadDataFormat);
							}
							else {
								wrapper = new SchemaSetWrapper(library.getId(), library.getVersion(), library.getDescription(), library.isLoaded(), library.isModified(), loadDataFormat);					
							}
						}
						else {
							libraryReadAttempted = true;
							getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("ModifyLibrary_UnableToFindLibrary"), getSchemaSetID(), getSchemaSetVersion()), null));
						}
					}

					/*
					 * are we creating a new version of a schema set?
					 */
					else if ("createnewversion".equals(getAction())) {
						LibraryManager.LibraryInformation library = manager.getLibrary(getSchemaSetID(), getSchemaSetVersion());
						try {
							ImportExportManager.ExportInput export = manager.createNewVersion(getSchemaSetID(), getSchemaSetVersion());
							
							/*
							 * are we removing a schema set association with an asset?
							 */
							if (getSessionScope().containsKey("REMOVE_ASSET")) {
								// The stored value holds the asset ID and version joined by
								// "####". For example, "abc####1.0" splits into ID "abc" and
								// version "1.0", with the version starting 4 characters after the
								// separator.
								String val = (String) getSessionScope().get("REMOVE_ASSET");
								int seperatorIndex = val.indexOf("####");
								String id = val.substring(0, seperatorIndex);
								String version = val.substring(seperatorIndex + 4);
								export.removeAsset(new InnerAssetInformation(id, version));
								// Each pending removal is taken from session once it has been
								// applied, so a later rebuild does not apply it again. Only the
								// first matching key is handled per request.
								getSessionScope().remove("REMOVE_ASSET");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_ASSET_TYPE")) {
								Integer typeID = (Integer) getSessionScope().get("REMOVE_ASSET_TYPE");
								export.removeAssetType(typeID);
								getSessionScope().remove("REMOVE_ASSET_TYPE");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_ASSET_RELATIONSHIP")) {
								String relName = (String) getSessionScope().get("REMOVE_ASSET_RELATIONSHIP");
								export.removeAssetRelationship(relName);
								getSessionScope().remove("REMOVE_ASSET_RELATIONSHIP");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_ASSET_ATTRIBUTE")) {
								String attURI = (String) getSessionScope().get("REMOVE_ASSET_ATTRIBUTE");
								export.removeGlobalAttribute(attURI);
								getSessionScope().remove("REMOVE_ASSET_ATTRIBUTE");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_CATSCHEMA")) {
								String csURI = (String) getSessionScope().get("REMOVE_CATSCHEMA");
								export.removeCategory(csURI);
								getSessionScope().remove("REMOVE_CATSCHEMA");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							
							// The snapshot is taken after the removals are applied, so the new
							// version's wrapper reflects them.
							export.snapshot(true, getRAMUser());
							wrapper = new SchemaSetWrapper(export, library.isLoaded(), library.isModified());
						}
						catch (IRepositoryAccess.AssetNotFoundException e) {
							libraryReadAttempted = true;
							getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
						}
						catch (IOException e) {
							libraryReadAttempted = true;
							getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
						}
						catch (ImportModelException e) {
							libraryReadAttempted = true;
							getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, convertLineDelimitersToHTML(e.getLocalizedMessage()), null));
						}
						catch (IllegalArgumentException e) {
							libraryReadAttempted = true;
							getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
						}
					}
				}
			
				// Only wrappers built from an export input, that is create or createnewversion,
				// get a NewLibraryTask registered in the session task list.
				if (wrapper != null && wrapper.exportLibrary != null) {
					ITask[] tasks = (ITask[]) getSessionScope().get("TASK_KEY");
					if (tasks == null) {
						tasks = new ITask[0];
					}
					
					// see if there is a NewLibraryTask defined for this schema set export input
					boolean exists = false;
					// Any NewLibraryTask already in the array counts as existing, whichever
					// library it belongs to, so at most one is ever added this way.
					for (int i = 0; i < tasks.length; i++) {
						if (tasks[i] instanceof NewLibraryTask) {
							exists = true;
							break;
						}
					}
					
					// no task has been created for this export input. Construct one
					if (!exists) {
						// The task array is copied into one that is one element longer rather than
						// changed in place, and the new array replaces the session value.
						ITask[] newTasks = new ITask[tasks.length + 1];
						System.arraycopy(tasks, 0, newTasks, 0, tasks.length);
						newTasks[tasks.length] = new NewLibraryTask(wrapper.exportLibrary, getRAMRepositoryAccess(), getAction(), getSchemaSetID(), getSchemaSetVersion());
						getSessionScope().put("TASK_KEY", newTasks);
					}
				}
			}
			else {
				// This path is the wrapper taken back from session. It is refreshed rather than
				// rebuilt, so in-progress edits survive across requests.
				wrapper.refresh();
				
				// make sure the create error message is accounted for since we are unable
				// to queue up messages when responding to an ajax request
				refreshCreateErrorMessage();
			}
				
			// For view and import, the session is left untouched. Every other action stores the
			// current wrapper, which may be null.
			if (!"view".equals(getAction()) && !"import".equals(getAction())) {
				persistLibrary();
			}
			
			if (wrapper != null) {
				// Editable export wrappers show all rows (-1). Read-only ones are paged at 10.
				setRowsPerPage(wrapper.exportLibrary != null ? -1  : 10);
				refreshCreateErrorMessage();
			}
		}
		return wrapper;
	}

	/**
	 * Adds the appropriate status message to the top of the page based on the action being performed
	 */
	private void refreshActionMessage() {
		// The message is built only once. It is re-added to the faces context each time this
		// method runs.
		if (actionMessage == null) {
			
			if ("unload".equals(getAction())) {
				actionMessage = new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages.getString("ModifyLibrary_ActionMessage_Disable"), null);
			}
			else if ("load".equals(getAction())) {
				// this will cause messages to be added to the page in some cases
				getSchemaSetWrapper();
			}
			else if ("revert".equals(getAction())) {
				actionMessage = new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages.getString("ModifyLibrary_ActionMessage_Revert"), null);
			}			
			else if ("delete".equals(getAction())) {
				actionMessage = new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages.getString("ModifyLibrary_ActionMessage_Delete"), null);
			}
			else if ("disassociateEnabled".equals(getAction())) {
				actionMessage = new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages.getString("ModifyLibrary_ActionMessage_DisassociateEnabled"), null);
			}
			else if ("import".equals(getAction())) {
				actionMessage = new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ActionMessage_Import"), null);
			}
			
		}
		if (actionMessage != null) {
			getFacesContext().addMessage("modifyLibraryFragment:topForm", actionMessage);
		}
	}

	/**
	 * Adds an error message to the faces context if the create error message should be 
	 * displayed to the user (i.e. - potentially will occur during import or creation).
	 * If no such message is required, no action is taken
	 * 
	 */	
	private void refreshCreateErrorMessage() {
		// The flag is reset on every call, so it only reflects the export currently being checked.
		hasCreateError = false;
		
		if (wrapper != null && wrapper.exportLibrary != null) {
	    	FacesMessage createError = getCreateErrorMessage(getRAMUser(), wrapper.exportLibrary, getRAMRepositoryAccess());
	    	if (createError != null) {
	    		getFacesContext().addMessage("modifyLibraryFragment:topForm", createError);
	    		hasCreateError = true;
	    	}
		}
	}

	/**
	 * Gets the create error message to display to the user; currently no such message is
	 * produced, so <code>null</code> is always returned
	 * 
	 * @param user				the user to perform the check against
	 * @param export			the export input to check against
	 * @param repositoryAccess	the access to the repository
	 * 
	 * @return		<code>null</code>
	 */
	public static FacesMessage getCreateErrorMessage(IUser user, ImportExportManager.ExportInput export, IRepositoryAccess repositoryAccess) {
		FacesMessage createError = null;
    	return createError;
	}

	/**
	 * Persists the in-memory representation of the schema set wrapper to session
	 */
	private void persistLibrary() {
		// The wrapper is kept in session scope under "modifyLibrary" so edits persist across
		// requests in the same HTTP session.
		getSessionScope().put("modifyLibrary", wrapper);
	}
	
	/**
	 * Removes any persisted version of the schema set wrapper
	 */
	private void clearPersistLibrary() {
		getSessionScope().remove("modifyLibrary");
	}
	
	/**
	 * Gets the schema set wrapper that has been persisted to session
	 * 
	 * @return	the schema set wrapper that has been persisted to session
	 */
	private SchemaSetWrapper getPersistedLibrary() {
		SchemaSetWrapper sset = (SchemaSetWrapper) getSessionScope().get("modifyLibrary");
		return sset;
	}
	
	/**
	 * The flag is stored under the session key "disassociateLibray". Any reader must use exactly
	 * this spelling.
	 */
	private void setDisassociateLibrary(Boolean disassociate)
	{
		getSessionScope().put("disassociateLibray", disassociate);
	}
	
	private void clearDisassociateLibrary() {
		getSessionScope().remove("disassociateLibray");
	}
}
