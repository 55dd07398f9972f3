package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMCommunity;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;

import java.util.List;

/**
 * A community: &lt;community name="..."/&gt; names one of the repository; in &lt;create&gt; the
 * nested &lt;name&gt; and &lt;description&gt; give the community to make or update.
 */
public class Community extends RAMDataType {

	private String name;
	private Name newName;
	private Description newDescription;
	private RAMCommunity community;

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
		// A nested <name> wins over the name attribute, so <create> can name the community it
		// makes or updates.
		return newName != null ? newName.getValue() : name;
	}

	public String getNewDescription() {
		return newDescription == null ? null : newDescription.getValue();
	}

	/**
	 * @return the community, read from the repository by name; null (logged) if there is none
	 */
	public RAMCommunity getCommunity() {
		// Read at most once when found. With neither a set community nor a name, null is returned
		// and nothing is logged.
		if (community == null && getNewName() != null) {
			try {
				community = getSession().getCommunity(getNewName());
			} catch (RAMRuntimeException e) {
				LoggingUtil.errorGettingObject(this, getNewName(), e);
				// The failure is not kept: the next call asks the repository again.
				return null;
			}
			// Not found is logged. Because null is kept, each later call looks it up and logs
			// again.
			if (community == null) {
				LoggingUtil.errorGettingObject(this, getNewName());
			}
		}
		return community;
	}

	public void setCommunity(RAMCommunity community) {
		this.community = community;
	}

	public Object getModel() {
		return getCommunity();
	}

	public List getChildren() {
		return null;
	}
}
