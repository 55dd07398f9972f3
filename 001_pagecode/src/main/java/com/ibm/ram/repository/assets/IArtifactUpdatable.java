package com.ibm.ram.repository.assets;

/**
 * A file artifact of an asset being submitted or updated.
 */
public interface IArtifactUpdatable extends IArtifact {

	/**
	 * @return the size of the artifact's file, in bytes
	 */
	long getSize();
}
