/*
 * Backs the multi-page JSF wizard that publishes a repository asset to a WSRR server. initialize
 * checks the user's publishing entitlement, prepares a validating manifest builder, and then
 * rehydrateAll records the asset, builds its detail-page link and creates the five page beans.
 * Each bean is created lazily, receives this handler, and is registered in submitPages under its
 * faces path. doFinishAction gathers the selections from the classify, file, destination and
 * relationship beans and runs the review-policy check. It then publishes through WSRRPublisher,
 * updates stored credentials and redirects to the success page; every failure becomes a
 * FacesMessage instead. reset drops the beans, asset and builder after cancel or success, so the
 * next initialize starts from empty state.
 */
package com.ibm.ram.repository.web.publish;

import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.policy.ResultDetail;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.CoreUtilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositoryValidationManager;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.util.DataUtilities;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.UserCredentialsHelper;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.wsrr.ALEMappingManager;
import com.ibm.ram.repository.wsrr.publish.WSRRPublisher;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;
import com.ibm.ram.wsrr.mapping.jaxb.Action;
import com.ibm.ram.wsrr.mapping.jaxb.ActionType;
import com.ibm.ram.wsrr.mapping.jaxb.SourceType;
import com.ibm.ram.wsrr.mapping.jaxb.TargetType;
import com.ibm.ram.wsrr.mapping.jaxb.Trigger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

public class PublishAssetHandler {

	private final static Logger logger = Logger.getLogger(PublishAssetHandler.class);

	/**
	 * Assigned only by rehydrateAll and set to null by reset, so it is null from the constructor
	 * until initialize finishes its rehydrate step.
	 */
	private IAsset              asset = null;

	/**
	 * Normally taken from the asset in initialize; getManifestBuilder rebuilds one on demand when
	 * it is null.
	 */
	private ManifestBuilder manifestBuilder = null;

	/**
	 * Exposed only through the protected accessors; nothing in this class reads it itself.
	 */
	private boolean             pageChanges                 = false;

	private String              hiddenURL                   = null;
	
	/**
	 * Maps faces view paths such as "/publish/publishAssetFile.faces" to the page bean serving
	 * that view; created in the constructor and emptied by reset.
	 */
	private Map                 submitPages                 = null;

	/**
	 * Each page bean field stays null until its getter first runs and goes back to null in reset.
	 */
	private PublishAssetFile                     publishAssetFile                     = null;

	private PublishAssetDestination              publishAssetDestination              = null;

    private PublishAssetConfirm              publishAssetConfirm              = null;

	private PublishAssetClassify publishAssetClassify = null;
	
	private PublishAssetRelationship publishAssetRelationship = null;

	/**
	 * Relative link to the asset's detail page, rebuilt by rehydrateAll; cancel redirects to it,
	 * and redirectToPage inserts the context path into this same buffer.
	 */
	private StringBuffer        assetDetalLink              = new StringBuffer();
 
	/**
	 * reset runs first so beans built for a previous asset are dropped; the entitlement check then
	 * runs before any state is built for the new asset.
	 */
	public void initialize(IAsset asset) {
		reset();

		assertEntitlement(asset);

		this.manifestBuilder = asset.getManifestBuilder(0);
		// The validation manager ties manifest validation to the current user and this asset.
		this.manifestBuilder.setValidationManager(new RepositoryValidationManager(this.getUser(), asset, null));

		rehydrateAll(asset);
	}

	public void assertEntitlement(IAsset asset) {
		// Delegates to the asset manager's publishing-administration check for the user resolved
		// from the current request.
		com.ibm.ram.repository.assets.AssetManager.getInstance().assertAdministerPublishing(this.getUser(), asset);
	}
	
	public PublishAssetClassify getPublishAssetClassify() {
		// First call builds the bean with this handler and registers it under its view path; later
		// calls return the same instance until reset clears it. The other four page getters follow
		// the same pattern.
		if (publishAssetClassify == null) {
			publishAssetClassify = new PublishAssetClassify(this);
			
			final String key = "/publish/publishAssetClassify.faces";
			
			// Depends on submitPages being non-null, which the constructor guarantees.
			submitPages.put(key, publishAssetClassify);
		}
		return publishAssetClassify;
	}

