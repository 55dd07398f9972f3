package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMAssetType;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;

import java.util.List;

/**
 * An asset type: &lt;assetType name="..."/&gt; names one of the repository; in &lt;create&gt; the
 * nested &lt;name&gt; and &lt;description&gt; give the type to make or update.
 */
public class AssetType extends RAMDataType {

	private String name;
	private Name newName;
	private Description newDescription;
	private RAMAssetType assetType;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(Name name) {
		newName = name;
	}

	public void add(Description description) {
		newDescription = description;
	}

	/**
	 * @return the nested name, else the name attribute
	 */
	public String getNewName() {
		// A nested <name> wins over the name attribute, so <create> can name the type it makes or
		// updates.
		return newName != null ? newName.getValue() : name;
	}

	/**
	 * @return the nested description, or null
	 */
	public String getDescription() {
		return newDescription == null ? null : newDescription.getValue();
	}

	/**
	 * @return the asset type, read from the repository by name; null (logged) if there is none
	 */
	public RAMAssetType getAssetType() {
		// Read at most once when found. With neither a set type nor a name, null is returned and
		// nothing is logged.
		if (assetType == null && getNewName() != null) {
			try {
				assetType = getSession().getAssetType(getNewName());
			} catch (RAMRuntimeException e) {
				LoggingUtil.errorGettingObject(this, getNewName(), e);
				// The failure is not kept: the next call asks the repository again.
				return null;
			}
			// Not found is logged. Because null is kept, each later call looks it up and logs
			// again.
			if (assetType == null) {
				LoggingUtil.errorGettingObject(this, getNewName());
			}
		}
		return assetType;
	}

	public void setAssetType(RAMAssetType assetType) {
		this.assetType = assetType;
	}

	public Object getModel() {
		return getAssetType();
	}

	public List getChildren() {
		return null;
	}
}
