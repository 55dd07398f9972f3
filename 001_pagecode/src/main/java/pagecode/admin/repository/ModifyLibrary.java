package pagecode.admin.repository;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModifyLibrary extends RepositoryAdministrationPageCodeBase 
{
    private static Logger logger = Logger.getLogger(ModifyLibrary.class);
    
    public static final String SCHEMASET_SESSION_KEY = "modifyLibrary";
    public static final String DISASSOCIATE_SESSION_KEY = "disassociateLibray";

    public static final String ACTION_CREATE = "create";
    public static final String ACTION_CREATENEWVERSION = "createnewversion";
    public static final String ACTION_VIEW = "view";
    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_UNLOAD = "unload";
    public static final String ACTION_LOAD = "load";
    public static final String ACTION_REVERT = "revert";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_DISASSOCIATE_ENABLED = "disassociateEnabled";
    
    private static final String KEY_REMOVE_ASSET_TYPE = "REMOVE_ASSET_TYPE";
    private static final String KEY_REMOVE_ASSET_RELATIONSHIP = "REMOVE_ASSET_RELATIONSHIP";
    private static final String KEY_REMOVE_ASSET_ATTRIBUTE = "REMOVE_ASSET_ATTRIBUTE";
    private static final String KEY_REMOVE_ASSET = "REMOVE_ASSET";
    private static final String KEY_REMOVE_CATSCHEMA = "REMOVE_CATSCHEMA";
    
    /**
     * Compared for equality with the load data format; only LOAD_DATA_DISABLE changes the images
     * in refresh.
     */
    private static final int LOAD_DATA_ENABLE = 0x08;
    private static final int LOAD_DATA_DISABLE = 0x10;
    
    /**
     * These URLs are built once, when the class loads, from the server base URL; {0} and {1} are
     * MessageFormat placeholders.
     */
    private static final String URL_ASSET_TYPE = RestUtils.getServerBaseURL() + "admin/repository/modifyAssetType.faces?atid={0}";
    private static final String URL_CATEGORY = RestUtils.getServerBaseURL() + "admin/repository/modifyCategory.faces?suri={0}";
    private static final String URL_ASSET_ATTRIBUTE = RestUtils.getServerBaseURL() + "admin/repository/modifyAttribute.faces?auri={0}";
    private static final String URL_ASSET_RELATIONSHIP = RestUtils.getServerBaseURL() + "admin/repository/relationships.faces";
    private static final String URL_ASSET = RestUtils.getServerBaseURL() + "assetDetail/index.faces?guid={0}&v={1}";
    
    /**
     * Display name used when an element conflicts with a repository object that no library holds.
     */
    private static final String REPOSITORY_CONFLICTS_LIB_NAME = "Repository conflicts";
    
    /**
     * Holds the id, version and display name of a library shown in a conflict list.
     */
    public static class LibraryIdentification {
    	private String id;
    	private String version;
    	private String name;

    	public String getId() {
        	return id;
		}
        public void setId(String id) {
			this.id=id;
		}
        public String getVersion() {
        	return version;
		}
        public void setVersion(String version) {
			this.version=version;
		}
        public String getName() {
        	return name;
		}
        public void setName(String name) {
			this.name=name;
		}
    }
    
    /**
     * Groups the conflicting elements of one library by kind. The lists start empty, so the count
     * getters return 0 rather than failing, unless a setter has stored null.
     */
    public static class ConflictLibrary {
    	private String id;
    	private String version;
    	private String name;
		
    	private List<AssetTypeWrapper> types; 
		private List<AssetAttributeWrapper> attributes;
		private List<CategorySchemaWrapper> categories;
		private List<RelationshipWrapper> relationships;
		private List<AssetWrapper> assets;
		

		public ConflictLibrary() {
			super();
			types = new ArrayList<AssetTypeWrapper>();
			attributes = new ArrayList<AssetAttributeWrapper>();
			categories = new ArrayList<CategorySchemaWrapper>();
			relationships = new ArrayList<RelationshipWrapper>();
			assets = new ArrayList<AssetWrapper>();

		}

		public String getId() {
        	return id;
		}
        public void setId(String id) {
			this.id=id;
		}
        

        public String getVersion() {
        	return version;
		}
        public void setVersion(String version) {
			this.version=version;
		}
        public String getName() {
        	return name;
		}
        public void setName(String name) {
			this.name=name;
		}
        
        public List<AssetTypeWrapper> getTypes() {
			return types;
		}
		public void setTypes(List<AssetTypeWrapper> types) {
			this.types = types;
		}
		public List<AssetAttributeWrapper> getAttributes() {
			return attributes;
		}
		public void setAttributes(List<AssetAttributeWrapper> attributes) {
			this.attributes = attributes;
		}
		public List<CategorySchemaWrapper> getCategories() {
			return categories;
		}
		public void setCategories(List<CategorySchemaWrapper> categories) {
			this.categories = categories;
		}
		public List<RelationshipWrapper> getRelationships() {
			return relationships;
		}
		public void setRelationships(List<RelationshipWrapper> relationships) {
			this.relationships = relationships;
		}
		public List<AssetWrapper> getAssets() {
			return assets;
		}
		public void setAssets(List<AssetWrapper> assets) {
			this.assets = assets;
		}
		
        public int getTypesCount() {
			return types.size();
		}
		public int getCategoriesCount() {
			return categories.size();
		}
		public int getAttributesCount() {
			return attributes.size();
		}
		public int getRelationshipsCount() {
			return relationships.size();
		}
		public int getAssetsCount() {
			return assets.size();
		}
}
    
    /**
     * Common state for one row in the library view. Subclasses rebuild it in refresh, which starts
     * by clearing the modified and colliding flags.
     */
    public abstract class ElementWrapper
    {
        private String image;
        
        private String name;

        private boolean removable;

        private boolean modified;
        
        private boolean colliding;
        
        private boolean selected;
        
        private boolean exists;
        
        private List<LibraryIdentification> collidingLibraries;
        
        private String link;
        
        
		/**
		 * The colliding list is created here so refresh can clear and fill it without checking for
		 * null.
		 */
		public ElementWrapper() {
            collidingLibraries = new ArrayList<LibraryIdentification>();
        }

		public String getImage()
        {
            return image;
        }

        public void setImage(String image)
        {
            this.image = image;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public boolean isRemovable()
        {
            return removable;
        }

        public void setRemovable(boolean removable)
        {
            this.removable = removable;
        }

        public boolean isModified()
        {
            return modified;
        }

        public void setModified(boolean modified)
        {
            this.modified = modified;
        }

        public boolean isColliding()
        {
            return colliding;
        }

        public void setColliding(boolean colliding)
        {
            this.colliding = colliding;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public boolean isExists()
        {
            return exists;
        }

        public void setExists(boolean exists)
        {
            this.exists = exists;
        }

        public List<LibraryIdentification> getCollidingLibraries()
        {
			return collidingLibraries;
		}

		public void setCollidingLibraries(List<LibraryIdentification> collidingLibraries)
		{
			this.collidingLibraries = collidingLibraries;
		}
		
		public String getLink()
		{
			return link;
		}
		
		public void setLink(String link)
		{
			this.link = link;
		}	    
    }

    /**
     * Built from either an import entry or an existing AssetType; refresh checks the import entry
     * first.
     */
    public class AssetTypeWrapper extends ModifyLibrary.ElementWrapper
    {
        private int typeID;
        
        private ImportExportManager.ImportInput.AssetTypeImport inTypeImport;
        
        private AssetType inType;
        
		/**
		 * Wraps an import entry; the load data format decides whether conflicts are checked and
		 * whether the unload images apply.
		 */
		public AssetTypeWrapper(ImportExportManager.ImportInput.AssetTypeImport inType, boolean removable,int loadDataFormat,Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap )
        {
            this.inTypeImport = inType;
            setRemovable(removable);
            refresh(loadDataFormat, assetToElementConflictMap);
        }
        /**
         * Wraps an asset type already in the repository; passing -1 turns off the import-only
         * checks.
         */
        public AssetTypeWrapper(AssetType inType, boolean removable,Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap )
        {
            this.inType = inType;
            setRemovable(removable);
            refresh(-1, assetToElementConflictMap);
        }        
        
        /**
         * Sets name, id, exists flag, link and image from whichever source is non-null, and
         * records conflicts in the shared map as it goes.
         */
        private void refresh(int loadDataFormat, Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap )
        {
            // Flags and the colliding list are reset first so a repeated refresh does not keep
            // results from an earlier pass; the list is cleared in place, so the same list object
            // is kept.
            setModified(false);
            setColliding(false);

         	// clear colliding libraries list
        	List<LibraryIdentification> collidingLibraries = getCollidingLibraries();
        	// Cleared in place rather than replaced, because callers may hold the list returned by
        	// getCollidingLibraries.
        	collidingLibraries.clear();
        	
            if (inTypeImport != null) {
                setName(inTypeImport.getName());
                setTypeID(inTypeImport.getExistingId());
                setExists(inTypeImport.isExists());
                // A negative existing id yields no link; otherwise the id is formatted with
                // Integer.toString so MessageFormat adds no digit grouping, giving atid=1234
                // rather than atid=1,234.
                setLink(inTypeImport.getExistingId() < 0 ? null : MessageFormat.format(URL_ASSET_TYPE,Integer.toString(inTypeImport.getExistingId())));

                // The constructor taking an AssetType passes -1, so conflict detection runs only
                // for import wrappers built with a load data format of 0 or more.
                if (loadDataFormat > -1) 
                {
                	if (inTypeImport.isExists()) {
                		Collection<IRepositoryAccess.LibraryAsset> libraries=
                			inTypeImport.getConflictingLibrary();
						// A null or empty collection still counts as a conflict whenever the type
						// exists. A single entry is added under a null library key and shown with
						// the placeholder name.
						if (libraries == null || libraries.size() < 1) {
	                		//conflicting object exists in repo, not within libraries
                			//we use a placeholder library name to flag that we have a conflict between a library object and a repository object
	                		putConflictingEntry(null, this,assetToElementConflictMap);
		        			// The placeholder has a null id and version, so consumers must not use
		        			// them to build a library link.
		        			LibraryIdentification repoLib = new LibraryIdentification();
		        			repoLib.setName(REPOSITORY_CONFLICTS_LIB_NAME);
		        			repoLib.setId(null);
		        			repoLib.setVersion(null);
		        			setColliding(true);
		        			collidingLibraries.add(repoLib);
	                		
	                	} else
	                	{
	                		for (IRepositoryAccess.LibraryAsset conflictingLibrary : libraries) {

	                			// An entry whose external id equals the current schema set id is
	                			// this library itself, so it is neither flagged as colliding nor
	                			// added to the conflict map.
	                			if (conflictingLibrary != null 
	                					&& !conflictingLibrary.getExternalId().equals(getSchemaSetID())) {
	                				// only flag the entry as colliding, if it is not contained in the current 
	                				// library.

	                				setColliding(true);
	                				putConflictingEntry( conflictingLibrary,this,assetToElementConflictMap);
	        	            		LibraryIdentification lib=new LibraryIdentification();
	        	            		lib.setId(conflictingLibrary.getExternalId());
	        	            		lib.setVersion(conflictingLibrary.getVersion());
	        	            		// The display name combines the library name and version
	        	            		// through the common_asset_version message pattern.
	        	            		lib.setName(MessageFormat.format(WebMessages.getString("common_asset_version"),conflictingLibrary.getName(),conflictingLibrary.getVersion()));
	        	            		collidingLibraries.add(lib);
	                			}
	                		}
	                	}
                	}
                }
                	
                // A missing library entry is treated as notModified, so the switch always has a
                // value.
                IRepositoryAccess.LibraryEntry libraryEntry = inTypeImport.getLibraryEntry();
                IRepositoryAccess.LibraryEntryModify modifiedType = (libraryEntry == null) ? 
                    IRepositoryAccess.LibraryEntryModify.notModified : libraryEntry.getModifiedType();
                
                // Only the modified case prefixes the name with an asterisk; deleted changes only
                // the image and the modified flag.
                switch (modifiedType)
                {
                    case modified:
                        setName("*"+inTypeImport.getName());

                        setImage(RAMImageRegistry.getImagePath(54));
                        setModified(true);
                        break;
                    case deleted:
                        setImage(RAMImageRegistry.getImagePath(53));
                        setModified(true);
                        break;
                    default:
                        setImage(RAMImageRegistry.getImagePath(52));
                        break;
                }
                // Remove Load
                if (LOAD_DATA_DISABLE == loadDataFormat)
                {
                    // IF the asset type exists in the repo..
                    if (inTypeImport.isExists())
                    {
                    	// Consulted only when the type exists in the repository; more than one
                    	// entry for its object id means other libraries still reference it, so the
                    	// default image is kept.
                    	Collection<IRepositoryAccess.LibraryStringEntry> collection;
                        // Check to see if there's still references to the asset type in other libraries.
                        collection = getRAMAccess().getLibraryEntry(IRepositoryAccess.LibraryEntryType.assetType, ((IRepositoryAccess.LibraryStringEntry) inTypeImport.getLibraryEntry()).getObjId());
                        // if there's other references, display the normal image. If not, display the deleted image.
                        if (collection != null && collection.size() > 1)
                            setImage(RAMImageRegistry.getImagePath(52));
                        else
                            setImage(RAMImageRegistry.getImagePath(53));
                    }
                    else
                    {
                    	setImage(RAMImageRegistry.getImagePath(53));
                    }
                }
            } else {
            	// The SDO branch sets no exists flag, runs no conflict detection and always uses
            	// the default image.
            	setName(inType.getName());
                setTypeID(inType.getId());
                setImage(RAMImageRegistry.getImagePath(52));
                // Same rule as for imports: a negative id leaves the link null.
                setLink(inType.getId() < 0 ? null : MessageFormat.format(URL_ASSET_TYPE,Integer.toString(inType.getId())));
            }
        }

        public int getTypeID()
        {
            return typeID;
        }

        public void setTypeID(int typeID)
        {
            this.typeID = typeID;
        }
    }

    /**
     * Built from either a schema import or a ClassificationSchema_sdo; refresh checks the import
     * first.
     */
    public class CategorySchemaWrapper extends ModifyLibrary.ElementWrapper
    {
        private String uri;
        
        private ImportExportManager.ImportInput.ClassificationSchemaImport inSchema;
        
        private ClassificationSchema_sdo inSchemaSDO;
        
        /**
         * Wraps a classification schema import; the load action has the same meaning as the asset
         * type load data format.
         */
        public CategorySchemaWrapper(ImportExportManager.ImportInput.ClassificationSchemaImport inSchema, boolean removable, int loadDataFormat, Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap)
        {
            this.inSchema = inSchema;
            setRemovable(removable);
            refresh(loadDataFormat, assetToElementConflictMap);
        }
      
        /**
         * Wraps a schema already in the repository; -1 turns off the import-only checks.
         */
        public CategorySchemaWrapper(ClassificationSchema_sdo inSchemaSDO, boolean removable,Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap)
        {
            this.inSchemaSDO = inSchemaSDO;
            setRemovable(removable);
            refresh(-1, assetToElementConflictMap);
        }
        /**
         * Same flow as the asset type refresh, keyed by URI instead of a numeric id.
         */
        private void refresh(int loadAction, Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap)
        {
            setModified(false);
            setColliding(false);

        	// clear colliding libraries list
        	List<LibraryIdentification> collidingLibraries = getCollidingLibraries();
        	collidingLibraries.clear();
            
            if (inSchema != null) {
                setName(inSchema.getName());
                setUri(inSchema.getExistingURI());
                setExists(inSchema.isExists());
                try {
                	// The URI is URL-encoded before it is placed in the query string. A null URI
                	// gives a null link.
                	setLink(inSchema.getExistingURI() == null ? null : MessageFormat.format(URL_CATEGORY,URLEncoder.encode(inSchema.getExistingURI(),"UTF-8")));
                } catch (UnsupportedEncodingException e) {
                	//never
                }
                
                // As with asset types, -1 from the SDO constructor skips conflict detection.
                if (loadAction > -1) {

                	if (inSchema.isExists()) {
                		Collection<IRepositoryAccess.LibraryAsset> libraries=
                			inSchema.getConflictingLibrary();
						// Mirrors the asset type case: an existing schema with no conflicting
						// libraries is recorded against a null library key and the placeholder
						// name.
						if (libraries == null || libraries.size() < 1) {
	                		//conflicting object exists in repo, not within libraries
                			//we use a placeholder library name to flag that we have a conflict between a library object and a repository object
	                		putConflictingEntry(null, this,assetToElementConflictMap);
		        			LibraryIdentification repoLib = new LibraryIdentification();
		        			repoLib.setName(REPOSITORY_CONFLICTS_LIB_NAME);
		        			repoLib.setId(null);
		        			repoLib.setVersion(null);
		        			setColliding(true);
		        			collidingLibraries.add(repoLib);
	                		
	                	} else
	                	{
	                		for (IRepositoryAccess.LibraryAsset conflictingLibrary : libraries) {

	                			if (conflictingLibrary != null 
	                					&& !conflictingLibrary.getExternalId().equals(getSchemaSetID())) {
	                				// only flag the entry as colliding, if it is not contained in the current 
	                				// library.

	                				setColliding(true);
	                				putConflictingEntry( conflictingLibrary,this,assetToElementConflictMap);
	        	            		LibraryIdentification lib=new LibraryIdentification();
	        	            		lib.setId(conflictingLibrary.getExternalId());
	        	            		lib.setVersion(conflictingLibrary.getVersion());
	        	            		lib.setName(MessageFormat.format(WebMessages.getString("common_asset_version"),conflictingLibrary.getName(),conflictingLibrary.getVersion()));
	        	            		collidingLibraries.add(lib);
	                			}
	                		}
	                		
	                	}
                	}//if the schema exists
                }
                // The modification state starts as notModified and is overwritten only when a
                // library entry is present.
                IRepositoryAccess.LibraryEntryModify modifiedType = IRepositoryAccess.LibraryEntryModify.notModified;
                // Without a library entry the schema keeps notModified and gets the default image.
                if (inSchema.getLibraryEntry() != null) {
                	modifiedType = inSchema.getLibraryEntry().getModifiedType();
                }
                switch (modifiedType)
                {
                case modified:
                    setName("*"+inSchema.getName());
                    setImage(RAMImageRegistry.getImagePath(57));
                    setModified(true);
                    break;
                case deleted:
                    setImage(RAMImageRegistry.getImagePath(56));
                    setModified(true);
                    break;
                default:
                    setImage(RAMImageRegistry.getImagePath(55));
                    break;
                }
                // Remove Load
                if (LOAD_DATA_DISABLE == loadAction)
                {
                    // IF the schema exists in the repo..
                    if (inSchema.isExists())
                    {
                    	// Same check as for asset types: more than one classification entry for
                    	// this object id keeps the default image, and one or none shows the same
                    	// image as the deleted case.
                    	Collection<IRepositoryAccess.LibraryStringEntry> collection;
                        //Check to see if there's still references to the schema in other libraries.
                        collection = getRAMAccess().getLibraryEntry(IRepositoryAccess.LibraryEntryType.classification, ((IRepositoryAccess.LibraryStringEntry) inSchema.getLibraryEntry()).getObjId());
                        //if there's other references, display the normal image. If not, display the deleted image.
                        if (collection != null && collection.size() > 1)
                        {
                            setImage(RAMImageRegistry.getImagePath(55));
                        }
                        else
                        {
                            setImage(RAMImageRegistry.getImagePath(56));
                        }
                    } else {
                    	setImage(RAMImageRegistry.getImagePath(56));
                    }
                }
            } else {
            	setName(inSchemaSDO.getName());
                setUri(inSchemaSDO.getURI());
                setImage(RAMImageRegistry.getImagePath(55));
                
                try {
                	// Same encoding as for imports; the SDO branch never sets exists and never
                	// checks for conflicts.
                	setLink(inSchemaSDO.getURI() == null ? null : MessageFormat.format(URL_CATEGORY,URLEncoder.encode(inSchemaSDO.getURI(),"UTF-8")));
                } catch (UnsupportedEncodingException e) {
                	//never
                }
            }
        }

        public String getUri()
        {
            return uri;
        }

        public void setUri(String uri)
        {
            this.uri = uri;
        }
    }    
    
}
