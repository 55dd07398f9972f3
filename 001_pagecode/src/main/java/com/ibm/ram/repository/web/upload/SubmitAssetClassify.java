/*
 * Drives the categorize step of an asset submission wizard, where the asset is given categories
 * from classification schemas. It builds a locale-sorted, cached list of schema wrappers for the
 * chosen asset type and community. It shows the categories already chosen in the manifest builder
 * and converts them to and from a semicolon-joined URI string. All state goes through the shared
 * handler: setSchemaUris clears and re-adds node descriptors, then rehydrate rebuilds the
 * selection map and the wrapper cache. Finishing can drop categories that no longer resolve.
 */
package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.emf.CategoryGrouping;
import com.ibm.ram.common.emf.ConstraintGrouping;
import com.ibm.ram.common.util.CategorizationConstraintValidationError;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.Classification;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchemaCommunity;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.util.POJODataUtilities;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.jsf.components.WebCategorySchema;

import java.io.FileNotFoundException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Page state lives in fields between requests; the handler holds the manifest builder, the
 * submission info and the wizard navigation state, which are shared with the other pages.
 */
public class SubmitAssetClassify extends SubmitAssetPageBase {
    private static Logger LOGGER = Logger.getLogger(SubmitAssetClassify.class);
    private SubmitAssetHandler handler;

    /**
     * Cached schema list; null means not built yet, and it is rebuilt when the asset type object
     * changes or after rehydrate.
     */
    private List<WebCategorySchema> schemaWrappers;

    private Map schemaTableMap;
    /**
     * Map from schema name to an inner map from path-to-node string to NodeDescriptor, filled by
     * rehydrate from the manifest and created lazily by getResultDescriptorNames.
     */
    private Map resultDescriptorNames;

    /**
     * Asset type seen by the last getSchemaWrappers call, compared by identity to detect a change
     * of type.
     */
    private AssetType currentAssetType;
    /**
     * True when the asset type's category grouping names at least one schema URI, so only those
     * schemas are offered.
     */
    boolean hasCategoryFilters = false;
    
    private List appliedSchemas;
    
    /**
     * Cached result of getSchemaUris; rehydrate sets it back to null.
     */
    private String uris;
    private boolean removeInvalidCategory;
	/**
	 * Last string given to setSchemaUris, so a repeated identical submit does not clear and
	 * rebuild the selection.
	 */
	private String currentURIString;
    
    /**
     * One schema name with the display strings of the categories chosen from it, as built by
     * getConfirmedCategories.
     */
    public static class CategoryDisplay {
        private String schema;
        private List categories = new ArrayList();
                
        public void setSchema(String schema) {
            this.schema = schema;
        }
        
        public String getSchema() {
            return schema;
        }
        
        public void addCategory(String category) {
            categories.add(category);
        }
        
        public List getCategories() {
            return categories;
        }
    }

    public SubmitAssetClassify(SubmitAssetHandler handler) {
        this.handler = handler;
    }

    /**
     * Fills the help message's placeholders with the labels of the add and remove actions.
     */
    public String getHelpText() {
        return MessageFormat.format(WebMessages.getString("submit_wiz_categorize_help"), WebMessages.getString("submit_wiz_categorize_add"),
                WebMessages.getString("common_remove"));
    }

    /**
     * When the page was changed, the review options and lifecycle held by the handler are reset
     * and the change flag is cleared before navigating.
     */
    public String doNextAction() {
        if (handler.isPageChanges()) {
            handler.setReviewOptions(null);
            handler.setLifecycle(null);
            handler.setPageChanges(false);
        }

        // A hidden URL naming another page jumps there; one naming this page returns an empty
        // outcome; with no hidden URL the result is "next".
        String wizardPage = handler.getHiddenURL();
        if (wizardPage != null && wizardPage.length() > 0 && wizardPage.indexOf("AssetClassify") == -1) { //$NON-NLS-1$

            // The hidden URL is cleared on every path, so a later action does not reuse it.
            handler.setHiddenURL(null);
            return handler.goToPage(wizardPage);
        }
        handler.setHiddenURL(null);

        // For example, a hidden URL containing "AssetClassify" gives "", while null or empty gives
        // "next".
        if (wizardPage != null && wizardPage.length() > 0 && wizardPage.indexOf("AssetClassify") != -1)
            return "";
        else
            return "next";
    }

