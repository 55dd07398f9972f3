package com.ibm.ram.repository.sdo;

/**
 * A custom extension an administrator uploaded: the class to make (its configuration) and the
 * asset that holds the jar the class is loaded from. Its number is given by the repository when it
 * is added.
 */
public class ExtensionPoint {

	private int id = -1;
	private String name;
	/**
	 * Expected to be ExtensionPointKind.CUSTOM_REVIEW (0) or POLICY_GOVERNOR (1);
	 * ExtensionPointKind.get gives null for any other value.
	 */
	private int typeId;
	private String configuration;
	/**
	 * An Integer rather than an int, so null can mark a class that comes from the web program
	 * itself.
	 */
	private Integer extAssetID;

	/**
	 * @return the number the repository knows the extension by, or -1 before it is added
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name shown for the extension
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the value of the extension's {@link ExtensionPointKind}
	 */
	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * @return the name of the extension's class
	 */
	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	/**
	 * @return the number of the asset version that holds the extension's jar, or null if the class
	 *         comes from the web program itself
	 */
	public Integer getExtAssetID() {
		return extAssetID;
	}

	public void setExtAssetID(Integer extAssetID) {
		this.extAssetID = extAssetID;
	}
}
