/*
 * Backing bean for the repository administration tools page. It sends a test mail, starts a search
 * index build, and synchronises user information and user groups under a single tracked job. It
 * also imports and exports repository model libraries, uploads, downloads and restores themes and
 * custom email jars, and clears caches. Uploaded content is turned into a file on disk by
 * uploadFile, handed to a manager class, and deleted in a finally block. Results reach the user as
 * FacesMessages on the inherited facesContext. Download actions write straight to the servlet
 * response and call responseComplete so JSF renders no page over the streamed bytes.
 */
package pagecode.admin.repository;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.fsearch.index.IndexBuildInProgressException;
import com.ibm.fsearch.index.IndexBuilderException;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.problems.cq.CQNotificationManager;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.JobQueueManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.mail.CustomMailManager;
import com.ibm.ram.repository.mail.Letter;
import com.ibm.ram.repository.mail.MailMessages;
import com.ibm.ram.repository.mail.PostOffice;
import com.ibm.ram.repository.mail.RAMMailException;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.search.cache.SearchCacheManager;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.DBTools;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.repository.web.DownloadUtilities;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.ThemeManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.was.ServerAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipException;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * As a FilenameFilter it keeps only names ending in ".zip" through accept.
 */
public class Tools extends RepositoryAdministrationPageCodeBase implements FilenameFilter {

	private static Logger logger = Logger.getLogger(Tools.class);

	public static final String[] SAMPLE_CONFIGURATIONS = { "admin_repository_tools_sample_soa" };
	public static final String[] SAMPLE_CONFIGURATION_ZIPS = { "soa_models.zip" };
	
	private String resetDBUserConfirm;
	

	/**
	 * importModel and importLibary are found lazily in the view tree by their getters;
	 * themeZipUpload and emailJarUpload are set only through their setters.
	 */
	protected HtmlFileupload importModel;
	private HtmlFileupload importLibary;
	private HtmlFileupload themeZipUpload;
	private HtmlFileupload emailJarUpload;

	/**
	 * Mails the signed-in user by uid, using the same localized test text for both body arguments
	 * of the Letter. The finally block posts the one FacesMessage whether sending succeeded or
	 * threw RAMMailException.
	 */
	public void doSendMail() {
		FacesMessage fmsg = new FacesMessage();

		try {
			Letter.Recipients recipients = new Letter.Recipients();
			recipients.getUids().add( getRAMUser().getUid() );
			String subject = MailMessages.getString( "email_test_subject", 1 );
			String message = MailMessages.getString( "email_test_message", 1 );
			Letter letter = new Letter( recipients, subject, message, message );
			PostOffice.send(letter);

			fmsg.setSummary( WebMessages.getString( "admin_repository_tools_email_success" ) );
			fmsg.setSeverity( FacesMessage.SEVERITY_INFO );

		} catch (RAMMailException e) {
			fmsg.setSummary( e.getMessage() );
			fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
		} finally {
			// Runs after either branch, so exactly one message is added for a normal success or a
			// mail failure.
			facesContext.addMessage(null, fmsg);
		}

		return;
	}

	/**
	 * Returns null in every path so JSF stays on the current page; only the FacesMessage tells the
	 * user the outcome.
	 */
	public String doBuildSearchIndex() {

		FacesMessage fmsg = new FacesMessage();

		String success = WebMessages.getString("admin_repository_tools_index_started");

		try {
			// kick off and build the search index
			DBTools.buildIndex( getRAMUser() );

			fmsg.setSummary(success);
			fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
		} 
			
			//If the index build is already in progress, just pop up a message to inform the user instead of error.
		catch( IndexBuildInProgressException e ){
			// An index build already in progress is logged at error level but shown to the user
			// only as a warning.
			logger.error( "Index build already in progress", e );
			String msg = WebMessages.getString( "Tools.18" );
			// The catch replaces fmsg instead of editing it; because finally reads the variable
			// after the catch has run, the replacement is what gets added, even though the catch
			// returns first.
			fmsg = new FacesMessage();
			fmsg.setSummary(msg);
			fmsg.setSeverity(FacesMessage.SEVERITY_WARN);
			return null;
		}
		catch( IndexBuilderException ibe ){
			logger.error( "Error attempting to build index", ibe );
			String msg = WebMessages.getString( "Tools.20" );
			fmsg = new FacesMessage();
			fmsg.setSummary(msg);
			fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
			return null;
		}
		finally {
			facesContext.addMessage(null, fmsg);
		}

		return null;
	}

