/*
 * Drives a multi-page JSF wizard that submits a new asset, updates an existing one, copies one or
 * creates a new version of one, keeping all wizard state in this handler. The page beans for info,
 * classification, relationships, files and confirmation are created lazily, registered under their
 * view ids and read back to decide completeness and which buttons are enabled. A ManifestBuilder
 * holds the asset description and a DeltaAssetFileBuilder the pending content changes;
 * setManifestBuilder installs both together. One of the initializeFor methods runs first to pick
 * the mode and load the asset, doFinishAction then pushes page values into the manifest and hands
 * it to AssetManager, and reset clears the wizard, including its task in the session. Lifecycle,
 * workflow and review-option lookups are cached in fields and cleared by reset or
 * setLifecycle(null).
 */
package com.ibm.ram.repository.web.upload;

import com.ibm.faces.component.html.HtmlCommandExButton;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.common.util.ValidationManager;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.RelationshipRangeUtility;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetTag;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.core.CoreUtilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.core.RepositoryValidationManager;
import com.ibm.ram.repository.lifecycle.AssetLifecycleManager;
import com.ibm.ram.repository.lifecycle.LifecycleManager;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.AssetTypeCommunityRelationship;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.util.DataUtilities;
import com.ibm.ram.repository.web.JSLayers;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.task.SubmitAssetTask;
import com.ibm.ram.repository.web.task.TaskUtilities;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIParameter;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import pagecode.IBrowseAssetContentPage;
import pagecode.RequestScopeData;

public class SubmitAssetHandler implements IBrowseAssetContentPage {

	private static Logger logger = Logger.getLogger(SubmitAssetHandler.class);
	/**
	 * Page the user came from; set through setReferrer and used by doCancelAction when no asset is
	 * being edited or copied, then cleared by reset.
	 */
	private String referer;
	private File uploadedFile;
	/**
	 * Set by initializeForCreateNewVersionAsset and doFinishCreateNewAction; selects the
	 * createNewVersionAssetAsDraft branch in uploadAsset and makes getReviewOptions pass no
	 * current asset.
	 */
	private boolean createNewVersionMode;
	
	/**
	 * The delta asset builder which holds the work in progress submit or update of asset content 
	 */
	private DeltaAssetFileBuilder deltaAssetBuilder; 

	/**
	 * Regenerated on each setManifestBuilder call and cleared by reset, so it changes whenever a
	 * new manifest is loaded.
	 */
	public String getSubmitId() {
		return submitId;
	}

	/**
	 * Null after reset or after doFinishAction closes it, until the next setManifestBuilder call,
	 * including the lazy one in getManifestBuilder.
	 */
	public DeltaAssetFileBuilder getDeltaAssetBuilder() {
		return this.deltaAssetBuilder;
	}

	/**
	 * Every submit, copy or new version made through this handler uses the standard management
	 * style.
	 */
	public ManagementStyle getManagementStyle() { 
		return ManagementStyle.STANDARD_LITERAL;
	}

	/**
	 * Placeholder group with a localized name standing for no community choice; setGroup and copy
	 * compare against this exact instance and treat it as no group.
	 */
	public ResourceGroup getDummyResourceGroup() {
		if (dummyResourceGroup == null) {
			dummyResourceGroup = SDOFactory.eINSTANCE.createResourceGroup();
			dummyResourceGroup.setName(WebMessages.getString("submit_wiz_handler_bean_0")); 
		}
		return dummyResourceGroup;
	}

	/**
	 * Placeholder asset type with a localized name, created once per handler; reset does not clear
	 * it.
	 */
	public AssetType getDummyAssetType() {
		if (dummyAssetType == null) {
			dummyAssetType = SDOFactory.eINSTANCE.createAssetType();
			dummyAssetType.setName(WebMessages.getString("submit_wiz_handler_bean_1")); 
		}
		return dummyAssetType;
	}
	
	/**
	 * Data-layer copy of the placeholder type built by copy, so its description depends on the
	 * group selected at the first call; cached afterwards.
	 */
	public com.ibm.ram.common.data.AssetType getDummyPojoAssetType() {
		if (dummyPojoAssetType == null) {
			dummyPojoAssetType = copy(getDummyAssetType());
		}
		return dummyPojoAssetType;
	}
	
	/**
	 * Placeholder node descriptor that reuses the placeholder group's localized name.
	 */
	public NodeDescriptor getDummyNodeDescriptor() {
		if (dummyNodeDescriptor == null) {
			dummyNodeDescriptor = DefaultprofileFactory.eINSTANCE.createNodeDescriptor();
			dummyNodeDescriptor.setName(WebMessages.getString("submit_wiz_handler_bean_0")); 
		}
		return dummyNodeDescriptor;
	}
	
	/**
	 * Static so pages can check submit permission before any handler state exists; delegates to
	 * AssetManager.
	 */
	public static boolean canSubmit(IUser user) {
		return AssetManager.getInstance().canSubmit(user);
	}
	

	/**
	 * submitPages must exist before any page getter runs, since each getter registers its bean in
	 * it.
	 */
	public SubmitAssetHandler() {
		submitPages = new HashMap();
	}
	
	
	/**
	 * Reads the removals from the file page bean, creating it if needed, and records them in the
	 * delta builder; skipped when nothing is marked.
	 */
	private void processArtifactsToRemove() throws IOException {
		Collection artifactsToRemove = getSubmitAssetFile().getArtifactsToRemove();
		if (!artifactsToRemove.isEmpty()) {
			getDeltaAssetBuilder().updateDeleteFile(artifactsToRemove);
		}
	}
	
