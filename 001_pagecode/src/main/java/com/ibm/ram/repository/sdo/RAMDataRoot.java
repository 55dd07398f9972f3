/*
 * Carries a query's answer as ten lists, one per kind of repository object; each is made empty
 * with the root and, being final, never replaced, so a list nobody fills stays empty rather than
 * null.
 */
package com.ibm.ram.repository.sdo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the repository answers a query with.
 */
public class RAMDataRoot {

	/**
	 * Every getter returns its list itself, not a copy, so whoever builds the answer adds to the
	 * same instance the caller later reads.
	 */
	private final List<Asset_sdo> assets = new ArrayList<Asset_sdo>();
	private final List<Attachment> attachments = new ArrayList<Attachment>();
	private final List<ForumAsset> forumAssets = new ArrayList<ForumAsset>();
	private final List<ResourceGroup> resourceGroups = new ArrayList<ResourceGroup>();
	private final List<RepositoryRole> repositoryRoles = new ArrayList<RepositoryRole>();
	private final List<User> users = new ArrayList<User>();
	private final List<UserGroup> usergroups = new ArrayList<UserGroup>();
	private final List<ReviewProcess> reviewProcesses = new ArrayList<ReviewProcess>();
	private final List<ExtensionPoint> extensionPoints = new ArrayList<ExtensionPoint>();
	private final List<Configuration> configurations = new ArrayList<Configuration>();

	/**
	 * UserGroup and UserGroupReviewGroup read element 0 of the list their lookup returns, so an
	 * answer to a single-object lookup must hold the found object first.
	 */
	public List<ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}

	public List<RepositoryRole> getRepositoryRoles() {
		return repositoryRoles;
	}

	public List<User> getUsers() {
		return users;
	}

	public List<UserGroup> getUsergroups() {
		return usergroups;
	}

	public List<Asset_sdo> getAssets() {
		return assets;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * @return the assets whose forums hold the attachments
	 */
	public List<ForumAsset> getForumAssets() {
		return forumAssets;
	}

	public List<ReviewProcess> getReviewProcesses() {
		return reviewProcesses;
	}

	public List<ExtensionPoint> getExtensionPoints() {
		return extensionPoints;
	}

	public List<Configuration> getConfigurations() {
		return configurations;
	}
}
