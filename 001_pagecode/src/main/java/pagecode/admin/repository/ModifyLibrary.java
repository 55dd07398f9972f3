/*
 * Backs the page where a library of asset types, category schemas, attributes, relationships and
 * assets is created, viewed, versioned, loaded, unloaded, reverted, deleted or disassociated.
 * getSchemaSetWrapper is the hub: it reuses a SchemaSetWrapper kept in the session when it matches
 * the requested id, version and action, and otherwise builds one from the repository. An import
 * input describes a stored library and an export input describes one being built. The element
 * wrappers turn each entry into a display row and record collisions in a map keyed by
 * ConflictLibrary, which the conflict getters then group by element kind. Action methods either
 * edit the export input, take a snapshot and refresh the wrapper, or redirect to the new-version
 * action with a pending removal stored in the session. A separate migration step moves assets of
 * fixed old asset types and attributes to their replacements when one fixed library version is
 * loaded or disassociated.
 */
package pagecode.admin.repository;
import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetNotFoundException;
import com.ibm.ram.repository.core.IRepositoryAccess.DeadlockException;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntry;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntryModify;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryEntryType;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryIntegerEntry;
import com.ibm.ram.repository.core.IRepositoryAccess.LibraryStringEntry;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.ImportExportManager.ImportInput.AssetRelationshipImport;
import com.ibm.ram.repository.core.ImportModelException;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.storage.AccessContext;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.task.NewLibraryTask;
import com.ibm.ram.repository.web.task.TaskUtilities;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import pagecode.assetDetail.DownloadRelated;

