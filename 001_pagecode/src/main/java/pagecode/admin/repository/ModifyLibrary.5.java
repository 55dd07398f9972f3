package pagecode.admin.repository;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.task.NewLibraryTask;
import com.ibm.ram.repository.web.task.TaskUtilities;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import pagecode.assetDetail.DownloadRelated;

/**
 * Modify library page code.
 */
public class ModifyLibrary extends RepositoryAdministrationPageCodeBase {

	/** the logger */
	private static Logger logger = Logger.getLogger(ModifyLibrary.class);
		
	public class AvailableAssetTypeWrapper extends AvailableElementWrapper {
		private String uri;
		private int id;
		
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

	} // end of AvailableAssetTypeWrapper
	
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

	} // end of AvailableCategorySchemaWrapper
	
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

	} // end of AvailableAttributeWrapper
	
	public class AvailableRelationshipWrapper extends AvailableElementWrapper {
		private String name;
		
		/**
		 * The name is stored in this class's own field because getName and setName are overridden
		 * here, so the superclass copy is never used.
		 */
		public AvailableRelationshipWrapper(AssetRelationType rel) {
			super();
			setName(rel.getName());
			setImage(RAMImageRegistry.getImagePath(46));
			setSelected(false);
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
		
	} // end of AvailableRelationshipWrapper
	
	private LibraryManager manager = new LibraryManager(getRAMUser());
	
	private SchemaSetWrapper wrapper = null;
	
	private AssetType selectedCreateAssetType;
	private ClassificationSchema_sdo selectedCreateCategorySchema; 
	private Attribute selectedCreateAttribute;
	
	private boolean hasCreateError = false;
		
	private List<AssetType> allAssetTypes = null;
	private List<ClassificationSchema_sdo> allCategorySchemas = null;			
	
	private List<AvailableAssetTypeWrapper> availableTypes = null;
	private List<AvailableCategorySchemaWrapper> availableCategorySchemas = null;
	private List<AvailableAttributeWrapper> availableAttributes = null;
	private List<AvailableRelationshipWrapper> availableRelationships = null;	
		
	/**
	 * Returns whether the libraries should be disassociated or not.
	 * 
	 * @return whether the libraries should be disassociated or not
	 */
	public boolean isDisassociateLibrary() {
		// The session key is read exactly as spelled. A missing value counts as false.
		Boolean sessDis = (Boolean)getSessionScope().get("disassociateLibray");
		return sessDis == null ? false : sessDis.booleanValue();
	} // end of isDisassociateLibrary()
	
	/**
	 * Returns whether the requested action is to create a new schema set or not.
	 * 
	 * @return whether the requested action is to create a new schema set or not.
	 */
	public boolean isCreate() {
		// Creating a new version of an existing library also counts as create.
		if (!"create".equals(getAction()) && !"createnewversion".equals(getAction())) {
			return false;
		}
		return true;
	} // end of isCreate()
	
	/**
	 * Returns whether the requested action is to view or import a schema set
	 * or not.
	 * 
	 * @return true if the action is to view or import, false otherwise
	 */
	public boolean isViewOrImport () {
		if (!"view".equals(getAction()) && !"import".equals(getAction())) {
			return false;
		}
		return true;
	} // end of isViewOrImport()
	
	/**
	 * Navigates back to the libraries page.
	 * 
	 * @return the outcome of the action
	 */
	public String goToLibraries() {
		return "libraries";
	} // end of goToLibraries()
	
	/**
	 * Setter that ignores its value.
	 * @param create not used.
	 */
	public void setCreate(boolean create) {
		// just a stub
	} // end of setCreate()
	
	/**
	 * Returns whether any asset type of the schema set has been modified.
	 */
	private boolean isAssetTypesModified() {
		// The result is true as soon as one asset type wrapper reports a change, and false when
		// the array is null or empty.
		boolean modified = false;
		AssetTypeWrapper[] types = getSchemaSetWrapper().getTypes();
		if (types != null) {
			for (int tc = 0; tc < types.length; tc++) {
				if (types[tc].isModified()) {
					modified = true;
					break;
				}
			}
		}
		return modified;
	} // end of isAssetTypesModified()
	
	/**
	 * Returns whether any asset of the schema set has been modified.
	 */
	private boolean isAssetsModified() {
		boolean modified = false;
		AssetWrapper[] types = getSchemaSetWrapper().getAssets();
		if (types != null) {
			for (int tc = 0; tc < types.length; tc++) {
				if (types[tc].isModified()) {
					modified = true;
					break;
				}
			}
		}
		return modified;
	} // end of isAssetsModified()
	
	/**
	 * Returns whether any category schema of the schema set has been modified.
	 */
	private boolean isCategoriesModified() {
		boolean modified = false;
		CategorySchemaWrapper[] schemas = getSchemaSetWrapper().getCategorySchemas();
		if (schemas != null) {
			for (int tc = 0; tc < schemas.length; tc++) {
				if (schemas[tc].isModified()) {
					modified = true;
					break;
				}
			}
		}
		return modified;
	} // end of isCategoriesModified()
	
	/**
	 * Returns whether any asset attribute of the schema set has been modified.
	 */
	private boolean isAssetAttributesModified() {
		boolean modified = false;
		AssetAttributeWrapper[] attribs = getSchemaSetWrapper().getAttributes();
		if (attribs != null) {
			for (int tc = 0; tc < attribs.length; tc++) {
				if (attribs[tc].isModified()) {
					modified = true;
					break;
				}
			}
		}
		return modified;
	} // end of isAssetAttributesModified()
	
	/**
	 * Returns whether any relationship of the schema set has been modified.
	 */
	private boolean isRelationshipsModified() {
		boolean modified = false;
		RelationshipWrapper[] relationships = getSchemaSetWrapper().getRelationships();
		if (relationships != null) {
			for (int tc = 0; tc < relationships.length; tc++) {
				if (relationships[tc].isModified()) {
					modified = true;
					break;
				}
			}
		}
		return modified;
	} // end of isRelationshipsModified()
	
	/**
	 * Returns the label for the Asset Types tab by appending the number of asset types to <b>Asset Types</b>
	 * @return the label for the Asset Types tab
	 */
	public String getAssetTypesTabLabel() {
		// The message receives the modified marker as argument 0 and the count as argument 1. A
		// tab with changes therefore gets "*" in front of its count.
		String modifiedStr = "";
		if (isAssetTypesModified()) {
			modifiedStr = "*";
		}
		return MessageFormat.format(WebMessages.getString("ModifyLibrary_SectionTitle_AssetTypes"), 
									modifiedStr,
									Integer.valueOf(getSchemaSetWrapper().getTypes().length));
	} // end of getAssetTypesTabLabel()
	
	/**
	 * Returns the label for the Assets tab by appending the number of assets to <b>Assets</b>
	 * @return the label for the Assets tab
	 */
	public String getAssetsTabLabel() {
		String modifiedStr = "";
		if (isAssetsModified()) {
			modifiedStr = "*";
		}
		return MessageFormat.format(WebMessages.getString("ModifyLibrary_SectionTitle_Assets"), 
									modifiedStr,
									Integer.valueOf(getSchemaSetWrapper().getAssets().length));
	} // end of getAssetsTabLabel()
	
	/**
	 * Returns the label for the Category Schemas tab by appending the number of categories to <b>Category Schemas</b> 
	 * @return the label for the Category Schemas tab
	 */
	public String getCategorySchemasTabLabel() {
		String modifiedStr = "";
		if (isCategoriesModified()) {
			modifiedStr = "*";
		}
		return MessageFormat.format(WebMessages.getString("ModifyLibrary_SectionTitle_CategorySchemas"), 
									modifiedStr, 
									Integer.valueOf(getSchemaSetWrapper().getCategorySchemas().length));		
	} // end of getCategorySchemasTabLabel()
	
	/**
	 * Returns the label for the Asset Attributes tab by appending the number of attributes to <b>Asset Attributes</b> 
	 * @return the label for the Asset Attributes tab
	 */
	public String getAssetAttributesTabLabel() {
		String modifiedStr = "";
		if (isAssetAttributesModified()) {
			modifiedStr = "*";
		}
		return MessageFormat.format(WebMessages.getString("ModifyLibrary_SectionTitle_AssetAttributes"), 
									modifiedStr, 
									Integer.valueOf(getSchemaSetWrapper().getAttributes().length));
	} // end of getAssetAttributesTabLabel()
	
	/**
	 * Returns the label for the Relationships tab by appending the number of relationships to <b>Relationships</b>
	 * @return the label for the Relationships tab
	 */
	public String getRelationshipsTabLabel() {
		String modifiedStr = "";
		if (isRelationshipsModified()) {
			modifiedStr = "*";
		}
		return MessageFormat.format(WebMessages.getString("ModifyLibrary_SectionTitle_Relationships"), 
									modifiedStr, 
									Integer.valueOf(getSchemaSetWrapper().getRelationships().length));
	} // end of getRelationshipsTabLabel()
	
	/**
	 * Action for the export button.
	 */
	public void doExportSchemaSet() {
		SchemaSetWrapper schemaSetWrapper = getSchemaSetWrapper();
		// The download name is the name followed by the version in brackets, so name "Base" and
		// version "1.0" give "Base [1.0].zip".
		String fileName = schemaSetWrapper.getName() +
				          " [" + schemaSetWrapper.getVersion() + "]";
		try {
			if (schemaSetWrapper.exportLibrary != null) {
				HttpSession session = ((HttpServletRequest)getFacesContext().getExternalContext().getRequest()).getSession();
				RAMServletFilter.startLongRunningOperation(session);
				try {
					HttpServletResponse response = (HttpServletResponse)facesContext.getExternalContext().getResponse();
					
					//set the content type
					response.setContentType("application/zip");
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");
					ServletOutputStream sos = response.getOutputStream();
					
					ImportExportManager importExportManager = manager.getImportExportManager();
					
					// Build the library information
					ImportExportManager.ExportInput exportLibrary = schemaSetWrapper.exportLibrary;
					// The export input is snapshotted before the name, description, id and version
					// are copied from the wrapper, and then snapshotted again, so the streamed
					// archive carries the edited header fields as well as the current contents.
					exportLibrary.snapshot(true, getRAMUser());
					exportLibrary.setName(schemaSetWrapper.getName());
					exportLibrary.setShortDescription(schemaSetWrapper.getDescription());
					exportLibrary.setExternalId(schemaSetWrapper.getId());
					exportLibrary.setVersion(schemaSetWrapper.getVersion());
					exportLibrary.snapshot(true, getRAMUser());
					
					// Export the library
					importExportManager.exportLibrary(exportLibrary, sos);
				} finally {
					getFacesContext().responseComplete();
					RAMServletFilter.endLongRunningOperation(session);
				}
			} else {
				// With no export input the schema set is an imported library, so the stored
				// library asset is downloaded as it is rather than being rebuilt from the edited
				// wrapper.
				IAsset library = AssetManager.getInstance().getAsset(getRAMUser(),
                        schemaSetWrapper.importLibrary.getLibraryId());
				DownloadRelated downloadRelated = new DownloadRelated();
				downloadRelated.downloadAction(library, fileName);
			}			
		} catch (Exception e) {        	
			logger.error("Error attempting to export the repository model.", e);
			getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), null));
		}
	} // end of doExportSchemaSet()
	    
	/**
	 * Returns the list of available relationships.
	 *
	 * @return the list of available relationships
	 */
	public List<AvailableRelationshipWrapper> getAvailableRelationships () {
		// Each available list is built once and cached in its field. Checkbox selections stay on
		// these wrapper objects, so the add actions read the same instances that the page bound
		// to.
		if (availableRelationships == null) {
			availableRelationships = new ArrayList<AvailableRelationshipWrapper>();
			List<AssetRelationType> typeSSOs = getAvailableRelationshipSDOs();
			
			for (AssetRelationType typeSDO : typeSSOs) {
				availableRelationships.add(new AvailableRelationshipWrapper(typeSDO));
			}
		}
		
		return availableRelationships;		
	} // end of getAvailableRelationships()
	
	/**
	 * Returns the list of available attributes.
	 *
	 * @return the list of available attributes
	 */
	public List<AvailableAttributeWrapper> getAvailableAttributes () {
		if (availableAttributes == null) {
			availableAttributes = new ArrayList<AvailableAttributeWrapper>();
			List<Attribute> typeSSOs = getAvailableAttributeSDOs();
			
			for (Attribute typeSDO : typeSSOs) {
				availableAttributes.add(new AvailableAttributeWrapper(typeSDO));
			}
		}
		
		return availableAttributes;		
	} // end of getAvailableAttributes()

	/**
	 * Returns the list of available category schemas.
	 *
	 * @return the list of available category schemas
	 */
	public List<AvailableCategorySchemaWrapper> getAvailableCategorySchemas () {
		if (availableCategorySchemas == null) {
			availableCategorySchemas = new ArrayList<AvailableCategorySchemaWrapper>();
			List<ClassificationSchema_sdo> typeSSOs = getAvailableCategorySchemaSDOs();
			
			for (ClassificationSchema_sdo typeSDO : typeSSOs) {
				availableCategorySchemas.add(new AvailableCategorySchemaWrapper(typeSDO));
			}
		}
		
		return availableCategorySchemas;		
	} // end of getAvailableCategorySchemas()

	/**
	 * Returns the list of available asset types.
	 *
	 * @return the list of available asset types
	 */
	public List<AvailableAssetTypeWrapper> getAvailableAssetTypes () {
		if (availableTypes == null) {
			availableTypes = new ArrayList<AvailableAssetTypeWrapper>();
			List<AssetType> typeSSOs = getAvailableAssetTypeSDOs();
			
			for (AssetType typeSDO : typeSSOs) {
				availableTypes.add(new AvailableAssetTypeWrapper(typeSDO));
			}
		}
		
		return availableTypes;		
	} // end of getAvailableAssetTypes()
		
	/**
	 * Returns the list of available asset types that can be added to this
	 * schema set.
	 * 
	 * @return the list of available asset types that can be added to 
	 *         this schema set
	 */
	@SuppressWarnings("unchecked")
	private List<AssetType> getAvailableAssetTypeSDOs(){
		final Locale locale = getLocale();
		List<AssetType> items = new ArrayList<AssetType>();

		// The full type list is loaded once per instance and reused, and the filter and sort are
		// run again on each call.
		if (allAssetTypes == null) {
			AssetTypeManager assetTypeManager = AssetTypeManager.getInstance();
			allAssetTypes = assetTypeManager.getAssetTypes();
		}

		boolean inError;
		if (allAssetTypes != null) {
			for (int ic = 0; ic < allAssetTypes.size(); ic++) {
				inError = false;
				AssetType type = (AssetType)allAssetTypes.get(ic);
				// System asset types are never offered, and neither are types whose id already
				// appears among the types of the schema set.
				inError = AssetTypeManager.isSystemType(type);
				if (!inError == true) {
					SchemaSetWrapper wrapper = getSchemaSetWrapper();
					if (wrapper != null && wrapper.getTypes() != null) {
						AssetTypeWrapper[] addedTypes = wrapper.getTypes();
						for (int tc = 0; tc < addedTypes.length; tc++) {
							if (type.getId() == addedTypes[tc].getTypeID()) {
								inError = true;
								break;
							}
						}
					}
				}
				if (!inError) {
					items.add(type);
				}
			}
			
			// Names are sorted with a Collator for the request locale, so the order follows the
			// user's language and not raw character codes.
			Collections.sort(items, new Comparator() {
				private Collator c = Collator.getInstance(locale);				
				public int compare(Object o1, Object o2) {
					final AssetType e1 = (AssetType)o1;
		            final AssetType e2 = (AssetType)o2;
		            return c.compare(e1.getName(), e2.getName());
				}});
		}
		return items;
	} // end of getAvailableAssetTypeSDOs()
	
	/**
	 * Returns list of available category schemas that can be added
	 * to this schema set.
	 * 
	 * @return the list of available category schemas that can be added
	 *         to this schema set
	 */
	@SuppressWarnings("unchecked")
	private List<ClassificationSchema_sdo> getAvailableCategorySchemaSDOs(){
		final Locale locale = getLocale();
		List<ClassificationSchema_sdo> schemas = new ArrayList<ClassificationSchema_sdo>();
		
		if (allCategorySchemas == null) {
			IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
			allCategorySchemas = ClassificationSchemaManager.getInstance(repository).getAllClassificationSchemas();
		}
		
		boolean present;
		if (allCategorySchemas != null) {
			for (int ic = 0; ic < allCategorySchemas.size(); ic++) {
				present = false;
				ClassificationSchema_sdo categorySchema = (ClassificationSchema_sdo)allCategorySchemas.get(ic);
				SchemaSetWrapper wrapper = getSchemaSetWrapper();
				if (wrapper != null && wrapper.getCategorySchemas() != null) {
					CategorySchemaWrapper[] addedCategories = wrapper.getCategorySchemas();
					for (int tc = 0; tc < addedCategories.length; tc++) {
						// Category schemas are matched by URI and not by name, so a schema already
						// in the set is left out even when another schema has the same name.
						if (categorySchema.getURI().equals(addedCategories[tc].getUri())) {
							present = true;
							break;
						}
					}
				}
				if (!present) {
					schemas.add(categorySchema);
				}
			}
			
			Collections.sort(schemas, new Comparator() {
				private Collator c = Collator.getInstance(locale);				
				public int compare(Object o1, Object o2) {
					final ClassificationSchema_sdo e1 = (ClassificationSchema_sdo)o1;
		            final ClassificationSchema_sdo e2 = (ClassificationSchema_sdo)o2;					
		            return c.compare(e1.getName(), e2.getName());
				}});
		}
		return schemas;
	} // end of getAvailableCategorySchemaSDOs()

	/**
	 * Action to add selected asset types to the schema set.
	 */
	public void doAddSelectedAssetTypes() {
		List<AvailableAssetTypeWrapper> types = getAvailableAssetTypes();
		if (types == null || types.isEmpty()) {
			return;
		}

		ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
		for (AvailableAssetTypeWrapper type : types) {
			if (type.isSelected()) {
				// Each selected type is added and snapshotted on its own, and it is removed again
				// if the refreshed error state reports a problem, so one conflicting type is
				// rejected without undoing the others.
				export.addAssetType(type.getId());
				export.snapshot(true, getRAMUser());
				refreshCreateErrorMessage();
				if (hasCreateError) {
					export.removeAssetType(type.getId());
					export.snapshot(true, getRAMUser());
				}
			}
		}
		// The wrapper is refreshed once, after all additions, so the tabs and the available lists
		// reflect the final contents of the export input.
		getSchemaSetWrapper().refresh();
	} // end of doAddSelectedAssetTypes()
	
	/**
	 * Returns the selectedCreateAssetType.
	 *
	 * @return the selectedCreateAssetType
	 */
	public AssetType getSelectedCreateAssetType() {
		return selectedCreateAssetType;
	} // end of getSelectedCreateAssetType()

	/**
	 * Sets the selectedCreateAssetType.
	 *
	 * @param selectedCreateAssetType the selectedCreateAssetType to set
	 */
	public void setSelectedCreateAssetType(AssetType selectedCreateAssetType) {    
		this.selectedCreateAssetType = selectedCreateAssetType;
	} // end of setSelectedCreateAssetType()

	/**
	 * Creates a new schema set
	 * 
	 * @return the outcome of the action
	 */
	public String doCreateSchemaSet() {
		try {
			SchemaSetWrapper schemaSetWrapper = getSchemaSetWrapper();
			ImportExportManager importExportManager = manager.getImportExportManager();

			boolean versionAcceptable = true;
			// Make sure the version provided is not empty and the existance of other versions
			String guid = schemaSetWrapper.getId();
			String newVersion = schemaSetWrapper.getVersion();
			// A version that is null, empty or only whitespace is rejected before the library
			// lookup, because that lookup needs a real version.
			if (newVersion == null || newVersion.trim().length() <= 0) {
				getFacesContext().addMessage("modifyLibraryFragment:topForm", 
													new FacesMessage(FacesMessage.SEVERITY_ERROR, 
																	 WebMessages.getString("ModifyLibrary_Create_VersionIsEmpty"), null));
				versionAcceptable = false;
			} else {
				// A library that already exists with this id and version is always rejected. When
				// no such library exists and the action is createnewversion, the new version also
				// has to differ from the version being copied.
				LibraryManager.LibraryInformation existingLibrary = manager.getLibrary(guid, newVersion);
				if (existingLibrary == null) {
					if ("createnewversion".equals(getAction())) {
						String oldVersion = getSchemaSetVersion();						
						if (newVersion.equals(oldVersion)) {
							// if the new version is the same as the old version
							getFacesContext().addMessage("modifyLibraryFragment:topForm", 
									new FacesMessage(FacesMessage.SEVERITY_WARN, 
									WebMessages.getString("ModifyLibrary_Create_CannotWithSameVersion"), null));							
							versionAcceptable = false;
						}
					}
				} else {
					getFacesContext().addMessage("modifyLibraryFragment:topForm", 
								new FacesMessage(FacesMessage.SEVERITY_ERROR, 
										WebMessages.getString("ModifyLibrary_Create_VersionAlreadyExists"), null));
					versionAcceptable = false;
				}
			}
			
			// All version checks run first and queue their messages, and the method returns null
			// so the page stays open with those messages shown.
			if (!versionAcceptable) {
				return null;
			}
			
			// Build the library information
			ImportExportManager.ExportInput exportLibrary = schemaSetWrapper.exportLibrary;
			exportLibrary.snapshot(true, getRAMUser());
			exportLibrary.setName(schemaSetWrapper.getName());
			exportLibrary.setShortDescription(schemaSetWrapper.getDescription());
			exportLibrary.setExternalId(guid);
			exportLibrary.setVersion(schemaSetWrapper.getVersion());
			
			// Create the library
			importExportManager.createLibrary(exportLibrary);
			
			// After a successful create the cached wrapper and the persisted library are dropped,
			// so the next visit starts from fresh state.
			wrapper = null;
			clearPersistLibrary();
			return "libraries";
		} catch (Exception e) {        	
			logger.error("Error attempting to export the repository model.", e);
			getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), null));
			return null;
		}
	} // end of doCreateSchemaSet()

	/**
	 * Cancels the current modify action.
	 * 
	 * @return the result of the action
	 */
	public String doCancel() {
		cleanSessionPersists();
		return "libraries";
	} // end of doCancel()
	
	/**
	 * Cleans different persisted objects from the session.
	 */
	private void cleanSessionPersists(){
		// The manager is set to null here. Any later action on this same instance would need a new
		// manager before it uses one.
		manager = null;
		
		if (allAssetTypes != null) {
			allAssetTypes.clear();
		}
		
		wrapper = null;
		clearPersistLibrary();
		clearDisassociateLibrary();
		// Only the new-library task is removed from the task list in the session, and the list is
		// written back under the same key.
		ITask[] tasks = (ITask[])getSessionScope().get("TASK_KEY");
		tasks = TaskUtilities.removeTask(tasks, NewLibraryTask.class);
		getSessionScope().put("TASK_KEY", tasks);		
	} // end of cleanSessionPersists()
	
	/**
	 * Get the selected schema
	 * @return the selected Category schema
	 */
	public ClassificationSchema_sdo getSelectedCreateCategorySchema() {
		return selectedCreateCategorySchema;
	} // end of getSelectedCreateCategorySchema()

	/**
	 * Set the selected category schema.
	 * @param selectedCreateCategorySchema category schema to select.
	 */
	public void setSelectedCreateCategorySchema(ClassificationSchema_sdo selectedCreateCategorySchema) {
		this.selectedCreateCategorySchema = selectedCreateCategorySchema;
	} // end of setSelectedCreateCategorySchema()

	/**
	 * Add selected category schemas to the current schema set
	 */
	public void doAddSelectedCategorySchemas() {
		List<AvailableCategorySchemaWrapper> schemas = getAvailableCategorySchemas();
		if (schemas == null || schemas.isEmpty()) {
			return;
		}
		ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
		for (AvailableCategorySchemaWrapper schema : schemas) {
			if (schema.isSelected()) {
				// This works like the asset type case: a category whose addition raises a create
				// error is removed and snapshotted again, and the remaining selections are still
				// tried.
				export.addCategory(schema.getUri());
				export.snapshot(true, getRAMUser());				
				refreshCreateErrorMessage();
				if (hasCreateError) {
					export.removeCategory(schema.getUri());
					export.snapshot(true, getRAMUser());					
				}
			}
		}
		getSchemaSetWrapper().refresh();
	} // end of doAddSelectedCategorySchemas()

	/**
	 * Get the selected attribute
	 * @return the selected attribute
	 */
	public Attribute getSelectedCreateAttribute() {
		return selectedCreateAttribute;
	} // end of getSelectedCreateAttribute()

	/**
	 * Set the selected attribute.
	 * @param selectedCreateAttribute attribute to select.
	 */
	public void setSelectedCreateAttribute(Attribute selectedCreateAttribute) {
		this.selectedCreateAttribute = selectedCreateAttribute;
	} // end of setSelectedCreateAttribute()

} // end of ModifyLibrary