	public PublishAssetFile getPublishAssetFile() {
		if (publishAssetFile == null) {
			publishAssetFile = new PublishAssetFile(this); 
			
			final String key = "/publish/publishAssetFile.faces";
			
			submitPages.put(key, publishAssetFile);
		} 
		return publishAssetFile;
	}
	
	public PublishAssetRelationship getPublishAssetRelationship() {
		if (publishAssetRelationship == null) {
			publishAssetRelationship = new PublishAssetRelationship(this); 
			
			final String key = "/publish/publishAssetRelationship.faces";
			
			submitPages.put(key, publishAssetRelationship);
		} 
		return publishAssetRelationship;
	}
	
	public PublishAssetDestination getPublishAssetDestination() {
		if (publishAssetDestination == null)
		{
			publishAssetDestination = new PublishAssetDestination(this);
			
			final String key = "/publish/publishAssetDestination.faces";
			
			submitPages.put(key, publishAssetDestination);
		}
		return publishAssetDestination;
	}
	
	public PublishAssetConfirm getPublishAssetConfirm() {
		if (publishAssetConfirm == null) {
			publishAssetConfirm = new PublishAssetConfirm(this); 
		
			final String key = "/publish/publishAssetConfirm.faces";
			
			submitPages.put(key, publishAssetConfirm);
		}
		return publishAssetConfirm;
	}
	
	/**
	 * Determine if a user is entitled to perform a submit
	 */
	public static boolean canSubmit(IUser user) {
		// Static and independent of any handler state; it only asks the asset manager about the
		// given user.
		AssetManager assetManager = AssetManager.getInstance();
		
		return assetManager.canSubmit(user);
	}
	
	/**
	 * Default constructor
	 */
	public PublishAssetHandler() {
		super();
		// Created here rather than in initialize because the lazy page getters put into this map
		// whenever they first run.
		submitPages = new HashMap();
	}

	/**
	 * The asset is assigned first so the link and the rebuilt beans all see the new asset, and the
	 * link buffer is replaced rather than appended to.
	 */
	private void rehydrateAll(IAsset anAsset) {
		asset = anAsset;

		// reset stored off values
		assetDetalLink = new StringBuffer();

		// recreate stored off values
		CoreUtilities.createAssetDetailsLink(asset, assetDetalLink);

		// rebuild beans
		getPublishAssetClassify().rehydrate();
		// Classify, destination and relationship are rehydrated from the asset, while file and
		// confirm are only instantiated and registered.
		getPublishAssetDestination().rehydradeAll();
		getPublishAssetFile();
		getPublishAssetConfirm();
		getPublishAssetRelationship().rehydrateAll();
	}

	private void reset() {
		// The file bean resets its artifact attributes before it is dropped, because the field is
		// nulled right after.
		if (publishAssetFile != null)
		{
			publishAssetFile.resetArtifactAttributes();
		}
		
		publishAssetFile                     = null;
		publishAssetDestination              = null;
		publishAssetConfirm              = null;
		publishAssetClassify = null;
		publishAssetRelationship = null;

		// Clearing the map keeps it from holding dropped bean instances; the next getter calls
		// register fresh ones. hiddenURL, pageChanges and the detail link are left as they are.
		submitPages.clear();
        
		asset = null;
		manifestBuilder = null;
	} 
	/**
	 * Obtains the user associated with the current page.
	 */
	protected IUser getUser() {
		// Resolved through the "loginUser" managed bean on every call rather than cached, so it
		// always reflects the current FacesContext.
		Login login = (Login) getManagedBean("#{loginUser}");
		IUser user = login.getUser();
		return user;
	}
	
    public IAsset getAsset() {
		return asset;
	}
	/**
	 * Obtains a managed bean by name using the JSF framework.
	 */
	public Object getManagedBean(String bindingString) {
		FacesContext context = getFacesContext();

		// Evaluates a binding expression such as "#{loginUser}" against the current faces context.
		return context.getApplication().createValueBinding(bindingString).getValue(context);
	}

