package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMRelationshipType;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;

import java.util.List;

/**
 * A relationship type: &lt;relationshipType name="uses" reverseName="used by"/&gt;; in
 * &lt;create&gt; a nested &lt;name&gt; may give the name instead.
 */
public class RelationshipType extends RAMDataType {

	private String name;
	private String reverseName;
	private Name newName;
	private RAMRelationshipType relationshipType;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setReverseName(String reverseName) {
		this.reverseName = reverseName;
	}

	public void add(Name name) {
		newName = name;
	}

	/**
	 * @return the nested name, else the name attribute
	 */
	public String getNewName() {
		// A nested <name> wins over the name attribute. The reverse name always comes from its
		// attribute.
		return newName != null ? newName.getValue() : name;
	}

	public String getNewReverseName() {
		return reverseName;
	}

	/**
	 * @return the relationship type, read from the repository by name; null (logged) if none
	 */
	public RAMRelationshipType getRelationshipType() {
		// Read at most once when found. With neither a set type nor a name, null is returned and
		// nothing is logged.
		if (relationshipType == null && getNewName() != null) {
			try {
				relationshipType = getSession().getRelationshipType(getNewName());
			} catch (RAMRuntimeException e) {
				LoggingUtil.errorGettingObject(this, getNewName(), e);
				// The failure is not kept: the next call asks the repository again.
				return null;
			}
			// Not found is logged. Because null is kept, each later call looks it up and logs
			// again.
			if (relationshipType == null) {
				LoggingUtil.errorGettingObject(this, getNewName());
			}
		}
		return relationshipType;
	}

	public void setRelationshipType(RAMRelationshipType relationshipType) {
		this.relationshipType = relationshipType;
	}

	public Object getModel() {
		return getRelationshipType();
	}

	public List getChildren() {
		return null;
	}
}
