package pagecode.admin.repository;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.ImportModelException;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;

/**
 * Handles all the actions for the Modify Library page in the Repository Administration Panel.
 */
public class ModifyLibrary extends RepositoryAdministrationPageCodeBase {

    /**
     * Created with the current RAM user when the page bean is created. It supplies the import data
     * read in refresh.
     */
    private LibraryManager manager = new LibraryManager(getRAMUser());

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

    // Wraps a library being imported into or exported from the repository, together with its
    // elements and the conflicts found for them.
    public class SchemaSetWrapper {
        private String name;
        private String id;
        private String version;

        private String description;

        private boolean colliding;
        private ImportExportManager.ImportInput importLibrary = null;
        private ImportExportManager.ExportInput exportLibrary = null;
        private AssetTypeWrapper[] types = new AssetTypeWrapper[0];
        private CategorySchemaWrapper[] categorySchemas = new CategorySchemaWrapper[0];
        private AssetAttributeWrapper[] attributes = new AssetAttributeWrapper[0];
        private RelationshipWrapper[] relationships = new RelationshipWrapper[0];
        private AssetWrapper[] assets = new AssetWrapper[0];
        private boolean loaded = false;
        private boolean modified = false;
        private int loadDataFormat = -1;

        private Map<ConflictLibrary, List<ElementWrapper>> assetToElementConflictMap = new HashMap<ConflictLibrary, List<ElementWrapper>>();

        /*
         * Convenience structures to make it easy to show things on the page
         */
        private List<ConflictLibrary> libraryConflictsList;
        private ConflictLibrary repositoryConflict;
        private List<ConflictLibrary> allConflictsList;

        /**
         * Neither an import nor an export input is set, so refresh here only resets the conflict
         * map and caches. The given id, version and description remain as set.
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
         * refresh takes the id, name, description, version and elements from the import input,
         * overwriting any earlier values.
         */
        public SchemaSetWrapper(ImportExportManager.ImportInput set, boolean loaded, boolean modified, int loadDataFormat) {
            this.importLibrary = set;
            this.loadDataFormat = loadDataFormat;
            this.setModified(modified);
            this.setLoaded(loaded);
            refresh();
        }

        /**
         * loadDataFormat keeps its default of -1 because export wrappers do not use it.
         */
        public SchemaSetWrapper(ImportExportManager.ExportInput set, boolean loaded, boolean modified) {
            this.exportLibrary = set;
            this.setModified(modified);
            this.setLoaded(loaded);
            refresh();
        }

        public String getLibraryTitle() {
            // Formats the name and version with the common_asset_version message. For example,
            // "Lib" and "1.0" are passed as arguments {0} and {1}.
            return MessageFormat.format(WebMessages.getString("common_asset_version"), getName(), getVersion());
        }