    public String doBackAction() {
        return "back";
    }

    public boolean isCompleted() {
        return true;
    }
    
    @Override
    public boolean isEnabled() {
        // Enabled when updating an asset, when submitting like another asset, or when the
        // submission info itself is enabled.
        return handler.isUpdateMode() || handler.isSubmitLikeAnotherMode() || handler.getSubmitAssetInfo().isEnabled();
    }

    /**
     * Returns the cached list unless this is the first build or the asset type object differs from
     * currentAssetType; a change of community alone does not trigger a rebuild.
     */
    public List<WebCategorySchema> getSchemaWrappers() {
        AssetType assetType = handler.getSubmitAssetInfo().getAssetType();
        // With no real asset type, an empty list is returned and currentAssetType is recorded, so
        // setting a real type later counts as a change and forces a full build.
        if (!isAssetTypeSet()) {
            if (schemaWrappers == null || !schemaWrappers.isEmpty())
                schemaWrappers = new ArrayList<WebCategorySchema>();
            currentAssetType = assetType;
            return schemaWrappers;
        }

        // The converter receives the current selection map built by rehydrate.
        WebCategoryConverter converter = new WebCategoryConverter(getResultDescriptorNames());
        if (schemaWrappers == null || hasAssetTypeChanged(assetType)) {
            // Marks the page as changed, so the next doNextAction resets the review options and
            // lifecycle.
            handler.setPageChanges(true);
            hasCategoryFilters = false;
            schemaWrappers = new ArrayList<WebCategorySchema>();
            schemaTableMap = new HashMap();
            currentAssetType = assetType;
            ClassificationSchemaManager schemaManager = ClassificationSchemaManager.getInstance((IRepositoryAccess) IRepositoryAccess.FACTORY.getInstance(handler
                    .getManifestBuilder().getManifestResourceSet()));
            List categoryGroupings = null;
            if (assetType != null) {
                // Only the first CategoryGrouping among the asset type's groupings is used as a
                // filter.
                List groupings = handler.getSubmitAssetInfo().getAssetTypeGroupings();
                CategoryGrouping categoryGrouping = null;
                for (Iterator iter = groupings.iterator(); iter.hasNext();) {
                    ConstraintGrouping g = (ConstraintGrouping) iter.next();
                    if (g instanceof CategoryGrouping) {
                        categoryGrouping = (CategoryGrouping) g;
                        break;
                    }
                }
                // Without a category grouping, every schema of the community is offered; a
                // grouping with no URIs leaves the cached list empty until the asset type changes.
                if (categoryGrouping != null) {
                    categoryGroupings = new ArrayList();
                    categoryGroupings.addAll(categoryGrouping.getClassificationSchemaURIs());
                    if (categoryGroupings.isEmpty()) {
                        return schemaWrappers;
                    }

                    hasCategoryFilters = true;
                }
            }

            List<WebCategorySchema> allCategories = new ArrayList<WebCategorySchema>();
            // Candidate schemas are those of the community chosen for the submission.
            List allSDO = schemaManager.getSchemaSDOs(handler.getSubmitAssetInfo().getGroup());
            for (Iterator iter = allSDO.iterator(); iter.hasNext();) {
                ClassificationSchema_sdo schemaSDO = (ClassificationSchema_sdo) iter.next();
                // remove both tests membership and consumes the URI; for example, filter [A,B,C]
                // with community schemas A, C, D keeps A and C, skips D and leaves B for the next
                // loop.
                if (hasCategoryFilters && !categoryGroupings.remove(schemaSDO.getURI()))
                    continue;
                try {
                    ClassificationSchema schema = schemaManager.getSchema(schemaSDO);
                    // The schema's first community, if it has any, is passed to the converter
                    // along with the schema and its URI.
                    allCategories.add(converter.getSchemaName(schema, schemaSDO.getURI(), schemaSDO.getCommunities().isEmpty() ? null : (ClassificationSchemaCommunity) schemaSDO
                            .getCommunities().get(0)));
                } catch (FileNotFoundException e) {
                    // A schema that cannot be loaded is logged and left out of the list.
                    LOGGER.warn("Shouldn't occur", e);// should not occur
                } catch (IRepositoryAccess.CollisionDetectedException e) {
                    LOGGER.warn("Shouldn't occur", e);// should not occur
                }
            }

            // category has been removed from community
            if (hasCategoryFilters && !categoryGroupings.isEmpty()) {
                for (Iterator itr = categoryGroupings.iterator(); itr.hasNext();) {
                    String catURI = (String) itr.next();
                    try {
                        ClassificationSchema_sdo cat = schemaManager.getSchemaSDO(catURI);
                        ClassificationSchema schema = schemaManager.getSchema(cat);
                        allCategories.add(converter.getSchemaName(schema, cat.getURI(), null));
                    } catch (FileNotFoundException e) {
                        // category is not available in repository.
                    } catch (IRepositoryAccess.CollisionDetectedException e) {
                        // category is not available in repository.
                    }

                }
            }

            for (Iterator<WebCategorySchema> iter = allCategories.iterator(); iter.hasNext();) {
                WebCategorySchema wcs = iter.next();
                schemaWrappers.add(wcs);
            }

            // Sorts by display name with a collator for the session locale, so the order follows
            // that locale's rules and not raw character codes.
            Collections.sort(schemaWrappers, new Comparator() {
                Collator c = Collator.getInstance(RepositorySessionHandler.getRepositorySessionHandler().getLocale());

                public int compare(Object o1, Object o2) {
                    WebCategorySchema w1 = (WebCategorySchema) o1;
                    WebCategorySchema w2 = (WebCategorySchema) o2;
                    return c.compare(w1.getName(), w2.getName());
                }
            });
        }
        return schemaWrappers;
    }
    