/**
 * Modify library page code.
 * Handles all the actions for the Modify Library page in the Repository Administration Panel.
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
public class ModifyLibrary extends RepositoryAdministrationPageCodeBase 
{
    /** the logger */
    private static Logger logger = Logger.getLogger(ModifyLibrary.class);
    
    /**
     * Session key for the page's SchemaSetWrapper between requests. persistLibrary,
     * clearPersistLibrary and getPersistedLibrary use the same string, so the three must stay in
     * step if it changes.
     */
    public static final String SCHEMASET_SESSION_KEY = "modifyLibrary";
    /**
     * Session key for the Boolean disassociate flag, spelled the same way in
     * setDisassociateLibrary, clearDisassociateLibrary and isDisassociateLibrary.
     */
    public static final String DISASSOCIATE_SESSION_KEY = "disassociateLibray";

    /**
     * Values of the "action" request parameter. getSchemaSetWrapper, refreshActionMessage,
     * getPageTitle and getPageDescription compare against these same literals to choose how the
     * library is read and what the page shows.
     */
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_CREATENEWVERSION = "createnewversion";
    public static final String ACTION_VIEW = "view";
    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_UNLOAD = "unload";
    public static final String ACTION_LOAD = "load";
    public static final String ACTION_REVERT = "revert";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_DISASSOCIATE_ENABLED = "disassociateEnabled";
    
    /**
     * Session keys for a removal that has to wait for a new library version. The doRemove methods
     * store a value under one of them before redirecting, and the createnewversion branch of
     * getSchemaSetWrapper consumes and deletes it.
     */
    private static final String KEY_REMOVE_ASSET_TYPE = "REMOVE_ASSET_TYPE";
    private static final String KEY_REMOVE_ASSET_RELATIONSHIP = "REMOVE_ASSET_RELATIONSHIP";
    private static final String KEY_REMOVE_ASSET_ATTRIBUTE = "REMOVE_ASSET_ATTRIBUTE";
    private static final String KEY_REMOVE_ASSET = "REMOVE_ASSET";
    private static final String KEY_REMOVE_CATSCHEMA = "REMOVE_CATSCHEMA";
    
    /**
     * Load-mode codes handed to the wrappers. 0x08 (8) is chosen for the load action and 0x10 (16)
     * for unload. -1 means neither, and every wrapper skips its collision check when the code is
     * below zero.
     */
    private static final int LOAD_DATA_ENABLE = 0x08;
    private static final int LOAD_DATA_DISABLE = 0x10;
    
    /**
     * MessageFormat templates built once, when the class is loaded, from the server base URL. {0}
     * receives an id already turned into a string, or a URL-encoded URI. For example, type id 42
     * gives "...modifyAssetType.faces?atid=42". Passing the raw Integer instead would let
     * MessageFormat insert grouping separators, giving "1,234" for 1234.
     */
    private static final String URL_ASSET_TYPE = RestUtils.getServerBaseURL() + "admin/repository/modifyAssetType.faces?atid={0}";
    private static final String URL_CATEGORY = RestUtils.getServerBaseURL() + "admin/repository/modifyCategory.faces?suri={0}";
    private static final String URL_ASSET_ATTRIBUTE = RestUtils.getServerBaseURL() + "admin/repository/modifyAttribute.faces?auri={0}";
    private static final String URL_ASSET_RELATIONSHIP = RestUtils.getServerBaseURL() + "admin/repository/relationships.faces";
    private static final String URL_ASSET = RestUtils.getServerBaseURL() + "assetDetail/index.faces?guid={0}&v={1}";
    
    /**
     * Display name of the placeholder ConflictLibrary for collisions with objects that exist in
     * the repository but belong to no library. The placeholder is recognised by its null id and
     * version, not by this name.
     */
    private static final String REPOSITORY_CONFLICTS_LIB_NAME = "Repository conflicts";
    
    /**
     * Holds the id, version and display name of a library shown in a conflict list.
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
     * Groups the rows that collide with one other library, or with the repository when id and
     * version are both null. No equals or hashCode is declared, so as a HashMap key it is matched
     * by identity. putConflictingEntry therefore finds an existing key by scanning the keys, not
     * by a map lookup.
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
			// The lists start empty so the count getters work before getRepositoryConflict or
			// getLibraryConflicts fill them. They stay empty for a ConflictLibrary that is never
			// grouped.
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
		
        /**
         * The counts are the sizes of the grouped lists. They are zero until the owning
         * SchemaSetWrapper's conflict getters have sorted the map's rows into this object.
         */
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
     * Display state shared by every library row. It is an inner class, so subclasses can call the
     * enclosing page's getSchemaSetID and getRAMAccess while they refresh. Each subclass's refresh
     * resets modified and colliding and rebuilds collidingLibraries from its source object.
     */
    public abstract class ElementWrapper
    {
        private String image;
        
        private String name;

        /**
         * Import-based wrappers are always built with false. Export-based wrappers receive the
         * export input's isAdded answer for that element.
         */
        private boolean removable;

        /**
         * True when the underlying library entry is marked modified or deleted. The page's
         * isXxxModified checks read this flag to prefix tab labels with "*".
         */
        private boolean modified;
        
        private boolean colliding;
        
        /**
         * Checkbox state. doRemoveSelected removes every row where this is true.
         */
        private boolean selected;
        
        /**
         * Set only by import-based wrappers, from the import's isExists flag. Export-based rows
         * leave it false.
         */
        private boolean exists;
        
        /**
         * One entry per conflicting library, or a single repository placeholder. refresh clears
         * the list before refilling it, so calling refresh again does not duplicate entries.
         */
        private List<LibraryIdentification> collidingLibraries;
        
        /**
         * Target of the row's link. It is null when the element has no repository id or URI to
         * link to.
         */
        private String link;
        
        
		public ElementWrapper() {
            // Allocated here so each subclass's refresh can clear it without a null check.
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
     * Row for an asset type, built either from an import entry of a stored library or from an
     * AssetType of a library being built. The two constructors set exactly one of inTypeImport and
     * inType, and refresh branches on which is set.
     */
    public class AssetTypeWrapper extends ModifyLibrary.ElementWrapper
    {
        /**
         * Repository id of the type. doRemoveSelected, verifyConflictingEntriesRemovalInNewVersion
         * and the available-type filter compare by it.
         */
        private int typeID;
        
        private ImportExportManager.ImportInput.AssetTypeImport inTypeImport;
        
        private AssetType inType;
        
		/**
		 * Import constructor. The load-mode code and the shared conflict map go to refresh, which
		 * adds this row to the map when it collides.
		 */
		public AssetTypeWrapper(ImportExportManager.ImportInput.AssetTypeImport inType, boolean removable,int loadDataFormat,Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap )
        {
            this.inTypeImport = inType;
            setRemovable(removable);
            refresh(loadDataFormat, assetToElementConflictMap);
        }
        /**
         * Export constructor. It passes -1, so no collision check runs and the map is left
         * untouched.
         */
        public AssetTypeWrapper(AssetType inType, boolean removable,Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap )
        {
            this.inType = inType;
            setRemovable(removable);
            refresh(-1, assetToElementConflictMap);
        }        
        
        /**
         * Fills name, id, link and image from whichever source is set. For import rows in a load
         * mode it also records collisions in both this row and the shared map.
         */
        private void refresh(int loadDataFormat, Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap )
        {
            setModified(false);
            setColliding(false);

         	// clear colliding libraries list
        	List<LibraryIdentification> collidingLibraries = getCollidingLibraries();
        	// Clearing here keeps refresh repeatable: a second call rebuilds the list instead of
        	// appending to it.
        	collidingLibraries.clear();
        	
            if (inTypeImport != null) {
                setName(inTypeImport.getName());
                setTypeID(inTypeImport.getExistingId());
                setExists(inTypeImport.isExists());
                // A negative existing id means the type is not yet in the repository, so there is
                // nothing to link to and the link is null.
                setLink(inTypeImport.getExistingId() < 0 ? null : MessageFormat.format(URL_ASSET_TYPE,Integer.toString(inTypeImport.getExistingId())));

                // Collisions are looked at only when a load or unload code (8 or 16) was given.
                // Views and exports pass -1 and skip this block.
                if (loadDataFormat > -1) 
                {
                	if (inTypeImport.isExists()) {
                		Collection<IRepositoryAccess.LibraryAsset> libraries=
                			inTypeImport.getConflictingLibrary();
						// The type exists, but no library claims it. The row is therefore counted
						// under the repository placeholder with null id and version, both in the
						// map and in its own list.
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
	                		// Each library reported as claiming the same type becomes one
	                		// colliding entry, unless it is the library shown on this page.
	                		for (IRepositoryAccess.LibraryAsset conflictingLibrary : libraries) {

	                			// Only the external id is compared, not the version. Another
	                			// version of the current library is therefore not counted as a
	                			// collision either.
	                			if (conflictingLibrary != null 
	                					&& !conflictingLibrary.getExternalId().equals(getSchemaSetID())) {
	                				// only flag the entry as colliding, if it is not contained in the current 
	                				// library.

	                				setColliding(true);
	                				putConflictingEntry( conflictingLibrary,this,assetToElementConflictMap);
	        	            		LibraryIdentification lib=new LibraryIdentification();
	        	            		lib.setId(conflictingLibrary.getExternalId());
	        	            		lib.setVersion(conflictingLibrary.getVersion());
	        	            		// The display name combines library name and version through
	        	            		// the shared "common_asset_version" message pattern.
	        	            		lib.setName(MessageFormat.format(WebMessages.getString("common_asset_version"),conflictingLibrary.getName(),conflictingLibrary.getVersion()));
	        	            		collidingLibraries.add(lib);
	                			}
	                		}
	                	}
                	}
                }
                	
                // Without a library entry the row is treated as unmodified.
                IRepositoryAccess.LibraryEntry libraryEntry = inTypeImport.getLibraryEntry();
                IRepositoryAccess.LibraryEntryModify modifiedType = (libraryEntry == null) ? 
                    IRepositoryAccess.LibraryEntryModify.notModified : libraryEntry.getModifiedType();
                
                // A modified entry gets a "*" name prefix, its own image and the modified flag. A
                // deleted entry gets a different image and the modified flag. Anything else gets
                // the plain type image.
                switch (modifiedType)
                {
                    case modified:
                        // For example, a modified type named "Book" is shown as "*Book". Because
                        // '*' sorts before letters, setTypes places it first.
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
                    	// In unload mode the image shows whether the type will survive. The
                    	// repository is asked for every library entry of this object id. More than
                    	// one entry means another library still holds it, so the plain image is
                    	// kept. For example, this library plus one other gives size 2 and the
                    	// plain image; this library alone gives size 1 and the deleted image.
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
                    	// A type that never existed in the repository is shown as going away when
                    	// the library is unloaded.
                    	setImage(RAMImageRegistry.getImagePath(53));
                    }
                }
            } else {
            	// Export rows come from the live AssetType. They always show the plain image, and
            	// there is no collision or modification state.
            	setName(inType.getName());
                setTypeID(inType.getId());
                setImage(RAMImageRegistry.getImagePath(52));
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
     * Row for a category schema, identified by URI. It follows the same two-source pattern and
     * collision rules as AssetTypeWrapper.
     */
    public class CategorySchemaWrapper extends ModifyLibrary.ElementWrapper
    {
        /**
         * Schema URI. The available-schema filter, doRemoveSelected and the conflict checks
         * compare schemas by it.
         */
        private String uri;
        
        private ImportExportManager.ImportInput.ClassificationSchemaImport inSchema;
        
        private ClassificationSchema_sdo inSchemaSDO;
        
        /**
         * Import constructor; it passes the load code on so collisions can be recorded.
         */
        public CategorySchemaWrapper(ImportExportManager.ImportInput.ClassificationSchemaImport inSchema, boolean removable, int loadDataFormat, Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap)
        {
            this.inSchema = inSchema;
            setRemovable(removable);
            refresh(loadDataFormat, assetToElementConflictMap);
        }
      
        /**
         * Export constructor; -1 skips collision handling.
         */
        public CategorySchemaWrapper(ClassificationSchema_sdo inSchemaSDO, boolean removable,Map<ConflictLibrary,List<ElementWrapper>> assetToElementConflictMap)
        {
            this.inSchemaSDO = inSchemaSDO;
            setRemovable(removable);
            refresh(-1, assetToElementConflictMap);
        }
        /**
         * Same sequence as the asset type refresh: reset flags, fill identity and link, record
         * collisions in a load mode, choose the image by modification state, then override the
         * image in unload mode.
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
                	// The URI is URL-encoded as UTF-8 before it goes into the link. For example,
                	// "a b#c" becomes "a+b%23c". Every Java platform supports UTF-8, so the catch
                	// cannot fire in practice; if it did, the link would keep its earlier value.
                	setLink(inSchema.getExistingURI() == null ? null : MessageFormat.format(URL_CATEGORY,URLEncoder.encode(inSchema.getExistingURI(),"UTF-8")));
                } catch (UnsupportedEncodingException e) {
                	//never
                }
                
                // A non-negative load code enables the collision check; views and exports pass -1.
                if (loadAction > -1) {

                	if (inSchema.isExists()) {
                		Collection<IRepositoryAccess.LibraryAsset> libraries=
                			inSchema.getConflictingLibrary();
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
                // Defaults to notModified when the import has no library entry.
                IRepositoryAccess.LibraryEntryModify modifiedType = IRepositoryAccess.LibraryEntryModify.notModified;
                if (inSchema.getLibraryEntry() != null) {
                	modifiedType = inSchema.getLibraryEntry().getModifiedType();
                }
                // Each modification state maps to its own schema image, and only the modified
                // state adds the "*" prefix.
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
                    	// Unload mode: more than one library entry for this schema's object id
                    	// means another library keeps it, so the plain image stays.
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
            	// Export rows use the SDO's own URI and the plain schema image, with no collision
            	// or modification state.
            	setName(inSchemaSDO.getName());
                setUri(inSchemaSDO.getURI());
                setImage(RAMImageRegistry.getImagePath(55));
                
                try {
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
    

	/**
	 * Row for a global attribute, identified by URI string. Unlike the type and schema wrappers,
	 * its collision test combines the load code and the exists flag in one condition and checks
	 * the library list before falling back to the placeholder.
	 */
	public class AssetAttributeWrapper extends ElementWrapper {
		private com.ibm.ram.repository.core.ImportExportManager.ImportInput.AttributeImport inAttribute;
		private Attribute inAttributeSDO;
		/**
		 * Attribute URI. In a load mode it is replaced by the library entry's object id, so later
		 * matches against export attributes use the repository's id string.
		 */
		private String uri;

		/**
		 * Import constructor.
		 */
		public AssetAttributeWrapper(com.ibm.ram.repository.core.ImportExportManager.ImportInput.AttributeImport inAttribute, boolean removable, int loadAction, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inAttribute = inAttribute;
			setRemovable(removable);
			refresh(loadAction, assetToElementConflictMap);
		}

		/**
		 * Export constructor; -1 skips collisions.
		 */
		public AssetAttributeWrapper(Attribute attr, boolean removable, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inAttributeSDO = attr;
			setRemovable(removable);
			refresh(-1, assetToElementConflictMap);
		}

		/**
		 * Rebuilds the row from the import entry or the Attribute. Collisions are recorded only in
		 * a load mode and only for attributes that already exist.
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
					// No link is produced when the existing URI is null. Otherwise the link holds
					// the URL-encoded URI.
					setLink((inAttribute.getExistingURI() == null) ? null : (
							 MessageFormat
							.format(URL_ASSET_ATTRIBUTE, URLEncoder.encode(inAttribute.getExistingURI(), "UTF-8"))));
				} catch (UnsupportedEncodingException e) {

				}
				// The entry is cast to LibraryStringEntry before any null check; a null entry
				// simply stays null.
				LibraryStringEntry libraryEntry = (LibraryStringEntry) inAttribute.getLibraryEntry();
				// Both a load code and an existing attribute are needed before collisions are
				// considered.
				if (loadAction > -1 && inAttribute.isExists()) {
					if (libraryEntry != null) {
						// Uses the entry's object id in place of the import's existing URI so the
						// identifier matches what the repository stores for this library.
						this.setUri(libraryEntry.getObjId());
					}
					Collection<LibraryAsset> libraries = inAttribute.getConflictingLibrary();
					// Libraries present: each other library becomes a collision. No libraries: the
					// attribute conflicts with the repository itself and goes under the
					// placeholder.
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
						// Same text as REPOSITORY_CONFLICTS_LIB_NAME. The placeholder is still
						// identified by its null id and version.
						repoLib.setName("Repository conflicts");
						repoLib.setId(null);
						repoLib.setVersion(null);
						setColliding(true);
						collidingLibraries.add(repoLib);
					}
				}
				// A missing library entry counts as unmodified.
				LibraryEntryModify modifiedType = (libraryEntry == null) ? LibraryEntryModify.notModified : libraryEntry
						.getModifiedType();
				// Chooses the image and modified flag from the entry's state, and prefixes "*" to
				// the name for modified entries.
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
				// 16 is the unload code, the same value as LOAD_DATA_DISABLE.
				if (16 == loadAction) {
					if (inAttribute.isExists()) {
						// Counts library entries for this attribute's object id. More than one
						// means another library still holds it.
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
				// Export rows take URI, name and plain image straight from the Attribute.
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
	 * Row for one asset version, named "name version" through the shared message pattern. Its
	 * unload-mode check has to look up the asset's database id first, because library entries for
	 * assets are keyed by an integer.
	 */
	public class AssetWrapper extends ElementWrapper {
		private com.ibm.ram.repository.core.ImportExportManager.ImportInput.AssetImport inAssetImport;
		private IAssetInformation inAssetExport;
		/**
		 * External asset id. Together with version it identifies the asset in removal and conflict
		 * checks.
		 */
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

		/**
		 * Formats name and version through "common_asset_version". It has a different parameter
		 * list from ElementWrapper's getName, so it does not override it.
		 */
		private String getName(String name, String version) {
			return MessageFormat.format(WebMessages.getString("common_asset_version"), new Object[] { name, version });
		}

		/**
		 * Same reset, identity, collision and image steps as the other wrappers, adapted to assets
		 * identified by external id and version.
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
					// A link is produced only when both external id and version are known, each
					// URL-encoded as UTF-8.
					setLink((inAssetImport.getExternalID() == null) || (inAssetImport.getVersion() == null) ? null : (
							 MessageFormat.format(URL_ASSET, URLEncoder.encode(inAssetImport.getExternalID(), "UTF-8"),
									URLEncoder.encode(inAssetImport.getVersion(), "UTF-8"))));
				} catch (UnsupportedEncodingException e) {

				}
				// Collisions are checked only in a load mode and only for assets that already
				// exist.
				if (loadAction > -1 && inAssetImport.isExists()) {
					Collection<LibraryAsset> libraries = inAssetImport.getConflictingLibrary();
					// Each other library claiming the asset is recorded. With none, the asset
					// conflicts with the repository placeholder.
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
				// No library entry means the asset is treated as unmodified.
				LibraryEntry libraryEntry = inAssetImport.getLibraryEntry();
				LibraryEntryModify modifiedType = (libraryEntry == null) ? LibraryEntryModify.notModified : libraryEntry
						.getModifiedType();
				switch (modifiedType) {
					case modified: {
						// Modified assets get "*" in front of the formatted "name version" display
						// name.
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
				// Unload mode for assets: the asset is looked up by external id and version to get
				// its database id, and that id is used to count the library entries holding it.
				if (16 == loadAction) {
					if (inAssetImport.isExists()) {
						RAMDataRoot root = null;
						// Lookup failures are only logged. root stays null, the entry count is
						// never fetched, and the row falls through to the deleted image.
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
							// The first asset of the returned data root is taken as the one asked
							// for.
							assetSDO = root.getAssets().get(0);
						}
						Collection<LibraryIntegerEntry> collection = null;
						if (assetSDO != null) {
							collection = getRAMAccess().getLibraryEntry(LibraryEntryType.asset, assetSDO.getId());
						}
						// More than one library entry means the asset stays after the unload, so
						// the plain image is kept.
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
				// Export rows take id, version and name from the asset information and always show
				// the plain asset image.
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
	 * Row for a relationship type, keyed by its name. Its link always points to the relationships
	 * page, whichever source it came from.
	 */
	public class RelationshipWrapper extends ElementWrapper {
		/**
		 * Reverse name of the relationship, copied from the source on each refresh.
		 */
		private String reverseType;
		private AssetRelationshipImport inRelation;
		private AssetRelationType inRelationSDO;

		/**
		 * Import constructor.
		 */
		public RelationshipWrapper(AssetRelationshipImport inRelation, boolean removable, int loadAction,
				Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inRelation = inRelation;
			setRemovable(removable);
			refresh(loadAction, assetToElementConflictMap);
		}

		/**
		 * Export constructor; -1 skips collision handling.
		 */
		public RelationshipWrapper(AssetRelationType rel, boolean removable,
				Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap) {
			super();
			this.inRelationSDO = rel;
			setRemovable(removable);
			refresh(-1, assetToElementConflictMap);
		}

		/**
		 * Sets the fixed relationships link, then follows the same reset, collision and image
		 * steps as the other wrappers.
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
				// Collision bookkeeping runs only in a load mode and only for relationships that
				// already exist.
				if (loadAction > -1 && inRelation.isExists()) {
					Collection<LibraryAsset> libraries = inRelation.getConflictingLibrary();
					// With conflicting libraries, each one other than this page's library is
					// recorded. Otherwise the repository placeholder is used.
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
				// Relationships without a library entry are treated as unmodified.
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
				// Unload mode: the relationship keeps the plain image only when more than one
				// library entry refers to its object id.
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
				// Export rows: name, reverse name and plain image only.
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

    // Wraps a library being imported into or exported from the repository, together with its
    // elements and the conflicts found for them.
    public class SchemaSetWrapper {
        /**
         * Library metadata shown and edited on the page. For export-based wrappers, refresh keeps
         * values already set here, so user edits survive a refresh.
         */
        private String name;
        private String id;
        private String version;

        private String description;

        /**
         * Whether the library collides with anything. Import-based refresh sets it from the
         * elements, and export-based refresh always clears it.
         */
        private boolean colliding;
        /**
         * Normally one of the two inputs is set: import for a stored library, export for one being
         * built or versioned. Action methods test which is non-null to choose their path. The
         * id/version constructor sets neither.
         */
        private ImportExportManager.ImportInput importLibrary = null;
        private ImportExportManager.ExportInput exportLibrary = null;
        /**
         * The element arrays start empty, not null, so counts, tab labels and sorting work even
         * when refresh adds nothing.
         */
        private AssetTypeWrapper[] types = new AssetTypeWrapper[0];
        private CategorySchemaWrapper[] categorySchemas = new CategorySchemaWrapper[0];
        private AssetAttributeWrapper[] attributes = new AssetAttributeWrapper[0];
        private RelationshipWrapper[] relationships = new RelationshipWrapper[0];
        private AssetWrapper[] assets = new AssetWrapper[0];
        private boolean loaded = false;
        private boolean modified = false;
        /**
         * Load code passed to every element wrapper: 8 for load, 16 for unload, -1 otherwise.
         */
        private int loadDataFormat = -1;

        /**
         * Maps each conflicting library to its colliding rows. refresh replaces it, so the
         * conflict lists built from it always reflect the latest rebuild.
         */
        private Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap = new HashMap<ConflictLibrary, List<ElementWrapper>>();

        /*
         * Convenience structures to make it easy to show things on the page
         */
        private List<ConflictLibrary> libraryConflictsList;
        /**
         * Cached results of the conflict getters. refresh resets them to null so they are rebuilt
         * from the new map.
         */
        private ConflictLibrary repositoryConflict;
        private List<ConflictLibrary> allConflictsList;

        /**
         * Used when a library exists but its import input could not be read. refresh finds neither
         * input set, so only id, version and description are shown and the element arrays stay
         * empty.
         */
        public SchemaSetWrapper(String id, String version, String description, boolean loaded, boolean modified,
                int loadDataFormat) {
            this.id = id;
            this.version = version;
            this.loadDataFormat = loadDataFormat;
            this.description = description;
            this.setModified(modified);
            this.setLoaded(loaded);

            refresh();
        }

        /**
         * Wraps a stored library. refresh reads its elements and collisions again through the
         * page's LibraryManager.
         */
        public SchemaSetWrapper(ImportExportManager.ImportInput set, boolean loaded, boolean modified, int loadDataFormat) {
            this.importLibrary = set;
            this.loadDataFormat = loadDataFormat;
            this.setModified(modified);
            this.setLoaded(loaded);
            refresh();
        }

        /**
         * Wraps a library under construction or a new version. No load code is set, so
         * loadDataFormat keeps -1 and no collisions are computed.
         */
        public SchemaSetWrapper(ImportExportManager.ExportInput set, boolean loaded, boolean modified) {
            this.exportLibrary = set;
            this.setModified(modified);
            this.setLoaded(loaded);
            refresh();
        }

        /**
         * For example, name "Lib" and version "1.0" are passed to "common_asset_version" as its
         * two arguments.
         */
        public String getLibraryTitle() {
            return MessageFormat.format(WebMessages.getString("common_asset_version"), getName(), getVersion());
        }

        /**
         * Rebuilds every row from the current input. It resets the conflict map and the cached
         * conflict lists first, so groups from an earlier refresh are not mixed in.
         */
        private void refresh() {
            assetToElementConflictMap = new HashMap<ConflictLibrary, List<ElementWrapper>>();

            libraryConflictsList = null;
            repositoryConflict = null;
            allConflictsList = null;

            // Handling when this wrapper wraps a library that we are considering importing into the
            // repo
            if (importLibrary != null) {
            	// Sets the enclosing page's rows per page: 10 for stored libraries, -1 for
            	// libraries being built.
            	setRowsPerPage(10);
                setId(importLibrary.getExternalId());
                setName(importLibrary.getName());
                setDescription(importLibrary.getShortDescription());
                setVersion(importLibrary.getVersion());
                boolean libraryColliding = false;
                // Starts from the library's own conflict flag. It is overwritten once all element
                // rows are built, unless an exception stops the rebuild first.
                setColliding(importLibrary.isConflicting());

                try {
                    // Fetches a fresh import input by id and version instead of reusing
                    // importLibrary. If this fails, only an error message is added and the element
                    // arrays keep their previous contents.
                    ImportExportManager.ImportInput input = manager.getImportInput(importLibrary.getExternalId(), importLibrary
                            .getVersion());

                    ImportExportManager.ImportInput.AssetTypeImport[] inTypes = input.getTypes();

                    // Asset types
                    if (inTypes != null && inTypes.length > 0) {
                        List<AssetTypeWrapper> assetTypeWrappers = new ArrayList<AssetTypeWrapper>();
                        for (int atc = 0; atc < inTypes.length; atc++) {
                            ImportExportManager.ImportInput.AssetTypeImport inType = inTypes[atc];
                            AssetTypeWrapper assetTypeWrapper = new AssetTypeWrapper(inType, false, loadDataFormat,
                                    assetToElementConflictMap);
                            // In load mode (8) any element at all marks the library colliding.
                            // Otherwise only a colliding row does. For example, loading a library
                            // with one non-colliding type still yields colliding = true.
                            libraryColliding = libraryColliding || 8 == loadDataFormat
                                    || assetTypeWrapper.isColliding();
                            assetTypeWrappers.add(assetTypeWrapper);
                        }
                        // setTypes sorts the array by name as it stores it.
                        setTypes(assetTypeWrappers.toArray(new AssetTypeWrapper[assetTypeWrappers.size()]));
                    }

                    // Relations
                    ImportExportManager.ImportInput.AssetRelationshipImport[] inRelationTypes = input.getRelations();
                    if (inRelationTypes != null && inRelationTypes.length > 0) {
                        List<RelationshipWrapper> assetRelationWrappers = new ArrayList<RelationshipWrapper>();
                        for (int atc = 0; atc < inRelationTypes.length; atc++) {
                            ImportExportManager.ImportInput.AssetRelationshipImport inRelation = inRelationTypes[atc];
                            RelationshipWrapper relationshipWrapper = new RelationshipWrapper(inRelation, false,
                                    loadDataFormat, assetToElementConflictMap);
                            libraryColliding = libraryColliding || 8 == loadDataFormat
                                    || relationshipWrapper.isColliding();
                            assetRelationWrappers.add(relationshipWrapper);
                        }

                        // Stored through the setter, which sorts by name.
                        setRelationships(assetRelationWrappers.toArray(new RelationshipWrapper[assetRelationWrappers
                                .size()]));
                    }

                    // Categorization / Classification Schemas
                    ImportExportManager.ImportInput.ClassificationSchemaImport[] inClassifSchemas = input.getClassifications();
                    if (inClassifSchemas != null && inClassifSchemas.length > 0) {
                        List<CategorySchemaWrapper> categorySchemaWrappers = new ArrayList<CategorySchemaWrapper>();
                        for (int atc = 0; atc < inClassifSchemas.length; atc++) {
                            ImportExportManager.ImportInput.ClassificationSchemaImport inSchema = inClassifSchemas[atc];
                            CategorySchemaWrapper categorySchemaWrapper = new CategorySchemaWrapper(inSchema, false,
                                    loadDataFormat, assetToElementConflictMap);
                            libraryColliding = libraryColliding
                                    || 8 == loadDataFormat
                                    || categorySchemaWrapper.isColliding();
                            categorySchemaWrappers.add(categorySchemaWrapper);
                        }
                        // Sorted by name through setCategorySchemas.
                        setCategorySchemas(categorySchemaWrappers
                                .toArray(new CategorySchemaWrapper[categorySchemaWrappers.size()]));
                    }

                    // Attributes
                    ImportExportManager.ImportInput.AttributeImport[] inAttributes = input.getAttributes();
                    if (inAttributes != null && inAttributes.length > 0) {
                        List<AssetAttributeWrapper> attributeWrappers = new ArrayList<AssetAttributeWrapper>();
                        for (int atc = 0; atc < inAttributes.length; atc++) {
                            ImportExportManager.ImportInput.AttributeImport inAttribute = inAttributes[atc];
                            AssetAttributeWrapper assetAttributeWrapper = new AssetAttributeWrapper(inAttribute, false,
                                    loadDataFormat, assetToElementConflictMap);
                            libraryColliding = libraryColliding || 8 == loadDataFormat
                                    || assetAttributeWrapper.isColliding();
                            attributeWrappers.add(assetAttributeWrapper);
                        }
                        // Sorted by name through setAttributes.
                        setAttributes(attributeWrappers.toArray(new AssetAttributeWrapper[attributeWrappers.size()]));
                    }

                    // Finally Assets
                    ImportExportManager.ImportInput.AssetImport[] inAssetss = input.getAssets();
                    if (inAssetss != null && inAssetss.length > 0) {
                        List<AssetWrapper> assetWrappers = new ArrayList<AssetWrapper>();

                        for (int atc = 0; atc < inAssetss.length; atc++) {
                            ImportExportManager.ImportInput.AssetImport inAsset = inAssetss[atc];
                            // Communities are opaque and will not get imported
                            if (inAsset.getManagementStyle() != 3) {
                                AssetWrapper assetWrapper = new AssetWrapper(inAsset, false, loadDataFormat,
                                        assetToElementConflictMap);
                                libraryColliding = libraryColliding
                                        || 8 == loadDataFormat
                                        || assetWrapper.isColliding();
                                assetWrappers.add(assetWrapper);
                            }
                        }
                        setAssets(assetWrappers.toArray(new AssetWrapper[assetWrappers.size()]));
                    }

                    // Written only when every element read succeeded; on an exception the earlier
                    // value from importLibrary remains.
                    setColliding(libraryColliding);
                } catch (ImportModelException e) {
                    // Model errors may hold several lines, which are turned into "<br>" breaks so
                    // the message keeps its line structure on the page.
                    getFacesContext().addMessage(
                            "modifyLibraryFragment:topForm",
                            new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                    convertLineDelimitersToHTML(e.getLocalizedMessage()), null));
                } catch (IRepositoryAccess.AssetNotFoundException ex) {
                    getFacesContext().addMessage(
                            "modifyLibraryFragment:topForm",
                            new FacesMessage(FacesMessage.SEVERITY_ERROR, ex.getMessage(), null));
                } catch (IOException ex) {
                    getFacesContext().addMessage(
                            "modifyLibraryFragment:topForm",
                            new FacesMessage(FacesMessage.SEVERITY_ERROR, ex.getMessage(), null));
                }

            }
            // Handling when this wrapper wraps a library that we are considering overwriting
            // in the repo
            else if (exportLibrary != null) {
            	// Libraries being built are shown with rows per page -1.
            	setRowsPerPage(-1);
                // Each field is copied from the export input only while still null. Values typed
                // on the page are therefore not overwritten by later refreshes.
                if (getId() == null)
                    setId(exportLibrary.getExternalId());
                if (getName() == null)
                    setName(exportLibrary.getName());
                if (getDescription() == null)
                    setDescription(exportLibrary.getShortDescription());
                if (getVersion() == null)
                    setVersion(exportLibrary.getVersion());
                // Libraries under construction are never shown as colliding.
                setColliding(false);

                AssetTypeWrapper[] newTypes = new AssetTypeWrapper[0];
                Collection assetTypesList = exportLibrary.getAssetTypes();
                if (assetTypesList != null) {
                    // The array is sized to the collection, and c fills it in the collection's
                    // iteration order before setTypes sorts it.
                    newTypes = new AssetTypeWrapper[assetTypesList.size()];
                    int c = 0;
                    Iterator itr = assetTypesList.iterator();
                    while (itr.hasNext()) {
                        AssetType type = (AssetType) itr.next();
                        // A type is removable only if the export input reports it as explicitly
                        // added.
                        newTypes[c++] = new AssetTypeWrapper(type, exportLibrary.isAddedAssetType(type.getId()),
                                assetToElementConflictMap);
                    }
                }
                setTypes(newTypes);

                CategorySchemaWrapper[] newCategories = new CategorySchemaWrapper[0];
                Collection categoriesList = exportLibrary.getCategories();
                if (categoriesList != null) {
                    newCategories = new CategorySchemaWrapper[categoriesList.size()];
                    int c = 0;

                    Iterator itr = categoriesList.iterator();
                    while (itr.hasNext()) {
                        ClassificationSchema_sdo type = (ClassificationSchema_sdo) itr.next();
                        // Removable only if the export input reports the schema's URI as added.
                        newCategories[c++] = new CategorySchemaWrapper(type, exportLibrary.isAddedCategory(type
                                .getURI()), assetToElementConflictMap);
                    }
                }
                setCategorySchemas(newCategories);

                AssetAttributeWrapper[] newAttributes = new AssetAttributeWrapper[0];
                Collection attributesCollection = exportLibrary.getGlobalAttributes();
                if (attributesCollection != null) {
                    newAttributes = new AssetAttributeWrapper[attributesCollection.size()];
                    int c = 0;

                    Iterator itr = attributesCollection.iterator();
                    while (itr.hasNext()) {
                        Attribute attr = (Attribute) itr.next();
                        // Removability comes from isAddedGlobalAttribute for the attribute's URI
                        // string.
                        newAttributes[c++] = new AssetAttributeWrapper(attr, exportLibrary.isAddedGlobalAttribute(attr
                                .getUriString()), assetToElementConflictMap);
                    }
                }
                setAttributes(newAttributes);

                RelationshipWrapper[] newRelationships = new RelationshipWrapper[0];
                Collection relationships = exportLibrary.getAssetRelationships();
                if (relationships != null) {
                    // Only relationships that have both a name and a reverse name are included
                    List<RelationshipWrapper> newRelationshipList = new ArrayList<RelationshipWrapper>();
                    // A list is used here because filtering means the number of rows is not known
                    // in advance.
                    Iterator itr = relationships.iterator();
                    while (itr.hasNext()) {
                        AssetRelationType rel = (AssetRelationType) itr.next();

                        if (rel.getName() != null && rel.getReverseName() != null) {
                            // Removability is decided by the relationship's name.
                            newRelationshipList.add(new RelationshipWrapper(rel, exportLibrary
                                    .isAddedAssetRelationship(rel.getName()), assetToElementConflictMap));
                        }
                    }
                    newRelationships = newRelationshipList.toArray(new RelationshipWrapper[newRelationshipList.size()]);
                }

                setRelationships(newRelationships);

                AssetWrapper[] assets = new AssetWrapper[0];
                Collection inAssetss = exportLibrary.getIAssetInformations();
                List<AssetWrapper> assetWrappers = new ArrayList<AssetWrapper>();

                if (inAssetss != null && inAssetss.size() > 0) {
                    IAssetInformation[] inAssets = new IAssetInformation[0];
                    inAssets = (IAssetInformation[]) inAssetss.toArray(new IAssetInformation[inAssetss.size()]);

                    for (int atc = 0; atc < inAssets.length; atc++) {
                        IAssetInformation inRelation = inAssets[atc];
                        // Communities are opaque and will not get imported
                        if (!ManagementStyle.COMMUNITY_LITERAL.equals(inRelation.getManagementStyle())
                                && !ManagementStyle.COMMUNITY_RESOURCE_LITERAL
                                        .equals(inRelation.getManagementStyle())) {
                            // isAddedAsset decides whether the user may remove this asset from the
                            // library.
                            assetWrappers.add(new AssetWrapper(inRelation, exportLibrary.isAddedAsset(inRelation),
                                    assetToElementConflictMap));
                        }
                    }
                    assets = assetWrappers.toArray(new AssetWrapper[assetWrappers.size()]);
                }
                // An empty or null asset collection leaves an empty array, not null.
                setAssets(assets);
            }
        }

        /**
         * Finds the placeholder key (null id and null version) and sorts its rows into the
         * per-kind lists once. It returns null when the repository has no collisions.
         */
        public ConflictLibrary getRepositoryConflict()
        {
            // The non-null cache stops the rows from being appended a second time. After refresh
            // the map holds fresh ConflictLibrary objects, so they are filled again exactly once.
            if (repositoryConflict == null && assetToElementConflictMap != null && assetToElementConflictMap.size() > 0)
            {
                for (ConflictLibrary entry : assetToElementConflictMap.keySet())
                {
                    // putConflictingEntry reuses one placeholder key, so at most one entry matches
                    // here.
                    if (entry.getId() == null && entry.getVersion() == null)
                    {
                        repositoryConflict = entry;
                        for (ElementWrapper element : assetToElementConflictMap.get(entry))
                        {
                            // Sort by type of element so we have easy counts of the affected
                            // elements
                            if (element instanceof AssetTypeWrapper)
                            {
                                AssetTypeWrapper type = (AssetTypeWrapper) element;
                                entry.getTypes().add(type);
                            }
                            else if (element instanceof AssetAttributeWrapper)
                            {
                                AssetAttributeWrapper attribute = (AssetAttributeWrapper) element;
                                entry.getAttributes().add(attribute);

                            }
                            else if (element instanceof CategorySchemaWrapper)
                            {
                                CategorySchemaWrapper schema = (CategorySchemaWrapper) element;
                                entry.getCategories().add(schema);

                            }
                            else if (element instanceof RelationshipWrapper)
                            {
                                RelationshipWrapper relationship = (RelationshipWrapper) element;
                                entry.getRelationships().add(relationship);

                            }
                            else if (element instanceof AssetWrapper)
                            {
                                AssetWrapper asset = (AssetWrapper) element;
                                entry.getAssets().add(asset);

                            }
                        }

                    }
                }
            }

            return repositoryConflict;
        }

        // Collects, for every conflicting library other than the repository itself, the
        // conflicting elements sorted by element type.
        public List<ConflictLibrary> getLibraryConflicts() {
            // Built once per refresh for the same reason as the repository entry. It returns null,
            // not an empty list, when the map has no entries at all.
            if (libraryConflictsList == null && assetToElementConflictMap != null
                    && assetToElementConflictMap.size() > 0) {
                libraryConflictsList = new ArrayList<ConflictLibrary>();
                for (ConflictLibrary entry : assetToElementConflictMap.keySet()) {
                    // Any key with an id or a version is a real library. Only the placeholder has
                    // both null.
                    if (entry.getId() != null || entry.getVersion() != null) {
                        for (ElementWrapper element : assetToElementConflictMap.get(entry)) {
                            if (element instanceof AssetTypeWrapper) {
                                AssetTypeWrapper type = (AssetTypeWrapper) element;
                                entry.getTypes().add(type);
                            } else if (element instanceof AssetAttributeWrapper) {
                                AssetAttributeWrapper attribute = (AssetAttributeWrapper) element;
                                entry.getAttributes().add(attribute);

                            } else if (element instanceof CategorySchemaWrapper) {
                                CategorySchemaWrapper schema = (CategorySchemaWrapper) element;
                                entry.getCategories().add(schema);

                            } else if (element instanceof RelationshipWrapper) {
                                RelationshipWrapper relationship = (RelationshipWrapper) element;
                                entry.getRelationships().add(relationship);

                            } else if (element instanceof AssetWrapper) {
                                AssetWrapper asset = (AssetWrapper) element;
                                entry.getAssets().add(asset);

                            }
                        }
                        // The order follows HashMap key iteration, so libraries are not listed in
                        // any fixed order.
                        libraryConflictsList.add(entry);
                    }
                }

            }

            return libraryConflictsList;
        }

        /**
         * Combines the repository placeholder, if any, with the library conflicts. The placeholder
         * always comes first, and the result is an empty list when nothing collides.
         */
        public List<ConflictLibrary> getAllConflicts() {
            if (allConflictsList == null) {
                ConflictLibrary repoConflict = getRepositoryConflict();
                List<ConflictLibrary> libraryConflicts = getLibraryConflicts();

                allConflictsList = new ArrayList<ConflictLibrary>();

                if (repoConflict != null)
                    allConflictsList.add(repoConflict);

                if (libraryConflicts != null && libraryConflicts.size() > 0)
                    allConflictsList.addAll(libraryConflicts);
            }

            return allConflictsList;
        }

        public AssetTypeWrapper[] getTypes() {
            return types;
        }

        /**
         * Sorts by String.compareTo, which is case-sensitive and needs non-null names. For
         * example, "Zeta" sorts before "alpha", and a modified "*Book" sorts before both because
         * '*' comes before letters.
         */
        public void setTypes(AssetTypeWrapper[] types) {
            this.types = types;
            if (this.types != null) {
                Arrays.sort(this.types, new Comparator<AssetTypeWrapper>() {

                    @Override
                    public int compare(AssetTypeWrapper o1, AssetTypeWrapper o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        }

        public CategorySchemaWrapper[] getCategorySchemas() {
            return categorySchemas;
        }

        /**
         * Same case-sensitive name sort as the other setters. Names must not be null.
         */
        public void setCategorySchemas(CategorySchemaWrapper[] categorySchemas) {
            this.categorySchemas = categorySchemas;
            if (this.categorySchemas != null) {
                Arrays.sort(this.categorySchemas, new Comparator<CategorySchemaWrapper>() {

                    @Override
                    public int compare(CategorySchemaWrapper o1, CategorySchemaWrapper o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        }

        public AssetAttributeWrapper[] getAttributes() {
            return attributes;
        }

        /**
         * Sorted by display name, so a modified "*" row comes before unmodified ones.
         */
        public void setAttributes(AssetAttributeWrapper[] attributes) {
            this.attributes = attributes;
            if (this.attributes != null) {
                Arrays.sort(this.attributes, new Comparator<AssetAttributeWrapper>() {

                    @Override
                    public int compare(AssetAttributeWrapper o1, AssetAttributeWrapper o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        }

        public RelationshipWrapper[] getRelationships() {
            return relationships;
        }

        /**
         * Sorts by relationship name with String.compareTo.
         */
        public void setRelationships(RelationshipWrapper[] relationships) {
            this.relationships = relationships;
            if (this.relationships != null) {
                Arrays.sort(this.relationships, new Comparator<RelationshipWrapper>() {

                    @Override
                    public int compare(RelationshipWrapper o1, RelationshipWrapper o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public boolean isModified() {
            return modified;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }

        public AssetWrapper[] getAssets() {

            return assets;
        }

        /**
         * Sorts by the formatted "name version" display name, case-sensitively.
         */
        public void setAssets(AssetWrapper[] assets) {
            this.assets = assets;
            if (this.assets != null) {
                Arrays.sort(this.assets, new Comparator<AssetWrapper>() {

                    @Override
                    public int compare(AssetWrapper o1, AssetWrapper o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }

        }

        public boolean isColliding() {
            return colliding;
        }

        public void setColliding(boolean colliding) {
            this.colliding = colliding;
        }

        /**
         * The count getters return zero for a null array, so the summary messages never fail on a
         * missing element kind.
         */
        public int getTypesCount() {
            return types == null ? 0 : types.length;
        }

        public int getCategorySchemasCount() {
            return categorySchemas == null ? 0 : categorySchemas.length;
        }

        public int getAttributesCount() {
            return attributes == null ? 0 : attributes.length;
        }

        public int getRelationshipsCount() {
            return relationships == null ? 0 : relationships.length;
        }

        public int getAssetsCount() {
            return assets == null ? 0 : assets.length;
        }

        /**
         * Choice patterns pick the noun form: 0 gives the plural, 1 the singular, and 2 or more
         * the plural. For example, 1 type gives "1 asset type" and 5 assets give "5 assets". The
         * {0} number is formatted by the locale, so 1234 appears as "1,234".
         */
        public String[] getLoadSummaryMessages() {
            return new String[] {
                    MessageFormat.format("{0} asset {0, choice, 0#types|1#type|2#types}", getTypesCount()),
                    MessageFormat.format("{0} category {0, choice, 0#schemas|1#schema|2#schemas}",
                            getCategorySchemasCount()),
                    MessageFormat.format("{0} asset {0, choice, 0#attributes|1#attribute|2#attributes}",
                            getAttributesCount()),
                    MessageFormat.format("{0} relationship {0, choice, 0#types|1#type|2#types}",
                            getRelationshipsCount()),
                    MessageFormat.format("{0} {0, choice, 0#assets|1#asset|2#assets}", getAssetsCount()) };
        }

    }

    // A selectable row in one of the "available" tables
    /**
     * Describes an element that is available to be selected on the page, with a name and an image.
     */
    public class AvailableElementWrapper {
        private boolean selected;
        private String name;
        private String image;

        /**
         * Get the selection state for this wrapper.
         * 
         * @return boolean indicating whether this element has been selected
         */
        public boolean isSelected() {
            return selected;
        }

        /**
         * Set whether this element is selected or not.
         * 
         * @param selected
         *            indicating whether this element has been selected
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Get the name to be displayed on the page for this available element.
         * 
         * @return the display name
         */
        public String getName() {
            return name;
        }

        /**
         * Set the name to be displayed on the page for this available element.
         * 
         * @param name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Return the image for this element to be displayed on the page next to the name.
         * 
         * @return the image to be displayed.
         */
        public String getImage() {
            return image;
        }

        /**
         * Set the image for this element to be displayed on the page next to the name.
         * 
         * @param image
         */
        public void setImage(String image) {
            this.image = image;
        }
    }
		
	/**
	 * Row in the available-types table for a type not yet in the library. doAddSelectedAssetTypes
	 * uses its numeric id.
	 */
	public class AvailableAssetTypeWrapper extends AvailableElementWrapper {
		private String uri;
		private int id;
		
		/**
		 * Rows start unselected; the page's checkbox sets the selection before the add action
		 * runs.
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

	} // end of AvailableAssetTypeWrapper
	
	/**
	 * Row for a category schema that can be added. doAddSelectedCategorySchemas passes its URI to
	 * the export input.
	 */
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
	
	/**
	 * Row for an attribute that can be added. The add action passes its URI string to the export
	 * input.
	 */
	public class AvailableAttributeWrapper extends AvailableElementWrapper {
		private String uri;
		
		public AvailableAttributeWrapper(Attribute attr) {
			super();
			setName(attr.getName());
			setImage(RAMImageRegistry.getImagePath(47));
			// default value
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
	
	/**
	 * Row for a relationship type that can be added. getName and setName are overridden to use
	 * this class's own field, so the name field inherited from AvailableElementWrapper stays null.
	 */
	public class AvailableRelationshipWrapper extends AvailableElementWrapper {
		private String name;
		
		public AvailableRelationshipWrapper(AssetRelationType rel) {
			super();
			// setName is overridden, so both calls write this class's field. The add action reads
			// the name back through getName.
			setName(rel.getName());
			setImage(RAMImageRegistry.getImagePath(46));
			// default value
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

	// The library manager responsible for managing all of the schema sets and their related artifacts
	// access to existing schemas
	private LibraryManager manager = new LibraryManager(getRAMUser());

	// The current action to take (e.g. - "load")
	private String action;
	
	// Base the library ID and version values can be encoded with "-1" if no
	// library is actually available (e.g. - we are creating a library and the user
	// has not yet entered a name) 
	private String schemaSetID;
	/**
	 * Read from the "v" request context on first use and cached for this page object.
	 */
	private String schemaSetVersion;
	
	// The currently selected tab (e.g. - "assettypes")
	private String tabID;
		
	// A container for the editable metadata of the managed library - manages validation
	// and the in-progress changes to the managed library for a particular HTTP session
	// the schema set that's currently being edited
	private SchemaSetWrapper wrapper = null;
    
    // Current selected asset type (in available table) 
    private AssetType selectedCreateAssetType;
    // Current selected category schema (in available table) 
    private ClassificationSchema_sdo selectedCreateCategorySchema;
    // Current selected asset relation type (in available table) 
    // selection holder for one-select lists
    private AssetRelationType selectedRelationship;
    // Current selected attribute (in available table) 
    private Attribute selectedCreateAttribute;
	
    /**
     * Set by refreshCreateErrorMessage when it added a create error. The doAdd methods read it
     * right after each addition to decide whether to undo it.
     */
    private boolean hasCreateError = false;
	
	// A status message indicating some general information (e.g. - "This schema set is loaded . . .")
	private FacesMessage actionMessage = null;
	
	// <code>true</code> if we already attempted to read a library
	private boolean libraryReadAttempted = false;

	// Local reference to all asset types/category schemas/global attributes/asset relationship types
	// caches
	private List<AssetType> allAssetTypes = null;
	/**
	 * The all-element caches are filled once per page object and then filtered against the current
	 * library on every call.
	 */
	private List<ClassificationSchema_sdo> allCategorySchemas = null;
	private List<Attribute> allAttributes = null;
	private List<AssetRelationType> allRelationships = null;
	/**
	 * The available-row lists are built once and reused, so selections set on their rows are still
	 * there when an add action walks the same objects.
	 */
	private List<AvailableAssetTypeWrapper> availableTypes = null;
	private List<AvailableCategorySchemaWrapper> availableCategorySchemas = null;
	private List<AvailableAttributeWrapper> availableAttributes = null;
	private List<AvailableRelationshipWrapper> availableRelationships = null;
	/**
	 * Filled lazily by getRAMAccess.
	 */
	private IRepositoryAccess repositoryAccess;
	
	/**
	 * Default constructor
	 */
	public ModifyLibrary() {
		// Field initialisers, including the LibraryManager, run before this body. For the load
		// action, refreshActionMessage calls getSchemaSetWrapper, so constructing the page already
		// reads the library.
		refreshActionMessage();
	}
	
	/**
	 * Adds the row to the map entry for the given library, or to the repository placeholder when
	 * the library is null. Keys match by identity, so the keys are scanned for a matching id and
	 * version. For example, two types colliding with library L version 1.0 share one key, and its
	 * list ends up holding both rows.
	 */
	public void putConflictingEntry(IRepositoryAccess.LibraryAsset conflictingLibrary, ElementWrapper wrapper, Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap)
	{
		ConflictLibrary existingAsset = null;
    					
		// A null library stands for the repository: null id, null version and the placeholder
		// name.
		String conflictExternalId = conflictingLibrary == null? null : conflictingLibrary.getExternalId();
		String conflictVersion = conflictingLibrary == null? null : conflictingLibrary.getVersion();
		String conflictName = conflictingLibrary==null? "Repository conflicts" : conflictingLibrary.getName();
		for (ConflictLibrary entry : assetToElementConflictMap.keySet()) {
			// The placeholder key matches only a call that also has null id and version. Other
			// calls skip it and keep scanning.
			if (null == entry.getId() && null == entry.getVersion()) {
				if (conflictExternalId != null || conflictVersion !=null)
					continue;
				existingAsset = entry;
				break;
			}
			
			// For non-placeholder keys the id and version are compared with equals on the key's
			// values.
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
			// The version is added to the name only when it is non-empty. Version "" gives just
			// the name, while "1.0" gives the formatted name-and-version text.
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
		// Read from the "action" request context on first use and then cached for this page
		// object.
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
			// Read from the "lid" request context on first use and cached.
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
		// Read from the "tab" request context on first use and cached.
		if (tabID == null)
			tabID = getRAMContext("tab");
		return tabID;
	}
	
	/**
	 * Minimal asset information carrying only id and version. It is used to remove an asset from
	 * an export input, or to ask whether it is in one. The other getters return fixed defaults,
	 * and getDbId throws, so it only suits calls that need id and version.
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
		  // Built on first use from id, version and the submission flag, which is always false
		  // here, and reused afterwards.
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
	     // Builds "/oslc/assets/{id}/{version}" with both parts URL-encoded by JAXButil.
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
		// The wrapper is resolved once per page object; later calls return the cached one. The
		// order is: session, then checks against the request, then a repository read, then task
		// registration, then persisting.
		if (wrapper == null) {		
			// cleanSessionPersists sets manager to null, so it is recreated here before any
			// library read.
			if (manager == null) {
				manager = new LibraryManager(getRAMUser());
			}
			
			// first try to read the library data from what we have persisted in session
			wrapper = getPersistedLibrary();
			// A wrapper taken from the session must still match the current request, or it is
			// discarded.
			if (wrapper != null) {
				/*
				 * in the case where we're creating a new version we need to ensure the persisted library is
				 * actually a candidate for the new version (it could have been created in memory, but abandoned
				 * before persisting it).  We have to check the 'links' in the export input since it is possible
				 * the version to create from is not the latest
				 */
				if ("createnewversion".equals(getAction())) {
					// Only a NewVersionExportInput records the version it was built from. Any
					// other input type, or a different source id or version, discards the session
					// wrapper and writes the now-null wrapper back to the session.
					Object exportInput = wrapper.exportLibrary;
					IAssetInformation fromVersion = (exportInput instanceof ImportExportManager.NewVersionExportInput) ? ((ImportExportManager.NewVersionExportInput)exportInput).getFromLibrary() : null; 
					if (fromVersion == null || !fromVersion.getId().equals(getSchemaSetID()) || !fromVersion.getVersion().equals(getSchemaSetVersion())) {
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
					// The match test runs only when a real id and version were requested. Null or
					// "-1" keeps the session wrapper, for example while a new library is being
					// created before it has an id.
					if (getSchemaSetID() != null && getSchemaSetVersion() != null &&
						!"-1".equals(getSchemaSetID()) && !"-1".equals(getSchemaSetVersion())) {
						// A wrapper for a different library or version is dropped and removed from
						// the session.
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
					// Create: a "-1" id is replaced by a generated unique id and a "-1" version by
					// "". Name and description start empty and are filled from the page later.
					if ("create".equals(getAction())) {			
						String id = getSchemaSetID();
						String version = getSchemaSetVersion();
						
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
						// The new export input gets a snapshot before it is wrapped, so the
						// wrapper's refresh reads its current state.
						export.snapshot(true, getRAMUser());
						wrapper = new SchemaSetWrapper(export, false, false);					
					}

					/*
					 * are we dealing with an existing library?
					 */
					else if ("view".equals(getAction()) || "import".equals(getAction()) || "load".equals(getAction()) ||
							 "unload".equals(getAction()) || "delete".equals(getAction()) || "disassociateEnabled".equals(getAction()) || "revert".equals(getAction())) {
						// All actions on an existing library first look it up by the requested id
						// and version.
						LibraryManager.LibraryInformation library = manager.getLibrary(getSchemaSetID(), getSchemaSetVersion());
						if (library != null) {
							ImportExportManager.ImportInput importInput = null;
							try {
								// If the import input cannot be read, an error is shown,
								// libraryReadAttempted stops retries, and the wrapper falls back
								// to id, version and description only.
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
							// Load (8) and unload (16) make the element wrappers compute
							// collisions and choose their images; every other action passes -1.
							if ("load".equals(getAction())) {
								loadDataFormat = 8;
							}
							else if ("unload".equals(getAction())) {
								loadDataFormat = 16;
							}
							
							if (importInput != null) {
								wrapper = new SchemaSetWrapper(importInput, library.isLoaded(), library.isModified(), loadDataFormat);
							}
							else {
								wrapper = new SchemaSetWrapper(library.getId(), library.getVersion(), library.getDescription(), library.isLoaded(), library.isModified(), loadDataFormat);					
							}
						}
						else {
							// An unknown library adds a message naming the requested id and
							// version and leaves the wrapper null.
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
							// Builds an export input for a new version from the requested library.
							ImportExportManager.ExportInput export = manager.createNewVersion(getSchemaSetID(), getSchemaSetVersion());
							
							/*
							 * are we removing a schema set association with an asset?
							 */
							if (getSessionScope().containsKey("REMOVE_ASSET")) {
								// The stored value is "id####version", split at the first "####".
								// For example, "abc####1.0" gives id "abc" and version "1.0". Only
								// the first key found in this else-if chain is consumed per read.
								String val = (String) getSessionScope().get("REMOVE_ASSET");
								int seperatorIndex = val.indexOf("####");
								String id = val.substring(0, seperatorIndex);
								String version = val.substring(seperatorIndex + 4);
								export.removeAsset(new InnerAssetInformation(id, version));
								getSessionScope().remove("REMOVE_ASSET");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_ASSET_TYPE")) {
								// The type id was stored as an Integer by doRemoveAssetType.
								Integer typeID = (Integer) getSessionScope().get("REMOVE_ASSET_TYPE");
								export.removeAssetType(typeID);
								getSessionScope().remove("REMOVE_ASSET_TYPE");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_ASSET_RELATIONSHIP")) {
								// The relationship name stored by doRemoveAssetRelationship.
								String relName = (String) getSessionScope().get("REMOVE_ASSET_RELATIONSHIP");
								export.removeAssetRelationship(relName);
								getSessionScope().remove("REMOVE_ASSET_RELATIONSHIP");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_ASSET_ATTRIBUTE")) {
								// The attribute URI stored by doRemoveAssetAttribute.
								String attURI = (String) getSessionScope().get("REMOVE_ASSET_ATTRIBUTE");
								export.removeGlobalAttribute(attURI);
								getSessionScope().remove("REMOVE_ASSET_ATTRIBUTE");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							else if (getSessionScope().containsKey("REMOVE_CATSCHEMA")) {
								// The schema URI stored by doRemoveCategorySchema.
								String csURI = (String) getSessionScope().get("REMOVE_CATSCHEMA");
								export.removeCategory(csURI);
								getSessionScope().remove("REMOVE_CATSCHEMA");
								getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_ModificationRequiresNewVersion"), null));
							}
							
							// Snapshot after any pending removal, so the new-version wrapper
							// already shows the library without that element.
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
			
				// Each export-based wrapper needs a NewLibraryTask in the session list under
				// "TASK_KEY". Any NewLibraryTask already there counts, whatever library it was
				// made for.
				if (wrapper != null && wrapper.exportLibrary != null) {
					ITask[] tasks = (ITask[]) getSessionScope().get("TASK_KEY");
					if (tasks == null) {
						tasks = new ITask[0];
					}
					
					// see if there is a NewLibraryTask defined for this schema set export input
					boolean exists = false;
					for (int i = 0; i < tasks.length; i++) {
						if (tasks[i] instanceof NewLibraryTask) {
							exists = true;
							break;
						}
					}
					
					// no task has been created for this export input. Construct one
					if (!exists) {
						// Arrays have a fixed length, so the list is copied into one that is a
						// slot longer and the new task goes into the last slot.
						ITask[] newTasks = new ITask[tasks.length + 1];
						System.arraycopy(tasks, 0, newTasks, 0, tasks.length);
						newTasks[tasks.length] = new NewLibraryTask(wrapper.exportLibrary, getRAMRepositoryAccess(), getAction(), getSchemaSetID(), getSchemaSetVersion());
						getSessionScope().put("TASK_KEY", newTasks);
					}
				}
			}
			else {
				// A wrapper reused from the session is rebuilt from its input so rows reflect
				// changes made since the last request.
				wrapper.refresh();
				
				// make sure the create error message is accounted for since we are unable
				// to queue up messages when responding to an ajax request
				refreshCreateErrorMessage();
			}
				
			// Every action except view and import writes the wrapper back to the session. For
			// those two the session keeps what it held before.
			if (!"view".equals(getAction()) && !"import".equals(getAction())) {
				persistLibrary();
			}
			
			if (wrapper != null) {
				// Rows per page follow the wrapper kind: -1 for export-based and 10 for
				// import-based or metadata-only wrappers.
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
		// The message is chosen once and cached, but added to the faces context on every call. For
		// load no fixed message is set; reading the wrapper adds whatever messages it produces.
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
		// Reset first so the flag reflects only this check. Only export-based wrappers are
		// checked.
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
		return null;
	}

	/**
	 * Persists the in-memory representation of the schema set wrapper to session
	 */
	private void persistLibrary() {
		// Stores the current wrapper, which may be null, under "modifyLibrary".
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
		return (SchemaSetWrapper) getSessionScope().get("modifyLibrary");
	}
	
	/**
	 * Stored under the same key that isDisassociateLibrary reads.
	 */
	private void setDisassociateLibrary(Boolean disassociate)
	{
		getSessionScope().put("disassociateLibray", disassociate);
	}
	
	private void clearDisassociateLibrary() {
		getSessionScope().remove("disassociateLibray");
	}
		
	/**
	 * Returns whether the libraries should be disassociated or not.
	 * 
	 * @return whether the libraries should be disassociated or not
	 */
	public boolean isDisassociateLibrary() {
		// A missing session value counts as false.
		Boolean sessDis = (Boolean)getSessionScope().get("disassociateLibray");
		return sessDis == null ? false : sessDis.booleanValue();
	} // end of isDisassociateLibrary()
	
	/**
	 * Returns whether the requested action is to create a new schema set or not.
	 * 
	 * @return whether the requested action is to create a new schema set or not.
	 */
	public boolean isCreate() {
		// True for both create and createnewversion.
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
		// True for view and import only.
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
		// Stops at the first modified row. The tab label uses the result to add a "*".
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
		// Same scan as the asset types, over the asset rows.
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
		// Same scan as the asset types, over the category schema rows.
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
		// Same scan as the asset types, over the attribute rows.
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
		// Same scan as the asset types, over the relationship rows.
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
		// The pattern receives "*" or "" first and the row count second. For example, 3 types with
		// one modified gives the arguments ("*", 3).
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
		// Same pattern for the assets tab: a "*" flag, then the asset row count.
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
		// Same pattern for the category schemas tab.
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
		// Same pattern for the attributes tab.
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
		// Same pattern for the relationships tab.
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
		// The file name is built from name and version. For example, name "Lib" with version "1.0"
		// downloads as "Lib [1.0].zip".
		SchemaSetWrapper schemaSetWrapper = getSchemaSetWrapper();
		String fileName = schemaSetWrapper.getName() +
				          " [" + schemaSetWrapper.getVersion() + "]";
		try {
			if (schemaSetWrapper.exportLibrary != null) {
				HttpSession session = ((HttpServletRequest)getFacesContext().getExternalContext().getRequest()).getSession();
				// The long-running marker is ended in the finally block, and responseComplete is
				// called there too, so the page is not rendered after the zip has been written.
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
					// A snapshot is taken both before and after the wrapper's name, description,
					// id and version are copied into the export input.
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
				// Stored libraries are not rebuilt; their library asset is downloaded as it is
				// under the same file name.
				IAsset library = AssetManager.getInstance().getAsset(getRAMUser(),
                        schemaSetWrapper.importLibrary.getLibraryId());
				DownloadRelated downloadRelated = new DownloadRelated();
				downloadRelated.downloadAction(library, fileName);
			}			
		} catch (Exception e) {        	
			// Any failure in either path is logged and shown as a page error.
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
		// Built once. It holds only relationships that were not already in the library at that
		// moment.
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
		// Built once from the filtered attribute list.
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
		// Built once from the filtered schema list.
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
		// Built once from the filtered type list.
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
		// Returns every asset type that is neither a system type nor already in the library
		// (matched by id), sorted by a Collator for the page locale.
		final Locale locale = getLocale();
		List<AssetType> items = new ArrayList<AssetType>();

		if (allAssetTypes == null) {
			AssetTypeManager assetTypeManager = AssetTypeManager.getInstance();
			allAssetTypes = assetTypeManager.getAssetTypes();
		}

		boolean inError;
		if (allAssetTypes != null) {
			for (int ic = 0; ic < allAssetTypes.size(); ic++) {
				inError = false;
				AssetType type = allAssetTypes.get(ic);
				// System types are never offered for adding.
				inError = AssetTypeManager.isSystemType(type);
				if (!inError == true) {
					// Only non-system types need the check against the library's type ids.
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
			
			// A Collator compares by the locale's rules rather than by raw character codes, so
			// this order can differ from the case-sensitive sort of the library rows.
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
		// Offers schemas whose URI is not already in the library, sorted by locale.
		final Locale locale = getLocale();
		List<ClassificationSchema_sdo> schemas = new ArrayList<ClassificationSchema_sdo>();
		
		if (allCategorySchemas == null) {
			// All schemas are read once from the repository and cached for this page object.
			IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
			allCategorySchemas = ClassificationSchemaManager.getInstance(repository).getAllClassificationSchemas();
		}
		
		boolean present;
		if (allCategorySchemas != null) {
			for (int ic = 0; ic < allCategorySchemas.size(); ic++) {
				present = false;
				ClassificationSchema_sdo categorySchema = allCategorySchemas.get(ic);
				SchemaSetWrapper wrapper = getSchemaSetWrapper();
				if (wrapper != null && wrapper.getCategorySchemas() != null) {
					CategorySchemaWrapper[] addedCategories = wrapper.getCategorySchemas();
					for (int tc = 0; tc < addedCategories.length; tc++) {
						// Matched by URI; a library row with a null URI matches nothing.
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
		// Each selected type is added, snapshotted and checked. If a create error appears it is
		// removed and snapshotted again. The wrapper is refreshed once at the end.
		List<AvailableAssetTypeWrapper> types = getAvailableAssetTypes();
		if (types == null || types.isEmpty()) {
			return;
		}

		// Adding works on the export input, so it applies to libraries being built.
		ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
		for (AvailableAssetTypeWrapper type : types) {
			if (type.isSelected()) {
				export.addAssetType(type.getId());
				export.snapshot(true, getRAMUser());
				refreshCreateErrorMessage();
				if (hasCreateError) {
					export.removeAssetType(type.getId());
					export.snapshot(true, getRAMUser());
				}
			}
		}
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
			// Validates the version, copies the page metadata into the export input and creates
			// the library. It returns null to stay on the page, or "libraries" after success.
			SchemaSetWrapper schemaSetWrapper = getSchemaSetWrapper();
			ImportExportManager importExportManager = manager.getImportExportManager();

			boolean versionAcceptable = true;
			// Make sure the version provided is not empty and the existance of other versions
			String guid = schemaSetWrapper.getId();
			String newVersion = schemaSetWrapper.getVersion();
			// The version is trimmed first, so a blank entry such as "  " counts as empty.
			if (newVersion == null || newVersion.trim().length() <= 0) {
				getFacesContext().addMessage("modifyLibraryFragment:topForm", 
													new FacesMessage(FacesMessage.SEVERITY_ERROR, 
																	 WebMessages.getString("ModifyLibrary_Create_VersionIsEmpty"), null));
				versionAcceptable = false;
			} else {
				// An existing library with the same id and version blocks creation.
				LibraryManager.LibraryInformation existingLibrary = manager.getLibrary(guid, newVersion);
				if (existingLibrary == null) {
					if ("createnewversion".equals(getAction())) {
						String oldVersion = getSchemaSetVersion();						
						// For a new version, entering the same version as the source is refused
						// with a warning.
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
			
			if (!versionAcceptable) {
				return null;
			}
			
			// Build the library information
			ImportExportManager.ExportInput exportLibrary = schemaSetWrapper.exportLibrary;
			// Snapshot is taken before the page's name, description, id and version are copied in.
			exportLibrary.snapshot(true, getRAMUser());
			exportLibrary.setName(schemaSetWrapper.getName());
			exportLibrary.setShortDescription(schemaSetWrapper.getDescription());
			exportLibrary.setExternalId(guid);
			exportLibrary.setVersion(schemaSetWrapper.getVersion());
			
			// Create the library
			importExportManager.createLibrary(exportLibrary);
			
			// After creation the in-memory and session copies are dropped, so the next visit
			// starts fresh.
			wrapper = null;
			clearPersistLibrary();
			return "libraries";
		} catch (Exception e) {        	
			// Any failure is logged and shown, and the user stays on the page.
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
		// Drops all page state from the session before returning to the libraries list.
		cleanSessionPersists();
		return "libraries";
	} // end of doCancel()
	
	/**
	 * Cleans different persisted objects from the session.
	 */
	private void cleanSessionPersists(){
		// Resets the manager, the type cache, the wrapper and the session wrapper and disassociate
		// flag, and removes every NewLibraryTask from "TASK_KEY". getSchemaSetWrapper recreates
		// the manager when needed.
		manager = null;
		
		if (allAssetTypes != null) {
			allAssetTypes.clear();
		}
		
		wrapper = null;
		clearPersistLibrary();
		clearDisassociateLibrary();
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
				// Each selection is added and snapshotted on its own, so a failing one can be
				// undone without touching the others.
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

	/**
	 * Offers attributes whose name is not already a library row name, sorted by locale.
	 */
	private List<Attribute> getAvailableAttributeSDOs() {
		final Locale locale = getLocale();
		List items = new ArrayList();
		
		if (allAttributes == null) {
			// Arrays.asList gives a fixed-size list, which is only read here.
			allAttributes = Arrays.asList(AssetTypeManager.getInstance().getAttributes());
		}
		
		if (allAttributes != null) {
			for (int ic = 0; ic < allAttributes.size(); ic++) {
				Attribute attribute = allAttributes.get(ic);
				boolean present = false;
				SchemaSetWrapper wrapper = getSchemaSetWrapper();
				if (wrapper != null && wrapper.getAttributes() != null) {
					AssetAttributeWrapper[] addedAttributes = wrapper.getAttributes();
					for (int tc = 0; tc < addedAttributes.length; tc++) {
						// Matched by name. A modified library row is shown as "*name", so it does
						// not match and that attribute is offered again.
						if (attribute.getName().equals(addedAttributes[tc].getName())) {
							present = true;
							break;
						}
					}
				}
				if (!present) {
					items.add(attribute);
				}
			}
			Collections.sort(items, new Comparator() {
		
				Collator c = Collator.getInstance(locale);
				
				public int compare(Object o1, Object o2) {
					Attribute e1 = (Attribute)o1;
					Attribute e2 = (Attribute)o2;
					return c.compare(e1.getName(), e2.getName());
				}
				
			});
	        return items;
		}
		return items;		
					
	
	}
	
	/**
	 * Adds each selected attribute by URI and then refreshes the wrapper. The refresh is skipped
	 * when the list is null or empty.
	 */
	public void doAddSelectedAttributes() {
		List<AvailableAttributeWrapper> attributes = getAvailableAttributes();
		
		if (attributes != null && !attributes.isEmpty()) {
		
			ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
			Iterator<AvailableAttributeWrapper> it = attributes.iterator();
			while(it.hasNext()){
				AvailableAttributeWrapper attribute = it.next();
				if (attribute.isSelected()) {
					export.addGlobalAttribute(attribute.getUri());
					export.snapshot(true, getRAMUser());
					refreshCreateErrorMessage();
					// roll back an addition that leaves the library in error
					if (hasCreateError) {
						export.removeGlobalAttribute(attribute.getUri());
						export.snapshot(true, getRAMUser());
					}
				} 
			}
			
			getSchemaSetWrapper().refresh();
		}

	}



	public AssetRelationType getSelectedRelationship() {
		return selectedRelationship;
	}

	public void setSelectedRelationship(AssetRelationType selectedRelationship) {
		this.selectedRelationship = selectedRelationship;
	}
	
	/**
	 * Answer all of the Relationship that can be selected for this schema set
	 */
	private List<AssetRelationType> getAvailableRelationshipSDOs() {
			// On first use the relationship list is reduced to preferred ends, minus standard
			// relationships whose reverse is missing or also standard. The result is cached for
			// this page object.
			final Locale locale = getLocale();
			List<AssetRelationType> items = new ArrayList<AssetRelationType>();
			
			if (allRelationships == null) {
				allRelationships = AssetRelationshipManager.getInstance().getAssetRelationshipTypes();
				
				// The manager's list is copied so removals happen on the copy only.
				List temp = new ArrayList(allRelationships.size());
				temp.addAll(allRelationships);
				Iterator iter = temp.iterator();
				while (iter.hasNext()) {
					AssetRelationType r = (AssetRelationType)iter.next();
					
					// Non-preferred ends are dropped.
					if (!r.isPreferredEnd()) {
						iter.remove();
					} else if (AssetRelationshipManager.STANDARD_RELATIONSHIPS.contains(r.getName()) &&
								(r.getReverse() == null ||
								AssetRelationshipManager.STANDARD_RELATIONSHIPS.contains(r.getReverse().getName()))) {
						iter.remove();
					}
				}
				allRelationships = temp;
			}
			
			if (allRelationships != null) {
				for (int ic = 0; ic < allRelationships.size(); ic++) {
					AssetRelationType relationship = allRelationships.get(ic);
					boolean present = false;
					SchemaSetWrapper wrapper = getSchemaSetWrapper();
					if (wrapper != null && wrapper.getRelationships() != null) {
						RelationshipWrapper[] addedRelationships = wrapper.getRelationships();
						for (int tc = 0; tc < addedRelationships.length; tc++) {
							// Matched by name against the library rows, with the same "*" prefix
							// effect as the attribute filter.
							if (relationship.getName().equals(addedRelationships[tc].getName())) {
								present = true;
								break;
							}
						}
					}
					if (!present) {
						items.add(relationship);
					}
				}
				Collections.sort(items, new Comparator() {
			
					Collator c = Collator.getInstance(locale);
					
					public int compare(Object o1, Object o2) {
						AssetRelationType e1 = (AssetRelationType)o1;
						AssetRelationType e2 = (AssetRelationType)o2;
						return c.compare(e1.getName(), e2.getName());
					}
					
				});
		        return items;
			}
			return items;		
		
	}
	
	/**
	 * Adds each selected relationship by name, undoes it on a create error, and refreshes once.
	 */
	public void doAddSelectedRelationships() {
		List<AvailableRelationshipWrapper> rels = getAvailableRelationships();
		
		if (rels != null && !rels.isEmpty()) {		
			ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
			Iterator<AvailableRelationshipWrapper> it = rels.iterator();
			while(it.hasNext()){	
				AvailableRelationshipWrapper rel = it.next();
				if (rel.isSelected()) {
					export.addAssetRelationship(rel.getName());
					export.snapshot(true, getRAMUser());
					refreshCreateErrorMessage();
					if (hasCreateError) {
						export.removeAssetRelationship(rel.getName());
						export.snapshot(true, getRAMUser());
					}
				} 
			}
			
			getSchemaSetWrapper().refresh();
		}
	}
	
	public boolean isCreateLoadEnabled() {
		return true;
	}
	 
	/**
	 * Unloads only a library that exists and is loaded. It returns "libraries" on success and null
	 * to stay on the page otherwise.
	 */
	public String doUnloadLibrary() {
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if (id != null && version != null) {
			LibraryManager.LibraryInformation i = manager.getLibrary(id, version);
			if (i != null && i.isLoaded()) {
				try {
					// Unloading acts on the library's asset, looked up by id and version.
					manager.getImportExportManager().unload(AssetManager.getInstance().getAsset(getRAMUser(), id, version, false));
					cleanSessionPersists();
					return "libraries"; //$NON-NLS-1$
				} catch (ImportModelException e) {
					logger.warn("", e); //$NON-NLS-1$
					getFacesContext().addMessage("modifyLibraryFragment:topForm",
							new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Disable_CannotDisable"),  //$NON-NLS-1$
									convertLineDelimitersToHTML(e.getLocalizedMessage())));
						return null;						
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					logger.warn("", e); //$NON-NLS-1$
					getFacesContext().addMessage("modifyLibraryFragment:topForm",
							new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Disable_CannotDisable"),  //$NON-NLS-1$
									e.getMessage()));
						return null;						
				} 
			}
		}
		return null;
	}

	
	
	/**
	 * Redirects to this page with lid, v and action=load after clearing the session state, so the
	 * load view rebuilds its wrapper with load code 8.
	 */
	public void doGotoLoadLibrary() {
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if (id != null && version != null) {
			LibraryManager.LibraryInformation i = manager.getLibrary(id, version);
			if (i != null) {
				StringBuffer newURL=new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
				Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("action", "load", false, newURL); //$NON-NLS-1$ //$NON-NLS-2$
				cleanSessionPersists();
				redirectToPage(newURL);
			}
		}
	}
	
	/**
	 * The flag is set after the redirect helper returns. doGotoLoadLibrary clears session state,
	 * which includes this flag, so setting it first would lose it.
	 */
	public void doGotoEnableDisassociateLibrary() {
		doGotoLoadLibrary();
		setDisassociateLibrary(true);
	}
	
	/**
	 * Drops the cached wrapper before redirecting to the disassociateEnabled action for the same
	 * id and version.
	 */
	public void doGotoDisassociateEnabledLibrary() {
		wrapper = null;
		clearPersistLibrary();
		StringBuffer newURL=new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
		Utilities.appendQueryParm("lid", getSchemaSetID(), true, newURL); //$NON-NLS-1$
		Utilities.appendQueryParm("v", getSchemaSetVersion(), false, newURL); //$NON-NLS-1$
		Utilities.appendQueryParm("action", "disassociateEnabled", false, newURL); //$NON-NLS-1$ //$NON-NLS-2$
		redirectToPage(newURL);
	}
	
	/**
	 * Only a loaded library can be sent to the unload view.
	 */
	public void doGotoUnloadLibrary() {
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if (id != null && version != null) {
			LibraryManager.LibraryInformation i = manager.getLibrary(id, version);
			if (i != null && i.isLoaded()) {
				StringBuffer newURL=new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
				Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("action", "unload", false, newURL); //$NON-NLS-1$ //$NON-NLS-2$
				cleanSessionPersists();
				redirectToPage(newURL);
			}
		}
	}

	
	/**
	 * Revert is offered only for a library that is loaded and modified.
	 */
	public void doGotoRevertLibrary() {
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if (id != null && version != null) {
			LibraryManager.LibraryInformation i = manager.getLibrary(id, version);
			if (i != null && i.isLoaded() && i.isModified()) {
				StringBuffer newURL=new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
				Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("action", "revert", false, newURL); //$NON-NLS-1$ //$NON-NLS-2$
				cleanSessionPersists();
				redirectToPage(newURL);
			}
		}
	}

	/**
	 * Leaves a severity-and-text message in the session for the libraries page to show.
	 */
	public String doImportUploadedLibrary() {
		getSessionScope().put("com.ibm.ram.web.libraries.message", FacesMessage.SEVERITY_INFO + " " + WebMessages.getString("ModifyLibrary_ActionMessage_Import"));
		return "libraries";
	}
	
	
	/**
	 * Disassociates the library, runs the migration with disassociate set to true, reloads the
	 * list of libraries and clears the session. Errors keep the user on the page.
	 */
	public String doDisassociateLibrary() {
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if (id != null && version != null) {
			LibraryManager.LibraryInformation i = manager.getLibrary(id, version);
			if (i != null) {
				try {
					manager.disassociateLibrary(id, version);
					migrateSOALibrary(true);
					manager.refreshLibrariesInSystem();
					cleanSessionPersists();
					return "libraries"; //$NON-NLS-1$
				} catch (IOException e) {
					logger.warn("", e); //$NON-NLS-1$
					getFacesContext().addMessage("modifyLibraryFragment:topForm",
						new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"),  //$NON-NLS-1$
								e.getMessage()));
					return null;
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					logger.warn("", e); //$NON-NLS-1$
					getFacesContext().addMessage("modifyLibraryFragment:topForm",
							new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"),  //$NON-NLS-1$
									e.getMessage()));
						return null;						
				} catch (ImportModelException e) {
					logger.warn("", e); //$NON-NLS-1$
					getFacesContext().addMessage("modifyLibraryFragment:topForm",
							new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"),  //$NON-NLS-1$
									convertLineDelimitersToHTML(e.getLocalizedMessage())));
						return null;						
				}
			}
		}	
		return null;
	}
	
	/**
	 * Move the assets of SOA library asset types to the matching RAM asset types and delete the old SOA types.
	 */
	private void migrateSOALibraryAssetTypes() {
		// Maps each old type URI to its replacement. For each old type it retypes matching assets
		// and then deletes the old type. A missing old type is logged and skipped.
		Map<String, String> typeUriMap = new HashMap<String, String>();
		// type A in SOA -> type B in RAM
		typeUriMap.put("classif/assetTypesSchema.xmi#businesscapability", "classif/assetTypesSchema.xmi#businesssolution");
		typeUriMap.put("classif/assetTypesSchema.xmi#component10", "classif/assetTypesSchema.xmi#commoncomponent");
		typeUriMap.put("classif/assetTypesSchema.xmi#servicedesign10", "classif/assetTypesSchema.xmi#design");
		typeUriMap.put("classif/assetTypesSchema.xmi#tutorial", "classif/assetTypesSchema.xmi#documentation");
		typeUriMap.put("classif/assetTypesSchema.xmi#opensourcecomponent", "classif/assetTypesSchema.xmi#opensourcesoftware");
		typeUriMap.put("classif/assetTypesSchema.xmi#capabilityversion", "classif/assetTypesSchema.xmi#release");
		typeUriMap.put("classif/assetTypesSchema.xmi#serviceinterfacespecification", "classif/assetTypesSchema.xmi#specification");
		
		// iterate through old types
		for (String oldTypeUri : typeUriMap.keySet()) {
			
			// get old asset type
			AssetType oldType = null;
			try {
				oldType = AssetTypeManager.getInstance().getAssetType(oldTypeUri);
			} catch (IRepositoryAccess.AssetTypeNotFoundException e1) {
				logger.error(e1.getMessage(), e1);
				continue;
			}
			
			// search for assets of that type
			FacetSelection typeFacet = new FacetSelection("fType", FacetConverter.convertFacetName(oldType.getName())); //$NON-NLS-1$
			QueryBuilder qb = new QueryBuilder(this.getRAMUser());
			List facets = new ArrayList();
			facets.add(typeFacet);
			qb.setFacetSelections(facets);
			SearchResults results = null;
			try {			
				// A search error is logged and leaves results null. No assets are retyped, but the
				// old type is still deleted below.
				results = AssetManager.getInstance().searchAssets(qb);
			} catch (InvalidQueryException e) {
				logger.error (e.getMessage(), e);
			}
			
			if (results != null) {
				
				// rename each asset's type
				AbstractSearchAsset[] assets = results.getAssets();
				for (AbstractSearchAsset searchAsset : assets) {
					// Each search hit is turned into a full asset; misses are logged inside
					// getAsset and skipped.
					IAsset asset = getAsset(searchAsset);
					if (asset != null) {
						ManifestBuilder builder = asset.getManifestBuilder(0);
						builder.initializeCustomAttributes(true, Collections.EMPTY_LIST, false);
						// Only assets whose localized type ends with the old URI are retyped.
						if (builder.getAssetTypeLocalized().endsWith(oldTypeUri)) {
							builder.setAssetTypeLocalized(typeUriMap.get(oldTypeUri));
							AccessContext context = new AccessContext();
							context.setUser(this.getRAMUser());
							try {
								// Update failures are logged per asset and do not stop the loop.
								IRepositoryAccess.FACTORY.getInstance().updateAsset(searchAsset.getDbId(), builder, false, null, context);
							} catch (IRepositoryAccess.AssetLockedException e) {
								logger.error(e.getMessage(), e);
							} catch (IRepositoryAccess.CollisionDetectedException e) {
								logger.error(e.getMessage(), e);
							} catch (IRepositoryAccess.AssetAlreadyExistsException e) {
								logger.error(e.getMessage(), e);
							} catch (IRepositoryAccess.AssetNotFoundException e) {
								logger.error(e.getMessage(), e);
							}
						}
					}
				}
			}
			
			// delete old asset type
			try {
				// Deleting the old type runs after its assets have been processed; a collision is
				// only logged.
				AssetTypeManager.getInstance().deleteAssetTypes(new AssetType[] {oldType}, this.getRAMUser());
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private void migrateSOALibraryAttributes() {
		// Attribute URIs carry the server context path as a prefix, unlike the type URIs.
		String uriPrefix = getServerContextPath();
		Map<String, String> attrUriMap = new HashMap<String, String>();
		// old attr -> new attr
		attrUriMap.put(uriPrefix + "classif/assetTypesSchema.xmi#licenseweblink", uriPrefix + "classif/assetTypesSchema.xmi#licenseurl");
		attrUriMap.put(uriPrefix + "classif/assetTypesSchema.xmi#website", uriPrefix + "classif/assetTypesSchema.xmi#projecturl");
		attrUriMap.put(uriPrefix + "classif/assetTypesSchema.xmi#dev._iteration_plan", uriPrefix + "classif/assetTypesSchema.xmi#releaseplan");
		attrUriMap.put(uriPrefix + "classif/assetTypesSchema.xmi#targetdate", uriPrefix + "classif/assetTypesSchema.xmi#availabilitydate");
		attrUriMap.put(uriPrefix + "classif/assetTypesSchema.xmi#serviceoperations", uriPrefix + "classif/assetTypesSchema.xmi#operations");
		
		// iterate through old attrs
		for (String oldAttrUri : attrUriMap.keySet()) {
			
			// get old attribute
			Attribute oldAttr = null;
			try {
				// A missing old attribute is logged and skipped.
				oldAttr = AssetTypeManager.getInstance().getAttribute(oldAttrUri);
			} catch (AssetTypeManager.AttributeNotFoundException e1) {
				logger.error(e1.getMessage(), e1);
				continue;
			}
			
			// search for assets with the old attr
			QueryBuilder qb = new QueryBuilder(this.getRAMUser());
			// Assets are found by a query on the old attribute's name.
			qb.addQuery(new BasicQuery("attributeName:(" + oldAttr.getName() + ")"));
			SearchResults results =  null;			
			try {			
				results = AssetManager.getInstance().searchAssets(qb);
			} catch (InvalidQueryException e) {
				logger.error (e.getMessage(), e);
				// On a query error this attribute is skipped entirely, so it is not deleted.
				continue;
			}
			
			// move old attr content into new attr
			AbstractSearchAsset[] assets = results.getAssets();
			for (AbstractSearchAsset searchAsset : assets) {
				IAsset asset = getAsset(searchAsset);
				if (asset != null) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					// Custom attributes are initialised with the new attribute URIs so both old
					// and new updates can be read from the builder.
					builder.initializeCustomAttributes(true, attrUriMap.values(), true);
					ManifestBuilder.CustomAttributeUpdate oldCustomAttr = builder.getCustomAttributeUpdates().get(oldAttrUri);
					if (oldCustomAttr != null) {
						ManifestBuilder.CustomAttributeUpdate newCustomAttr = builder.getCustomAttributeUpdates().get(attrUriMap.get(oldAttrUri));
						if (newCustomAttr != null) {
							// The old value is copied into the new attribute when the new one is
							// present on the asset. The old value is then cleared in every case.
							newCustomAttr.setUnrestrictedAttributeValue(oldCustomAttr.getUnrestrictedAttributeValue());
						}
						oldCustomAttr.setUnrestrictedAttributeValue(null);
						AccessContext context = new AccessContext();
						context.setUser(this.getRAMUser());
						try {
							IRepositoryAccess.FACTORY.getInstance().updateAsset(searchAsset.getDbId(), builder, false, null, context);
						} catch (IRepositoryAccess.AssetLockedException e) {
							logger.error(e.getMessage(), e);
						} catch (IRepositoryAccess.CollisionDetectedException e) {
							logger.error(e.getMessage(), e);
						} catch (IRepositoryAccess.AssetAlreadyExistsException e) {
							logger.error(e.getMessage(), e);
						} catch (IRepositoryAccess.AssetNotFoundException e) {
							logger.error(e.getMessage(), e);
						}
					}					
				}
			}
			// delete old attr
			AssetTypeManager.getInstance().deleteAttributes(new Attribute[] {oldAttr}, this.getRAMUser());
		}
	}
		
	/**
	 * When the selected library is the SOA library 7.5.0.1 and its 7.2 version exists,
	 * migrates the SOA asset types and attributes and reloads the library.
	 */
	private void migrateSOALibrary(boolean disassociate) {
		String guid = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if ("{B48ED541-1966-C8B4-F3BF-FC528FE17893}".equals(guid) && "7.5.0.1".equals(version)) {
			LibraryManager.LibraryInformation soaLib72 = manager.getLibrary("{B48ED541-1966-C8B4-F3BF-FC528FE17893}", "7.2");
			if(soaLib72 != null){
				migrateSOALibraryAssetTypes();
				migrateSOALibraryAttributes();
				
				try {
					// Without disassociate the library is disconnected before it is reloaded; with
					// disassociate it is disconnected after. Failures are only logged.
					if(!disassociate){
						manager.getImportExportManager().disconnect(AssetManager.getInstance().getAsset(getRAMUser(), guid, version, false));
					}
					manager.getImportExportManager().loadLibrary(manager.getImportInput(guid, version));
					if(disassociate){
						manager.getImportExportManager().disconnect(AssetManager.getInstance().getAsset(getRAMUser(), guid, version, false));
					}
				} catch(IRepositoryAccess.AssetNotFoundException e) {
					logger.error(e.getMessage(), e);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				} catch (ImportModelException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Pending submissions and regular assets are fetched through different calls. The first asset
	 * of the result is wrapped, and a missing asset gives null.
	 */
	private IAsset getAsset(IAssetInformation assetInfo){
		IRepositoryAccess repositoryAccess = IRepositoryAccess.FACTORY.getInstance();
		RAMDataRoot root = null;
		try {
			if(assetInfo.isSubmissionAsset()) {
				root = repositoryAccess.getAssetForExternalIdPending(assetInfo.getId(), assetInfo.getVersion());
			} else {
				root = repositoryAccess.getAssetForExternalId(assetInfo.getId(), assetInfo.getVersion());
			}
			return new RAMAsset(root.getAssets().get(0));
		} catch(IRepositoryAccess.AssetNotFoundException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Loads only a library that exists and is not yet loaded, then runs the migration and clears
	 * the session state.
	 */
	public String doLoadLibrary(){
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if(id != null && version != null){
			LibraryManager.LibraryInformation library = manager.getLibrary(id, version);
			if(library != null && !library.isLoaded()){
				try {
					manager.loadLibrary(id, version);
					migrateSOALibrary(false);
					cleanSessionPersists();
					return "libraries"; //$NON-NLS-1$
				} catch (IOException e) {
					// Load failures add a page error and fall through to return null, so the user
					// stays on the page.
					logger.warn("", e);
					//Unable to load library
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"), e.getMessage())); //$NON-NLS-1$
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					logger.warn("", e);
					//Unable to find library
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"), e.getMessage())); //$NON-NLS-1$
				} catch (ImportModelException e) {
					logger.warn("", e);
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"), convertLineDelimitersToHTML(e.getLocalizedMessage()))); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	
	/**
	 * Only colliding libraries take this path. A false return from loadLibrary means the conflicts
	 * could not be cleared automatically.
	 */
	public String doLoadConflictLibrary(){
		SchemaSetWrapper libraryWrapper = getSchemaSetWrapper();
		if(libraryWrapper != null && libraryWrapper.isColliding()){
			try {
				if(!manager.loadLibrary(libraryWrapper.getId(), libraryWrapper.getVersion())){
					logger.warn("Unable to load library with conflicts");
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_Conflict_CannotEnableAsCannotAutomaticallyRemove_FixManually"), null)); //$NON-NLS-1$
					return null;
				}
				migrateSOALibrary(false);
				cleanSessionPersists();
				return "libraries"; //$NON-NLS-1$
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				logger.warn("Unable to load conflicting library", e);
				getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_Conflict_CannotEnable"), e.getMessage())); //$NON-NLS-1$
				return null;
			} catch (IOException e) {
				logger.warn("Unable to load conflicting library", e);
				getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_Conflict_CannotEnable"), e.getMessage())); //$NON-NLS-1$
				return null;
			} catch (ImportModelException e) {
				logger.warn("Unable to load conflicting library", e);
				getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_Conflict_CannotEnable"), convertLineDelimitersToHTML(e.getLocalizedMessage()))); //$NON-NLS-1$
				return null;
			}
		}
		return null;
	}
	
	/**
	 * @return empty if able to remove elements from the new export without error, else it returns the error message to determine why we cannot
	 * remove the elements.
	 */
	private StringBuffer verifyConflictingEntriesRemovalInNewVersion(ImportExportManager.ExportInput newVersionExport, final ConflictLibrary conflictLibrary){
		//for each asset type in collision library,
		// check if any of the entries to delete participate in the new library, if so cannot delete
		StringBuffer cannotRemoveElements = new StringBuffer();
		// Lists every conflicting element that the new version still contains; the caller treats
		// an empty buffer as success. Types match by id, attributes and schemas by URI, assets by
		// id and version, and relationships by name.
		for(AssetTypeWrapper type : conflictLibrary.getTypes()){
			//we must iterate though all asset types in new version and see if they map to any of those in collision
			Collection libTypes = newVersionExport.getAssetTypes();
			if(libTypes != null && !libTypes.isEmpty()){
				Iterator tItr = libTypes.iterator();
				while(tItr.hasNext()){
					AssetType libType = (AssetType)tItr.next();
					if(type.getTypeID() == libType.getId()){
						cannotRemoveElements.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotAutomaticallyRemoveConflict_AssetType"), new Object[]{type.getName(), conflictLibrary.getName()})); //$NON-NLS-1$
					}
				}
			}
		}
		
		for(AssetAttributeWrapper attribute : conflictLibrary.getAttributes()){
			Collection libAttribs = newVersionExport.getGlobalAttributes();
			if(libAttribs != null && !libAttribs.isEmpty()){
				Iterator tItr = libAttribs.iterator();
				while(tItr.hasNext()){
					Attribute libAttrib = (Attribute)tItr.next();
					if(libAttrib.getUriString().equals(attribute.getUri())){
						cannotRemoveElements.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotAutomaticallyRemoveConflict_Attribute"), new Object[]{attribute.getName(), conflictLibrary.getName()})); //$NON-NLS-1$
					}
				}
			}
		}
		
		// Asset rows from import sources get their id but not their version, so their version here
		// is null.
		for(AssetWrapper asset : conflictLibrary.getAssets()){
			String id = asset.getId();
			String version = asset.getVersion();
			Collection libAssets = newVersionExport.getIAssetInformations();
			if(libAssets != null && !libAssets.isEmpty()){
				Iterator tItr = libAssets.iterator();
				while(tItr.hasNext()){
					IAssetInformation libAsset = (IAssetInformation)tItr.next();
					if(libAsset.getId().equals(id) && libAsset.getVersion().equals(version)){
						cannotRemoveElements.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotAutomaticallyRemoveConflict_Asset"), new Object[]{libAsset.getName(), conflictLibrary.getName()})); //$NON-NLS-1$
					}
				}
			}
		}
				
		for(CategorySchemaWrapper csWrapper : conflictLibrary.getCategories()){
			Collection libCategories = newVersionExport.getCategories();
			if(libCategories != null && !libCategories.isEmpty()){
				Iterator tItr = libCategories.iterator();
				while(tItr.hasNext()){
					ClassificationSchema_sdo libCS = (ClassificationSchema_sdo)tItr.next();
					if(libCS.getURI().equals(csWrapper.getUri())){
						cannotRemoveElements.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotAutomaticallyRemoveConflict_CategorySchema"), new Object[]{csWrapper.getName(), conflictLibrary.getName()})); //$NON-NLS-1$
					}
				}
			}
		}
		
		for(RelationshipWrapper rel : conflictLibrary.getRelationships()){
			Collection libRelations = newVersionExport.getAssetRelationships();
			if(libRelations != null && !libRelations.isEmpty()){
				Iterator tItr = libRelations.iterator();
				while(tItr.hasNext()){
					AssetRelationType libRelation = (AssetRelationType)tItr.next();
					if(libRelation.getName().equals(rel.getName())){
						cannotRemoveElements.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotAutomaticallyRemoveConflict_Relationship"), new Object[]{rel.getName(), conflictLibrary.getName()})); //$NON-NLS-1$
					}
				}
			}
		}
		return cannotRemoveElements;
	}

	/**
	 * Removes from the new version each conflicting element that was explicitly added to it;
	 * others are left alone.
	 */
	private void removeConflictingEntriesInNewVersion(ImportExportManager.ExportInput newVersionExport, final ConflictLibrary conflictLibrary){
		/*
		 * remove conflicting elements 
		 */
		for(AssetTypeWrapper type : conflictLibrary.getTypes()){
			if(newVersionExport.isAddedAssetType(type.getTypeID())){
				newVersionExport.removeAssetType(type.getTypeID());
			}
		}
		
		for(AssetAttributeWrapper attribute : conflictLibrary.getAttributes()){
			if(newVersionExport.isAddedGlobalAttribute(attribute.getUri())){
				newVersionExport.removeGlobalAttribute(attribute.getUri());
			}
		}
		
		for(AssetWrapper asset : conflictLibrary.getAssets()){
			String id = asset.getId();
			String version = asset.getVersion();
			// A throwaway asset information carrying id and version is enough for the membership
			// test and the removal.
			IAssetInformation assetInfo = new InnerAssetInformation(id, version);
			if(newVersionExport.isAddedAsset(assetInfo)){
				newVersionExport.removeAsset(assetInfo);
			}
		}
				
		for(CategorySchemaWrapper csWrapper : conflictLibrary.getCategories()){
			if(newVersionExport.isAddedCategory(csWrapper.getUri())){
				newVersionExport.removeCategory(csWrapper.getUri());
			}
		}
		
		for(RelationshipWrapper rel : conflictLibrary.getRelationships()){
			if(newVersionExport.isAddedAssetRelationship(rel.getName())){
				newVersionExport.removeAssetRelationship(rel.getName());
			}
		}
	}
	
	/**
	 * Reloads the stored library over the loaded one, clears the session, and redirects to the
	 * view action. Failures are shown with an empty summary and the detail text.
	 */
	public void doRevertLibrary(){
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if(id != null && version != null){
			LibraryManager.LibraryInformation library = manager.getLibrary(id, version);
			if(library != null && library.isLoaded()){
				try {
					manager.getImportExportManager().loadLibrary(manager.getImportInput(id, version));
					cleanSessionPersists();
					//Redirect!
					StringBuffer newURL = new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
					Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
					Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
					Utilities.appendQueryParm("action", "view", false, newURL); //$NON-NLS-1$
					redirectToPage(newURL);
				} catch (ImportModelException e) {
					logger.warn("", e);
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, "", convertLineDelimitersToHTML(e.getLocalizedMessage())));
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					logger.warn("", e);
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, "", e.getMessage()));
				} catch (IOException e) {
					logger.warn("", e);
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, "", e.getMessage()));
				}				
			}
		}
	}
	
	
	/**
	 * Only a loaded library can be versioned. The redirect carries action=createnewversion for the
	 * same id and version.
	 */
	public void doGotoCreateNewVersion(){
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if(id != null && version != null){
			LibraryManager.LibraryInformation library = manager.getLibrary(id, version);
			if(library != null && library.isLoaded()){
				//Redirect!
				StringBuffer newURL = new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
				Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("action", "createnewversion", false, newURL); //$NON-NLS-1$
				cleanSessionPersists();
				redirectToPage(newURL);
			}
		}
	}

	
	/**
	 * Deletes only a library that is not loaded; a loaded one gets an info message. It always
	 * reloads the list of libraries and returns "libraries".
	 */
	public String doDeleteLibrary(){
		SchemaSetWrapper ssWrapper = getSchemaSetWrapper();
		String id = ssWrapper.getId();
		String version = ssWrapper.getVersion();
		if(id != null && version != null){
			LibraryManager.LibraryInformation library = manager.getLibrary(id, version);
			// A library that cannot be found is reported with an error message.
			if(library == null){
				getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("ModifyLibrary_UnableToFindLibrary"), id, version), null));
			} else if(!library.isLoaded()){
				try {
					IAsset asset = AssetManager.getInstance().getAsset(getRAMUser(), id, version, false);
					AssetManager.getInstance().deleteAsset(getRAMUser(), asset);
				} catch(IRepositoryAccess.AssetNotFoundException e) {
					logger.warn("", e);
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, "", e.getMessage()));
				} catch (IRepositoryAccess.AssetBusyException e) {
					logger.warn("", e);
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, "", e.getMessage()));
				}				
			} else {
				getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ModifyLibrary_CanootDeleteLoadedLibrary"), null));
			}
		}
		manager.refreshLibrariesInSystem();
		return "libraries"; //$NON-NLS-1$
	}
	
	public String doEditAssets(){
		return "search"; //$NON-NLS-1$
	}
	
	/**
	 * Clears any stale pending removal first. For a library being built it removes the type
	 * directly. For a stored library it redirects to the new-version action with the type id
	 * stored in the session.
	 */
	public void doRemoveAssetType(){
		String typeIDString = getRAMContext("tid"); //$NON-NLS-1$
		getSessionScope().remove("REMOVE_ASSET_TYPE"); //$NON-NLS-1$
		try {
			if(typeIDString != null){
				int typeID = Integer.parseInt(typeIDString);
				ImportExportManager.ExportInput exportLibrary = getSchemaSetWrapper().exportLibrary;
				if(exportLibrary != null){
					//remove the selected asset type 
					exportLibrary.removeAssetType(typeID);
					// Snapshot is needed before checking, because the check reads the export
					// input's current type list.
					exportLibrary.snapshot(true, getRAMUser());
										
					//validate can remove, if not ...
					Collection assetTypes = exportLibrary.getAssetTypes();
					AssetType existing = null;
					if(assetTypes != null){
						Iterator typeItr = assetTypes.iterator();
						AssetType type = null;
						while(typeItr.hasNext()){
							type = (AssetType)typeItr.next();
							if(type.getId() == typeID){
								existing = type;
								break;
							}
						}
					}
					// A type still present after removal is reported by name as a dependency
					// error.
					if(existing != null){
						getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_AssetType"), new Object[]{existing.getName()}), null)); //$NON-NLS-1$
					}					
					refreshCreateErrorMessage();
				} else if(getSchemaSetWrapper().importLibrary != null){
					//Redirect!
					String id = getSchemaSetID(); 
					String version = getSchemaSetVersion();
					// cleanSessionPersists runs before the pending key is stored. It does not
					// clear that key, so the value survives into the redirected request.
					cleanSessionPersists();
					StringBuffer newURL = new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
					Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
					Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
					Utilities.appendQueryParm("action", "createnewversion", false, newURL); //$NON-NLS-1$
					//put it into session
					getSessionScope().put("REMOVE_ASSET_TYPE", new Integer(typeID)); //$NON-NLS-1$
					redirectToPage(newURL);
				}
			}
		} catch(NumberFormatException e){
			// A non-numeric "tid" value is reported as an unknown type.
			getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_CannotDeleteUnknownType"), e.getMessage())); //$NON-NLS-1$
		}
	}

	
	/**
	 * Same two paths as doRemoveAssetType, keyed by the schema URI from the "uri" context value.
	 */
	public void doRemoveCategorySchema(){
		String csURI = getRAMContext("uri"); //$NON-NLS-1$
		getSessionScope().remove("REMOVE_CATSCHEMA"); //$NON-NLS-1$
		if(csURI != null){
			ImportExportManager.ExportInput exportLibrary = getSchemaSetWrapper().exportLibrary;
			if(exportLibrary != null){
				//remove the selected category schema
				exportLibrary.removeCategory(csURI);
				exportLibrary.snapshot(true, getRAMUser());
				
				//validate can remove, if not ...
				Collection categorySchemas = exportLibrary.getCategories();
				ClassificationSchema_sdo existing = null;
				if(categorySchemas != null){
					Iterator csItr = categorySchemas.iterator();
					ClassificationSchema_sdo cs = null;
					while(csItr.hasNext()){
						cs = (ClassificationSchema_sdo)csItr.next();
						if(csURI.equals(cs.getURI())){
							existing = cs;
							break;
						}
					}
				}
				if(existing != null){
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_CategorySchema"), new Object[]{existing.getName()}), null)); //$NON-NLS-1$
				}
				// Runs after the dependency check whether or not removal succeeded.
				refreshCreateErrorMessage();
			} else if(getSchemaSetWrapper().importLibrary != null){
				//Redirect!
				String id = getSchemaSetID(); 
				String version = getSchemaSetVersion();
				cleanSessionPersists();
				StringBuffer newURL = new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
				Utilities.appendQueryParm("lid", id, true, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("v", version, false, newURL); //$NON-NLS-1$
				Utilities.appendQueryParm("action", "createnewversion", false, newURL); //$NON-NLS-1$
				//put it into session
				getSessionScope().put("REMOVE_CATSCHEMA", csURI); //$NON-NLS-1$
				redirectToPage(newURL);
			}			
		}
	}

	/**
	 * Same two paths as the schema removal, for a global attribute URI.
	 */
	public void doRemoveAssetAttribute() {

		String attrURI = this.getRAMContext("uri");
		this.getSessionScope().remove("REMOVE_ASSET_ATTRIBUTE");

		if (attrURI != null) {

			ImportExportManager.ExportInput exportLibrary = this.getSchemaSetWrapper().exportLibrary;
			if (exportLibrary != null) { // The library must be created.
				exportLibrary.removeGlobalAttribute(attrURI);
				exportLibrary.snapshot(true, this.getRAMUser());

				// Now check to see if the removal succeeded or failed.
				Collection attributes = exportLibrary.getGlobalAttributes();
				Attribute existing = null;

				if (attributes != null) {
					for (Iterator attItr = attributes.iterator(); attItr
							.hasNext();) {
						Attribute cs = (Attribute) attItr.next();

						if (attrURI.equals(cs.getUriString())) {
							existing = cs;
							break;
						}
					}
				}

				// The removal did not take effect, so the remaining attribute is named in a
				// dependency error.
				if (existing != null) {
					this
							.getFacesContext()
							.addMessage(
									"modifyLibraryFragment:topForm",
									new FacesMessage(
											FacesMessage.SEVERITY_ERROR,
											MessageFormat
													.format(
															WebMessages
																	.getString("ModifyLibrary_CannotRemoveDependency_Attribute"),
															existing.getName()),
											null));
				}

				this.refreshCreateErrorMessage();
			} else {

				if (this.getSchemaSetWrapper().importLibrary != null) {

					String id = this.getSchemaSetID();
					String version = this.getSchemaSetVersion();

					cleanSessionPersists();

					StringBuffer newURL = new StringBuffer(
							"/admin/repository/modifyLibrary.faces");
					Utilities.appendQueryParm("lid", id, true, newURL);
					Utilities.appendQueryParm("v", version, false, newURL);
					Utilities.appendQueryParm("action", "createnewversion", false,
							newURL);
					// The URI is stored for the createnewversion branch of getSchemaSetWrapper to
					// remove.
					this
							.getSessionScope()
							.put("REMOVE_ASSET_ATTRIBUTE", attrURI);
					redirectToPage(newURL);

				}

			}
		}

	}

	/**
	 * Same two paths as the other single removals, keyed by the relationship name in "name".
	 */
	public void doRemoveAssetRelationship() {

		String relName = this.getRAMContext("name");
		this.getSessionScope().remove("REMOVE_ASSET_RELATIONSHIP");

		if (relName != null) {

			ImportExportManager.ExportInput exportLibrary = this.getSchemaSetWrapper().exportLibrary;
			if (exportLibrary != null) { // The library must be created.
				exportLibrary.removeAssetRelationship(relName);
				exportLibrary.snapshot(true, this.getRAMUser());

				// Now check to see if the removal succeeded or failed.
				Collection relationships = exportLibrary
						.getAssetRelationships();
				AssetRelationType existing = null;

				if (relationships != null) {
					for (Iterator attItr = relationships.iterator(); attItr
							.hasNext();) {
						AssetRelationType cs = (AssetRelationType) attItr.next();

						if (relName.equals(cs.getName())) {
							existing = cs;
							break;
						}
					}
				}

				if (existing != null) {
					this
							.getFacesContext()
							.addMessage(
									"modifyLibraryFragment:topForm",
									new FacesMessage(
											FacesMessage.SEVERITY_ERROR,
											MessageFormat
													.format(
															WebMessages
																	.getString("ModifyLibrary_CannotRemoveDependency_Relationship"),
															existing.getName()),
											null));
				}

				this.refreshCreateErrorMessage();
			} else {

				if (this.getSchemaSetWrapper().importLibrary != null) {

					String id = this.getSchemaSetID();
					String version = this.getSchemaSetVersion();

					cleanSessionPersists();

					StringBuffer newURL = new StringBuffer(
							"/admin/repository/modifyLibrary.faces");
					Utilities.appendQueryParm("lid", id, true, newURL);
					Utilities.appendQueryParm("v", version, false, newURL);
					Utilities.appendQueryParm("action", "createnewversion", false,
							newURL);
					// Consumed by the REMOVE_ASSET_RELATIONSHIP branch in getSchemaSetWrapper.
					this.getSessionScope().put("REMOVE_ASSET_RELATIONSHIP",
							relName);
					redirectToPage(newURL);

				}

			}
		}

	}

	/**
	 * Removes one asset, matched by both id and version, and needs both context values. As in the
	 * other single-item removals, the redirect branch runs when the export library is missing, not
	 * when the asset id or version is missing.
	 */
	public void doRemoveAsset() {

		String id = this.getRAMContext("removeId");
		String version = this.getRAMContext("removeVersion");

		this.getSessionScope().remove("REMOVE_ASSET");

		if (id != null && version != null) {

			ImportExportManager.ExportInput exportLibrary = this.getSchemaSetWrapper().exportLibrary;
			if (exportLibrary != null) { // The library must be created.
				// Removal needs only the id and version carried by InnerAssetInformation.
				exportLibrary.removeAsset(new InnerAssetInformation(id, version));
				exportLibrary.snapshot(true, this.getRAMUser());

				// Now check to see if the removal succeeded or failed.
				Collection assets = exportLibrary.getIAssetInformations();
				IAssetInformation existing = null;

				if (assets != null) {
					for (Iterator attItr = assets.iterator(); attItr.hasNext();) {
						IAssetInformation cs = (IAssetInformation) attItr.next();

						// Both id and version must match for the asset to count as still present.
						if (id.equals(cs.getId())
								&& version.equals(cs.getVersion())) {
							existing = cs;
							break;
						}
					}
				}

				if (existing != null) {
					this
							.getFacesContext()
							.addMessage(
									"modifyLibraryFragment:topForm",
									new FacesMessage(
											FacesMessage.SEVERITY_ERROR,
											MessageFormat
													.format(
															WebMessages
																	.getString("ModifyLibrary_CannotRemoveDependency_Asset"),
															existing.getName(),
															existing
																	.getVersion()),
											null));
				}

				this.refreshCreateErrorMessage();
			} else {

				if (this.getSchemaSetWrapper().importLibrary != null) {

					String lid = this.getSchemaSetID();
					String lversion = this.getSchemaSetVersion();

					cleanSessionPersists();

					StringBuffer newURL = new StringBuffer(
							"/admin/repository/modifyLibrary.faces");
					Utilities.appendQueryParm("lid", lid, true, newURL);
					Utilities.appendQueryParm("v", lversion, false,
							newURL);
					Utilities.appendQueryParm("action", "createnewversion",
							false, newURL);
					// Joined with "####" so getSchemaSetWrapper can split it back into id and
					// version.
					this.getSessionScope().put("REMOVE_ASSET",
							id + "####" + version);
					redirectToPage(newURL);
				}
			}
		}
	}

	/**
	 * Removes every selected row of all five kinds from the export input, takes a single snapshot,
	 * then reports each one that is still present. Nothing happens for stored libraries, which
	 * have no export input.
	 */
	public void doRemoveSelected() {

		SchemaSetWrapper schemaSetWrapper = this.getSchemaSetWrapper();

		ImportExportManager.ExportInput exportLibrary = schemaSetWrapper.exportLibrary;

		if (exportLibrary != null) {

			// Removed rows are collected so the dependency check can run after one shared
			// snapshot.
			List<ElementWrapper> removedList = new ArrayList<ElementWrapper>();

			AssetTypeWrapper[] types = schemaSetWrapper.getTypes();
			if (types != null) {
				for (int tc = 0; tc < types.length; tc++) {
					if (types[tc].isSelected()) {
						exportLibrary.removeAssetType(types[tc].getTypeID());
						removedList.add(types[tc]);
					}
				}
			}

			CategorySchemaWrapper[] cats = schemaSetWrapper
					.getCategorySchemas();
			if (cats != null) {
				for (int tc = 0; tc < cats.length; tc++) {
					if (cats[tc].isSelected()) {
						exportLibrary.removeCategory(cats[tc].getUri());
						removedList.add(cats[tc]);
					}
				}
			}

			AssetAttributeWrapper[] attrs = schemaSetWrapper.getAttributes();
			if (attrs != null) {
				for (int tc = 0; tc < attrs.length; tc++) {
					if (attrs[tc].isSelected()) {
						exportLibrary
								.removeGlobalAttribute(attrs[tc].getUri());
						removedList.add(attrs[tc]);
					}
				}
			}

			RelationshipWrapper[] rels = schemaSetWrapper.getRelationships();
			if (rels != null) {
				for (int tc = 0; tc < rels.length; tc++) {
					if (rels[tc].isSelected()) {
						exportLibrary.removeAssetRelationship(rels[tc]
								.getName());
						removedList.add(rels[tc]);
					}
				}
			}

			AssetWrapper[] assets = schemaSetWrapper.getAssets();
			if (assets != null) {
				for (int tc = 0; tc < assets.length; tc++) {
					if (assets[tc].isSelected()) {
						String id = assets[tc].getId();
						String version = assets[tc].getVersion();
						exportLibrary.removeAsset(new InnerAssetInformation(id, version));
						removedList.add(assets[tc]);
					}
				}
			}

			// One snapshot after all removals, so the survivor check sees their combined effect.
			exportLibrary.snapshot(true, this.getRAMUser());

			StringBuffer cannotRemoveDetails = new StringBuffer();

			for (Iterator iterator = removedList.iterator(); iterator.hasNext();) {
				ElementWrapper elementWrapper = (ElementWrapper) iterator.next();
				if (elementWrapper instanceof AssetTypeWrapper) {
					AssetTypeWrapper removedType = (AssetTypeWrapper)elementWrapper;
					Collection<AssetType> existingTypes = exportLibrary.getAssetTypes();
					if (existingTypes != null) {
						for (Iterator existItr = existingTypes.iterator(); existItr.hasNext();) {
							AssetType assetType = (AssetType) existItr.next();
							if (assetType.getId()==removedType.getTypeID()) {
								// Each leftover adds its message plus "<br>", so all of them
								// appear as separate lines in one detail text.
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_AssetType")+"<br>",assetType.getName()));
							}
						}
					}
				} else if(elementWrapper instanceof CategorySchemaWrapper) {
					
					CategorySchemaWrapper removed = (CategorySchemaWrapper)elementWrapper;
					Collection<ClassificationSchema_sdo> existing = exportLibrary.getCategories();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							ClassificationSchema_sdo exist = (ClassificationSchema_sdo) existItr.next();
							if (exist.getURI().equals(removed.getUri())) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_CategorySchema")+"<br>",exist.getName()));
							}
						}
					}
					
				} else if(elementWrapper instanceof AssetAttributeWrapper) {
					
					AssetAttributeWrapper removed = (AssetAttributeWrapper)elementWrapper;
					Collection<Attribute> existing = exportLibrary.getGlobalAttributes();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							Attribute exist = (Attribute)existItr.next();
							if (exist.getUriString().equals(removed.getUri())) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_Attribute")+"<br>",exist.getName()));
							}
						}
					}
					
				} else if(elementWrapper instanceof AssetWrapper) {
					
					AssetWrapper removed = (AssetWrapper)elementWrapper;
					Collection<IAssetInformation> existing = exportLibrary.getIAssetInformations();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							IAssetInformation exist = (IAssetInformation) existItr.next();
							// An asset counts as still present only when both id and version
							// match.
							if (exist.getId().equals(removed.getId())) {
								if(exist.getVersion().equals(removed.getVersion())) {
									cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_Asset")+"<br>",exist.getName(),exist.getVersion()));
								}
							}
						}
					}
					
				} else if(elementWrapper instanceof RelationshipWrapper) {
					
					RelationshipWrapper removed = (RelationshipWrapper)elementWrapper;
					Collection<AssetRelationType> existing = exportLibrary.getAssetRelationships();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							AssetRelationType exist = (AssetRelationType)existItr.next();
							if (exist.getName().equals(removed.getName())) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_Relationship")+"<br>",exist.getName()));
							}
						}
					}
					
				}
			}
			// Refreshing before the message makes the table show what was actually removed.
			getSchemaSetWrapper().refresh();
			if(cannotRemoveDetails.toString().length()>0) {
            this.getFacesContext().addMessage(
					"modifyLibraryFragment:topForm",
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
						WebMessages.getString("ModifyLibrary_CannotRemoveSomeEntries"),
						cannotRemoveDetails.toString()));
			}
			this.refreshCreateErrorMessage();
		}

	}

	/**
	 * Only create, createnewversion, load, revert and unload have titles; every other action gets
	 * "".
	 */
	public String getPageTitle() {
		String title = "";

		if ("create".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_NewLibrary");
		} else if ("createnewversion".equals(this.getAction())) {
			title = WebMessages
					.getString("ModifyLibrary_PageTitle_NewLibraryVersion");
		} else if ("load".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_EnableLibrary");
		} else if ("revert".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_RevertLibrary");
		} else if ("unload".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_DisableLibrary");
		}

		return title;
	}

	/**
	 * Starts with the default description, which is replaced for the same five actions that have
	 * titles.
	 */
	public String getPageDescription() {
		String description = WebMessages
				.getString("ModifyLibrary_PageDescription_Default_Description");

		if ("create".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Create");
		} else if ("createnewversion".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_CreateNewVersion");
		} else if ("load".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Enable");
		} else if ("revert".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Revert");
		} else if ("unload".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Disable");
		}

		return description;
	}

	/**
	 * "\r\n" comes first in the alternation, so a Windows line break turns into one "<br>", not
	 * two. For example, "a\r\nb\nc" becomes "a<br>b<br>c". Null is returned unchanged.
	 */
	private static String convertLineDelimitersToHTML(String msg) {
		if (msg != null) {
			msg = msg.replaceAll("\r\n|\r|\n", "<br>");
		}

		return msg;
	}

	/**
	 * Fetched from the factory on first use and reused by the element wrappers' unload checks.
	 */
	private IRepositoryAccess getRAMAccess() {
		if (this.repositoryAccess == null) {
			this.repositoryAccess = IRepositoryAccess.FACTORY
					.getInstance();
		}

		return this.repositoryAccess;
	}

} // end of ModifyLibrary
