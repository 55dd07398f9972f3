package com.ibm.ram.common.data;

/**
 * An artifact of an asset.
 */
public class Artifact {

	private String name;
	/**
	 * Path of the folder holding the artifact.
	 */
	private String path;
	private String label;
	private String mimeType;
	/**
	 * "folder", "url" or a file type.
	 */
	private String type;
	/**
	 * creationDate and size are 0 until set.
	 */
	private long creationDate;
	private long size;
	/**
	 * Null until set.
	 */
	private ArtifactReference reference;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Every FolderArtifact starts as "folder", set in its constructor; setType can still change
	 * it.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the creation time in milliseconds
	 */
	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * @return the size in bytes
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public ArtifactReference getReference() {
		return reference;
	}

	public void setReference(ArtifactReference reference) {
		this.reference = reference;
	}
}
