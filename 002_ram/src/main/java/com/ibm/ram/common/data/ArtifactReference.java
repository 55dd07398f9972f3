package com.ibm.ram.common.data;

/**
 * A reference from an artifact to content held elsewhere (a URL or an SCM location).
 */
public class ArtifactReference {

	/**
	 * All three fields are null until set. Nothing checks the value against the kind.
	 */
	private String value;
	private String kind;
	private String description;

	/**
	 * @return the referenced location, for example a URL
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the kind of reference, for example "url"
	 */
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
