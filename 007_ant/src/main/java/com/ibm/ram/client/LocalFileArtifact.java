package com.ibm.ram.client;

import com.ibm.ram.common.data.Artifact;

import java.io.File;

/**
 * A file on this machine to be added to an asset; it is uploaded when the asset is put.
 */
public class LocalFileArtifact extends Artifact {

	private File file;

	public LocalFileArtifact(File file) {
		this.file = file;
		// Size and date are read from the disk once, here. A missing file gives size 0 and date 0.
		setName(file.getName());
		setType("file"); //$NON-NLS-1$
		setSize(file.length());
		setCreationDate(file.lastModified());
	}

	public File getFile() {
		return file;
	}
}
