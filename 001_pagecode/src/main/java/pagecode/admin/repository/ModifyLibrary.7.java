package pagecode.admin.repository;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.ImportModelException;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

public class ModifyLibrary extends RepositoryAdministrationPageCodeBase {

	private static Logger logger = Logger.getLogger(ModifyLibrary.class);

	private LibraryManager manager = new LibraryManager(getRAMUser());
		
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
				// Asset types and attributes are migrated before the library is reloaded, so the
				// reload sees the migrated definitions.
				migrateSOALibraryAssetTypes();
				migrateSOALibraryAttributes();
				
				try {
					// Order of disconnect relative to reload depends on the flag: with false the
					// library asset is disconnected first and then reloaded; with true it is
					// reloaded first and disconnected afterwards.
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
	 * Pending submission assets are looked up through the pending lookup, others through the
	 * normal one; the first asset of the returned root is wrapped. Returns null when the asset
	 * cannot be found.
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
			return new RAMAsset((Asset_sdo)root.getAssets().get(0));
		} catch(IRepositoryAccess.AssetNotFoundException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Loads the selected library only when both id and version are set and the library is known
	 * and not yet loaded; otherwise returns null and stays on the page without a message.
	 */
	public String doLoadLibrary(){
		String id = getSchemaSetWrapper().getId();
		String version = getSchemaSetWrapper().getVersion();
		if(id != null && version != null){
			LibraryManager.LibraryInformation library = manager.getLibrary(id, version);
			if(library != null && !library.isLoaded()){
				try {
					manager.loadLibrary(id, version);
					// Runs after a successful load so the SOA migration applies to the library
					// just loaded.
					migrateSOALibrary(false);
					// Session state is cleared before navigating back to the libraries list.
					cleanSessionPersists();
					return "libraries"; //$NON-NLS-1$
				} catch (IOException e) {
					logger.warn("", e);
					//Unable to load library
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"), e.getMessage())); //$NON-NLS-1$
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					logger.warn("", e);
					//Unable to find library
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"), e.getMessage())); //$NON-NLS-1$
				} catch (ImportModelException e) {
					logger.warn("", e);
					// Import model messages may span several lines, so line breaks are converted
					// for display; the other failures show their message as is.
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_Enable_CannotEnable"), convertLineDelimitersToHTML(e.getLocalizedMessage()))); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	
	public String doLoadConflictLibrary(){
		SchemaSetWrapper libraryWrapper = getSchemaSetWrapper();
		// Only acts when the selected library is flagged as colliding; a missing wrapper or a
		// non-colliding one returns null silently.
		if(libraryWrapper != null && libraryWrapper.isColliding()){
			try {
				// A false result means the conflicting entries could not be removed automatically,
				// which is reported as needing a manual fix rather than as an exception.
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
		for(AssetTypeWrapper type : conflictLibrary.getTypes()){
			//we must iterate though all asset types in new version and see if they map to any of those in collision
			Collection libTypes = newVersionExport.getAssetTypes();
			if(libTypes != null && !libTypes.isEmpty()){
				Iterator tItr = libTypes.iterator();
				while(tItr.hasNext()){
					AssetType libType = (AssetType)tItr.next();
					// Type ids are compared as primitive ints with ==.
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
		
		for(AssetWrapper asset : conflictLibrary.getAssets()){
			String id = asset.getId();
			String version = asset.getVersion();
			Collection libAssets = newVersionExport.getIAssetInformations();
			if(libAssets != null && !libAssets.isEmpty()){
				Iterator tItr = libAssets.iterator();
				while(tItr.hasNext()){
					IAssetInformation libAsset = (IAssetInformation)tItr.next();
					// Both id and version must match; the same id at another version is not
					// treated as a conflict.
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
	 * Removes from the new version only those conflicting elements the export reports as added,
	 * using the same keys as the verification above; elements not added are left untouched.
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
			// Assets are identified by a lightweight id plus version holder, since the export
			// checks and removes by asset information rather than by asset.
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
	 * Reverting reloads the already loaded library from its import input, discarding pending
	 * edits, then redirects back to the view action of the same library.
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
					// Only the first query parameter is flagged true, which marks it as the start
					// of the query string; later ones are appended.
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
				// Session state is cleared before redirecting into the create-new-version flow.
				cleanSessionPersists();
				redirectToPage(newURL);
			}
		}
	}

	
	/**
	 * Deletion is allowed only for libraries that are not loaded; a loaded library gets an
	 * informational message instead. The library list is refreshed and the libraries page returned
	 * in every case, including failures.
	 */
	public String doDeleteLibrary(){
		SchemaSetWrapper ssWrapper = getSchemaSetWrapper();
		String id = ssWrapper.getId();
		String version = ssWrapper.getVersion();
		if(id != null && version != null){
			LibraryManager.LibraryInformation library = manager.getLibrary(id, version);
			// The library lookup result is used without a null check here, unlike the other
			// actions.
			if(!library.isLoaded()){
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
	
	public void doRemoveAssetType(){
		String typeIDString = getRAMContext("tid"); //$NON-NLS-1$
		// Any pending removal stored by an earlier redirect is dropped before handling this
		// request.
		getSessionScope().remove("REMOVE_ASSET_TYPE"); //$NON-NLS-1$
		try {
			if(typeIDString != null){
				// A non-numeric type id is reported as an unknown type through the
				// NumberFormatException handler below.
				int typeID = Integer.parseInt(typeIDString);
				ImportExportManager.ExportInput exportLibrary = getSchemaSetWrapper().exportLibrary;
				if(exportLibrary != null){
					//remove the selected asset type 
					exportLibrary.removeAssetType(typeID);
					// The snapshot runs before validation so the type list reflects the removal
					// attempt.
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
					if(existing != null){
						getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_AssetType"), new Object[]{existing.getName()}), null)); //$NON-NLS-1$
					}					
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
					getSessionScope().put("REMOVE_ASSET_TYPE", new Integer(typeID)); //$NON-NLS-1$
					redirectToPage(newURL);
				}
			}
		} catch(NumberFormatException e){
			getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("ModifyLibrary_CannotDeleteUnknownType"), e.getMessage())); //$NON-NLS-1$
		}
	}

	
	public void doRemoveCategorySchema(){
		String csURI = getRAMContext("uri"); //$NON-NLS-1$
		// Same flow as asset type removal, keyed by category schema URI instead of type id.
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
						// The requested URI is the receiver of equals, so a schema with a null URI
						// is not matched and does not throw.
						if(csURI.equals(cs.getURI())){
							existing = cs;
							break;
						}
					}
				}
				if(existing != null){
					getFacesContext().addMessage("modifyLibraryFragment:topForm", new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_CategorySchema"), new Object[]{existing.getName()}), null)); //$NON-NLS-1$
				}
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
	
}
