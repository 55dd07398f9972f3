package com.ibm.ram.repository.web.upload;

import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.repository.web.RAMImageRegistry;

/**
 * An artifact that refers to a URL, in the artifact tree of an asset; its link is the URL.
 */
public class UrlNode extends Node {

	public UrlNode(Artifact artifact, FolderNode parent, int userId) {
		super(artifact, parent, userId);
		// Without a reference setLink is not called, and the link stays as Node set it.
		if (artifact.getReference() != null) {
			setLink(artifact.getReference().getValue());
		}
	}

	public String getIconPath() {
		return RAMImageRegistry.getFileImagePath("url"); //$NON-NLS-1$
	}

	public String getIconAlt() {
		return getLink();
	}

	public boolean isCanSelect() {
		return true;
	}

	public boolean isValidCallOutNode() {
		return false;
	}

	public Boolean getShowUpdatedVersionAnnotation() {
		return Boolean.FALSE;
	}

	public String getUpdatedVersionAnnotationMessage() {
		return ""; //$NON-NLS-1$
	}
}
