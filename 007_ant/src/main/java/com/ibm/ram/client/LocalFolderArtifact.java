package com.ibm.ram.client;

import java.io.File;

/**
 * A folder on this machine to be added to an asset with all the files and folders below it.
 */
public class LocalFolderArtifact extends RAMFolderArtifact {

	public LocalFolderArtifact(File folder) {
		setName(folder.getName());
		// listFiles gives null when the folder cannot be listed. The loop then adds nothing, so
		// the folder is empty.
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				add(new LocalFolderArtifact(files[i]));
			} else {
				add(new LocalFileArtifact(files[i]));
			}
		}
	}
}
