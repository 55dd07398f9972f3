package pagecode.admin.repository;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.io.zip.ZipFile;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Libraries extends RepositoryAdministrationPageCodeBase {

	/**
	 * This class represents a library that has one or more versions;
	 * the library is here called schemaset.
	 *
	 */
	
	public static class SchemaSetWrapper {
		private String name;
		private String id;//LSID guid
		private boolean loaded;
		private List versions = new ArrayList();
		private String image;
		private String imageHoverText = WebMessages.getString("navigation_admin_repos_library");

		public SchemaSetWrapper(){
			
		}
		
		public SchemaSetWrapper(String name, String id, List versions ){
			setName(name);
			setId(id);
			setVersions(versions);
						
		}

		/**
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name The name to set.
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return Returns the id.
		 */
		public String getId() {
			return id;
		}
		/**
		 * @param id The id to set.
		 */
		public void setId(String id) {
			this.id = id;
		}
		/**
		 * @return Returns the versions.
		 */
		public List getVersions() {
			return versions;
		}
		/**
		 * @param versions The versions to set.
		 */
		public void setVersions(List versions) {
			this.versions = versions;
		}
		/**
		 * @return Returns the image.
		 */
		public String getImage() {
			// The image reflects the loaded state at render time, so any value passed to setImage
			// is replaced on the next read.
			if ( isLoaded() ){
				image = RAMImageRegistry.getImagePath(42);
			}
			else {
				image = RAMImageRegistry.getImagePath(43);
			}
			return image;
		}
		/**
		 * @param image The image to set.
		 */
		public void setImage(String image) {
			this.image = image;
		}
		/**
		 * @return Returns the imageHoverText.
		 */
		public String getImageHoverText() {
			return imageHoverText;
		}
		/**
		 * @param imageHoverText The imageHoverText to set.
		 */
		public void setImageHoverText(String imageHoverText) {
			this.imageHoverText = imageHoverText;
		}

		/**
		 * @return true if at least one version is loaded
		 */
		public boolean isLoaded() {
			// Recomputed on every call, so the cached field never disagrees with the current
			// version list; the loop stops at the first loaded version.
			loaded = false;
			List versions = getVersions();
			if ( versions != null && versions.size() > 0 ){
				for ( int vc = 0; vc< versions.size() && ! loaded; vc++){
					SchemaSetVersionWrapper ssv = (SchemaSetVersionWrapper)versions.get(vc);
					loaded = loaded || ssv.isLoaded();					
				}
			}
				
			return loaded;
		}
		public void setLoaded(boolean loaded) {
			this.loaded = loaded;
		}
	}//end class SchemaSetWrapper
	
	public static class SchemaSetVersionWrapper {
		private String version;
		private boolean loaded;
		private boolean delete;
		private boolean modified;
		public SchemaSetVersionWrapper(){}
		
		public SchemaSetVersionWrapper(String version, boolean loaded, boolean delete, boolean modified ){
			setVersion(version);
			setLoaded(loaded);
			setDelete(delete);
			this.modified = modified;
		}
		
		/**
		 * @return Returns the version.
		 */
		public String getVersion() {
			return version;
		}
		
		public String getVersionText()
		{
			if (!isModified())
				return version;
			else 
				return MessageFormat.format(WebMessages.getString("admin_libraries_modified_version"),getVersion());
		}
		public String getVersionHoverText()
		{
			if (!isModified())
				return "";//$NON-NLS-1$
			else
				return WebMessages.getString("admin_libraries_modified_version_hovertext");
		}
			
		/**
		 * @param version The version to set.
		 */
		public void setVersion(String version) {
			this.version = version;
		}
		/**
		 * @return Returns the loaded.
		 */
		public boolean isLoaded() {
			return loaded;
		}
		public boolean isModified(){
			return this.modified;
		}
		/**
		 * @param loaded The loaded to set.
		 */
		public void setLoaded(boolean loaded) {
			this.loaded = loaded;
		}
		/**
		 * @return Returns the image.
		 */
		public String getImage() {
			if ( isLoaded() ){
				return RAMImageRegistry.getImagePath(44);
			}
			return RAMImageRegistry.getImagePath(45);
		}
		public String getImageHoverText() {
			if ( isLoaded() ){
				return RAMImageRegistry.getImageHoverText(44);
			}
			return RAMImageRegistry.getImageHoverText(45);
		}
		
				
		/**
		 * @return Returns the delete.
		 */
		public boolean isDelete() {
			return delete;
		}
		/**
		 * @param delete The delete to set.
		 */
		public void setDelete(boolean delete) {
			this.delete = delete;
		}
	}//end class SchemaSetVersionWrapper


	public static class UILibrary {
		/**
		 * {0} is the encoded library id and {1} the encoded version.
		 */
		private static final String URL = RestUtils.getServerBaseURL() + "admin/repository/modifyLibrary.faces?lid={0}&v={1}&action=view"; //$NON-NLS-1$
		private String displayName;
		private String link;
		
		public UILibrary(){}
		
		public UILibrary(IRepositoryAccess.LibraryAsset asset){
			setDisplayName(MessageFormat.format(WebMessages.getString("common_asset_version"), asset.getName(), asset.getVersion())); //$NON-NLS-1$
			try {
				// Both the id and the version are URL-encoded into the query. If encoding fails,
				// the link stays null and only a warning is logged.
				setLink(MessageFormat.format(URL, URLEncoder.encode(asset.getExternalId(),"UTF-8"),URLEncoder.encode(asset.getVersion(),"UTF-8"))); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				logger.log(Level.WARN, "Unable to generate link", e);
			}
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
		
	}
	
	//The version that libraries previous to the library versions support had
	public static final String DEFAULT_LIBRARY_VERSION = "7.5.0.1"; //$NON-NLS-1$
	public static final String DEFAULT_LIBRARY_GUID = "{B48ED541-1966-C8B4-F3BF-FC528FE17893}"; //$NON-NLS-1$
	private static Logger logger = Logger.getLogger(Libraries.class);
	private static final String VIEW_ALL = "OLD"; //$NON-NLS-1$
	private static final String VIEW_ENABLED = "NEW"; //$NON-NLS-1$
	public static final String KEY_SHOW_ALL_LIBRARIES = "com.ibm.ram.web.libraries.showall"; // $NON-NLS-1$
	public static final String KEY_UPLOADED_IMPORT_FILE = "com.ibm.ram.web.libraries.import.file"; //$NON-NLS-1$
	public static final String KEY_ASK_LIB_NAMEVERSION = "com.ibm.ram.web.libraries.ask.nameversion"; //$NON-NLS-1$
	public static final String KEY_MESSAGE_SEVERITY_TEXT = "com.ibm.ram.web.libraries.message"; //$NON-NLS-1$
	/**
	 * 	Find the component specified by id within the root of the faces tree.
	 */
	public static UIComponent findComponentInRoot(String id){
		UIComponent ret = null;
		FacesContext context = FacesContext.getCurrentInstance();
		if( context != null ){
			logger.debug("context is not null"); //$NON-NLS-1$
		    UIComponent root = context.getViewRoot();
		    ret = findComponent(root, id);
		}
		return ret;
	}

	/**
	 * Query if <i>base</i> is the component specified by id.  If not, recurse into
	 * the children in order to find <i>id</i>.
	 * @param base the <i>UIComponent</i> to begin the search
	 * @param id the String component id to search for
	 * @return the <i>UIComponent</i> object, specified by <i>id</i>, 
	 * <code>null</code> if id was not found.
	 */
	public static UIComponent findComponent(UIComponent base, String id){
		// Throws NullPointerException if id is null. The search is depth-first over facets and
		// children, and the first match wins.
		if( id.equals(base.getId())){
	    	return base;
	    }
	    UIComponent kid   = null;
	    UIComponent result = null;
	    Iterator   kids   = base.getFacetsAndChildren();
	    while( kids.hasNext() && (result == null) ){
	    	kid = (UIComponent)kids.next();
	    	if( id.equals(kid.getId()) ){
	    		result = kid;
	    		break;
	    	}
	    	result = findComponent(kid, id);
	    	if( result != null ){
	    		break;
	    	}
	    }
	    return result;
	}
	private LibraryManager manager;
	private List schemaSetList = null;
	private boolean deleteDialogVisible = false;
	private String schemaSetDescription = null;
	private Boolean showAllLibraries = null;
	protected HtmlFileupload importSchemaSetFile;
	private String importLibraryName;
	private String importLibraryVersion;
	private List viewSelections;
	private String selectedView;


	public Libraries() {
		manager = new LibraryManager(getRAMUser());
		// Runs on every bean construction, so a pending session message is shown on the first page
		// load after it is queued.
		displayMessageIfSet();
	}
	
	/**
	 * Show libraries whether they are loaded or not
	 */
	public boolean isShowAllLibraries(){
		// Computed once per bean from the selected view. After that, only doToggleShowAllLibraries
		// changes it.
		if ( showAllLibraries == null  ){
			showAllLibraries = VIEW_ALL.equals(getSelectedView()) ;
		}
		return showAllLibraries.booleanValue();
	}
	
	/**
	 * @return Returns the deleteDialogVisible.
	 */
	public boolean isDeleteDialogVisible() {
		return deleteDialogVisible;
	}
	/**
	 * @param deleteDialogVisible The deleteDialogVisible to set.
	 */
	public void setDeleteDialogVisible(boolean deleteDialogVisible) {
		this.deleteDialogVisible = deleteDialogVisible;
	}
	/**
	 * @return Returns the schemaSetsHelpPage.
	 */
	public String getSchemaSetsHelpPage() {
		return null;
	}

	public List getSchemaSetList() {
		if ( schemaSetList == null ){
			schemaSetList = loadSchemaSets();
		}
		return schemaSetList;
	}

	private List loadSchemaSets(){

		// Only IDs with at least one listed version produce an entry. The library name is taken
		// from the first listed version.
		String [] IDs = manager.getUniqueLibraryIDs();
		List schemaSetList = new ArrayList();

		if ( IDs != null ){
			// Look for all loaded versions for each Library ID
			for ( int idc = 0; idc < IDs.length ; idc++){
				String ssetName = null;
				// First find all versions
				LibraryManager.LibraryInformation [] versions = manager.getVersions(IDs[idc]);
				if ( versions != null ){
					List versionsList = new ArrayList();					
					// Now find out which versions are loaded
					for ( int vc = 0; vc < versions.length; vc++){
						// In the enabled view, versions that are not loaded are skipped, and an ID
						// with no loaded version is omitted entirely.
						if ( isShowAllLibraries() || versions[vc].isLoaded() == true ){
							if ( ssetName == null ){
								ssetName = versions[vc].getName();
							}
							// Every version wrapper starts with delete set to true.
							SchemaSetVersionWrapper vWrapper = new SchemaSetVersionWrapper(versions[vc].getVersion(), versions[vc].isLoaded(), true, versions[vc].isModified());
							versionsList.add( vWrapper );
						}
					}
					if ( ssetName != null ){
						SchemaSetWrapper ssWrapper = new SchemaSetWrapper(ssetName, IDs[idc], versionsList);
						schemaSetList.add(ssWrapper);
					}
				}
			}
		}
		
		// now sort
		Collections.sort(schemaSetList, new Comparator<SchemaSetWrapper>() {
			public int compare(SchemaSetWrapper o1, SchemaSetWrapper o2) {
				// Null entries sort first. Names are compared without regard to case, and a null
				// name would throw.
				if (o1 != null && o2 != null)
					return o1.getName().compareToIgnoreCase(o2.getName());
				else if (o1 == null)
					return -1;
				else
					return 1;
				}
		});
		return schemaSetList;	
	}
	
	/**
	 * Check to see if there is a message that should be displayed. Typically when an import completes
	 * this will be the case.
	 */
	private void displayMessageIfSet(){
		if(getSessionScope().containsKey(KEY_MESSAGE_SEVERITY_TEXT)){
			String severityMessage = (String)getSessionScope().get(KEY_MESSAGE_SEVERITY_TEXT);
			FacesMessage.Severity s = FacesMessage.SEVERITY_INFO;
			// The stored text is parsed as "<SEVERITY> <word> <message>": the token before the
			// first space is looked up in FacesMessage.VALUES_MAP, and the text after the second
			// space becomes the message. With only one space, everything after it is the message.
			// With no space, the whole text is shown at INFO severity.
			int spIndex = severityMessage.indexOf(32);
			if( spIndex > -1 ){
				// A token missing from VALUES_MAP yields a null severity rather than INFO, so the
				// writer of this session key must use a severity name that FacesMessage knows.
				s = (FacesMessage.Severity)FacesMessage.VALUES_MAP.get(severityMessage.substring(0, spIndex));
				int index = severityMessage.indexOf(32, spIndex+1);
				spIndex = (index > -1) ? index : spIndex;
				severityMessage = severityMessage.substring(spIndex + 1);
			}
			facesContext.addMessage(null,new FacesMessage(s, severityMessage, null));
			// The key is removed once shown, so a message queued by an import appears on only one
			// page load.
			getSessionScope().remove(KEY_MESSAGE_SEVERITY_TEXT);
		}
	}

	/**
	 * @param schemaSetList The schemaSetList to set.
	 */
	public void setSchemaSetList(List schemaSetList) {
		this.schemaSetList = schemaSetList;
	}


	public String doDeleteLibrary(){
		return "createLibrary"; //$NON-NLS-1$
	}

	public boolean isCreateAllowed()
	{
		return true;	
	}
	public int getCommunityId()
	{
		ResourceGroup community = getRAMGroup();
		if (community == null){
			return -1; 
		} else
		{
			return community.getId();
		}
	}
	public String doCreateNewLibrary() {
		
		getSessionScope().remove("modifyLibrary"); //$NON-NLS-1$
		StringBuffer URL = new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
		// The id and version are both -1 here, which this page passes when a new library is being
		// created.
		Utilities.appendQueryParm("lid",    "-1",     /* encode= */ true, URL);   //$NON-NLS-1$ //$NON-NLS-2$
		Utilities.appendQueryParm("v",   "-1",      /* encode= */ false, URL);   //$NON-NLS-1$ //$NON-NLS-2$
		Utilities.appendQueryParm("action",   "create",     /* encode= */ false, URL);   //$NON-NLS-1$ //$NON-NLS-2$
        redirectToPage(URL);
        return null;
	}
	

	public String getSchemaSetDescription() {
		return schemaSetDescription;
	}
	
	public void setSchemaSetDescription(String schemaSetDescription) {
		this.schemaSetDescription = schemaSetDescription;
	}

	public String doImportSchemaSet() {
		File uploadedFile = null;
		try {
			// The first submit uploads the file. Once the dialog is showing, the file already
			// stored in the session is reused.
			if( !isAskImportLibraryNameVersion() ){				
				ContentElement fileElement = (ContentElement) getImportSchemaSetFile().getLocalValue();
				if (fileElement != null) {
					uploadedFile = uploadFile(fileElement);
					setUploadedFile(uploadedFile);
					// The name and version fields are not yet shown to the user, so no validation
					// messages are raised on this first pass.
					return doImport(false); // if model file is a library asset, it must be imported now
				}

				return null;
			} else {
				uploadedFile = getUploadedFile();
				// On the second pass the user has answered the dialog, so empty-field errors are
				// reported against the dialog component.
				return doImport(true); // import now, has name, version
			}
		} catch (Exception e) {
			logger.error(
						"Error occurred attempting to import a repository model.", e); //$NON-NLS-1$
			String msg = e.getLocalizedMessage();
			// Falls back to a generic localized message when the exception has none.
			msg = msg == null ? WebMessages.getString("Tools.28") : msg; //$NON-NLS-1$ 
			facesContext.addMessage(null, new FacesMessage(
					FacesMessage.SEVERITY_ERROR, msg, null));
			return null;
		} finally {
			// While the name/version dialog is pending, the uploaded temp file is kept, because
			// the next submit imports it from the session. It is deleted only when no further
			// answer is expected.
			if( uploadedFile != null && !isAskImportLibraryNameVersion() ){
				uploadedFile.delete();
			}
		}
	}
	
	/**
	 * Retrieves the file that has been uploaded to the server
	 * @return a File
	 */
	public File getUploadedFile(){
		return (File)getSessionScope().get(KEY_UPLOADED_IMPORT_FILE);
	}
	
	/**
	 * Stores the file that has been uploaded to the server
	 * @param file the file
	 */
	public void setUploadedFile(File file){
		if( file == null ){
			getSessionScope().remove(KEY_UPLOADED_IMPORT_FILE);
		}else{
			getSessionScope().put(KEY_UPLOADED_IMPORT_FILE, file);
		}
	}
	
	/**
	 * Where the actual import is being done
	 * @return the resulting view
	 */
	private String doImport(boolean showMessage) throws Exception{
		// A file that is not a library asset needs a library name and version;
		// if they are missing, the user is asked for them.
		File uploadedFile = getUploadedFile();
		String returnVal = null;
		
		if( uploadedFile != null ){

			boolean isAssetFile = isAssetFile(uploadedFile); 
			// An archive with a library manifest carries its own name and version. Only a
			// non-asset file needs both typed in, and whitespace-only input counts as missing.
			boolean nameOK = isAssetFile ? true :	(importLibraryName != null && importLibraryName.trim().length() > 0);
			boolean versionOK = isAssetFile ? true : (importLibraryVersion != null && importLibraryVersion.trim().length() > 0);
			
			if( nameOK && versionOK ){
				// Clearing the flag before the store means the finally block in doImportSchemaSet
				// deletes the temp file even when the store throws.
				setAskImportLibraryNameVersion(false);
				ImportExportManager ieMgr = new ImportExportManager(getRAMUser());
				if( ! isAssetFile ){
					ieMgr.setLibraryName(importLibraryName);
					ieMgr.setLibraryVersion(importLibraryVersion);
				}
				
				IAsset newLibrary = ieMgr.storeLibraryAsset(uploadedFile, ImportExportManager.StoreOption.optionStoreDefault);
				StringBuffer URL = new StringBuffer("/admin/repository/modifyLibrary.faces"); //$NON-NLS-1$
				Utilities.appendQueryParm("lid",    newLibrary.getId(),     /* encode= */ true, URL);   //$NON-NLS-1$ //$NON-NLS-2$
				Utilities.appendQueryParm("v",   newLibrary.getVersion(),      /* encode= */ false, URL);   //$NON-NLS-1$ //$NON-NLS-2$
				Utilities.appendQueryParm("action",   "import",      /* encode= */ false, URL);   //$NON-NLS-1$ //$NON-NLS-2$
				redirectToPage(URL);
			}else{
				String msg = null;
				if( showMessage ){
					if( ! nameOK ){
						msg = WebMessages.getString("errorMessage_import_libraries_empty_name"); //$NON-NLS-1$
						facesContext
						.addMessage("librariesFragment:topForm:importOldLibraryDialog", new FacesMessage(
								FacesMessage.SEVERITY_ERROR, msg, null));						
					}
					if( ! versionOK ){
						msg = WebMessages.getString("errorMessage_import_libraries_empty_version"); //$NON-NLS-1$
						facesContext
						.addMessage("librariesFragment:topForm:importOldLibraryDialog", new FacesMessage(
								FacesMessage.SEVERITY_ERROR, msg, null));						
					}
				}
				// Setting the flag switches the page to the name/version dialog and keeps the
				// uploaded file in the session for the retry.
				setAskImportLibraryNameVersion(true);
			}
		}
          
		// Always null: either a redirect has been issued or the same page is redisplayed.
		return returnVal;
	}

	/*
	 * opens the file and checks if it contains the manifest file of a library asset
	 */
	private boolean isAssetFile(File uploadedFile){
		boolean isAssetFile = false;
		
		if( uploadedFile != null ){
			ZipFile zip=null;
			try {
				zip = new ZipFile(uploadedFile);
				isAssetFile = zip.getEntry("manifest.rmd") != null;
			} catch (NullPointerException e) {
				logger.debug(e.getMessage(), e);
			} catch (FileNotFoundException e) {
				logger.debug(e.getMessage(), e);
			} catch (ZipException e) {
				logger.debug(e.getMessage(), e);
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
			} finally {
				if( zip != null ){
					try {
						zip.close();
					} catch (IOException e) {
						logger.debug(e.getMessage(), e);
					}
				}
			}
		}
		return isAssetFile;
	}
	
	private File uploadFile(ContentElement element) throws IOException{
		File uploadedTmpFile = null;
		try {
			byte [] zipContent = element.getContentValue();
			// The temp file is created before the stream is opened. If opening fails with
			// FileNotFoundException, the error is logged and the created file is still returned.
			uploadedTmpFile = StorageAccess.createTempFile("upload", null, true);
			FileOutputStream fos = new FileOutputStream(uploadedTmpFile);
			try{
				fos.write(zipContent);
			}finally{
				// Flush and close run even when the write fails. The write's IOException then
				// propagates to the caller.
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			logger.error(WebMessages.getString("admin_repository_configuration_bean_97"),e); //$NON-NLS-1$
		}
		return uploadedTmpFile;
	}
	
	public void setImportSchemaSetFile(HtmlFileupload importSchemaSet) {
		this.importSchemaSetFile = importSchemaSet;
	}

	public HtmlFileupload getImportSchemaSetFile() {
		if (importSchemaSetFile == null) {
			UIComponent component = findComponentInRoot("importSchemaSetFile"); //$NON-NLS-1$
			importSchemaSetFile = (HtmlFileupload)component;
		}
		return importSchemaSetFile;
	}

	public String doUpdateSchemaSetVersion(){
		return "createLibrary"; //$NON-NLS-1$
	}

	/**
	 * Toggle the status of the kind of libraries shown
	 * Whether previous libraries (enabled or disabled) are shown or
	 * only enabled libraries are shown.
	 */
	public void doToggleShowAllLibraries(){
		setShowAllLibraries(! isShowAllLibraries());
	}
	
	private void setShowAllLibraries(boolean showAllLibraries){
		this.showAllLibraries = Boolean.valueOf(showAllLibraries);
		// The selected view is sent back as the parameter d, so the choice holds beyond this
		// request; the list, built before the action, is built again for it.
		selectedView = showAllLibraries ? VIEW_ALL : VIEW_ENABLED;
		schemaSetList = null;
	}


	/**
	 * @return Returns the askImportLibraryNameVersion.
	 */
	public boolean isAskImportLibraryNameVersion() {
		// Missing from the session means no dialog is pending.
		Boolean b = (Boolean)getSessionScope().get(KEY_ASK_LIB_NAMEVERSION);
		if( b != null ){
			return b.booleanValue();
		}
		return false;
	}

	/**
	 * @param askImportLibraryNameVersion The askImportLibraryNameVersion to set.
	 */
	public void setAskImportLibraryNameVersion(
			boolean askImportLibraryNameVersion) {
		getSessionScope().put(KEY_ASK_LIB_NAMEVERSION, Boolean.valueOf(askImportLibraryNameVersion));
	}

	/**
	 * @return Returns the importLibraryName.
	 */
	public String getImportLibraryName() {
		return importLibraryName;
	}

	/**
	 * @param importLibraryName The importLibraryName to set.
	 */
	public void setImportLibraryName(String importLibraryName) {
		this.importLibraryName = importLibraryName;
	}

	/**
	 * @return Returns the importLibraryVersion.
	 */
	public String getImportLibraryVersion() {
		return importLibraryVersion;
	}

	/**
	 * @param importLibraryVersion The importLibraryVersion to set.
	 */
	public void setImportLibraryVersion(String importLibraryVersion) {
		this.importLibraryVersion = importLibraryVersion;
	}
	
	public void doCancelImportSchemaSet(){
		File file = getUploadedFile();
		if( file != null && file.exists() ){
			file.delete();
		}
		// Clears both session entries so that the next import starts from the file-upload step.
		setUploadedFile(null);
		setAskImportLibraryNameVersion(false);
	}
	
	public boolean isSampleLibraryImportNeeded(){
		// Essentially, test if the --old-- default library exists
		// if not, offer to import the defaults.
		
		if( manager.getLibrary(DEFAULT_LIBRARY_GUID, DEFAULT_LIBRARY_VERSION) == null ){
			return true;
		}
		return false;		
	}
	public String doImportSampleLibrary(){
		ServletContext sc = (ServletContext)
			         facesContext.getExternalContext().getContext();
		// The sample archive is read from the web application's own directory and is not deleted
		// afterwards; only the session reference is cleared in the finally block.
		final File libraryFile = new File(sc.getRealPath("/sampleModels/soa_models.zip")); //$NON-NLS-1$
		setUploadedFile(libraryFile);
		try {
			// A sample archive without a manifest would switch the page to the name/version
			// dialog, but the finally block clears the file it would need.
			doImport(false);
		} catch (Exception e) {
			logger.error("Error occurred attempting to import a repository model.", e); //$NON-NLS-1$
			String msg = e.getLocalizedMessage();
			msg = msg == null ? WebMessages.getString("Tools.28") : msg; //$NON-NLS-1$ 
			facesContext.addMessage(null, new FacesMessage(
					FacesMessage.SEVERITY_ERROR, msg, null));
			return null;
		} finally{
			setUploadedFile(null);
		}
		return null;
	}

	/**
	 * @return Returns the viewSelections.
	 */
	public List getViewSelections() {
		if( viewSelections == null ){
			viewSelections = new ArrayList();
			// These values must match VIEW_ALL and VIEW_ENABLED, which isShowAllLibraries and
			// getSelectedView compare against.
			viewSelections.add(new SelectItem("OLD",WebMessages.getString("option_view_all_libraries")));			 //$NON-NLS-1$ //$NON-NLS-2$
			viewSelections.add(new SelectItem("NEW",WebMessages.getString("option_view_enabled_libraries")));			 //$NON-NLS-1$ //$NON-NLS-2$
		}
		return viewSelections;
	}

	/**
	 * @param viewSelections The viewSelections to set.
	 */
	public void setViewSelections(List viewSelections) {
		this.viewSelections = viewSelections;
	}

	/**
	 * @return Returns the selectedView.
	 */
	public String getSelectedView() {
		if( selectedView  == null ){
			// Only the value "NEW" selects the enabled view; any other or missing value shows all
			// libraries.
			String postParam = getRAMContext("d"); //$NON-NLS-1$
			if( VIEW_ENABLED.equals(postParam)){
				selectedView = VIEW_ENABLED;
			}else{
				selectedView = VIEW_ALL;
			}
		}
		return selectedView;
	}

	/**
	 * @param selectedView The selectedView to set.
	 */
	public void setSelectedView(String selectedView) {
		this.selectedView = selectedView;
	}	

}