	/**
	 * Runs user info sync, then user group sync, tracked by one singleton job keyed by the quartz
	 * property name. The session is marked as a long-running operation for the whole call and
	 * unmarked in the outer finally. A JobCollisionDetectedException from either sync step is
	 * rethrown to the outer catch, which reports Tools.28. Other failures are logged, and one
	 * summary message reports them.
	 */
	public String doUpdateCustomUserInfo() {
		// Start the long-running operation context for this session; it is ended in the finally block below.
		HttpSession session = (HttpSession)((HttpServletRequest)getFacesContext().getExternalContext().getRequest()).getSession();
		RAMServletFilter.startLongRunningOperation(session);
		
		JobQueueManager mgr = JobQueueManager.getManager();
		
		IRepositoryAccess.Job job = null;
		try{
			// Look for a singleton job set up to update user information. If one already exists we don't want to add another one.
			job = mgr.getSingletonJob("com.ibm.ram.quartz.userinfo.time", 3, IRepositoryAccess.JobTimeUnit.hours);
			// No existing job: a new empty job is created and must be queued as a singleton before
			// this request may use it.
			if (job == null){
				job = mgr.createEmptyJob( "com.ibm.ram.quartz.userinfo.time" );
				// A non-null result means the singleton could not be queued, so another request
				// owns it. job is cleared so the outer finally does not queue a job this request
				// never started.
				if (job.queueSingletonJob() != null) {  // queueSingletonJob will return null upon success.
					job = null;
					FacesMessage fmsg = new FacesMessage();
					fmsg.setSummary( WebMessages.getString( "Tools.27" ) );
					fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
					facesContext.addMessage(null, fmsg);
					return null;
				}
			} else if (job.isActiveAndRunning()){
				// An existing job that is already running belongs to another request; clearing job
				// stops the finally block from queuing it again.
				job = null;
				FacesMessage fmsg = new FacesMessage();
				fmsg.setSummary( WebMessages.getString( "Tools.27" ) );
				fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
				facesContext.addMessage(null, fmsg);
				return null;
			}
				
			//
			// We now have a job we can use to track our operation. Start it so anyone who looks can see it is active.
			//
			mgr.startJob(job);
			
			//
			// We've now got our job descriptor. Now we call the functionality to perform the update of all
			// user information.
			//
			boolean failedUserInfo = true;
			// failedUserInfo is cleared only if the update returns normally, so any failure leaves
			// it true for the summary below.
			try {
				CustomUserInformationManager.updateAllRAMUserInformation(this.getRAMUser(), job);
				failedUserInfo = false;
			} catch (IRepositoryAccess.JobCollisionDetectedException jce){
				// A collision skips the group sync entirely and goes straight to the outer catch,
				// so the summary message in the inner finally is not produced in this case.
				throw jce;
			} catch (Exception e) {
				// Write a message to the log file, however don't throw an exception back to UI yet. We'll try the group sync before
				// we do that.
				logger.error( "Error attempting to update all user info. Will continue and try to sync user groups.", e );
			}
			
			//
			// Now that the user info has been updated, we call the functionality to perform an update of
			// user group members. If conflicts are detected we simply add messages to the UI.
			//
			boolean failedUserGroupInfo = true;
			// Group sync runs even when the user info update failed; the two flags record each
			// step on its own.
			try{
				Collection<UserSynchronizeWarningException> conflicts = CustomUserInformationManager.updateAllRAMUserGroups(this.getRAMUser(), job);
				if( conflicts.isEmpty() == false ){ // Any conflicts
					// More than 10 conflicts adds one extra info message before the warnings.
					if( conflicts.size() > 10 ){ // Let the user know there are many conflicts
						getFacesContext().addMessage(null, 
								new FacesMessage(FacesMessage.SEVERITY_INFO, 
												 WebMessages.getString("message_user_group_too_many_conflicts"), 
												 null));
					}
					int msgcount = 0;
					for( UserSynchronizeWarningException conflict : conflicts ){
						// Pre-increment caps the UI at 10 warnings. For example, with 15 conflicts
						// msgcount runs 1 to 15, so the UI shows one "too many" info message plus
						// warnings for the first 10, while the log gets all 15.
						if( ++msgcount <= 10 ){
							getFacesContext().addMessage(null, 
									new FacesMessage(FacesMessage.SEVERITY_WARN, 
													 new StringBuilder("->").append(conflict.getMessage()).toString(), 
													 null));
						}
						logger.warn(conflict.getMessage());
					}
				}		
				failedUserGroupInfo = false;
			} catch (IRepositoryAccess.JobCollisionDetectedException jce){
				// The inner finally still runs before this rethrow reaches the outer catch. For
				// example, if the user info update succeeded and the group sync collides, the user
				// sees Tools.26 as a warning and then Tools.28.
				throw jce;
			} catch (Exception e) {
				// Write a message to the log file; the result is reported to the UI below.
				logger.error( "Error attempting to update all user groups.", e );
			} finally {
				//
				// Let the user know
				// whats going on
				//
				FacesMessage fmsg = new FacesMessage();
				// Outcome matrix: both failed gives Tools.24 as an error; only info failed gives
				// Tools.25 and only groups failed gives Tools.26, both as warnings; neither failed
				// gives the success text as info.
				if (failedUserInfo){
					if (failedUserGroupInfo){
						fmsg.setSummary(WebMessages.getString("Tools.24")); // Both information and group failure
						fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
					} else {
						fmsg.setSummary(WebMessages.getString("Tools.25")); // just information failure
						fmsg.setSeverity(FacesMessage.SEVERITY_WARN);
					}						
				} else {
					if (failedUserGroupInfo){
						fmsg.setSummary(WebMessages.getString("Tools.26")); // just group failure
						fmsg.setSeverity(FacesMessage.SEVERITY_WARN);
					} else {
						fmsg.setSummary(WebMessages.getString("admin_repository_tools_userInfo_success"));
						fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
					}
				}
				facesContext.addMessage(null, fmsg);				
			}
			
		} catch (IRepositoryAccess.JobCollisionDetectedException jce){
			FacesMessage fmsg = new FacesMessage();
			fmsg.setSummary( WebMessages.getString( "Tools.28" ) );
			fmsg.setSeverity(FacesMessage.SEVERITY_WARN);
			facesContext.addMessage(null, fmsg);
			return null;
		} finally {			
            // End the LongRunningOperationContext for this HTTPSession.
			RAMServletFilter.endLongRunningOperation(session);
			
			//
			// We're done with the job
			//			
			if (job != null){
				// job is non-null here only when this request created or claimed it and did not
				// clear it. A collision while queuing is swallowed so it cannot replace the result
				// already reported.
				try {
					job.queueJob();
				} catch (IRepositoryAccess.JobCollisionDetectedException jce){
					//ignore, job couldn't be queued.
				}
			}
		}
		return null;		
	}