	/**
	 * Sends the manifest and delta to AssetManager in one of three ways: an update of the existing
	 * asset (as a draft when its state is draft or unknown), a new version, or a new submission as
	 * a draft; then stores the submitter's tags on the returned asset. The session is marked as
	 * running a long operation for the whole call and unmarked in finally even when AssetManager
	 * throws. Example: no option chosen, or the 9999 entry chosen, leaves reviewOption at 274.
	 */
	private IAsset uploadAsset(IUser submitter, ManifestBuilder bldr) throws IRepositoryAccess.AssetAlreadyExistsException, IOException, IllegalAccessException, IRepositoryAccess.RepositoryException, IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.CollisionDetectedException, AssetManager.ValidationException, IRepositoryAccess.AssetLockedException {
		IAsset result = null;
		
		HttpSession session = ((HttpServletRequest) getFacesContext().getExternalContext().getRequest()).getSession();
		try {
			RAMServletFilter.startLongRunningOperation(session);
			
			// process the delta based upon the changes that were made to the resources
			getSubmitAssetInfo().processForUpdate();
			
			// the review option chosen (272 "as is" from doSubmitAsIsFinishAction), else the
			// standard one (274)
			int reviewOption = 274;
			// The 9999 entry is the first list item added by getReviewOptions and never overrides
			// the default.
			if (selectedReviewOption != null && selectedReviewOption.getOption() != 9999) {
				reviewOption = selectedReviewOption.getOption();
			}
			if (isUpdateMode()) {
				boolean saveAsDraft;
				// State id 1 is draft, as in isSaveAsDraftDisabled; an asset with no state is also
				// saved as a draft.
				if (getAssetForUpdate().getState() != null) {
					saveAsDraft = 1 == getAssetForUpdate().getStateId();
				} else {
					saveAsDraft = true;
				}

				AssetManager assetManager = AssetManager.getInstance();
				
				// Removals are queued into the delta builder before AssetManager reads it, in all
				// three branches.
				processArtifactsToRemove();

				if (saveAsDraft) {
					// ensure manifest is in draft state if the asset itself is in draft state
					result = assetManager.updateAssetAsDraft(submitter, assetForUpdate, bldr, isUpdateMode(), getDeltaAssetBuilder(), null, getSubmitAssetConfirm()
							.getUpdateComment());
				} else {
					// update the asset content with the standard review option
					result = assetManager.updateAsset(submitter, assetForUpdate, bldr, isUpdateMode(), getDeltaAssetBuilder(), reviewOption, getSubmitAssetConfirm()
							.getUpdateComment(), null);
				}
			} else if (isCreateNewVersionMode()) {
				AssetManager assetManager = AssetManager.getInstance();
				processArtifactsToRemove();
				// The original asset is passed so the new version is created against it.
				result = assetManager.createNewVersionAssetAsDraft(submitter, bldr, getManagementStyle(), getDeltaAssetBuilder(), null, assetForUpdate);
				
			} else {
				AssetManager assetManager = AssetManager.getInstance();
				processArtifactsToRemove();
				result = assetManager.submitAssetAsDraft(submitter, bldr, getManagementStyle(), getDeltaAssetBuilder(), null);
			}
			// the submitter's tags, as entered on the describe page
			AssetManager.getInstance().setAssetTagsByUser(submitter, result, getSubmitAssetInfo().getAssetTags());
					
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
		return result;
	}

	/**
	 * Each page getter creates its bean once and registers it under the submit or update view id
	 * chosen by isUpdateMode at that moment, so the mode must be set before the first call;
	 * isEnabled later looks the bean up by that key, and reset discards it.
	 */
	public SubmitAssetClassify getSubmitAssetClassify() {
		if (submitAssetClassify == null) {
			submitAssetClassify = new SubmitAssetClassify(this);
			String key = "/submit/submitAssetClassify.faces";
			if (isUpdateMode()) {
				key = "/update/updateAssetClassify.faces";
			}
			submitPages.put(key, submitAssetClassify);
		}
		return submitAssetClassify;
	}

	/**
	 * Returns an instance of the Submit Asset File Bean.
	 */
	public SubmitAssetFile getSubmitAssetFile() {
		if (submitAssetFile == null) {
			submitAssetFile = new SubmitAssetFile(this);
			String key = "/submit/submitAssetFile.faces";
			if (isUpdateMode()) {
				key = "/update/updateAssetFile.faces";
			}
			submitPages.put(key, submitAssetFile);
		}
		return submitAssetFile;
	}

	/**
	 * Returns an instance of the Submit Asset Info Bean.
	 */
	public SubmitAssetInfo getSubmitAssetInfo() {
		if (submitAssetInfo == null) {
			submitAssetInfo = new SubmitAssetInfo(this);
			String key = "/submit/submitAssetInfo.faces";
			if (isUpdateMode()) {
				key = "/update/updateAssetInfo.faces";
			}
			submitPages.put(key, submitAssetInfo);
		}
		return submitAssetInfo;
	}

	/**
	 * Returns an instance of the Submit Asset Relationship Bean.
	 */
	public SubmitAssetRelationship getSubmitAssetRelationship() {
		if (submitAssetRelationship == null) {
			submitAssetRelationship = new SubmitAssetRelationship(this);
			String key = "/submit/submitAssetRelationship.faces";
			if (isUpdateMode()) {
				key = "/update/updateAssetRelationship.faces";
			}
			submitPages.put(key, submitAssetRelationship);
		}
		return submitAssetRelationship;
	}

	/**
	 * Returns an instance of the Submit Asset Confirm.
	 */
	public SubmitAssetConfirm getSubmitAssetConfirm() {
		if (submitAssetConfirm == null) {
			submitAssetConfirm = new SubmitAssetConfirm(this);
			String key = "/submit/submitAssetConfirm.faces";
			if (isUpdateMode()) {
				key = "/update/updateAssetConfirm.faces";
			}
			submitPages.put(key, submitAssetConfirm);
		}
		return submitAssetConfirm;
	}

	public boolean isComplete() {
		// the user can only submit a manifest if nothing blocks the submit
		// and all pages are completed.
		if (isBlockedSubmit())
			return false;

		// All five page beans are created here if missing, so this check also registers them in
		// submitPages.
		return (getSubmitAssetInfo().isCompleted() && getSubmitAssetClassify()
				.isCompleted() && getSubmitAssetRelationship().isCompleted()
				&& getSubmitAssetFile().isCompleted() && getSubmitAssetConfirm()
				.isCompleted());
	}

	/**
	 * Blocked when validation finds any blocker, or when the manifest demands a new version but
	 * its version still equals the original. Example: new version required, version "1.0" and
	 * original "1.0" make objectsEqual true, the inner test fails, and the method returns true.
	 */
	private boolean isBlockedSubmit() {
		return !(!ValidationManager.isAnyBlockers(getValidationManager().validateBlockerOnly())
				&& ((!getManifestBuilder().getNewVersionRequired() || !UtilitiesCommon
						.objectsEqual(getManifestBuilder().getVersion(),
								getManifestBuilder().getOriginalVersion()))));
	}

	/**
	 * @return false if the asset is completed and has no errors in relationships and attributes,
	 * otherwise true 
	 */
	public boolean isSubmitNoReviewDisabled() {
		// Relationship and attribute constraint errors keep submitting without review disabled
		// even when every page reports complete.
		if (isComplete() && (this.getSubmitAssetRelationship().getRelationshipConstraintsErrors().isEmpty()) && (this.getSubmitAssetInfo().getAttributeConstraintsErrors().isEmpty()))
			return false;
		return true;
	}

	public boolean isSubmitForReviewDisabled() {
		// don't allow an incomplete asset to be submitted.
		if (!isComplete()) {
			return true;
		}

		return false;
	}

	/**
	 * assetForUpdate and its state must be non-null here, so this is only meaningful in update
	 * mode.
	 */
	public boolean isUpdateNoReviewDisabled() {
		// don't allow update when the submit is blocked
		if (isBlockedSubmit()) {
			return true;
		}

		// 7: deprecated, 5: published
		if (assetForUpdate.getState().getId() == 7) {
			// A deprecated asset can be updated without review even if pages are incomplete.
			return false;
		} else if (assetForUpdate.getState().getId() == 5) {
			// ensure that there are no relationship errors if the asset is in a
			// published state.
			return !isComplete() || this.getSubmitAssetRelationship().getRelationshipConstraintsErrors().size() != 0;
		} else {
			// Any other state only needs every page complete.
			return !isComplete();
		}
	}

	public boolean isUpdateForReviewDisabled() {
		if (!isComplete()) {
			return true;
		}

		return false;
	}

	public boolean isSaveAsDraftDisabled() {
		/*
		 * Disabled if the submit is blocked or, in update mode, the asset is not in draft state.
		 */

		if (isBlockedSubmit()) {
			return true;
		}

		// Outside update mode only the blocker check applies; in update mode an asset whose state
		// is not draft (id 1) disables the button, while a missing state leaves it enabled.
		if (isUpdateMode()
				&& (!isUpdateMode() || (assetForUpdate.getState() != null && assetForUpdate.getState().getId() != 1))) {
			return true;
		}

		return false;
	}

	public boolean isSaveAsIsDisabled() {
		/*
		 * Disabled if the submit is blocked or, in update mode, the asset is neither in draft nor in
		 * deprecated state.
		 */

		if (isBlockedSubmit()) {
			return true;
		}
		// Same rule as isSaveAsDraftDisabled, except that deprecated assets (id 7) also stay
		// enabled.
		if (isUpdateMode() && (!isUpdateMode() || assetForUpdate.getState() != null
				// if the asset is a draft then return false
				&& assetForUpdate.getState().getId() != 1
				// if the asset is in deprecated state then return false
				&& assetForUpdate.getState().getId() != 7)) {
			return true;
		}

		return false;
	}

	/**
	 * The wizard stays active until doFinishAction marks the process complete after a successful
	 * upload.
	 */
	public boolean isActive() {
		return !isProcessComplete();
	}

	/**
	 * Returns an empty outcome after redirecting to the asset details and "cancel" otherwise,
	 * including after a redirect to the referer; reset always runs last and clears the referer.
	 */
	public String doCancelAction() {
		String result = "cancel";
		// if the asset submit process was started from an existing asset then
		// go back to its details, otherwise to the referring page.
		if (isUpdateMode() || isDuplicateMode() || !assetForUpdateLink.isEmpty()) {
			redirectToPage("assetDetail/generalDetails.faces", assetForUpdateLink);
			result = "";
			// Cleared so a later cancel without a loaded asset goes to the referer instead.
			assetForUpdateLink = Collections.emptyMap();
		} else if (referer != null) {
			// The leading slash is dropped because redirectToPage already inserts one after the
			// context path; "/home.faces" becomes "home.faces".
			if (referer.startsWith("/")) {
				referer = referer.substring(1);
			}
			redirectToPage(referer, new HashMap());
		}  
		reset();
		return result;
	}

	/**
	 * Passing null also drops the cached lifecycle so getLifecycle recomputes it, and
	 * getSaveButtonLabel rebuilds the label on its next call.
	 */
	public void setSaveButtonLabel(String label) {
		if (label == null) {
			// null it would indicate that the base lifecycle has changed.
			fLifecycle = null;
		}
		saveButtonLabel = label;
	}

	public String getSaveButtonLabel() {
		// Built once and cached until setSaveButtonLabel(null): update mode shows the submit
		// label, the legacy review lifecycle shows save-draft, otherwise the title of the
		// best-match workflow's initial action is used when present, falling back to the plain
		// save label.
		if (saveButtonLabel == null) {
			if (isUpdateMode()) {			
				saveButtonLabel = WebMessages.getString("button_submit");
			} else {
				Lifecycle bestLifecycle = getBestMatchLifecycle();
				if (bestLifecycle == LEGACY_LIFECYLE) {
					saveButtonLabel = WebMessages.getString("button_save_draft");
				} else {
					Workflow workflow = getBestMatchWorkflow();
					if (workflow != null && workflow != NO_WORKFLOW && workflow.getInitialAction() != null && workflow.getInitialAction().getTitle() != null) {
						saveButtonLabel = workflow.getInitialAction().getTitle().toString();
					} else {
						saveButtonLabel = WebMessages.getString("button_save");	
					}
				}
			}
		}
		return saveButtonLabel;
	}

	/**
	 * Finishes the wizard by adding a pending artifact file, pushing page values into the
	 * manifest, checking completeness and uploading. Returns null to stay on the page when the
	 * artifact add fails (with an error message) or a page is incomplete, and "success" after an
	 * upload that returns an asset and redirects to its details. Repository and I/O failures are
	 * rethrown as RAMRuntimeException once the delta builder is closed.
	 */
	public String doFinishAction() {
		try {
			// The file page bean must already exist here, since the field is used directly rather
			// than through its getter.
			submitAssetFile.doAddArtifactFile();
		} catch (RAMmessageException e) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, e
					.getMessage(), null);
			getFacesContext().addMessage(null, msg);
			return null;
		}
		// ensure the final state of messages and errors are shown
		getSubmitAssetInfo().setDisplayErrors(true);
		getSubmitAssetFile().setDisplayErrors(true);
		getSubmitAssetRelationship().setDisplayErrors(true);
		// push the values on the page to the manifest
		getSubmitAssetClassify().doFinishAction();
		// The relationship bean was created by the getSubmitAssetRelationship call above, so the
		// field is non-null here.
		submitAssetRelationship.doFinishAction();

