package com.ibm.ram.internal.client.ant.types;

/**
 * A value of a resource attribute: a URL with, optionally, the user it belongs to and a label.
 */
public class ResourceValue extends Value {

	private String url;
	private String userId;
	private String label;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the URL
	 */
	public String getValue() {
		// The value is the url attribute alone. Nested text and the value attribute are not used,
		// and userId and label are read separately.
		return url;
	}
}