	/**
	 * With no email on file the no-email text is shown; otherwise the test message pattern is
	 * formatted with the user's email as its only argument.
	 */
	public String getUserEmailMessage() {
		return isSendMailDisabled() ? WebMessages.getString("test_message_no_email") : MessageFormat.format( WebMessages.getString("test_message_to_email"), getRAMUser().getEmail() );
	}

	public String getResetDBUserConfirm() {
		return resetDBUserConfirm;
	}

	public void setResetDBUserConfirm(String resetDBUserConfirm) {
		this.resetDBUserConfirm = resetDBUserConfirm;
	}

	/**
	 * Delegates the ClearQuest synchronisation to the shared manager instance; the empty outcome
	 * keeps the current view.
	 */
	public String doSynchronizeCQ() {
		CQNotificationManager.SOLE_INSTANCE.synchClearQuestEntities();
		return "";
	}
	
	/**
	 * Repository exceptions are not caught here; they propagate to the JSF caller.
	 */
	public String doExpireOldAssets() throws IRepositoryAccess.DeadlockException, IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.CollisionDetectedException, IRepositoryAccess.UserNotFoundException
	{
		ReviewManager.getInstance().expireOldAssets(getRAMUser());
		return "";
	}

    /**
     * Reads the uploaded ContentElement from the component found under id "importModel" and passes
     * it to the shared import path.
     */
    public String doImportModel() {
        return doImport((ContentElement)getImportModel().getLocalValue()); 
    }
    
    /**
     * Same as doImportModel, but the component is looked up under id "importLibary", spelled as in
     * the getter.
     */
    public String doImportLibrary() {
        return doImport((ContentElement)getImportLibrary().getLocalValue()); 
    }
    