		// Classification and confirmation are not part of this check, unlike isComplete.
		boolean complete = getSubmitAssetInfo().isCompleted()
				&& getSubmitAssetInfo().isValidCustomAttributes()
				&& getSubmitAssetFile().isCompleted()
				&& getSubmitAssetRelationship().isCompleted();

		if (!complete) {
			return null; 
		}

		IAsset result = null;

		// Page edits invalidate the cached review options so a later getReviewOptions rebuilds
		// them.
		if (pageChanges) {
			reviewOptions = null;
			pageChanges = false;
		}
		
		try {
			// ensure the date is set.
			this.manifestBuilder.setDate(new Date());
			// do the actual upload
			result = uploadAsset(getUser(), manifestBuilder);
		} catch (IOException e) {
			throw new RAMRuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RAMRuntimeException(e);
		} catch (IRepositoryAccess.AssetAlreadyExistsException e) {
			throw new RAMRuntimeException(e);
		} catch (IRepositoryAccess.RepositoryException e) {
			throw new RAMRuntimeException(e);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new RAMRuntimeException(e);
		} catch (IRepositoryAccess.CollisionDetectedException e) {
			throw new RAMRuntimeException(e);
		} catch (AssetManager.ValidationException e) {
			throw new RAMRuntimeException(e);
		} catch (IRepositoryAccess.AssetLockedException e) {
			throw new RAMRuntimeException(e);
		} finally {
			// always get rid of the delta builder during the finish process
			DeltaAssetFileBuilder assetBuilder = this.deltaAssetBuilder;
			// Nulled before closing so the reset calls below find nothing left to close.
			this.deltaAssetBuilder = null;
			if (assetBuilder != null) {
				assetBuilder.close();
			}
		}
		