	public List getContentTabs()
	{
		// Always an empty immutable list.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Builds the success-page link from the asset name, the type "publish", the bsrUri returned by
	 * the publisher, the selected server id and the asset's own query parameters, then redirects
	 * to it.
	 */
	private void redirectSuccess(String bsrUri) {
		String type = "publish";
		
		StringBuffer publishLink = new StringBuffer("/publish/success.faces");
		Utilities.appendQueryParm("name", getAsset().getName(), true, publishLink);
		Utilities.appendQueryParm("type", type, false, publishLink);
		Utilities.appendQueryParm("bsrUri", bsrUri, false, publishLink);
		UtilitiesCommon.appendQueryParm("config", getPublishAssetDestination().getSelectedServer().getId(), false, publishLink);

		CoreUtilities.appendAssetQueryParms(getAsset(), false, publishLink);
		
		redirectToPage(publishLink);
	}

	private void updateCredentialsInformation() throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {

		// update any new credentials information
		WSRRAdminTeamConfig config = getPublishAssetDestination().getSelectedServer();
		// With no selected server, stored credentials are left untouched.
		if (config != null){
			if (getPublishAssetDestination().getSaveCredentials()) {
				// With the save option on, the entered user name and password are stored for the
				// current user under the server id; otherwise any stored credentials for that
				// server are removed.
				UserCredentialsHelper.INSTANCE.saveCredentials(getUser(), config.getId(), getPublishAssetDestination().getUserName(), getPublishAssetDestination().getPassword());
			}
			else {
				UserCredentialsHelper.INSTANCE.removeCredentials(getUser(), config.getId());
			}
		}
	}  

	/**
	 * Redirect the JSF using the specified link
	 */
	protected void redirectToPage(StringBuffer link) {
		FacesContext context = getFacesContext();

		try {
			// The context path is inserted into the caller's buffer in place before the redirect.
			link.insert(0, context.getExternalContext().getRequestContextPath());

			context.getExternalContext().redirect(link.toString());
		} catch (IOException ex) {
			// A failed redirect is only logged, so the caller carries on as if it had succeeded.
			logger.error("Failed to redirect");
		}
	}

	public String doCancelAction() {
		final String result = "cancel";

		// cancel is the same as returning to the asset detail page
		redirectToPage(assetDetalLink);

		reset();
		// An empty outcome is returned because the response has already been redirected.
		return "";
	}
	
	protected FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}
	
	protected IRepositoryAccess getRAMRepositoryAccess() {
		return IRepositoryAccess.FACTORY.getInstance();
	}
	
	protected boolean isPageChanges() {
		return pageChanges;
	}

	protected void setPageChanges(boolean pageChanges) {
		this.pageChanges = pageChanges;
	}
  
	protected ManifestBuilder getManifestBuilder() {
		if (manifestBuilder == null) {
			// Fallback builder made from the repository resource set and a copy of the asset's
			// group; it requires an asset to be set.
			manifestBuilder = new ManifestBuilder(getRAMRepositoryAccess().getResourceSet(), true, DataUtilities.copy(getAsset().getGroup()));
			manifestBuilder.setValidationManager(new RepositoryValidationManager(getUser(), getAsset(), null));
		}
		return manifestBuilder;
	}
	
	/**
	 * Get the name associated with the page title.
	 */
	public String getPublishTitleName() {
		if (getAsset() != null) {
			// Formats the title from the asset name and version; without an asset the result is
			// null.
			return MessageFormat.format(WebMessages.getString("page_title_publish_asset"), getAsset().getName(), getAsset().getVersion());		
		}
		return null;
	}
 
	public String getHiddenURL() {
		return hiddenURL;
	}

	public void setHiddenURL(String urlString) {
		this.hiddenURL = urlString;
	}

	/**
	 * Base on page URL, obtain the next view for redirection
	 */
	public String goToPage(String page) {
		// Example: "/publish/publishAssetFile.faces" gives the file name "publishAssetFile", which
		// contains "File", so the result is "File". The page must have a period after its last
		// slash.
		final int periodIndex = page.lastIndexOf('.');
		final int slashIndex = page.lastIndexOf('/');
		
		String fileName = page.substring(slashIndex + 1, periodIndex);
		
		if (fileName != null) {
			// Names are tested in the order File, Destination, Classify, Confirm, Relationship and
			// the first match wins; if none matches, the result is null.
			if (fileName.indexOf("File") != -1)
			{
				return goToAssetFilePage();
			}
			else if (fileName.indexOf("Destination") != -1)
			{
				return goToAssetDestinationPage();
			}
			else if (fileName.indexOf("Classify") != -1)
			{
				return goToAssetClassifyPage();
			}
			else if (fileName.indexOf("Confirm") != -1)
			{
				return goToAssetConfirmPage();
			}
			else if (fileName.indexOf("Relationship") != -1)
			{
				return goToAssetRelationshipPage();
			}
		}
		
		return null;
	}
	