	/**
	 * Performs the process of taking a local file as a candidate for uploading into the repository.
	 * @param fileElement The uploaded file element.
	 * @return One of: "Failed" -> the operation failed before showing the next page; "" otherwise.
	 */
	private String doImport(ContentElement fileElement)
	{
		// The entitlement check comes before the upload is touched, so no temporary file is
		// created for a caller without admin rights.
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		
		File uploadedFile = null;
		String returnVal = "";
		
		try {
			// A null element skips storing, but returnVal stays "", so the method still redirects
			// to the import page.
			if( fileElement != null ){
				uploadedFile = uploadFile( fileElement );
                ImportExportManager importBean = new ImportExportManager(getRAMUser());

                //
                // Store the uploaded file as a library asset in the repository.
                // 
                IAsset library = importBean.storeLibraryAsset( uploadedFile, ImportExportManager.StoreOption.optionStoreUseExisting );
                ImportExportManager.ImportInput importInput = importBean.getImportInput(library); 
                // The session key "import_lib_import_input" is the hand-off to
                // importLibrary.faces; doImportSampleLibrary writes the same key.
                Map session = getFacesContext().getExternalContext().getSessionMap();
                //
                // Place the import input onto the session to be used by the importLibrary.faces page.
                //
                session.put( "import_lib_import_input", new ImportLibrary.ImportLibraryInput(importInput) );
            }
           
		} catch (Exception e) {
			logger.error( "Error occurred attempting to import a repository model.", e );
			String msg = e.getLocalizedMessage();
			// Exceptions with no localized message fall back to the Tools.28 text.
			msg = msg==null? WebMessages.getString( "Tools.28" ) : msg;			
			
			facesContext.addMessage(null, new FacesMessage( FacesMessage.SEVERITY_ERROR, msg, null));
			returnVal = "Failed";
		}
		finally{
			// uploadFile may return the upload component's own file rather than a copy, so this
			// delete removes that file as well, on success or failure.
			if( uploadedFile != null )
				uploadedFile.delete();
		}
		
		//
		// Check to see if the operation failed. 
		//
		if( returnVal.equals("Failed") == false ){
            // Redirect happens only when no exception set returnVal to "Failed".
            redirectToPage("/admin/repository/importLibrary.faces");
		}
		
		return returnVal;
	}
	
	//
	// RAM Import Sample Configuration/Model
	//
	public String doImportSampleLibrary() {
	    // Same flow as doImport, but the library comes from the sample zip bundled under the web
	    // application's sampleModels folder. That file is not deleted afterwards, since it is part
	    // of the deployed application.
	    getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,
                Entitlement.ADMIN_LITERAL);
            
        String returnVal = "";
        ImportExportManager importBean = new ImportExportManager(getRAMUser());