		try {
			if (result != null) {
				Map params = new HashMap();
				CoreUtilities.addAssetQueryParmsToParmsMap(params, result);
	
				// updateMode must be read before reset below sets it to false.
				String type = isUpdateMode() ? "update" : "submit";
				params.put("type", type);
	
				reset();
				// Set after reset, which leaves processComplete alone, so isActive reports the
				// finished wizard as inactive.
				setProcessComplete(true);
				redirectToPage("assetDetail/generalDetails.faces", params);
			}
		} finally {
			// Runs on every path, including when result is null or the redirect throws.
			reset();
		}
		return result != null ? "success" : null;
	}

	/**
	 * Reinitializes all member variables so that if the asset handler is used
	 * again the proper defaults will be created, and removes the submit task
	 * from the session.
	 */
	public void reset() {
		setUploadedFile(null);
		// The file bean's upload name and artifact state are cleared before the bean reference is
		// dropped.
		if (submitAssetFile != null) {
			if (submitAssetFile.getAssetZipUpload() != null) {
				submitAssetFile.getAssetZipUpload().setFilename(null);
			}
			submitAssetFile.resetArtifactAttributes();
			submitAssetFile.clearModifiedArtifacts();
		}
		submitAssetInfo = null;
		submitAssetClassify = null;
		submitAssetRelationship = null;
		submitAssetFile = null;
		submitAssetConfirm = null;
		updateMode = false;
		submitLikeAnotherMode = false;
		createNewVersionMode = false;
		assetForUpdate = null;
		selectedReviewOption = null;
		reviewOptions = null;
		hiddenURL = null;
		submitPages.clear();
		manifestBuilder = null;
		tagsForUpdate = null;
		// Closed here unless doFinishAction already closed and nulled it.
		if (deltaAssetBuilder != null) {
			deltaAssetBuilder.close();
		}
		deltaAssetBuilder = null;
		assetForUpdate = null;
		submitId = null;
		currentTab = null;
		// Passing null also clears the cached best-match lifecycle, workflow and asset view.
		setLifecycle(null);
		// Drops the request-scoped accessor that getManifestAccessor cached from the old manifest.
		RequestScopeData.removeManifestAccessor();
		referer = null;
		
		//This needs to be removed in a ending code path which always occurs 
		Map session = (Map) getFacesContext().getApplication()
			.createValueBinding("#{sessionScope}").getValue(getFacesContext());
		// The task array under TASK_KEY is passed to removeTask and its result stored back under
		// the same key; a FacesContext must be current.
		ITask[] tasks = (ITask[]) session.get("TASK_KEY");
		tasks = TaskUtilities.removeTask(tasks, SubmitAssetTask.class);
		session.put("TASK_KEY", tasks);
	}

	/**
	 * Loads an existing asset into every page: remembers it and its query parameters for returning
	 * to its details, fetches the user's tags (an empty array if the asset is not found), then
	 * lets the info, classify and relationship beans rehydrate in that order.
	 */
	private void rehydrateAll(IAsset asset) {
		assetForUpdate = asset;
		assetForUpdateLink = new HashMap();
		CoreUtilities.addAssetQueryParmsToParmsMap(assetForUpdateLink, asset);

		try {
			tagsForUpdate = AssetManager.getInstance().getAssetTagsByUser(getUser(), asset);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			tagsForUpdate = new AssetTag[0];
			logger.warn("Asset not found when retrieving tags during update", e);
		}
		

		getSubmitAssetInfo().rehydrate(asset);
		getSubmitAssetClassify().rehydrate();
		getSubmitAssetRelationship().rehydrate();
		// Called only to create and register the file and confirmation beans under the current
		// mode's view ids.
		getSubmitAssetFile();
		getSubmitAssetConfirm();
	}

	/**
	 * Initializes the SubmitAssetHandler bean to update the given asset. 
	 */
	public void initializeForUpdate(IAsset asset) {
		// reset runs first so no page bean or builder from an earlier wizard survives.
		reset();
		setProcessComplete(false);

		// assert update
		AssetManager.getInstance().assertUpdate(getUser(), asset);
				
		// prohibit update of assets that are busy
		IRepositoryAccess.BusyUpdating busyUpdating = AssetManager.getInstance().getAssetBusyStatus(asset);
		// Any status other than notBusy refuses the update with a message instead of loading the
		// asset.
		if (busyUpdating != IRepositoryAccess.BusyUpdating.notBusy) {
			throw new RAMmessageException(WebMessages.getString("SubmitAssetHandler.assetbusy"), true, Level.INFO); 
		}

		// Set before rehydrateAll so the page beans are registered under the update view ids.
		updateMode = true;
		// manifest flag 0: for update
		setManifestBuilder(asset.getManifestBuilder(0), asset, true);
		rehydrateAll(asset);
	}

	/**
	 * Prepares a copy of an existing asset as a new submission: checks permission, loads a
	 * manifest built for duplication, keeps reverse range relationships without their
	 * descriptions, rehydrates the pages and copies the asset's files into the temporary folder.
	 * updateMode stays false, so pages use the submit view ids.
	 */
	public void initializeForSubmitLikeAnotherAsset(IAsset asset) {
		reset();
		setProcessComplete(false);

		// assert duplicate
		AssetManager.getInstance().assertDuplicate(getUser(), asset);

		submitLikeAnotherMode = true;

		// manifest flag 1: for submit like another
		setManifestBuilder(asset.getManifestBuilder(1), asset, false);
		// submitLikeAnother - keep the reverse range relationships but clear
		// their description
		removeReverseRangeRelationship(true);

		rehydrateAll(asset);
		
		// copy the asset contents across
		getSubmitAssetFile().copyAssetContentsToTempDir(asset, false);
	}

	/**
	 * Prepares a new version of an existing asset, as initializeForSubmitLikeAnotherAsset does,
	 * but reverse range relationships are removed from the manifest instead of kept.
	 */
	public void initializeForCreateNewVersionAsset(IAsset asset) {
		reset();
		setProcessComplete(false);

		// assert create new version
		AssetManager.getInstance().assertCreateNewVersion(getUser(), asset);

		// manifest flag 2: for new version
		ManifestBuilder mb = asset.getManifestBuilder(2);
		createNewVersionMode = true;
		setManifestBuilder(mb, asset, false);

		// remove the reverse relationship
		removeReverseRangeRelationship(false);

		rehydrateAll(asset);
		
		// copy the asset contents across
		getSubmitAssetFile().copyAssetContentsToTempDir(asset, false);
	}

	/**
	 * Walks the manifest's related assets and, for reverse range ones, either clears the
	 * description (copy true) or removes the entry through the iterator, which lets removal happen
	 * during the walk. manifestBuilder must already be set.
	 */
	private void removeReverseRangeRelationship(boolean copy) {
		for (Iterator iterator = this.manifestBuilder.getRelatedAssets()
				.iterator(); iterator.hasNext();) {
			RelatedAsset relatedAsset = (RelatedAsset) iterator.next();
			if (RelationshipRangeUtility
					.isReverseRangeRelationship(relatedAsset)) {
				if (copy) {
					// copy the relationship without description
					relatedAsset.setDescription(null);
				} else {
					// remove the reverse range relationships
					iterator.remove();
				}
			}
		}
	}

	public String getSubmitOrUpdateTitle() {
		if (isUpdateMode()) {
			return WebMessages.getString("updateAssetTitle"); 
		} else {
			return WebMessages.getString("submitAssetTitle"); 
		}
	}

	/**
	 * Duplicate mode takes precedence over update mode; with neither, a null or empty name gives
	 * the generic navigation title.
	 */
	public String getSubmitOrUpdateName() {
		String assetName = this.getSubmitAssetInfo().getAssetName();
		if (isDuplicateMode()) {
			return MessageFormat.format(WebMessages.getString("page_title_duplicate_asset"), assetName); 
		}
		if (isUpdateMode()) {
			return MessageFormat.format(WebMessages.getString("page_title_modify_asset"), assetName); 
		}
		if (assetName != null && assetName.length() > 0) {
			return MessageFormat.format(WebMessages.getString("page_title_submit_asset"), assetName); 
		} else {
			return WebMessages.getString("navigation_submit");
		}
	}

	public String getSubmitOrUpdateButtonName() {
				
		return isUpdateMode() ? WebMessages.getString("button_update") : WebMessages.getString("button_submit");
	}

	public boolean isUpdateMode() {
		return updateMode;
	}

	/**
	 * Redirects to the given facesPage, relative to the request context path.
	 */
	protected void redirectToPage(String facesPage, Map<String, ? extends Object> params) {
		FacesContext context = getFacesContext();
		try {
			StringBuffer url = new StringBuffer(context.getExternalContext()
					.getRequestContextPath());
			url.append('/');
			url.append(facesPage);
			Utilities.createQueryPart(params, url);
			context.getExternalContext().redirect(url.toString());
		} catch (IOException e) {
			// A failed redirect is only logged, so callers carry on as if it succeeded.
			logger.error(new StringBuilder("Redirection failed getting to ") //$NON-NLS-1$
					.append(facesPage).toString());
		}
	}

	/**
	 * Each image getter returns a fixed entry chosen by number from RAMImageRegistry.
	 */
	public String getNullImage() {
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

	protected FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}

	/**
	 * Resolved through the #{requestScope} expression; getRAMContext falls back to it when a key
	 * is not a request parameter.
	 */
	protected Map getRequestScope() {
		FacesContext facesContext = getFacesContext();
		return (Map) facesContext.getApplication().createValueBinding(
				"#{requestScope}").getValue(facesContext);
	}

	/**
	 * Only pages whose bean has been created and registered can be enabled; an unknown view id
	 * gives false.
	 */
	public boolean isEnabled(String viewId) {
		SubmitAssetPageBase submitPage = (SubmitAssetPageBase) submitPages
				.get(viewId);
		if (submitPage != null && submitPage.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Cached from the first request that asks and not cleared by reset.
	 */
	protected Locale getLocale() {
		if (locale == null)
			locale = FacesContext.getCurrentInstance().getExternalContext()
					.getRequestLocale();
		return locale;
	}

	protected IRepositoryAccess getRAMRepositoryAccess() {
		return IRepositoryAccess.FACTORY.getInstance();
	}

	/**
	 * Returns null when no FacesContext is current.
	 */
	private Object getManagedBean(String bindingString) {
		FacesContext context = getFacesContext();
		if (context != null)
			return context.getApplication().createValueBinding(bindingString)
					.getValue(context);
		return null;
	}

	/**
	 * Null when the login bean cannot be resolved.
	 */
	protected IUser getUser() {
		Login login = (Login) getManagedBean("#{loginUser}");
		if (login != null) {
			return login.getUser();
		}
		return null;
	}

	/**
	 * Pairs a numeric review option with its description; used as the value of each SelectItem in
	 * getReviewOptions and as the selected option.
	 */
	public static class ReviewProcessOption {
		private int option;
		private String optionName;

		public ReviewProcessOption(int option, String optionName) {
			super();
			this.option = option;
			this.optionName = optionName;
		}

		public int getOption() {
			return option;
		}

		public String getOptionName() {
			return optionName;
		}
	}

	/**
	 * 
	 * @return true if the dialog to ask for the type of review process should
	 *         be shown
	 */
	public boolean isShowReviewProcessDialog() {
		// Once options are found the list starts with the 9999 entry, so a size above one means at
		// least one real option; options {274} give a list of two and the dialog shows.
		return !getReviewOptions().isEmpty() && getReviewOptions().size() > 1;
	}

	/**
	 * Built once and cached until reset, page changes at finish, or setReviewOptions. It stays
	 * empty when there is no manifest, group or asset type, or when ReviewManager returns null.
	 * assetForUpdate is passed except in duplicate and new-version modes, where null is passed.
	 */
	public List getReviewOptions() {
		if (reviewOptions == null) {
			reviewOptions = new ArrayList();
			ManifestBuilder manBldr = getManifestBuilder();
			if (manBldr != null
					&& getSubmitAssetInfo().getGroup() != null
					&& getSubmitAssetInfo().getAssetType() != null) {
				int[] options = ReviewManager
						.getInstance()
						.getSubmitReviewOptions(
								manBldr,
								getSubmitAssetInfo().getGroup(),
								getSubmitAssetInfo().getAssetType(),
								getUser(),
								isDuplicateMode() || isCreateNewVersionMode() ? null : assetForUpdate);
				if (options != null) {
					options = sortReviewOptions(options);
					ReviewProcessOption rpo = new ReviewProcessOption(9999, ReviewManager
							.getSubmitReviewOptionDescription(9999));
					reviewOptions.add(new SelectItem(rpo, rpo.getOptionName()));
					for (int i = 0; i < options.length; i++) {
						rpo = new ReviewProcessOption(options[i], ReviewManager
								.getSubmitReviewOptionDescription(options[i]));
						reviewOptions
								.add(new SelectItem(rpo, rpo.getOptionName()));
					}
				}
			}
		}
		return reviewOptions;
	}
	
	public void setReviewOptions(List reviewOptions) {
		this.reviewOptions = reviewOptions;		
	}

	/**
	 * Moves option 272 to the end while keeping the others in order. Example: {272, 274} copies
	 * 274 into slot 0, j becomes 1, which equals length minus 1, so 272 goes into slot 1 and the
	 * result is {274, 272}. Without 272, j reaches the full length and the copy keeps the original
	 * order.
	 */
	private int[] sortReviewOptions(int[] options) {
		if (options == null || options.length == 1) {
			return options;
		}
		int[] sorted = new int[options.length];

		int j = 0;
		// Go through options array and copy elements to the new array unless
		// they equal the "as is" option (272).
		for (int i = 0; i < options.length; i++) {
			if (options[i] != 272) {
				sorted[j] = options[i];
				j++;
			}
		}

		// If the "as is" option was in the array, add it back in last position.
		if (j == (sorted.length - 1)) {
			sorted[j] = 272;
		}

		return sorted;
	}

	/**
	 * A single-entry list can only hold the 9999 entry, which happens when ReviewManager returns
	 * an empty array; it is returned without being stored.
	 */
	public ReviewProcessOption getSelectedReviewOption() {
		if (selectedReviewOption == null) {
			// If the list of review options is not empty and there is only one
			// option selected OK to display it.
			if (!getReviewOptions().isEmpty()
					&& getReviewOptions().size() == 1) {
				return (ReviewProcessOption) ((SelectItem) getReviewOptions()
						.get(0)).getValue();
			}
		}
		return selectedReviewOption;
	}

	public void setSelectedReviewOption(ReviewProcessOption reviewOption) {
		this.selectedReviewOption = reviewOption;
	}

	/**
	 * @return Returns the description of the "as is" option.
	 */
	public String getReviewOptionAsIsName() {
		return ReviewManager
				.getSubmitReviewOptionDescription(272);
	}

	/**
	 * @return Returns the description of the review process option.
	 */
	public String getReviewOptionSubmitReviewProcessName() {
		return ReviewManager
				.getSubmitReviewOptionDescription(274);
	}

	public boolean isDuplicateMode() {
		return submitLikeAnotherMode;
	}
	
	public boolean isCreateNewVersionMode() {
		return createNewVersionMode;
	}

	protected Map getRequestParam() {
		return getFacesContext().getExternalContext().getRequestParameterMap();
	}

	/**
	 * Turns a view path into a navigation outcome by taking the text between the last slash and
	 * the last period: "/submit/submitAssetInfo.faces" gives "submitAssetInfo". The path needs a
	 * period after its last slash, otherwise substring throws.
	 */
	public String goToPage(String page) {
		int periodIndex = page.lastIndexOf('.');
		int slashIndex = page.lastIndexOf('/');
		String navPageRule = page.substring(slashIndex + 1, periodIndex);
		return navPageRule;
	}

	/**
	 * Fixed navigation outcomes for the individual wizard pages.
	 */
	public String goToAssetInfoPage() {
		return "Info";
	}

	public String goToAssetClassifyPage() {
		return "Classify";
	}

	public String goToAssetRelationshipPage() {
		return "Relationship";
	}

	public String goToAssetFilePage() {
		return "File";
	}

	public String goToAssetConfirmPage() {
		return "Confirm";
	}

	public String getHiddenURL() {
		return hiddenURL;
	}

	public void setHiddenURL(String urlString) {
		hiddenURL = urlString;
	}

	public boolean isProcessComplete() {
		return processComplete;
	}

	/**
	 * Starting a new process with no asset loaded clears the link so doCancelAction uses the
	 * referer.
	 */
	public void setProcessComplete(boolean processComplete) {
		this.processComplete = processComplete;
		if (!processComplete && assetForUpdate == null) {
			assetForUpdateLink = Collections.emptyMap();
		}
	}

	/**
	 * Lazily starts an empty manifest with an empty version when none is loaded, which also
	 * creates a fresh delta builder and submit id through setManifestBuilder.
	 */
	public ManifestBuilder getManifestBuilder() {
		if (manifestBuilder == null) {
			ManifestBuilder mb = new ManifestBuilder(getRAMRepositoryAccess()
					.getResourceSet(), true, null);
			mb.setVersion("");
			setManifestBuilder(mb, this.getAssetForUpdate(), this.isUpdateMode());
		}
		return manifestBuilder;
	}

	/**
	 * Installs a manifest and everything tied to it: a new delta builder in the session temp
	 * folder, empty custom attributes and classifications, a validation manager bound to the user,
	 * asset and delta builder, and a new submit id.
	 */
	private void setManifestBuilder(ManifestBuilder builder, IAsset asset, boolean update) {
		// cache the manifest
		this.manifestBuilder = builder;
		
		// create the new delta builder
		deltaAssetBuilder = new DeltaAssetFileBuilder(RepositorySessionHandler.getRepositorySessionHandler().getSessionTempFolder(), update);
		
		// add on the custom attributes (to ensure they always exist)
		manifestBuilder.initializeCustomAttributes(true, Collections.emptyList(), false);
		manifestBuilder.initializeClassifications(true, Collections.emptyList(), false);
		
		// validation manager
		manifestBuilder.setValidationManager(new RepositoryValidationManager(getUser(), asset, deltaAssetBuilder));

		submitId = UniqueIDGenerator.getUniqueID();
	}

	/**
	 * The placeholder group becomes a null community; any other group is stored as a copy.
	 */
	protected void setGroup(ResourceGroup group) {
		getManifestBuilder().setCommunity(DataUtilities.copy(group != getDummyResourceGroup() ? group : null));
	}

	/**
	 * The cast holds because manifestBuilder is only ever installed by setManifestBuilder, which
	 * always sets a RepositoryValidationManager.
	 */
	protected RepositoryValidationManager getValidationManager() {
		return (RepositoryValidationManager) getManifestBuilder().getValidationManager();
	}

	protected boolean isPageChanges() {
		return pageChanges;
	}

	protected void setPageChanges(boolean pageChanges) {
		this.pageChanges = pageChanges;
	}


	/**
	 * Returns a boolean value as to whether or not the current asset manifest
	 * in in "submit like another" mode.
	 * 
	 * @return Returns true if the current asset manifest in in "submit like
	 *         another" mode, otherwise false.
	 */
	public boolean isSubmitLikeAnotherMode() {
		return isDuplicateMode();
	}

	private SearchResults myAssets;

	/**
	 * Failures leave the field null, so each later call tries the lookup again.
	 */
	public SearchResults getMyAssets() {
		if (myAssets == null) {
			try {
				// this call can throw a runtime exception but it is appropriate
				// to catch it and return a null list as it's only a minor
				// feature of the page.
				myAssets = AssetManager.getInstance().getRecentlyUpdatedOwnedAssets(getUser(), -1);
			} catch (RuntimeException e) {
				logger
						.info(
								"Unable to retrieve my assets from the asset index. If this is a new installation or the local folder has been changed it may be several minutes before the index is created.",
								e);
			}
		}
		return myAssets;
	}

	protected AssetTag[] getTagsForUpdate() {
		return tagsForUpdate;
	}

	protected Map<String, String> getAssetForUpdateLink() {
		return assetForUpdateLink;
	}

	protected File getUploadedFile() {
		return uploadedFile;
	}

	protected void setUploadedFile(File uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	/**
	 * @return true if a non-draft asset is being updated with a changed version
	 */
	public boolean isVersionChange() {
		// The stored version is trimmed before the comparison; an asset with no state or in draft
		// (id 1) never counts as a version change. assetForUpdate must be set in update mode.
		if (isUpdateMode() && !assetForUpdate.getVersion().trim().equals(getManifestBuilder().getVersion())
				&& assetForUpdate.getState() != null && assetForUpdate.getState().getId() != 1) {
			return true;
		}
		return false;
	}

	/**
	 * Switches an update into a new-version submission: marks the manifest as needing a new
	 * version, leaves update mode, picks the standard review option 274 and copies the asset's
	 * files before finishing. The mode flags must change before doFinishAction so uploadAsset
	 * takes the new-version branch; page beans keep the update view ids they were registered
	 * under.
	 */
	public void doFinishCreateNewAction() {
		getManifestBuilder().setNewVersionRequired(true);
		updateMode = false;
		createNewVersionMode = true;
		setSelectedReviewOption(new ReviewProcessOption(274, ReviewManager.getSubmitReviewOptionDescription(274)));
		getSubmitAssetFile().copyAssetContentsToTempDir(assetForUpdate, true);
		doFinishAction();
	}

	/**
	 * Finishes with the "as is" option 272, which uploadAsset passes on when the asset is updated
	 * outside draft state.
	 */
	public void doSubmitAsIsFinishAction() {
		setSelectedReviewOption(new ReviewProcessOption(272, ReviewManager.getSubmitReviewOptionDescription(272)));
		doFinishAction();
	}

	/**
	 * Same as doSubmitAsIsFinishAction but with the standard option 274.
	 */
	public void doSubmitForReviewFinishAction() {
		setSelectedReviewOption(new ReviewProcessOption(274, ReviewManager.getSubmitReviewOptionDescription(274)));
		doFinishAction();
	}

	/**
	 * Placeholders created lazily by the getDummy methods; reset does not clear them.
	 */
	private ResourceGroup dummyResourceGroup;
	private AssetType dummyAssetType;
	private com.ibm.ram.common.data.AssetType dummyPojoAssetType;
	/**
	 * Asset being updated, copied or versioned; null for a plain new submission.
	 */
	protected IAsset assetForUpdate;
	/**
	 * Query parameters of that asset, used by doCancelAction to return to its details; an empty
	 * immutable map when none.
	 */
	private Map<String, String> assetForUpdateLink = Collections.emptyMap();

	/**
	 * Page beans keyed by view id, filled by the page getters and read by isEnabled.
	 */
	private Map submitPages;
	/**
	 * The current user's tags on the loaded asset, or an empty array if the asset was not found.
	 */
	private AssetTag[] tagsForUpdate;
	private ReviewProcessOption selectedReviewOption;
	private List reviewOptions;
	private boolean submitLikeAnotherMode = false;

	/**
	 * Cleared in doFinishAction after dropping the cached review options.
	 */
	private boolean pageChanges = false;
	private String hiddenURL;
	private Locale locale;
	private boolean processComplete = false;

	private boolean updateMode = false;

	private SubmitAssetInfo submitAssetInfo;

	private SubmitAssetClassify submitAssetClassify;

	private SubmitAssetRelationship submitAssetRelationship;

	private SubmitAssetFile submitAssetFile;

	private SubmitAssetConfirm submitAssetConfirm;

	private ManifestBuilder manifestBuilder;

	private final String RESULT_SUCCESS = "success";

	private NodeDescriptor dummyNodeDescriptor;

	private String submitId;

	/**
	 * Cached result of getLifecycle; NO_LIFECYLE marks a finished lookup that found nothing.
	 */
	private Lifecycle fLifecycle;
	
	/**
	 * Set as a side effect of getBestMatchLifecycle; getBestMatchWorkflow triggers that lookup
	 * when null.
	 */
	private Workflow fBestMatchWorkflow;
	
	private Lifecycle fBestMatchLifecycle;
	
	/**
	 * Cached REST views of the manifest and the user; clearBestMatchLifecycle drops pojoAsset but
	 * keeps pojoUser.
	 */
	private Asset pojoAsset = null;
	private User pojoUser = null;
	
	
	/**
	 * Sentinels compared by identity, so null can keep meaning not yet computed.
	 */
	private static final Lifecycle NO_LIFECYLE = new Lifecycle () { public String getName() { return WebMessages.getString("label_lifecycle_none_matched"); }};
	private static final Lifecycle LEGACY_LIFECYLE = new Lifecycle () { public String getName() { return WebMessages.getString("label_legacy_review"); }};
	private static final Workflow NO_WORKFLOW = new Workflow ();
	
	private String saveButtonLabel;
	
	protected UIParameter parmname1;

	protected HtmlCommandExButton draft_submit;

	/**
	 * Null until first read, then 0 by default.
	 */
	private Integer currentTab;
	
	/**
	 * Builds the data-layer asset type from the model one, copying id, URI and name. The
	 * description comes from the type unless a real group is selected and the first relationship
	 * for that group's id has a description set or is local, in which case that relationship's
	 * description is used. The search stops at the first relationship with a matching id.
	 */
	public com.ibm.ram.common.data.AssetType copy(AssetType type) {
		com.ibm.ram.common.data.AssetType copy = null;
		if (type != null) {
			copy = new com.ibm.ram.common.data.AssetType();
			copy.setId(type.getId());
			copy.setURI(type.getURI());
			copy.setName(type.getName());
			String description = type.getDescription();
			ResourceGroup community = getSubmitAssetInfo().getGroup();
			if (community != null && community != getDummyResourceGroup()) {
				for (Iterator comitr = type.getCommunityRelationships().iterator(); comitr.hasNext(); ) {
					AssetTypeCommunityRelationship comtype = (AssetTypeCommunityRelationship)comitr.next();
					if (comtype.getCommunityId() == community.getId()) {
						if (comtype.isSetDescription() || comtype.isLocal()) {
							description = comtype.getDescription();
						}
						break;
					}
				}
			}
			copy.setDescription(description);
		}
		return copy;
	}

	
	/**
	 * Built from the current manifest on first use and cached until clearBestMatchLifecycle.
	 */
	protected Asset getPojoAsset() {
		if (pojoAsset == null) {
			pojoAsset = RestUtils.getAsset (getManifestBuilder(), AssetPropOptions.FULL, RestUtils.getServerBaseURL());
		}
		return pojoAsset;
	}
	
	/**
	 * Cached for the handler's life; reset does not clear it.
	 */
	protected User getPojoUser() {
		if (pojoUser == null) {
			pojoUser = RestUtils.getUser(getUser(), RestUtils.getServerBaseURL());
		}
		return pojoUser;
	}

	
	/**
	 * True only when getLifecycle found a real lifecycle rather than the sentinel.
	 */
	public boolean isInLifecycle() {
		if (getLifecycle() != null && getLifecycle() != NO_LIFECYLE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Looks up the lifecycle for the asset and user once; a null answer is stored as NO_LIFECYLE
	 * so the lookup is not repeated.
	 */
	public Lifecycle getLifecycle() {
		if (fLifecycle == null) {
			AssetLifecycleManager alm = new AssetLifecycleManager();
			fLifecycle = alm.getLifecycle(getPojoAsset(), getPojoUser());
			if (fLifecycle == null) {
				fLifecycle = NO_LIFECYLE;
			}
		}
		return fLifecycle;
	}
	
	/**
	 * Resolves the best-matching lifecycle and its workflow in this order: a matched lifecycle
	 * with an embedded workflow, a matched lifecycle whose workflow is fetched by identifier
	 * (NO_WORKFLOW if that fails), the legacy review process, the community's implicit lifecycle,
	 * and otherwise nothing. Any exception is logged and both results become sentinels, so the
	 * lookup runs only once until cleared.
	 */
	public Lifecycle getBestMatchLifecycle() {
		if (fBestMatchLifecycle == null) {
			try {
				AssetLifecycleManager alm = new AssetLifecycleManager();
				fBestMatchLifecycle = alm.getLifecycleBestMatch(getPojoAsset(), getPojoUser());
				if (fBestMatchLifecycle != null && fBestMatchLifecycle.getWorkflow().isValueSet()) {
					fBestMatchWorkflow = (Workflow) fBestMatchLifecycle.getWorkflow().getValue();
				} else if (fBestMatchLifecycle != null) {
					try {
						LifecycleManager lm = new LifecycleManager();
						fBestMatchWorkflow = lm.getWorkflow(JAXBLinksUtil.getWorkflowIdentifier(fBestMatchLifecycle.getWorkflow()));
					} catch (Exception e) {
						logger.error(e.getLocalizedMessage(), e);
						fBestMatchWorkflow = NO_WORKFLOW;
					}
				} else if (com.ibm.ram.repository.review.Utilities.isAssetSubjectToLegacyReviewProcess(getManifestAccessor(), this.getSubmitAssetInfo().getGroup(), this.getSubmitAssetInfo().getAssetType())) {
					fBestMatchLifecycle = LEGACY_LIFECYLE;
					fBestMatchWorkflow = NO_WORKFLOW;
				} else if (getPojoAsset() != null && getPojoAsset().getCommunity() != null) {
					// implicit lifecycle of the community
					LifecycleManager lm = new LifecycleManager();
					fBestMatchLifecycle = lm.getImplicitLifecycle(getPojoAsset().getCommunity(), getPojoUser());
					fBestMatchWorkflow = (Workflow) fBestMatchLifecycle.getWorkflow().getValue();
				} else {
					fBestMatchLifecycle = NO_LIFECYLE;
					fBestMatchWorkflow = NO_WORKFLOW;
				}
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				fBestMatchLifecycle = NO_LIFECYLE;
				fBestMatchWorkflow = NO_WORKFLOW;
			}
		}
		return fBestMatchLifecycle;
	}
	
	public Workflow getBestMatchWorkflow() {
		if (fBestMatchWorkflow == null) {
			getBestMatchLifecycle();
		}
		return fBestMatchWorkflow;
	}
	
	public void setLifecycle(Lifecycle lifecycle) {
		if (lifecycle == null) {
			clearBestMatchLifecycle();
		}
		this.fLifecycle = lifecycle;
	}
	
	/**
	 * Also drops pojoAsset so the next lookup rebuilds it from the current manifest.
	 */
	public void clearBestMatchLifecycle()  {
		pojoAsset = null;
		fBestMatchLifecycle = null;
		fBestMatchWorkflow = null;
	}
	
	/**
	 * Resolves the asset from the request, initializes the handler bound to #{submitAssetHandler},
	 * which need not be this instance, for a new version, and redirects to the simple submit page
	 * with the asset's query parameters. A failed redirect is ignored.
	 */
	public void doCreateNewVersionAction() {
		try {

			IAsset asset = getAsset();
			SubmitAssetHandler handler = (SubmitAssetHandler) this.getManagedBean("#{submitAssetHandler}");

			if (handler != null) {

				handler.initializeForCreateNewVersionAsset(asset);

				StringBuffer url = new StringBuffer(getFacesContext().getExternalContext().getRequestContextPath());
				url.append("/submit/simple.faces");
				CoreUtilities.appendAssetQueryParms(asset, true, url);
			
				getFacesContext().getExternalContext().redirect(url.toString());
			}
		} catch (IOException e) {
		}
		
	}
	
	/**
	 * Same flow as doCreateNewVersionAction but for submitting a copy; a failed redirect is
	 * logged.
	 */
	public void doSubmitLikeThisAction() {
		try {
			
			IAsset asset = getAsset();
			String contextPath = getFacesContext().getExternalContext().getRequestContextPath();
			
			SubmitAssetHandler handler = (SubmitAssetHandler) this.getManagedBean("#{submitAssetHandler}");
			
			if (handler != null) {
			
				handler.initializeForSubmitLikeAnotherAsset(asset);
				
				StringBuffer url = new StringBuffer(contextPath);
				url.append("/submit/simple.faces");
				CoreUtilities.appendAssetQueryParms(asset, true, url);
			
				getFacesContext().getExternalContext().redirect(url.toString());
			}
		} catch (IOException e) {
			logger.error("Redirection failed getting to submit/index.faces");
		}				
	}
	
	/**
	 * Reads guid, v and submission from the request; a missing submission flag gives false. A
	 * missing asset becomes a RAMmessageException carrying its message.
	 */
	public IAsset getAsset() {
		String guid = getRAMContext("guid");
		String version = getRAMContext("v");
		boolean submission = Boolean.valueOf(getRAMContext("submission"));
		IAsset asset = null;
		try {
			asset = AssetManager.getInstance().getAsset(getUser(), guid,version,submission);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new RAMmessageException(e.getLocalizedMessage(), e, true, Level.INFO);
		}				
		return asset;
	}
	
	/**
	 * Request parameters take precedence over request-scope attributes with the same key.
	 */
	public String getRAMContext(String key) {
		Object context = this.getRequestParam().get(key);
		if (context == null) {
			context = this.getRequestScope().get(key);
		}
		return (String) context;
	}	
	
	public IAsset getAssetForUpdate() {
		return assetForUpdate;
	}
	
	/**
	 * Defaults to tab 0 when unset; reset returns it to unset.
	 */
	public int getCurrentTab() {
		if (currentTab == null) {
			currentTab = new Integer(0);
		}
		return currentTab.intValue();
	}
	
	public void setCurrentTab(int tab) {
		currentTab =(tab);
	}
	
	public Map getJSLayers() {
		return JSLayers.getInstance().getJSLayers();
	}
	
	public String getSubmitAssetGuid() {
		return getManifestBuilder().getId();
	}
	
	/**
	 * Shares one accessor per request through RequestScopeData, falling back to the manifest
	 * builder, which getManifestBuilder creates empty if none is loaded.
	 */
	public ManifestAccessor getManifestAccessor() {
		ManifestAccessor accessor = RequestScopeData.getManifestAccessor();
		if (accessor == null) {
			accessor = getManifestBuilder();
			RequestScopeData.setManifestAccessor(accessor);
		}
		return accessor;
	}
	
	public String getServerBasePath() {
		return RestUtils.getServerBaseURL();
	}
	
	/**
	 * Stored for doCancelAction; reset clears it.
	 */
	public void setReferrer (String referer) {
		this.referer = referer;
	}
}