    /**
     * Loads one schema by URI and returns it as a one-element list, or an empty list if it cannot
     * be loaded; this path neither caches nor sorts.
     */
    public List<WebCategorySchema> getSchemaWrappers(String uriString) {
        ResourceSet rset = this.handler.getManifestBuilder().getManifestResourceSet();
        ClassificationSchemaManager schemaManager = ClassificationSchemaManager.getInstance((IRepositoryAccess) IRepositoryAccess.FACTORY.getInstance(handler
                .getManifestBuilder().getManifestResourceSet()));
        try {
			ClassificationSchema_sdo schemaSDO = schemaManager.getSchemaSDO(uriString);
			ClassificationSchema schema = schemaManager.getSchema(schemaSDO);
			WebCategoryConverter converter = new WebCategoryConverter(getResultDescriptorNames());
            return Collections.singletonList(converter.getSchema(schema, uriString, null, false));
		} catch (FileNotFoundException e) {
		} catch (IRepositoryAccess.CollisionDetectedException e) {
		}
		return Collections.EMPTY_LIST;
    }   

    /**
     * For each classification update, collects one display string per chosen node, walking up
     * through getGeneral to the root. For a chain Leaf -> Mid -> Root this yields "Root" + mark +
     * ": Mid" + mark + " / Leaf", where mark is the common_ltr_mark message.
     */
    public List<CategoryDisplay> getConfirmedCategories() {
        List<CategoryDisplay> schemas = new ArrayList<CategoryDisplay>();
        Map<URI, ManifestBuilder.ClassificationUpdate> classificationInfos = handler.getManifestBuilder().getClassificationUpdates();
        if (classificationInfos.isEmpty())
            return schemas;

        // Reused for each descriptor and cleared at the start of each, holding the node first and
        // its root last.
        List<NodeDescriptor> nodelist = new ArrayList<NodeDescriptor>();
        for(ManifestBuilder.ClassificationUpdate cu : classificationInfos.values()){
            CategoryDisplay cd = new CategoryDisplay();
            cd.setSchema(cu.getSchema().getName());
        	for (Iterator iter = cu.getNodeDescriptors().iterator(); iter.hasNext();) {
                NodeDescriptor nd = (NodeDescriptor) iter.next();
                nodelist.clear();
                NodeDescriptor nextup_nd = nd.getGeneral();
                nodelist.add(nd);
                while (nextup_nd != null) {
                    nodelist.add(nextup_nd);
                    nextup_nd = nextup_nd.getGeneral();
                }
                String nodeURL = "";
                String topnodeRef = "";
                StringBuffer category = new StringBuffer();
                if (!nodelist.isEmpty()) {
                    // A descriptor whose root has no name is skipped entirely.
                    topnodeRef = (nodelist.get(nodelist.size() - 1)).getName();
                    if (topnodeRef == null || topnodeRef.length() <= 0)
                        continue;// skip this one
                    topnodeRef = FacetConverter.convertFacetName(topnodeRef);
                    StringBuffer nodeBuffer = new StringBuffer();
                    for (int i = nodelist.size() - 1; i >= 0; i--) {
                        String nodename = (nodelist.get(i)).getName();
                        // Unnamed nodes between root and leaf are left out of the path.
                        if (nodename == null || nodename.length() <= 0)
                            continue;// skip this one
                        String facetnodename = FacetConverter.convertFacetName(nodename);
                        // The root supplies the "Root: " prefix; every later node goes into the
                        // slash-separated tail.
                        if (i == nodelist.size() - 1) {
                            category.append(nodename + WebMessages.getString("common_ltr_mark") + ": ");
                        } else {
                            nodeBuffer.append(nodename);
                            if (i > 0)
                                nodeBuffer.append(WebMessages.getString("common_ltr_mark") + " / ");

                            nodeURL += "|" + topnodeRef + "," + facetnodename;
                        }
                    }
                    cd.addCategory(category.append(nodeBuffer).toString());
                }

            }

        	// Schemas with no displayable category are left out of the result.
        	if(!cd.getCategories().isEmpty())
                schemas.add(cd);
        }
        return schemas;
    }

