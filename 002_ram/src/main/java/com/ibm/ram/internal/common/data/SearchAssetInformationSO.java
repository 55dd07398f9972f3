package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.data.AssetInformation;

/**
 * Asset information returned as a result of a search request.
 */
public class SearchAssetInformationSO extends AssetInformation {
	/**
	 * These booleans default to false, so access is denied unless the search fills them in.
	 */
	private boolean assetDetailsAllowed;
	private boolean assetDownloadAllowed;
	/**
	 * Per the getter, null rather than an empty array means no artifacts matched.
	 */
	private ArtifactInformationSO[] matchingArtifacts;
	private SearchDiscussionInformationSO[] matchingDiscussions;
	/**
	 * Child results use the same type, so one result can hold a tree of nested results.
	 */
	private SearchAssetInformationSO[] childrenAssets;
	/**
	 * An int with no stated range; zero is the default if relevance is never set.
	 */
	private int relevance;
	private String submitterName;
	/**
	 * Zero is the default if no community is set; the code gives no special meaning to that value.
	 */
	private int communityId;
	private SearchRelationshipInformationSO[] relationshipInformation;
	private SearchOwnerInformationSO[] searchOwnerInformation;
	/**
	 * As in AssetSO, per the getters only one of the two submission fields is expected to be set
	 * for a given asset.
	 */
	private AssetInformation submissionPendingAsset;
	private AssetInformation submissionAsset;
	/**
	 * These identifiers are stored as given; nothing here checks them or requires them to be
	 * consistent.
	 */
	private String jazzStateId;
	private String workflowId;
	private String typeUri;

	/**
	 * @return the asset type URI
	 */
	public String getTypeUri() {
		return typeUri;
	}

	public void setTypeUri(String typeUri) {
		this.typeUri = typeUri;
	}

	/**
	 * @return whether the asset details may be viewed
	 */
	public boolean isAssetDetailsAllowed() {
		return assetDetailsAllowed;
	}

	public void setAssetDetailsAllowed(boolean assetDetailsAllowed) {
		this.assetDetailsAllowed = assetDetailsAllowed;
	}

	/**
	 * Returns the artifacts of this asset matching the search, or null if no
	 * artifacts match the search.
	 * 
	 * @return the matching artifacts that are part of this asset; or null if
	 *         no artifacts match the search.
	 */
	public ArtifactInformationSO[] getMatchingArtifacts() {
		return matchingArtifacts;
	}

	public void setMatchingArtifacts(ArtifactInformationSO[] matchingArtifacts) {
		this.matchingArtifacts = matchingArtifacts;
	}

	/**
	 * Returns a "relevance" number for the asset that the requesting user can
	 * see.
	 * 
	 * @return the relevance number of this asset.
	 */
	public int getRelevance() {
		return relevance;
	}

	public void setRelevance(int relevance) {
		this.relevance = relevance;
	}

	/**
	 * @return whether the asset may be downloaded
	 */

	public boolean isAssetDownloadAllowed() {
		return assetDownloadAllowed;
	}

	public void setAssetDownloadAllowed(boolean assetDownloadAllowed) {
		this.assetDownloadAllowed = assetDownloadAllowed;
	}

	/**
	 * Get all the child assets of this asset
	 * 
	 * @return list of children assets if they exist.
	 */
	public SearchAssetInformationSO[] getChildrenAssets() {
		return childrenAssets;
	}

	public void setChildrenAssets(SearchAssetInformationSO[] childrenAssets) {
		this.childrenAssets = childrenAssets;
	}

	/**
	 * Gets the name of the user that submitted the asset.
	 * 
	 * @return the submitter name
	 */
	public String getSubmitterName() {
		return submitterName;
	}

	public void setSubmitterName(String submitterName) {
		this.submitterName = submitterName;
	}

	/**
	 * 
	 * @return the discussion data for this assets matching the search criteria.
	 */
	public SearchDiscussionInformationSO[] getMatchingDiscussions() {
		return matchingDiscussions;
	}

	public void setMatchingDiscussions(
			SearchDiscussionInformationSO[] matchingDiscussions) {
		this.matchingDiscussions = matchingDiscussions;
	}

	/**
	 * Returns the id of the community for the asset information.
	 * 
	 * @return the id of a community associated with the asset.
	 */
	public int getCommunityId() {
		return communityId;
	}

	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}

	/**
	 * Get the relationship information
	 * 
	 * @return the relationship information
	 */
	public SearchRelationshipInformationSO[] getRelationshipInformation() {
		return relationshipInformation;
	}

	public void setRelationshipInformation(
			SearchRelationshipInformationSO[] relationshipInformation) {
		this.relationshipInformation = relationshipInformation;
	}

	/**
	 * Get the owner information
	 * 
	 * @return the owner information.
	 */
	public SearchOwnerInformationSO[] getSearchOwnerInformation() {
		return searchOwnerInformation;
	}

	public void setSearchOwnerInformation(
			SearchOwnerInformationSO[] searchOwnerInformation) {
		this.searchOwnerInformation = searchOwnerInformation;
	}

	/**
	 * used when an offline pending asset is in submission mode. This is the
	 * asset that will be promoted when the pending asset is approved.
	 * 
	 * @return pending asset
	 */
	public AssetInformation getSubmissionAsset() {
		return submissionAsset;
	}

	/**
	 * Sets the submission asset
	 * 
	 * @param submissionAsset
	 */
	public void setSubmissionAsset(AssetInformation submissionAsset) {
		this.submissionAsset = submissionAsset;
	}

	/**
	 * This is the pending asset that is used for a forward state asset to enter
	 * it's workflow. This populated in place of the submission asset attribute
	 * 
	 * @return submission pending asset
	 */
	public AssetInformation getSubmissionPendingAsset() {
		return submissionPendingAsset;
	}

	public void setSubmissionPendingAsset(
			AssetInformation submissionPendingAsset) {
		this.submissionPendingAsset = submissionPendingAsset;
	}

	/**
	 * Gets the jazz state id
	 * 
	 * @return jazz state id
	 */
	public String getJazzStateId() {
		return jazzStateId;
	}

	/**
	 * Sets the jazz state
	 * 
	 * @param jazzStateId
	 */
	public void setJazzStateId(String jazzStateId) {
		this.jazzStateId = jazzStateId;
	}

	/**
	 * Gets workflow id
	 * 
	 * @return workflow id
	 */
	public String getWorkflowId() {
		return workflowId;
	}

	/**
	 * Sets the workflow id
	 * 
	 * @param workflowId
	 */
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

}
