package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.repository.web.RAMImageRegistry;

import java.text.DecimalFormat;
import java.text.MessageFormat;

/**
 * A file artifact in the artifact tree of an asset.
 */
public class FileNode extends Node {

	public FileNode(Artifact artifact, FolderNode parent, int userId) {
		super(artifact, parent, userId);
	}

	protected String calculateTypeString() {
		// The type is the text after the last dot: "a.tar.gz" gives "gz"; "README" and "file."
		// give "".
		int dot = getName().lastIndexOf('.');
		return dot < 0 ? "" : getName().substring(dot + 1); //$NON-NLS-1$
	}

	/**
	 * @return the file's size in bytes, or null if the manifest keeps no details of the file
	 */
	protected Long calculateAbsoluteSize() {
		ArtifactDetail detail = getArtifactDetail();
		return detail == null ? null : Long.valueOf(detail.getSize());
	}

	/**
	 * @return the size in the largest unit that keeps it above 1 ("1.5 KB"), or "" if it is not known
	 */
	protected String calculateSizeString() {
		Long bytes = getAbsoluteSize();
		if (bytes == null) {
			return ""; //$NON-NLS-1$
		}
		double size = bytes.longValue();
		int unit = 0;
		// Stops at the last unit, so the index never passes the array. 1536 bytes gives "1.5" in
		// units[1]; 1010 bytes divides once to about 0.99, shown as "1.0".
		while (unit < units.length - 1 && size > 1000) {
			size /= 1024;
			unit++;
		}
		return MessageFormat.format(units[unit], new DecimalFormat("0.0").format(size)); //$NON-NLS-1$
	}

	public String getIconPath() {
		// A file with no type gets the "file" image.
		return RAMImageRegistry.getFileImagePath(getType().length() == 0 ? "file" : getType()); //$NON-NLS-1$
	}

	public String getIconAlt() {
		return getName();
	}

	public boolean isCanSelect() {
		return true;
	}

	public boolean isValidCallOutNode() {
		return true;
	}

	public Boolean getShowUpdatedVersionAnnotation() {
		return Boolean.FALSE;
	}

	public String getUpdatedVersionAnnotationMessage() {
		return ""; //$NON-NLS-1$
	}
}
