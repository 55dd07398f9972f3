package com.ibm.ram.internal.client.ant;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a project's download control file: an asset of a repository, the artifacts of it
 * the project uses (none means the whole asset) and the project folder they go to.
 */
public class ArtifactEntry {

	private String key;
	private String guid;
	private String version;
	private String repositoryId;
	private String host;
	private String destination;
	/**
	 * This is false unless set, which is also what the reader gives when the attribute is missing.
	 */
	private boolean preservePath;
	/**
	 * This list is never null, and an empty list means the whole asset. The getter hands out this
	 * list itself, and the control file reader fills it through the getter.
	 */
	private List<String> artifactPaths = new ArrayList<String>();

	/**
	 * @return the entry's name in the control file
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the id of the repository the asset is in, or null
	 */
	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * @return the host name of the repository's server
	 */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the folder, relative to the project, the artifacts go to; null for the project
	 */
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public boolean isPreservePath() {
		return preservePath;
	}

	public void setPreservePath(boolean preservePath) {
		this.preservePath = preservePath;
	}

	/**
	 * @return the paths ("folder/name") of the artifacts to download
	 */
	public List<String> getArtifactPaths() {
		return artifactPaths;
	}
}