        private void refresh() {
            // Each element wrapper built below registers its conflicts in this new map. The three
            // cached lists are cleared so the lazy getters rebuild them from the new map instead
            // of returning results from the previous refresh.
            assetToElementConflictMap = new HashMap<ConflictLibrary, List<ElementWrapper>>();

            libraryConflictsList = null;
            repositoryConflict = null;
            allConflictsList = null;

            // Handling when this wrapper wraps a library that we are considering importing into the
            // repo
            if (importLibrary != null) {
            	// Import lists are paged at 10 rows. The export branch sets -1 instead.
            	setRowsPerPage(10);
                setId(importLibrary.getExternalId());
                setName(importLibrary.getName());
                setDescription(importLibrary.getShortDescription());
                setVersion(importLibrary.getVersion());
                boolean libraryColliding = false;
                setColliding(importLibrary.isConflicting());

                try {
                    // Element data is fetched again through the manager by external id and
                    // version, not read from the wrapped importLibrary. A failure here is reported
                    // on the page form rather than thrown.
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
                            // When loadDataFormat is 8, the library is marked colliding even if no
                            // single element collides. The other element loops below use the same
                            // rule.
                            libraryColliding = libraryColliding || 8 == loadDataFormat
                                    || assetTypeWrapper.isColliding();
                            assetTypeWrappers.add(assetTypeWrapper);
                        }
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

                    // This replaces the isConflicting() value set above with the result computed
                    // over every element. If an exception is thrown before this point, the
                    // isConflicting() value stays.
                    setColliding(libraryColliding);
                } catch (ImportModelException e) {
                    // ImportModelException messages may span several lines, so the line breaks are
                    // converted to HTML before the message is shown. The other two handlers show
                    // the raw message.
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
            	setRowsPerPage(-1);
                // Values already set, for example by the id/version/description constructor, take
                // precedence over the export library's own values. Only empty fields are filled
                // in.
                if (getId() == null)
                    setId(exportLibrary.getExternalId());
                if (getName() == null)
                    setName(exportLibrary.getName());
                if (getDescription() == null)
                    setDescription(exportLibrary.getShortDescription());
                if (getVersion() == null)
                    setVersion(exportLibrary.getVersion());
                // An export target never reports a collision. Each element wrapper instead gets an
                // added flag from the export input.
                setColliding(false);

                AssetTypeWrapper[] newTypes = new AssetTypeWrapper[0];
                Collection assetTypesList = exportLibrary.getAssetTypes();
                if (assetTypesList != null) {
                    // The array is sized to the collection, and every item fills one slot. This
                    // works only if the collection contains only AssetType objects, otherwise the
                    // cast fails.
                    newTypes = new AssetTypeWrapper[assetTypesList.size()];
                    int c = 0;
                    Iterator itr = assetTypesList.iterator();
                    while (itr.hasNext()) {
                        AssetType type = (AssetType) itr.next();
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
                    Iterator itr = relationships.iterator();
                    while (itr.hasNext()) {
                        AssetRelationType rel = (AssetRelationType) itr.next();

                        if (rel.getName() != null && rel.getReverseName() != null) {
                            newRelationshipList.add(new RelationshipWrapper(rel, exportLibrary
                                    .isAddedAssetRelationship(rel.getName()), assetToElementConflictMap));
                        }
                    }
                    // Because of the name filter the result can be shorter than the collection, so
                    // a list is used here instead of a presized array.
                    newRelationships = newRelationshipList.toArray(new RelationshipWrapper[newRelationshipList.size()]);
                }

                setRelationships(newRelationships);

                AssetWrapper[] assets = new AssetWrapper[0];
                Collection inAssetss = exportLibrary.getIAssetInformations();
                List<AssetWrapper> assetWrappers = new ArrayList<AssetWrapper>();

                // If the export has no assets, an empty array is set, so assets never stays null
                // on this path.
                if (inAssetss != null && inAssetss.size() > 0) {
                    IAssetInformation[] inAssets = new IAssetInformation[0];
                    inAssets = (IAssetInformation[]) inAssetss.toArray(new IAssetInformation[inAssetss.size()]);

                    for (int atc = 0; atc < inAssets.length; atc++) {
                        IAssetInformation inRelation = (IAssetInformation) inAssets[atc];
                        // Communities are opaque and will not get imported
                        if (!ManagementStyle.COMMUNITY_LITERAL.equals(inRelation.getManagementStyle())
                                && !ManagementStyle.COMMUNITY_RESOURCE_LITERAL
                                        .equals(inRelation.getManagementStyle())) {
                            assetWrappers.add(new AssetWrapper(inRelation, exportLibrary.isAddedAsset(inRelation),
                                    assetToElementConflictMap));
                        }
                    }
                    assets = assetWrappers.toArray(new AssetWrapper[assetWrappers.size()]);
                }
                setAssets(assets);
            }
        }

        public ConflictLibrary getRepositoryConflict()
        {
            // The result is cached, so elements are added to the entry's lists only once per
            // refresh. If the map is empty this returns null on every call.
            if (repositoryConflict == null && assetToElementConflictMap != null && assetToElementConflictMap.size() > 0)
            {
                for (ConflictLibrary entry : assetToElementConflictMap.keySet())
                {
                    // The conflict entry with neither an id nor a version stands for the
                    // repository itself. Every other entry is a library, which getLibraryConflicts
                    // handles.
                    if (entry.getId() == null && entry.getVersion() == null)
                    {
                        repositoryConflict = entry;
                        // Elements are added to the ConflictLibrary's own lists, so the entry
                        // object keyed in the map carries the per-type breakdown the page shows.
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
            // Returns null rather than an empty list when there are no conflicts, and callers must
            // allow for that. The list is built once per refresh because entries collect elements
            // by adding to them.
            if (libraryConflictsList == null && assetToElementConflictMap != null
                    && assetToElementConflictMap.size() > 0) {
                libraryConflictsList = new ArrayList<ConflictLibrary>();
                for (ConflictLibrary entry : assetToElementConflictMap.keySet()) {
                    // The negation of the repository test in getRepositoryConflict, so every map
                    // entry goes to exactly one of the two getters.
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
                        libraryConflictsList.add(entry);
                    }
                }

            }

            return libraryConflictsList;
        }

        public List<ConflictLibrary> getAllConflicts() {
            // The list is never null. The repository conflict, if any, always comes first,
            // followed by the library conflicts in the map's key order, which HashMap does not
            // make predictable.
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

        public void setTypes(AssetTypeWrapper[] types) {
            this.types = types;
            if (this.types != null) {
                // The array passed in is sorted in place, so the caller's array is reordered too.
                // A null name makes compareTo throw a NullPointerException. A null array is
                // accepted, and getTypesCount then reports 0.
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

        public void setCategorySchemas(CategorySchemaWrapper[] categorySchemas) {
            this.categorySchemas = categorySchemas;
            if (this.categorySchemas != null) {
                // Sorted in place by name, like the types. A null name throws.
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

        public void setAttributes(AssetAttributeWrapper[] attributes) {
            this.attributes = attributes;
            if (this.attributes != null) {
                // Sorted in place by name, like the types. A null name throws.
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

        public void setRelationships(RelationshipWrapper[] relationships) {
            this.relationships = relationships;
            if (this.relationships != null) {
                // Sorted in place by name, like the types. A null name throws. The export branch
                // keeps only relationships with a name.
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

        public void setAssets(AssetWrapper[] assets) {
            this.assets = assets;
            if (this.assets != null) {
                // Sorted in place by name, like the types. A null name throws.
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
         * Returns 0 for a null array so the summary messages never fail. The other count getters
         * do the same.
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
         * The choice format picks the singular form only for exactly 1. Zero and any count of 2 or
         * more use the plural, for example "0 asset types", "1 asset type", "5 asset types".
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

}
