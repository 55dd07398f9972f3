package com.ibm.ram.repository.assets;

/**
 * An artifact of a stored asset.
 */
public interface IArtifact {

	/**
	 * @return the path of the folder that holds the artifact: "/" for the top level, else "/docs" and
	 *         the like
	 */
	String getPath();

	/**
	 * The name within the folder that getPath gives.
	 */
	String getName();
}
