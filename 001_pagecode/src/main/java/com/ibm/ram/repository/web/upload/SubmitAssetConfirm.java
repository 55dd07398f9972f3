/*
 * Backs the confirmation step of the asset submission wizard. It gathers the validation results
 * already held by the other wizard pages (info, custom attributes, files, relationships and
 * categories) through the shared SubmitAssetHandler, and posts each one as a FacesMessage against
 * a form component id. The page renders a hidden field whose getter runs all of these checks on
 * each render, or leaves the wizard once the submission is complete. Navigation reads the
 * handler's hidden URL and clears it after each use. Existing versions of the asset being updated
 * are fetched once and cached for the duplicate-version check.
 */
package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.util.CategorizationConstraintValidationError;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

/**
 * backing bean for the submit asset confirmation page. provides the methods
 * called by the wizard to do next validation for this page
 * 
 * 
 */
public class SubmitAssetConfirm extends SubmitAssetPageBase{

	/**
	 * Shared wizard state; every check and navigation step reads or changes it through this
	 * reference.
	 */
	private SubmitAssetHandler handler;
	private String hiddenReviewOption;
	private String updateComment;
	/**
	 * Filled on first use by getVersions and never reset, so later lookups reuse the first result.
	 */
	private ArrayList<String> assetVersions;

