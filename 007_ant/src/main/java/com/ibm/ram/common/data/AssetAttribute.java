package com.ibm.ram.common.data;

/**
 * An attribute of an asset: its name, its value type and the values the asset holds.
 */
public class AssetAttribute {

	public static final String TYPE_TEXT = "text"; //$NON-NLS-1$
	public static final String TYPE_DATE = "date"; //$NON-NLS-1$
	public static final String TYPE_LINK = "link"; //$NON-NLS-1$
	public static final String TYPE_RESOURCE = "resource"; //$NON-NLS-1$

	private String name;
	/**
	 * This stays text until setType is called; setType does not check against the TYPE_ constants.
	 */
	private String type = TYPE_TEXT;
	private String[] values = new String[0];

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return one of the TYPE_ constants
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		// A null becomes an empty array, so getValues never returns null and callers can loop
		// without a null check.
		this.values = values == null ? new String[0] : values;
	}
}