    /**
     * Drops the cached wrappers and URI string, rebuilds the selection map from the manifest, then
     * rebuilds the wrappers. Because schemaWrappers is now null, getSchemaWrappers does a full
     * build when an asset type is set.
     */
    public void rehydrate() {
        // free up the stored memory
        this.schemaWrappers = null;
        this.schemaTableMap = null;
        this.uris = null;
        resultDescriptorNames = null;

        // populate the descriptor names from what's in the manifest
        Classification assetClassification = handler.getManifestBuilder().getManifest().getClassification();
        if (assetClassification != null) {
            List dgs = assetClassification.getDescriptorGroup();
            for (Iterator iter = dgs.iterator(); iter.hasNext();) {
                DescriptorGroup dg = (DescriptorGroup) iter.next();
                // Unnamed and standard descriptor groups are skipped, as are groups that are not
                // bound to exactly one schema.
                if (dg.getName() == null || ManifestAccessor.isStandardDescriptorGroup(dg.getName()))
                    continue;
                if (dg.getClassificationSchema().size() != 1)
                    continue;
                ClassificationSchema schema = (ClassificationSchema) dg.getClassificationSchema().get(0);
                List nds = dg.getNodeDescriptor();
                for (Iterator iterator = nds.iterator(); iterator.hasNext();) {
                    NodeDescriptor nd = (NodeDescriptor) iterator.next();
                    // Entries are keyed by schema name, so two schemas with the same name share
                    // one inner map.
                    addNodeToResults(schema.getName(), nd);
                }
            }
        }
        // get the schema wrappers
        getSchemaWrappers();
    }

    /**
     * Builds a new list on each call, holding a copy of every classification update that has at
     * least one node descriptor.
     */
    public List getAppliedSchemas() {
    	appliedSchemas = new ArrayList();
        Map<URI, ManifestBuilder.ClassificationUpdate> classificationInfos = handler.getManifestBuilder().getClassificationUpdates();
        if (!classificationInfos.isEmpty()){
            for(ManifestBuilder.ClassificationUpdate cu : classificationInfos.values()){
            	if(!cu.getNodeDescriptors().isEmpty())
            		appliedSchemas.add(POJODataUtilities.copy(cu));
            }
        }
        return appliedSchemas;
    }