	public SubmitAssetConfirm(SubmitAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * Only the info page errors decide completion; file, relationship and category errors do not.
	 */
	public boolean isCompleted() {
		return isValidInfoPageInput();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled() {
		// Update and submit-like-another modes enable this page regardless of the info page's own
		// state.
		return handler.isUpdateMode() || handler.isSubmitLikeAnotherMode()
				|| handler.getSubmitAssetInfo().isEnabled();
	}

	/**
	 * The getter runs for its side effects when the page renders the hidden field. The empty
	 * string becomes the field value; after completion it returns null and navigates away instead.
	 */
	public String getDummyHiddenField() {
		if (handler.isProcessComplete()){
			// In an update flow with an asset link, it cancels back to that asset; otherwise it
			// redirects to the submit index page with no parameters.
			if (!handler.getAssetForUpdateLink().isEmpty()) {
				handler.doCancelAction();			
			}
			else {
				handler.redirectToPage("submit/index.jsp", Collections.EMPTY_MAP);
			}
			return null;
		}
		isValidInfoPageInput();
		validateErrorsForCustomAttrs();
		getValidateErrorsForFilePage();
		getValidateErrorsForRelationshipPage();
		validateErrorsForCategories();
		return "";
	}
	
	/**
	 * Ignores the posted value; it exists only so the field can be written back on submit.
	 */
	public void setDummyHiddenField(String value) {}

	public boolean isValidInfoPageInput() {
		boolean isValid = true;
		SubmitAssetInfo infoPage = handler.getSubmitAssetInfo();
		SubmitAssetInfo.FieldErrors fieldErrors = infoPage.getFieldErrors();
		// An empty error string means no error, so a null string here would throw.
		if (fieldErrors.getNameError().length() != 0){
			isValid = false;
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetName", new FacesMessage(FacesMessage.SEVERITY_ERROR, fieldErrors.getNameError(), null));
		}
		// The version checks are exclusive, in order: field error, then duplicate version, then
		// format warning. For example, a version that already exists and also breaks the format
		// gets only the duplicate error.
		if (fieldErrors.getVersionError().length() != 0){
			isValid = false;
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetVersion", new FacesMessage(FacesMessage.SEVERITY_ERROR, fieldErrors.getVersionError(), null));
		}
		else if (handler.getManifestBuilder().getVersion() != null && (handler.isVersionChange() || handler.isCreateNewVersionMode()) && versionExists(handler.getManifestBuilder().getVersion())){
			isValid = false;
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetVersion", new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("error_version_asset_exists"), null));
		}
		//check against expected asset version pattern
		else if (handler.getManifestBuilder().getVersion() != null && !Utilities.isVersionFormat(handler.getManifestBuilder().getVersion())){
			//only a warning; the input stays valid
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetVersion", new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages.getString("error_version_format"), null));
		}
		if (fieldErrors.getShortDescriptionError().length() != 0){
			isValid = false;
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:shortDesc", new FacesMessage(FacesMessage.SEVERITY_ERROR, fieldErrors.getShortDescriptionError(), null));			
		}
		if (fieldErrors.getCommunityError().length() != 0){
			isValid = false;
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:teamspace", new FacesMessage(FacesMessage.SEVERITY_ERROR, fieldErrors.getCommunityError(), null));			
		}
		if (fieldErrors.getTypeError().length() != 0){
			isValid = false;
			handler
			.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetType", new FacesMessage(FacesMessage.SEVERITY_ERROR, fieldErrors.getTypeError(), null));			
		}
		return isValid;
	}

	public boolean isReviewOptionsSet() {
		// Reports unset when review options exist and none is selected, or the selected option's
		// code is 9999. With no review options it is always true.
		if (!handler.getReviewOptions().isEmpty() && (handler.getSelectedReviewOption() == null || handler.getSelectedReviewOption().getOption() == 9999)){
			return false;
		}
		return true;
	}
	
	 /**
	  * check that the required relationships have been set
	  * @return List the errors
	  */
	public List getValidateErrorsForRelationshipPage() {
		// Only each error's summary is reposted, as an error on the relationships component. The
		// returned list is the relationship page's own list.
		List errors = handler.getSubmitAssetRelationship().getRelationshipConstraintsErrors();
		Iterator it = errors.iterator();
		while (it.hasNext()){
			FacesMessage error = (FacesMessage)it.next();
			handler.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetRelationships", new FacesMessage(FacesMessage.SEVERITY_ERROR, error.getSummary(), null));
		}
		return errors;
	}
	
	  /**
	  * check that the required artifacts have been uploaded
	  * 
	  * @return List the validation errors
	  */
	public List getValidateErrorsForFilePage() {
		// Having no artifacts is only a warning, so it does not add to the returned errors.
		if (handler.getSubmitAssetFile().getArtifacts().length == 0) {
			handler.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetFile",new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages.getString("submit_wiz_confirm_no_artifacts"), null));
		}
		List errors = handler.getSubmitAssetFile().getArtifactConstraintsErrors();
		Iterator it = errors.iterator();
		while (it.hasNext()){
			FacesMessage error = (FacesMessage)it.next();
			handler.getFacesContext().addMessage("uploadAsset:assetUploadForm:assetFile", new FacesMessage(FacesMessage.SEVERITY_ERROR, error.getSummary(), null));
		}
		return errors;
	}
	
	/**
	 * get and save the custom attribute validation errors
	 */
	public void validateErrorsForCustomAttrs() {
		// Per-row messages are added only when the info page reports invalid custom attributes.
		// The client id carries the row index, so the entry at index 2 targets
		// customAttributesTable:2:customAttribute.
		if (!handler.getSubmitAssetInfo().isValidCustomAttributes()){
			List cAttrs = handler.getSubmitAssetInfo().getCustomAttributes();
			for (int i=0; i < cAttrs.size(); i++){
				String msg = ((SubmitAssetInfo.CustomAttributeEntry)cAttrs.get(i)).getErrorMessage();
				if (msg != null){
					handler
					.getFacesContext().addMessage("uploadAsset:assetUploadForm:customAttributesTable:" + i + ":customAttribute", new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, null));
				}
			}
		}				
	}

	/**
	 * check that the required categorization constraints have been met
	 */
	public void validateErrorsForCategories() {
		CategorizationConstraintValidationError[] catErrors = handler.getSubmitAssetClassify().getCategoriationErrors();
		// Every categorization error is attached to the single category component.
		if (catErrors.length > 0){
			for (int i=0; i < catErrors.length; i++){
				CategorizationConstraintValidationError catError = catErrors[i];
				handler.getFacesContext().addMessage("uploadAsset:assetUploadForm:category", new FacesMessage(FacesMessage.SEVERITY_ERROR, catError.getErrorMessage(), null));
			}
		}				
	}
	
	public String doNextAction() {
		// get the url the user clicked from the hidden field.
		String wizardPage = handler.getHiddenURL();
		// A URL containing "AssetConfirm" names this page, so the user stays here with an empty
		// outcome. In both branches the hidden URL is cleared first.
		if (wizardPage != null && wizardPage.length() > 0
				&& wizardPage.indexOf("AssetConfirm") == -1) {	
			//reset the hidden url for next traversal through the wizard
			handler.setHiddenURL(null);
			return handler.goToPage(wizardPage);
		}
		//reset the hidden url for next traversal through the wizard
		handler.setHiddenURL(null);
		return "";
	}
	
	public String getHiddenReviewOption() {
		return hiddenReviewOption;
	}


	public void setHiddenReviewOption(String hiddenReviewOption) {
		this.hiddenReviewOption = hiddenReviewOption;
	}

	public String getUpdateComment() {
		return updateComment;
	}

	public void setUpdateComment(String updateComment) {
		this.updateComment = updateComment;
	}
	
	/**
	 * Counts the manifest's artifact details, skipping file cache artifacts. For example, three
	 * details with one file cache artifact give "2".
	 */
	public String getNumberOfArtifacts() {
		int numOfArtifacts = 0;
		ManifestBuilder bldr = handler.getManifestBuilder();
		if (bldr.getArtifactDetails() != null) {
			List details = bldr.getArtifactDetails().getArtifactDetails();
			for (int i=0; i < details.size(); i++){
				if (!ManifestAccessor.isFileCacheArtifact(((ArtifactDetail)details.get(i)).getArtifact())){
					numOfArtifacts++;
				}
			}						
		}
		// A count of zero gives an empty string rather than "0".
		return numOfArtifacts == 0 ? "" : String.valueOf(numOfArtifacts);
	}
	
	private boolean versionExists(String version){
		if (getVersions().contains(version)){
			return true;
		}
		return false;
	}
	
	private List<String> getVersions(){
		if (assetVersions == null)
		{
			// Versions of handler.assetForUpdate are queried as the user returned for
			// "ram.repositoryprocess", and each result's version string is kept.
			AbstractSearchAsset[] versions = AssetManager.getInstance().getAssetVersions(handler.assetForUpdate, com.ibm.ram.repository.security.SecurityManager.getManager().getUser("ram.repositoryprocess"));
			assetVersions = new ArrayList<String>(versions.length);
			for (int i=0; i<versions.length; i++){
				assetVersions.add(versions[i].getVersion());
			}
		}
		return assetVersions;
	}
}
