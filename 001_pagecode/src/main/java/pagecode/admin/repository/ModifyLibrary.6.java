package pagecode.admin.repository;

import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.ImportModelException;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.storage.AccessContext;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

public class ModifyLibrary extends RepositoryAdministrationPageCodeBase {

	private static Logger logger = Logger.getLogger(ModifyLibrary.class);
	
	public class AvailableRelationshipWrapper extends AvailableElementWrapper {
		
		private String name;
		
		public AvailableRelationshipWrapper(AssetRelationType rel) {
			super();
			setName(rel.getName());
			setImage(RAMImageRegistry.getImagePath(46));
			// default value
			setSelected(false);
			setName(rel.getName());
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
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
	}
	
	
	
	// access to existing schemas
	private LibraryManager manager = new LibraryManager(getRAMUser());
	// the schema set that's currently being edited
	private SchemaSetWrapper wrapper = null;
	
	// selection holder for one-select lists
	private AssetRelationType selectedRelationship;
	private boolean hasCreateError = false;

	// caches
	private List<Attribute> allAttributes = null;
	private List<AssetRelationType> allRelationships = null;

	/**
	 * Lists every global attribute not already in the schema set being edited, matched by name and
	 * sorted with the locale's Collator so accented names sort as the user expects.
	 */
	private List<Attribute> getAvailableAttributeSDOs() {
		final Locale locale = getLocale();
		List items = new ArrayList();
		
		// The full attribute list is fetched once and cached for the life of this page instance;
		// later calls only re-filter against the current schema set.
		if (allAttributes == null) {
			allAttributes = Arrays.asList(AssetTypeManager.getInstance().getAttributes());
		}
		
		if (allAttributes != null) {
			for (int ic = 0; ic < allAttributes.size(); ic++) {
				Attribute attribute = (Attribute)allAttributes.get(ic);
				boolean present = false;
				// With no schema set wrapper, or one without attributes, nothing is excluded and
				// every attribute is returned.
				SchemaSetWrapper wrapper = getSchemaSetWrapper();
				if (wrapper != null && wrapper.getAttributes() != null) {
					AssetAttributeWrapper[] addedAttributes = wrapper.getAttributes();
					for (int tc = 0; tc < addedAttributes.length; tc++) {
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
	
	public void doAddSelectedAttributes() {
		List<AvailableAttributeWrapper> attributes = getAvailableAttributes();
		
		if (attributes != null && !attributes.isEmpty()) {
		
			ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
			Iterator<AvailableAttributeWrapper> it = attributes.iterator();
			while(it.hasNext()){
				AvailableAttributeWrapper attribute = it.next();
				// A selected attribute is added, then the library is re-snapshotted and checked;
				// if the check sets hasCreateError the attribute is removed and snapshotted again,
				// so each selection is validated on its own and a bad one does not block later
				// ones in the same pass.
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
			
			// Refresh once after the loop so the wrapper reflects every addition that survived the
			// rollback checks.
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
			final Locale locale = getLocale();
			List<AssetRelationType> items = new ArrayList<AssetRelationType>();
			
			if (allRelationships == null) {
				allRelationships = AssetRelationshipManager.getInstance().getAssetRelationshipTypes();
				
				// The filter runs on a copy because Iterator.remove is used while walking the
				// list, and the shared list from the manager is left untouched.
				List temp = new ArrayList(allRelationships.size());
				temp.addAll(allRelationships);
				Iterator iter = temp.iterator();
				while (iter.hasNext()) {
					AssetRelationType r = (AssetRelationType)iter.next();
					
					// Only the preferred end of each relationship pair is offered, so a pair
					// appears once in the list.
					if (!r.isPreferredEnd()) {
						iter.remove();
					} else if (AssetRelationshipManager.STANDARD_RELATIONSHIPS.contains(r.getName()) &&
								(r.getReverse() == null ||
								AssetRelationshipManager.STANDARD_RELATIONSHIPS.contains(r.getReverse().getName()))) {
						// Standard relationships are dropped when their reverse is missing or also
						// standard; a standard relationship whose reverse is custom stays
						// available.
						iter.remove();
					}
				}
				// The filtered copy becomes the cache, so the filtering runs only on the first
				// call for this page instance.
				allRelationships = temp;
			}
			
			// Relationships already in the schema set are matched by name and left out; the rest
			// are sorted by name with the user's locale collation.
			if (allRelationships != null) {
				for (int ic = 0; ic < allRelationships.size(); ic++) {
					AssetRelationType relationship = allRelationships.get(ic);
					boolean present = false;
					SchemaSetWrapper wrapper = getSchemaSetWrapper();
					if (wrapper != null && wrapper.getRelationships() != null) {
						RelationshipWrapper[] addedRelationships = wrapper.getRelationships();
						for (int tc = 0; tc < addedRelationships.length; tc++) {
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
	
	public void doAddSelectedRelationships() {
		List<AvailableRelationshipWrapper> rels = getAvailableRelationships();
		
		if (rels != null && !rels.isEmpty()) {		
			ImportExportManager.ExportInput export = getSchemaSetWrapper().exportLibrary;
			Iterator<AvailableRelationshipWrapper> it = rels.iterator();
			while(it.hasNext()){	
				AvailableRelationshipWrapper rel = it.next();
				// Same add, snapshot, check and roll back sequence as for attributes: each
				// relationship is kept only if the library still builds without error.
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
			
			// The wrapper is refreshed once after all selected relationships are processed.
			getSchemaSetWrapper().refresh();
		}
	}
	
	public boolean isCreateLoadEnabled() {
		return true;
	}
	 
	/**
	 * Only a library that exists and is loaded is unloaded; in every other case null is returned
	 * and the page stays as it is.
	 */
	public String doUnloadLibrary() {
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if (id != null && version != null) {
			LibraryManager.LibraryInformation i = manager.getLibrary(id, version);
			if (i != null && i.isLoaded()) {
				try {
					manager.getImportExportManager().unload(AssetManager.getInstance().getAsset(getRAMUser(), id, version, false));
					// Session state is cleared only after a successful unload, before navigating
					// to the libraries list.
					cleanSessionPersists();
					return "libraries"; //$NON-NLS-1$
				} catch (ImportModelException e) {
					// Both failure paths log, show an error on the top form and return null so the
					// user stays on this page.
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
	 * Redirects back to this page with lid, v and action=load; the first query parameter is passed
	 * true, presumably starting the query string, and the rest are appended.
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
	 * The disassociate flag is set after the redirect request, so it must survive into the next
	 * request through whatever holds it.
	 */
	public void doGotoEnableDisassociateLibrary() {
		doGotoLoadLibrary();
		setDisassociateLibrary(true);
	}
	
	/**
	 * Drops the cached wrapper and persisted library first so the redirected page rebuilds them
	 * from lid and v.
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
	 * A revert is offered only for a library that is both loaded and modified.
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

	public String doImportUploadedLibrary() {
		getSessionScope().put("com.ibm.ram.web.libraries.message", FacesMessage.SEVERITY_INFO + " " + WebMessages.getString("ModifyLibrary_ActionMessage_Import"));
		return "libraries";
	}
	
	
	/**
	 * The order matters: disassociate, migrate the SOA library, then refresh the system's library
	 * list so later pages see the migrated types and attributes.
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
					// Every failure shows the same error message, logs the cause and returns null
					// to stay on the page.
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
				// When the search fails, results stay null and no assets are retyped, but the old
				// type is still deleted afterward.
				results = AssetManager.getInstance().searchAssets(qb);
			} catch (InvalidQueryException e) {
				logger.error (e.getMessage(), e);
			}
			
			if (results != null) {
				
				// rename each asset's type
				AbstractSearchAsset[] assets = results.getAssets();
				for (AbstractSearchAsset searchAsset : assets) {
					IAsset asset = getAsset(searchAsset);
					if (asset != null) {
						ManifestBuilder builder = asset.getManifestBuilder(0);
						builder.initializeCustomAttributes(true, Collections.EMPTY_LIST, false);
						// Only assets whose type still ends with the old URI are updated, so
						// assets changed by an earlier pass are not touched again.
						if (builder.getAssetTypeLocalized().endsWith(oldTypeUri)) {
							builder.setAssetTypeLocalized(typeUriMap.get(oldTypeUri));
							AccessContext context = new AccessContext();
							context.setUser(this.getRAMUser());
							try {
								// Update failures are only logged, so one locked or conflicting
								// asset does not stop the migration of the others.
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
				AssetTypeManager.getInstance().deleteAssetTypes(new AssetType[] {oldType}, this.getRAMUser());
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private void migrateSOALibraryAttributes() {
		// Attribute URIs here are prefixed with the server context path, unlike the type URIs
		// above, because that is the form these lookups are keyed by.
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
				oldAttr = AssetTypeManager.getInstance().getAttribute(oldAttrUri);
			} catch (AssetTypeManager.AttributeNotFoundException e1) {
				logger.error(e1.getMessage(), e1);
				continue;
			}
			
			// search for assets with the old attr
			QueryBuilder qb = new QueryBuilder(this.getRAMUser());
			// Finds assets that carry the old attribute by its display name; a failed query skips
			// this attribute and leaves it undeleted.
			qb.addQuery(new BasicQuery("attributeName:(" + oldAttr.getName() + ")"));
			SearchResults results =  null;			
			try {			
				results = AssetManager.getInstance().searchAssets(qb);
			} catch (InvalidQueryException e) {
				logger.error (e.getMessage(), e);
				continue;
			}
			
			// move old attr content into new attr
			AbstractSearchAsset[] assets = results.getAssets();
			for (AbstractSearchAsset searchAsset : assets) {
				IAsset asset = getAsset(searchAsset);
				if (asset != null) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					// The new attribute URIs are passed when initializing so the target attribute
					// has an update entry that the old value can be copied into.
					builder.initializeCustomAttributes(true, attrUriMap.values(), true);
					ManifestBuilder.CustomAttributeUpdate oldCustomAttr = (ManifestBuilder.CustomAttributeUpdate) builder.getCustomAttributeUpdates().get(oldAttrUri);
					if (oldCustomAttr != null) {
						ManifestBuilder.CustomAttributeUpdate newCustomAttr = (ManifestBuilder.CustomAttributeUpdate) builder.getCustomAttributeUpdates().get(attrUriMap.get(oldAttrUri));
						// When the asset's type has no target attribute, the old value is still
						// cleared, so that content is dropped.
						if (newCustomAttr != null) {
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

}