    private Map getResultDescriptorNames() {
        if (resultDescriptorNames == null)
            resultDescriptorNames = new HashMap();
        return resultDescriptorNames;
    }

    /**
     * A second node with the same path in the same schema replaces the first.
     */
    private void addNodeToResults(String schemaName, NodeDescriptor nd) {
        // Grab the path from the root category to the category the asset
        // is to be
        // categorized with
        String pathToNode = WebCategoryConverter.getPathToNodeDescriptor(nd);
        if (getResultDescriptorNames().get(schemaName) != null) {
            Map nodes = (Map) getResultDescriptorNames().get(schemaName);
            nodes.put(pathToNode, nd); // path to node
        } else {
            Map nodes = new HashMap();
            nodes.put(pathToNode, nd); // path to node
            getResultDescriptorNames().put(schemaName, nodes);
        }
    }

    /**
     * Identity comparison: a distinct but equal AssetType object still counts as a change and
     * triggers a rebuild.
     */
    private boolean hasAssetTypeChanged(AssetType assetType) {
        if (assetType != currentAssetType)
            return true;
        return false;
    }
    
    public CategorizationConstraintValidationError[] getCategoriationErrors() {
    	return handler.getValidationManager().validateCategorizationConstraints();
    }
    
	/**
	 * The dummy community and the dummy asset type count as not chosen.
	 */
	public boolean isCommunityAndAssetTypeSet() {
		//Community has to be set as well as the asset type for this... 
		ResourceGroup community = handler.getSubmitAssetInfo().getGroup();
		if((community != null && community != handler.getDummyResourceGroup()) && 
			isAssetTypeSet())
			return true;
	
		return false;
	}
	
    private boolean isAssetTypeSet(){
		AssetType assetType = handler.getSubmitAssetInfo().getAssetType();
    	if(assetType != null && assetType != handler.getDummyAssetType())
    		return true;
    	else
    		return false;
    }

	/**
	 * Joins the local schema URI string of every chosen node descriptor with ";", for example
	 * "u1;u2"; the order follows map and set iteration, and the result is cached until rehydrate.
	 */
	public String getSchemaUris() {
		if(uris == null){
			StringBuffer sb = new StringBuffer();
			// Uses the default repository access instance, not the one bound to the manifest
			// resource set.
			IRepositoryAccess ram = IRepositoryAccess.FACTORY.getInstance();
	        Map<URI, ManifestBuilder.ClassificationUpdate> classificationInfos = handler.getManifestBuilder().getClassificationUpdates();
	        
	        if (!classificationInfos.isEmpty()){
	            for(ManifestBuilder.ClassificationUpdate cu : classificationInfos.values()){
	            	if(!cu.getNodeDescriptors().isEmpty()){
	            		Set<NodeDescriptor> nds = cu.getNodeDescriptors();
	            		for (Iterator iterator = nds.iterator(); iterator.hasNext();) {
							NodeDescriptor nodeDescriptor = (NodeDescriptor) iterator.next();
							if (sb.length() > 0)
								sb.append(";");
							sb.append(ram.getLocalClassificationSchemaURIString(EcoreUtil.getURI(nodeDescriptor)));
						}
	            	}
	            }
	        }
	        uris = sb.toString();
		}
		return uris;
	}
	
	/**
	 * Replaces the whole selection with the nodes named in a ";"-separated string; a null or blank
	 * string clears every category. Nothing happens when the string equals the last one applied.
	 */
	public void setSchemaUris(String uriString) {
		
		if(currentURIString == null || (!currentURIString.equals(uriString))){


			currentURIString = uriString;

			// Clearing first makes the string replace the selection rather than merge into it.
			clearAllClassifications();
			if(uriString != null && uriString.trim().length()>0){
				String[] uris = uriString.split(";");
				for (int i = 0; i < uris.length; i++) {
					ResourceSet rset = this.handler.getManifestBuilder().getManifestResourceSet();
					URI uri = Utilities.createClassificationSchemaURI(uris[i], rset);
					// getEObject with true loads the resource on demand; a null result is skipped
					// rather than added.
					NodeDescriptor nd = (NodeDescriptor) rset.getEObject(uri, true);
					if(nd != null){
						handler.getManifestBuilder().addNodeDescriptorToManifest(nd);
					}
				}
			}


			// Rebuilds the selection map, the URI cache and the schema wrappers from the updated
			// manifest.
			this.rehydrate();
		}
	}