        //
        // Import the sample library.
        //
        try{
            logger.debug("Importing RAM Sample Library");
            IAsset sampleLibrary;

            ServletContext sc = (ServletContext) facesContext.getExternalContext().getContext();
            // getRealPath maps the web-relative path to a file-system path inside the deployed
            // application.
            File libraryFile = new File(sc.getRealPath("/sampleModels/soa_models.zip"));
            sampleLibrary = importBean.storeLibraryAsset( 
                    libraryFile, 
                    ImportExportManager.StoreOption.optionStoreUseExisting); 

            ImportExportManager.ImportInput importInput = importBean.getImportInput(sampleLibrary);

            //
            // Place the import input onto the session to be used by the
            // importLibrary.faces page.
            //
            Map session = getFacesContext().getExternalContext().getSessionMap();
            session.put("import_lib_import_input", new ImportLibrary.ImportLibraryInput(importInput));
        }
        catch( Exception ex )
        {
            logger.error("Error occurred attempting to import sample library", ex);
            String msg = ex.getLocalizedMessage();
            msg = msg == null ? WebMessages.getString("admin_repository_tools_samples_error") : msg;

            FacesMessage fmsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, null);
            facesContext.addMessage(null, fmsg);
            returnVal = "Failed";
        }
        
        //
        // Check to see if the operation failed.
        //
        if (returnVal.equals("Failed") == false)
        {
            // Reached only when the store and input creation succeeded; on failure the page stays
            // and shows the error message.
            redirectToPage("/admin/repository/importLibrary.faces");
        }

        return returnVal;
    }	
	
	/**
	 * Streams a full library export of the repository model to the response as an attachment named
	 * rammodel.zip.
	 */
	public void doExportModel() {
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);	

		String fileName = "rammodel.zip";
		try {
		    HttpServletResponse response = ((HttpServletResponse) facesContext.getExternalContext().getResponse());
		    response.setContentType("application");
		    // The attachment disposition makes the browser save the stream as a file rather than
		    // display it.
		    response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		    
			try {
				ServletOutputStream sos = response.getOutputStream();
				ImportExportManager importBean = new ImportExportManager(getRAMUser());
				ImportExportManager.FullExportInput input = new ImportExportManager.FullExportInput(false);
				// The snapshot is taken with the current user before the export writes any bytes
				// to the servlet stream.
				input.snapshot(true, this.getRAMUser());
				importBean.exportLibrary( input, sos );
				
			} finally {
		    	// responseComplete is called in finally, so JSF skips rendering even when the
		    	// export throws; the outer catch then logs and adds the error.
		    	getFacesContext().responseComplete();
			}
		    
		} catch( Exception ex ){
		    logger.error( "Error attempting to export the repository model.", ex );
		    getFacesContext().addMessage( null, new FacesMessage( FacesMessage.SEVERITY_ERROR, ex.getLocalizedMessage(), null) );
		}

	}
	
    public void setImportModel(HtmlFileupload importModel) {
        this.importModel = importModel;
    }
    /**
     * The lookup result is cached in the field; if the search finds nothing the field stays null
     * and the next call searches again.
     */
    public HtmlFileupload getImportModel() {
        if (importModel == null) {
            importModel = (HtmlFileupload) findComponentInRoot("importModel");
        }
        return importModel;
    }
    public void setImportLibrary(HtmlFileupload importLibary) {
        this.importLibary = importLibary;
    }
    /**
     * Same lazy lookup as getImportModel, under id "importLibary".
     */
    public HtmlFileupload getImportLibrary() {
        if (importLibary == null) {
            importLibary = (HtmlFileupload) findComponentInRoot("importLibary");
        }
        return importLibary;
    }
    
    /**
     * Returns null when there is no current FacesContext or no component in the view tree has the
     * given id.
     */
    public static UIComponent findComponentInRoot(String id) {
        UIComponent ret = null;

        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null) {

            logger.debug("context is not null");
            UIComponent root = context.getViewRoot();

            ret = findComponent(root, id);
        }
        return ret;
    }

    /**
     * Depth-first, pre-order search through both facets and children. It returns the first
     * component whose id equals the given id, or null. For example, with view root, then form,
     * then upload "importModel", the root fails, the form fails, and the upload matches as the
     * form's child. id and base must be non-null because id.equals and base.getFacetsAndChildren
     * are called on them directly.
     */
    public static UIComponent findComponent(UIComponent base, String id) {

        //search for it first it could be me!
        if (id.equals(base.getId()))
        {
            return base;
        }
        //Next search through my direct children

        UIComponent kid = null;
        UIComponent result = null;
        Iterator kids = base.getFacetsAndChildren();
        while (kids.hasNext() && (result == null)) {
            kid = (UIComponent) kids.next();

            // Each child's id is tested before descending into it, so a match among direct
            // children wins over a match deeper in an earlier sibling's subtree.
            if (id.equals(kid.getId())) {

                result = kid;
                break;

            }
            // The recursion repeats the id test on the child itself, then searches its own facets
            // and children.
            result = findComponent(kid, id);
            if (result != null) {
                break;
            }
        }
        return (result);

    }
    
	
    //
    //theme importing
    //

    /**
	 * Uploads a theme zip
	 * 
	 * @return "themeUploaded" if the theme was updated successfully, otherwise null.
	 */
	public String doUploadTheme()
	{
		// Requires admin rights, turns the uploaded zip into a file and hands it to ThemeManager
		// rooted at the web application's real path. The temporary file is deleted and one message
		// added in every path that reaches finally.
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		File uploadedFile = null;
		FacesMessage fmsg = new FacesMessage();
		String returnVal = null;
		
		try {
			ContentElement fileElement = (ContentElement) getThemeZipUpload().getLocalValue();
			
			// With no uploaded element, uploadedFile stays null and null is passed to updateTheme.
			if( fileElement != null ){
				uploadedFile = uploadFile( fileElement );
			}	
			ServletContext sc = (ServletContext) facesContext.getExternalContext().getContext();
			String path = sc.getRealPath("");
            ThemeManager tm = new ThemeManager(path);

			try {
				tm.updateTheme(getRAMUser(), uploadedFile);
				fmsg.setSummary(WebMessages.getString("admin_repository_configuration_bean_0")); //$NON-NLS-1$
				fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
				
				// "themeUploaded" is the outcome only on success; the null outcome in the error
				// paths keeps the current page.
				returnVal = "themeUploaded";
				
			} catch (ZipException z ) {
				// Zip format errors are caught before the outer IOException handler because
				// ZipException is an IOException subclass, so they get their own message.
				logger.error(WebMessages.getString("admin_repository_configuration_bean_85"), z); //$NON-NLS-1$
				fmsg.setSummary( WebMessages.getString("admin_repository_configuration_bean_86"));
				fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
			} catch (ThemeManager.ThemeException e) {
				logger.error(WebMessages.getString("admin_repository_configuration_bean_87"), e); //$NON-NLS-1$
				fmsg.setSummary(e.getMessage());
				fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);			
			}			

		} catch (IOException e) {
			logger.error(WebMessages.getString("admin_repository_configuration_bean_88"), e); //$NON-NLS-1$
			fmsg.setSummary(e.getMessage());
			fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
		}
		finally{	
		    
		    if( uploadedFile != null )
		        uploadedFile.delete();
		    
			facesContext.addMessage(null, fmsg);
		}
		
		return returnVal;
	}
	
	/**
	 * Streams the current theme zip produced by ThemeManager to the response as currentTheme.zip.
	 * The outer finally removes that zip however the method ends.
	 */
	public void doDownloadCurrentTheme()
	{	
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		
		ServletContext sc = (ServletContext) facesContext.getExternalContext().getContext();
		String path = sc.getRealPath("");
		
        ThemeManager tm = new ThemeManager(path);
        InputStream is = null;
        
        try {
            is = tm.getCurrentThemeZip();
            
            // RAMmessageException is thrown from a method with no throws clause, so it is
            // unchecked and propagates to the JSF caller after the outer finally runs.
            if( is == null ){
                throw new RAMmessageException( WebMessages.getString("admin_repository_configuration_bean_94") ); //$NON-NLS-1$
            }

            //
            // If the input stream was obtained then we will flush the contents onto
            // the HTTP response associated with the operation.
            //
            HttpServletResponse response = ((HttpServletResponse) facesContext.getExternalContext().getResponse());
            
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "attachment; filename=\"currentTheme.zip\"");
            ServletOutputStream sos = response.getOutputStream();

            try {
                // The 8 KB buffer is refilled until read returns -1; each write sends exactly the
                // bytes read, so a short last read is not padded.
                byte bytes[] = new byte[ (8 * 1024) ];
                int read = is.read( bytes );
                
                while( read > -1 ){
                    sos.write( bytes, 0, read );
                    read = is.read( bytes );
                }
            } finally {
                // Flushing, closing the theme stream and completing the response run even if a
                // write fails.
                sos.flush();
                is.close();
                getFacesContext().responseComplete();
            }
            
        } catch( IOException e ){
            // An IOException ends the method with no user message; the finally block still removes
            // the temporary zip.
            return;
        } finally{
            //
            // Now that the content has been output to the response or a failure
            // has occurred, we need to remove the temporary zip that was copied to
            // support the download operation.
            //
            tm.removeZip();
        }
	}
    
	/**
	 * Set only through the setter; the view binds this component directly.
	 */
	public HtmlFileupload getThemeZipUpload() {
		return themeZipUpload;
	}

	public void setThemeZipUpload(HtmlFileupload file) {
		themeZipUpload = file;
	}	
	
	/**
	 * The content string is first tried as a file path. If that file exists it is returned as is,
	 * with no copy, and callers delete it afterwards. Otherwise the content bytes are written in
	 * full to a new temp file from StorageAccess. FileNotFoundException is logged and not
	 * rethrown, so the caller still gets a File that may not exist or may be empty. Other
	 * IOExceptions propagate.
	 */
	private File uploadFile(ContentElement element) throws IOException{
		File uploadedTmpFile = null;

		try{
		    String path = element.getContentValueAsString();
		    uploadedTmpFile = new File( path );
		    
		    //
		    // If the file exists then we're probably looking at the temporary file. We can use it instead of copying content.
		    //
		    if( uploadedTmpFile.exists() == false ){
		        path = null;
		        // The whole upload is held in memory as one byte array before being written.
		        byte zipContent[] = element.getContentValue();
		        uploadedTmpFile = StorageAccess.createTempFile("upload", null, true);
		        FileOutputStream fos = new FileOutputStream( uploadedTmpFile );
		        
		        try {
		            fos.write( zipContent );
		        } finally {
		            // flush and close run in finally so the file handle is released even if the
		            // write throws.
		            fos.flush();
		            fos.close();
		        }
		    }
		    
		} catch (FileNotFoundException e) {
			logger.error(WebMessages.getString("admin_repository_configuration_bean_97"), e); //$NON-NLS-1$
		}
		
		return uploadedTmpFile;
	}
	
	/**
	 * Restores the default theme. fmsg is given a summary only in the catch, yet finally adds it
	 * in both the success and the failure path.
	 */
	public String doRestoreDefaultTheme()
	{
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		String returnVal = null;
		FacesMessage fmsg = new FacesMessage();
		
		ServletContext sc = (ServletContext) facesContext.getExternalContext().getContext();
		String path = sc.getRealPath("");
        ThemeManager tm = new ThemeManager(path);

		try	{
			tm.restoreDefaultTheme(getRAMUser());
			// Uses the same outcome as a successful upload, so both lead to the same navigation.
			returnVal =  "themeUploaded";
		}catch (ThemeManager.ThemeException e) {
			logger.error(WebMessages.getString("admin_repository_configuration_bean_100"), e); //$NON-NLS-1$
			fmsg.setSummary(e.getMessage());
			fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);		
			return returnVal;
		}
		finally{
			facesContext.addMessage(null, fmsg);
		}
		
		return returnVal;
	}
	
	public String getStatusLinkActionString() {
		return "repositoryStatus";
	}
	
	
	/**
	 * The match is case-sensitive and dir is ignored: "a.zip" is accepted, "a.ZIP" is not.
	 */
	public boolean accept(File dir, String name) {
		if (name.endsWith(".zip")) {
			return true;
		}
		return false;
	}

	/**
	 * Only a null email disables sending; an empty string counts as an address.
	 */
	public boolean isSendMailDisabled() {
		if ( getRAMUser().getEmail() == null ) {
			return true;
		}
		return false;
	}

	
	/**
	 * 
	 * Clears the repository session cache and the search caches.
	 * 
	 * @return an empty outcome
	 */
	public String doResetCaches() {
		//
		// Make sure they are an administrator
		//
	    getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		
		// The repository session cache is cleared first, then the search caches; both are
		// process-wide singletons, not per user.
		RepositorySessionHandler.getRepositorySessionHandler().getCache().invalidateCache();
		
		SearchCacheManager.getInstance().clearCaches();
		
		return "";		
	}
	
	public boolean isCluster() {
		// Page flag read from the server environment; it likely decides whether cluster-specific
		// help is shown.
		return ServerAccess.INSTANCE.isNetworkEnvironment();
	}
	
	/**
	 * Formats the cluster log help text with this server's node name as its only argument.
	 */
	public String getClusterSupportLogHelp() {
		return MessageFormat.format(WebMessages.getString("help_section_support_logs_cluster"), 
									new Object[]{ServerAccess.INSTANCE.getNodeName()});
	}
	

	public HtmlFileupload getEmailJarUpload() {
		return emailJarUpload;
	}


	public void setEmailJarUpload(HtmlFileupload file) {
		this.emailJarUpload = file;
	}
	
	
	/**
	 * Stores the uploaded jar as the custom mail asset under slot 1, which doRestoreDefaultEmail
	 * deletes and doDownloadCurrentEmail looks up. Returns "" on success or when nothing was
	 * uploaded, and null after any exception; the temporary file is always deleted.
	 */
	public String doUploadCustomEmail(){
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		File uploadedFile = null;
		FacesMessage fmsg = new FacesMessage();
		String returnVal = null;
		String filename = null;
		
		try {
			//Get file contents uploaded by user
			ContentElement fileElement = (ContentElement) getEmailJarUpload().getLocalValue();
			
			if( fileElement != null ){				
				uploadedFile = uploadFile( fileElement );
				// The stored file name comes from the upload component, normalised, not from the
				// temporary file on disk.
				filename = Utilities.normalizeFilename(getEmailJarUpload().getFilename());

				CustomMailManager.getInstance().manageCustomMailAsset(getRAMUser(), "Custom Email Messages",
						filename, new FileInputStream(uploadedFile), 1);
				
				fmsg.setSummary(WebMessages.getString("admin_repository_configuration_bean_180")); //$NON-NLS-1$
				fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
			}	
			returnVal = "";
		} catch (Exception e) {
			logger.error(WebMessages.getString("admin_repository_configuration_bean_181"), e); //$NON-NLS-1$
			fmsg.setSummary(e.getMessage());
			fmsg.setSeverity(FacesMessage.SEVERITY_ERROR);
		}
		finally{	
		    
		    if( uploadedFile != null )
		        uploadedFile.delete();
		    
			facesContext.addMessage(null, fmsg);
		}
		return returnVal;
	}
	
	
	/**
	 * Downloads the first artifact of the custom mail asset in slot 1 if one exists, otherwise the
	 * default email jar. Each lookup or read failure is turned into an unchecked
	 * RAMmessageException with a localized text.
	 */
	public void doDownloadCurrentEmail(){
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		CustomMailManager customMailManager = CustomMailManager.getInstance();	

		IAsset asset = null;
		try {
			asset = customMailManager.getCustomMailAsset(1);
		} catch (IRepositoryAccess.AssetNotFoundException anfe) {
			throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_182"));			
		} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
			throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_182"));
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_182"));
		}
			
		
		// A null asset with no exception falls through to serving the default jar.
		if(asset != null) {
			try {
				IArtifact[] artifacts = asset.getArtifacts();
				// Only the first artifact is served; a missing array, an empty array or a null
				// entry writes nothing and adds no message.
				if( artifacts != null && artifacts.length > 0 ) {
					IArtifact artifact = artifacts[0]; //Get the first artifact
					if( artifact != null ){
						InputStreamInformation ios =  AssetManager.getInstance().downloadArtifact(getRAMUser(), asset, artifact.getPath(), artifact.getName(), 
								RequestStatus.ALWAYS_RETURN_STATUS, false);	
						if( ios != null ){
							DownloadUtilities.downloadFile(getFacesContext(), ios, artifact.getName(),"Custom email file");
						}
					}	
				}
			} catch (FileNotFoundException e) {
				throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_182"));
			} catch (IOException e) {
				throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_182"));
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_182"));
			}	
		} else {
			File jarFile = null;
			InputStream is = null;

			try {	
				jarFile = customMailManager.getDefaultEmailJar();

				// Without a default jar the method fails with message 183 rather than sending an
				// empty response.
				if( jarFile != null ){
					is = new FileInputStream( jarFile );
				} else {
					throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_183"));
				}
				

				// Gets ready to flush the input stream content onto the
				// response output.
				HttpServletResponse response = ((HttpServletResponse) facesContext
						.getExternalContext().getResponse());

				response.setContentType("application/zip"); //$NON-NLS-1$
				// The default jar is sent under the fixed name defaultEmails.jar with a zip
				// content type.
				response.setHeader("Content-Disposition", //$NON-NLS-1$
						"attachment; filename=\"" + "defaultEmails.jar" + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				ServletOutputStream sos = response.getOutputStream();

				try {
					byte bytes[] = new byte[(8 * 1024)]; // An 8K buffer
					int read = is.read(bytes);

					while (read > -1) {
						sos.write(bytes, 0, read);
						read = is.read(bytes); // Update for next iteration.
					}

				} finally {
					// Same cleanup order as the theme download: flush, close the jar stream, then
					// mark the response complete.
					sos.flush();
					is.close();
					getFacesContext().responseComplete();
				}
			} catch (IOException e) {
				throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_183"));
			}
		}
	}
	

	
	/**
	 * Deletes the custom mail asset in slot 1 so the default messages apply again. A busy asset
	 * aborts with message 185. The not-found exceptions are ignored, so restoring when no custom
	 * asset exists still reports success.
	 */
	public String doRestoreDefaultEmail(){
		getRAMUser().assertEntitled( com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup() ,Entitlement.ADMIN_LITERAL);
		try {
			CustomMailManager.getInstance().deleteCustomMailAsset(getRAMUser(), 1);
		} catch (IRepositoryAccess.AssetBusyException abe)	{
			throw new RAMmessageException(WebMessages.getString("admin_repository_configuration_bean_185"));
		} catch (IRepositoryAccess.AssetTypeNotFoundException atnfe) {
		} catch (IRepositoryAccess.AssetNotFoundException anfe) {
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
		}
		
		FacesMessage fmsg = new FacesMessage();
		fmsg.setSummary(WebMessages.getString("admin_repository_configuration_bean_184")); //$NON-NLS-1$
		fmsg.setSeverity(FacesMessage.SEVERITY_INFO);
		facesContext.addMessage(null, fmsg);
	
		return "";	

	}

}
