/*
 * Ant data type that names an asset attribute, collects the values written under it in the build
 * file and writes them onto a RAMAsset. getAttribute looks up the attribute definition by name
 * through the session and caches it. Its type decides both which value elements add accepts
 * without error and how getValues encodes them. commitModel finds the attribute on the given asset
 * by the same name and sets the encoded values there, or hands the work to the referenced element
 * when this one is a reference.
 */
package com.ibm.ram.internal.client.ant.types;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMAssetAttribute;
import com.ibm.ram.common.data.AssetAttribute;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Attribute extends RAMDataType {
	/** if select is set to multi allow multiple values to be selected */
	private static final String SINGLE_SELECT = "single";
	private static final String MULTI_SELECT = "multi";

	private String name;
	private Name newName;
	private Description newDescription;

	private List setValues = new ArrayList();
	private List validValuesList = new ArrayList();
	private Select select;

	/** cache of the valid values for this attribute **/
	private String[] validValues;

	/** cache of the attribute in the Model **/
	private RAMAssetAttribute attribute;

	/* 
	 * The asset that contains this attribute - must be set before commitModel will work 
	 */
	private RAMAsset asset;

	/**
	 * Constructor for Attribute.
	 */
	public Attribute() {
		super();
	}

	public void add(ValidValue validValue) {
		validValuesList.add(validValue);
	}

	public void add(Value value) {
		// The kind check runs only when the definition can be resolved by name; otherwise any
		// Value is accepted unchecked. A mismatch is only logged, and the value is still added.
		if (getAttribute() != null) {
			String type = getAttribute().getType();
			if (AssetAttribute.TYPE_DATE.equals(type) && !(value instanceof DateValue)) {
				LoggingUtil.error(this, "Use <dateValue> for attributes of type date");
			} else if (AssetAttribute.TYPE_LINK.equals(type) && !(value instanceof LinkValue)) {
				LoggingUtil.error(this, "Use <linkValue> for attributes of type link");
			} else if (AssetAttribute.TYPE_RESOURCE.equals(type) && !(value instanceof ResourceValue)) {
				LoggingUtil.error(this, "Use <resourceValue> for attributes of type resource");
			}
		}
		setValues.add(value);
	}

	public void add(Description description) {
		newDescription = description;
	}

	public void add(Select select) {
		this.select = select;
	}

	public void add(Name name) {
		newName = name;
	}

	/**
	 * Populate the model's values. The tag's values are set on the matching
	 * Asset Attribute.
	 */
	public void commitModel() {
		// As a reference, this element's own values are ignored; the asset is handed to the
		// referenced element so that its values are written into this asset.
		if (isReference()) {
			// the referenced attribute holds the name and the values
			getRef().setAsset(asset);
			getRef().commitModel();
			return;
		}
		if (getAttribute() != null) {
			// The definition can exist in the repository while the asset has no attribute of that
			// name, which gives the warning instead of a write.
			RAMAssetAttribute assetAttribute = (RAMAssetAttribute) asset.getAssetAttribute(getName());
			if (assetAttribute != null)
				assetAttribute.setValues(getValues());
			else {
				LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.AttributeNotFound"), getAttribute()
						.getName()));
			}
		}
	}

	public String[] getValues() {
		// Resource values become a single JSON string, e.g. one value with url "u" and label "l"
		// gives {"links":[{"url":"u","label":"l"}]}. Entries that are not ResourceValue are
		// skipped, and a null userId or label is omitted.
		if (getAttribute() != null && AssetAttribute.TYPE_RESOURCE.equals(getAttribute().getType())) {
			JsonObject json = new JsonObject();
			JsonArray links = new JsonArray();
			Iterator iter = setValues.iterator();
			while (iter.hasNext()) {
				Object v = iter.next();
				if (v instanceof ResourceValue) {
					ResourceValue value = (ResourceValue) v;
					JsonObject link = new JsonObject();
					link.addProperty("url", value.getUrl());
					if (value.getUserId() != null) {
						link.addProperty("userId", value.getUserId());
					}
					if (value.getLabel() != null) {
						link.addProperty("label", value.getLabel());
					}
					links.add(link);
				}
			}
			json.add("links", links);
			return new String[] { json.toString() };
		} else {
			// For every other type the result has one string per value, in the order the values
			// were added.
			String[] values = new String[setValues.size()];
			for (int i = 0; i < setValues.size(); i++) {
				values[i] = ((Value) setValues.get(i)).getValue();
			}
			return values;
		}
	}

	public Object getModel() {
		return getAttribute();
	}

	public String getNewName() {
		if (newName != null) {
			return newName.getValue();
		}
		return null;
	}

	public String getNewDescription() {
		if (newDescription != null) {
			return newDescription.getValue();
		}
		return null;
	}

	/**
	 * A failed lookup is logged and leaves the cache null, so the next call tries the session
	 * again.
	 */
	public RAMAssetAttribute getAttribute() {
		if (isReference()) {
			return getRef().getAttribute();
		}
		if (attribute != null)
			return attribute;
		if (name != null) {
			try {
				attribute = getSession().getAssetAttribute(name);
			} catch (RAMRuntimeException e) {
				LoggingUtil.errorGettingObject(this, name, e);
			}
		}
		return attribute;
	}

	protected Attribute getRef() {
		return (Attribute) getCheckedRef(Attribute.class, Attribute.class.getName());
	}

	public String getName() {

		return name;
	}

	public String[] getValidValues() {
		if (validValuesList.isEmpty()) {
			return null;
		}
		// The array is built on the first call and reused, so valid values added after that call
		// are not returned.
		if (validValues == null) {
			validValues = new String[validValuesList.size()];
			for (int i = 0; i < validValues.length; i++) {
				validValues[i] = ((ValidValue) validValuesList.get(i)).getValue();
			}
		}
		return validValues;
	}

	/**
	 * With no select both methods default to single; a value that is neither "single" nor "multi"
	 * (compared case-insensitively) makes both return false.
	 */
	public boolean isSingleSelect() {
		if (select != null && !SINGLE_SELECT.equalsIgnoreCase(select.getValue())) {
			return false;
		}
		return true;
	}

	public boolean isMultiSelect() {
		if (select != null && MULTI_SELECT.equalsIgnoreCase(select.getValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Set the name of the attribute that will be looked up on the Model to set
	 * the value.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setAttribute(RAMAssetAttribute attribute) {
		this.attribute = attribute;
	}

	public void setAsset(RAMAsset asset) {
		this.asset = asset;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ram.internal.client.ant.types.RAMDataType#getChildren()
	 */
	public List getChildren() {
		List children = new ArrayList();
		children.addAll(validValuesList);
		// select may be null, so the returned list can contain a null entry.
		children.add(select);
		return children;
	}
}