	/**
	 * Removes every resolved node descriptor from the manifest; descriptors that are still proxies
	 * are left in place.
	 */
	private void clearAllClassifications() {
        Map<URI, ManifestBuilder.ClassificationUpdate> classificationInfos = handler.getManifestBuilder().getClassificationUpdates();
        if (!classificationInfos.isEmpty()){
            for(ManifestBuilder.ClassificationUpdate cu : classificationInfos.values()){
            	if(!cu.getNodeDescriptors().isEmpty()){
                	// The descriptors are copied into an array first, so the loop does not walk
                	// the live set while descriptors are removed from the manifest.
                	NodeDescriptor[] nds = (NodeDescriptor[])cu.getNodeDescriptors().toArray(new NodeDescriptor[cu.getNodeDescriptors().size()]);
                	for (int i = 0; i < nds.length; i++) {
                		if(!nds[i].eIsProxy())
                			handler.getManifestBuilder().removeNodeDescriptorFromManifest(nds[i]);
					}
            	}
            }
        }
        // Also resets the save button label and the best-match lifecycle held by the handler.
        handler.setSaveButtonLabel(null);
        handler.clearBestMatchLifecycle();		
	}
	
	/**
	 * Scans the selection map for a descriptor that is still a proxy; the first one found adds one
	 * error message to the faces context and returns true.
	 */
	public boolean isExistInvalidCategories() {
		Collection uriToNdMaps = getResultDescriptorNames().values();
		for (Iterator iter = uriToNdMaps.iterator(); iter.hasNext();) {
			Map uriToNdMap = (Map) iter.next();
			if (uriToNdMap != null) {
				Collection nds = uriToNdMap.values();
				if (nds != null) {
					for (Iterator ndIter = nds.iterator(); ndIter.hasNext();) {
						NodeDescriptor nd = (NodeDescriptor) ndIter.next();
						if(nd.eIsProxy()) {
							// a category that cannot be resolved gets the invalid-category message
							FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages
									.getString("submit_wiz_asset_invalid_category"), null);
							handler.getFacesContext().addMessage(null, msg);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
    
    /**
     * Returns a new one-element list holding a warning-level invalid-category message on each
     * call.
     */
    public List getInvalidCategoryError() {
        FacesMessage message = new FacesMessage(WebMessages.getString("submit_wiz_asset_invalid_category"));
        message.setSeverity(FacesMessage.SEVERITY_WARN);
        List errors =new ArrayList();
    	errors.add(message);
    	return errors;
    }

	public boolean isRemoveInvalidCategory() {
		return removeInvalidCategory;
	}

	public void setRemoveInvalidCategory(boolean remove) {
		removeInvalidCategory = remove;
	}
	
	/**
	 * Finishing drops unresolved categories only when the remove flag has been set.
	 */
	public void doFinishAction(){
		removeInvalidCategories();
	}
	
	/**
	 * Removes proxy descriptors from the manifest, but the selection map keeps them until the next
	 * rehydrate.
	 */
	private void removeInvalidCategories(){
		if(this.isRemoveInvalidCategory()){
			Collection uriToNdMaps = getResultDescriptorNames().values();
			for (Iterator iter = uriToNdMaps.iterator(); iter.hasNext();) {
				Map uriToNdMap = (Map) iter.next();
				if (uriToNdMap != null) {
					Collection nds = uriToNdMap.values();
					if (nds != null) {
						for (Iterator ndIter = nds.iterator(); ndIter.hasNext();) {
							NodeDescriptor nd = (NodeDescriptor) ndIter.next();
							if(nd.eIsProxy()){
								this.handler.getManifestBuilder().removeNodeDescriptorFromManifest(nd);
							}
						}
					}
				}
			}
		}
	}
}
