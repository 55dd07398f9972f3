/*
 * Hands out new, empty data objects through the one shared instance; group, asset type, role, user
 * group and review process objects start with id -1, while users and attachments start at 0.
 */
package com.ibm.ram.repository.sdo;

/**
 * Makes the repository's data objects, not yet added to the repository.
 */
public class SDOFactory {

	/**
	 * The factory.
	 */
	public static final SDOFactory eINSTANCE = new SDOFactory();

	/**
	 * Protected, so outside code goes through eINSTANCE, though a subclass can still be made.
	 */
	protected SDOFactory() {
	}

	public ResourceGroup createResourceGroup() {
		return new ResourceGroup();
	}

	public AssetType createAssetType() {
		return new AssetType();
	}

	public RepositoryRole createRepositoryRole() {
		return new RepositoryRole();
	}

	public User createUser() {
		return new User();
	}

	public UserGroup createUserGroup() {
		return new UserGroup();
	}

	public ReviewProcess createReviewProcess() {
		return new ReviewProcess();
	}

	/**
	 * Callers get the interface type, with AttachmentImpl behind it.
	 */
	public Attachment createAttachment() {
		return new AttachmentImpl();
	}

	public Configuration createConfiguration() {
		return new Configuration();
	}
}