	public String goToAssetConfirmPage() {
		// The goToAsset...Page methods return fixed outcome names, and goToPage maps view file
		// names onto them.
		return "Confirm";
	}
	
	public String goToAssetRelationshipPage() {
		return "Relationship";
	}
	
	public String goToAssetDestinationPage() {
	    return "Destination";
	}
	public String goToAssetClassifyPage() {
	    return "Classify";
	}
	
	public String goToAssetFilePage() {
	    return "File";
	}

	/**
	 * Obtain the parameter map for the current request
	 */
	protected Map getRequestParam() {
		FacesContext context = getFacesContext();

		// retrieve all of the request parameters from the request.
		Map params = context.getExternalContext().getRequestParameterMap();
		return params;
	}
	
	public String doFinishAction() {
    	
		//check if there are policies being run on this asset action and prevent it from being published
		//if so. Otherwise, proceed to the publish process.
		FacesMessage msg = new FacesMessage();

		try
		{
			
			// Reading the selections first creates the classify and file beans if they do not
			// exist yet.
			List category = getPublishAssetClassify().getSelectedClassifications();
			IArtifact[] selectedArtifacts = getPublishAssetFile().getSelectedArtifacts();
			
			ReviewManager reviewManager = ReviewManager.getInstance();
			if (reviewManager.reviewPublishAsset(getAsset(), getUser())){					
				msg.setSummary(CoreMessages.getString("errorMessage_unable_publish_asset_policy"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				// The policy message is bound to the finish control's client id, while the later
				// errors are added with a null id as global messages.
				getFacesContext().addMessage("publishAsset:assetPublishForm:finish_publish", msg);
				return null;
			}
			
			// Publishes with the credentials entered on the destination page and the document ids
			// chosen on the relationship page.
			ResultDetail status = publish(asset, category, getPublishAssetDestination().getWsrrServer(), 
					getPublishAssetDestination().getUserName(), getPublishAssetDestination().getPassword(), getPublishAssetRelationship().getRelatedDocumentIds(),
					selectedArtifacts); 
			
			if (status == null) { //unexpected error occurred
				String errorMsg = WebMessages.getString("publish_asset_unexpected_error");
				msg.setSummary(errorMsg);
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				getFacesContext().addMessage(null, msg);
				return null;
			} else if (status.getReturnCode() == 2) {
				String message = status.getMessage();
				if (message != null) {
					msg.setSummary(message);
				}
				else {
					String errorMsg = WebMessages.getString("publish_asset_unexpected_error");
					msg.setSummary(errorMsg);
				}
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				getFacesContext().addMessage(null, msg);
				return null;
			} 
			// Credentials are updated once the null and return-code checks pass, so they change
			// even when the result later proves to have no URI.
			updateCredentialsInformation();			
			if (status.getMessage() == null) { //publish returned no result URI
				String errorMsg = MessageFormat.format(WebMessages.getString("publish_action_cannot_publish"), asset.getStateStr(), getPublishAssetDestination().getWsrrServer().getName());
				msg.setSummary(errorMsg);
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				getFacesContext().addMessage(null, msg);
				return null;
			}
		
			//success
			redirectSuccess(status.getMessage());
			
			// State is cleared only after a successful publish, and a failure keeps the wizard's
			// selections for a retry.
			reset();
			return "SUCCESS";
		} catch (UnknownHostException e){
			String message = MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_113"), e.getMessage());
			msg.setSummary(message);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			getFacesContext().addMessage(null, msg);
			logger.error(e.getMessage(), e);
			return null;
		} catch (ConnectException e) {
			String message = MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_125"), e.getMessage());
			msg.setSummary(message);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			getFacesContext().addMessage(null, msg);
			logger.error(e.getMessage(), e);
			return null;
		}
		catch (FileNotFoundException e) {
			String message = MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_126"), e.getMessage());
			msg.setSummary(message);
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			getFacesContext().addMessage(null, msg);
			logger.error(e.getMessage(), e);
			return null;		
	    }catch (Throwable t) {//unexpected error occurred
			msg.setSummary(t.getMessage());
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			getFacesContext().addMessage(null, msg);
			logger.error(t.getMessage(), t);
			return null;	
		}				 
			
	}

	/**
	 * Publish the asset to WSRR, passing along the ALE mapping and the first WSRR create or
	 * update action triggered for the asset's state and type, if any.
	 */
	private ResultDetail publish(IAsset anAsset, List selectedClassifications, WSRRAdminTeamConfig aWsrrServer, 
			String userName, String password, List documentIds, IArtifact[] artifacts)
	throws Exception {
		
		// Mapping lookups run as the "ram.repositoryprocess" user, while the publisher itself
		// receives the credentials entered on the destination page.
		IUser user = com.ibm.ram.repository.security.SecurityManager.getManager().getUser("ram.repositoryprocess");
		
		ALEMappingManager mappingManager = ALEMappingManager.getMappingManager(aWsrrServer, user);
		Action action = null;
		// Without a mapping manager, no trigger is searched and action stays null.
		if (mappingManager != null){
			// The trigger is chosen by the asset's manifest state, its type string and RAM as the
			// source.
			Trigger trigger = mappingManager.getTrigger(anAsset.getManifestAccessor().getState(), getAsset().getTypeStr(), SourceType.RAM);
			//there is a trigger set for this status and xsd type using ALE
			if (trigger != null && trigger.getAction() != null) {
				for (Iterator iterator = trigger.getAction().iterator(); iterator
						.hasNext();) {
					Action curAction = (Action) iterator.next();
					// Only the first WSRR-targeted CREATE or UPDATE action is kept; if none matches,
					// action stays null and the publisher receives null alongside the mapping manager.
					if (curAction.getTarget().equals(TargetType.WSRR)) {
						if (ActionType.CREATE.equals(curAction.getAction())
								|| ActionType.UPDATE.equals(curAction.getAction())) {
							action = curAction;
							break;
						}
					}
				}
			}
		}
		
		// The mapping manager and the chosen action are both passed on, even when one or both are
		// null.
		WSRRPublisher manager = new WSRRPublisher(anAsset, selectedClassifications, aWsrrServer, 
				 userName,  password,  documentIds,  artifacts,  null, mappingManager, action);

		ResultDetail result = manager.publishAsset();

		return result;
	}  

	/**
 	 * Business logic to determine if the asset is in the completed state.  
	 */
	public boolean isComplete() {
		// Only the file, destination, classify and confirm beans are checked, and calling their
		// getters creates any that are missing.
		if (getPublishAssetFile().isCompleted() && getPublishAssetDestination().isCompleted() && getPublishAssetClassify().isCompleted() && getPublishAssetConfirm().isCompleted()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Business logic to determine if the finish action is disabled.  
	 */
	public boolean isFinishDisabled() {
		// Simply the inverse of isComplete.
		return !isComplete();
	}
	
	public String getNullImage() {
		// Each image getter returns the registry path stored at a fixed index.
		return RAMImageRegistry.getImagePath(8);
	}

	public String getCheckAllImage() {
		return RAMImageRegistry.getImagePath(12);
	}

	public String getCheckNoneImage() {
		return RAMImageRegistry.getImagePath(13);
	}

	public String getChildCheckedBoxImage() {
		return RAMImageRegistry.getImagePath(15);
	}
	
	public String getCheckedBoxImage() {
		return RAMImageRegistry.getImagePath(14);
	}
	
	public String getUncheckedBoxImage() {
		return RAMImageRegistry.getImagePath(16);
		
	}
	
	public String getChildSelectedRadioImage() {
		return RAMImageRegistry.getImagePath(20);
	}

	public String getSelectedRadioImage() {
		return RAMImageRegistry.getImagePath(19);
	}

	public String getUnselectedRadioImage() {
		return RAMImageRegistry.getImagePath(21);
	}

	public String getExpandImage() {
		return RAMImageRegistry.getImagePath(39);
	}

	public String getCollapseImage() {
		return RAMImageRegistry.getImagePath(40);
	}
	
}
