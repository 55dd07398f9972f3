package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;

import java.util.List;

/**
 * A category of the repository to put an asset in, by its full path:
 * &lt;category path="Schema/Category/Sub"/&gt;.
 */
public class Category extends RAMDataType {

	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	public String getFullPath() {
		return path;
	}

	/**
	 * @return the category, or null if the repository has none at the path
	 */
	public SubCategory getSubCategory() {
		// Not kept: every call asks the repository again. A failure is logged here, and the caller
		// sees only null.
		try {
			return getSession().getSubCategory(path);
		} catch (RAMRuntimeException e) {
			LoggingUtil.errorGettingObject(this, path, e);
			return null;
		}
	}

	public Object getModel() {
		return getSubCategory();
	}

	public List getChildren() {
		return null;
	}
}
