package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.data.Artifact;
import com.ibm.ram.common.data.Asset;
import com.ibm.ram.common.data.AssetInformation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a server object for an asset.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="assetSO", namespace="http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
public class AssetSO extends Asset {

	/**
	 * All the fields below except manifest are left out of XML, because access type NONE skips
	 * unannotated members.
	 */
	private String manifest;
	private AssetPermissionSO permission;
	private AssetMetricsSO metrics; 
	private Artifact[] artifacts;
	private AssetEventSO[] events;
	private AssetInformation[] assetVersions;
	/**
	 * A long with no marker value; zero is the default when it is never set.
	 */
	private long expirationTime;
	private AssetActivitySO[] activities;
	private PolicyResultSO[] policyResults;
	/**
	 * Per the getters, at most one of these two submission fields is expected to be set, depending
	 * on the asset's state.
	 */
	private AssetInformation submissionPendingAsset;
	private AssetInformation submissionAsset;
	
	@XmlElement(name="manifest", namespace="http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
	public String getManifest() {
		return manifest;
	}
	
	public void setManifest(String manifest) {
		this.manifest = manifest;
	}

	/**
	 * 
	 * @return Asset Metrics 
	 */
	public AssetMetricsSO getMetrics() {
		return metrics;
	}

	public void setMetrics(AssetMetricsSO metrics) {
		this.metrics = metrics;
	}

	/**
	 * 
	 * @return AssetPermissionSO indicate add,delete and modification of permission 
	 */

	public AssetPermissionSO getPermission() {
		return permission;
	}

	public void setPermission(AssetPermissionSO permission) {
		this.permission = permission;
	}

	/**
	 * 
	 * @return Artifact Array for this asset
	 */
	public Artifact[] getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(Artifact[] artifacts) {
		this.artifacts = artifacts;
	}

	/**
	 * 
	 * @return Asset Events
	 * 
	 * @see AssetEventSO
	 */
	public AssetEventSO[] getEvents() {
		return events;
	}

	public void setEvents(AssetEventSO[] events) {
		this.events = events;
	}

	/**
	 * 
	 * @return List of asset version for particular asset
	 */
	public AssetInformation[] getAssetVersions() {
		return assetVersions;
	}

	public void setAssetVersions(AssetInformation[] assetVersions) {
		this.assetVersions = assetVersions;
	}

	/**
	 * Returns the time when the particular asset version expires.
	 * 
	 * @return Expiration Time for this asset
	 */
	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * Returns the list of activities that are tied to this specific asset.
	 * 
	 * @return array activity objects for this asset only
	 */
	public AssetActivitySO[] getActivities() {
		return activities;
	}

	public void setActivities(AssetActivitySO[] activities) {
		this.activities = activities;
	}

	/**
	 * Get the list of policy results for a particular asset.
	 * 
	 * @return the list of policy results
	 */
	public PolicyResultSO[] getPolicyResults() {
		return policyResults;
	}

	public void setPolicyResults(PolicyResultSO[] policyResults) {
		this.policyResults = policyResults;
	}

	/**
	 * used when an offline pending asset is in submission mode.  This is the asset that will be promoted when the pending asset is approved.
	 *
	 * @return pending asset
	 */
	public AssetInformation getSubmissionAsset() {
		return submissionAsset;
	}

	
	public void setSubmissionAsset(AssetInformation submissionAsset) {
		this.submissionAsset = submissionAsset;
	}

	/**
	 * This is the pending asset that is used for a forward state asset to enter it's workflow.  This populated in place of the submission asset attribute
	 *
	 * @return submission pending asset
	 */
	public AssetInformation getSubmissionPendingAsset() {
		return submissionPendingAsset;
	}

	public void setSubmissionPendingAsset(AssetInformation submissionPendingAsset) {
		this.submissionPendingAsset = submissionPendingAsset;
	}
}
