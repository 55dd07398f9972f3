package com.ibm.ram.client;

import com.ibm.ram.common.data.Artifact;
import com.ibm.ram.common.data.FolderArtifact;
import com.ibm.ram.common.data.exception.RAMRuntimeException;

/**
 * A folder of an asset's artifacts; the artifacts root of a RAMAsset is one with the name "".
 * Paths are relative to the folder and use '/'.
 */
public class RAMFolderArtifact extends FolderArtifact {

	/**
	 * @param path for example "docs/readme.txt"
	 * @return the artifact at the path below this folder, or null
	 */
	public Artifact getChild(String path) {
		Artifact current = this;
		String[] segments = path.split("/"); //$NON-NLS-1$
		for (int i = 0; i < segments.length; i++) {
			// Leading, doubled or trailing slashes give empty segments, which are skipped. So
			// "/docs//a" finds the same artifact as "docs/a".
			if (segments[i].length() == 0) {
				continue;
			}
			// A file in the middle of the path means nothing is there.
			if (!(current instanceof FolderArtifact)) {
				return null;
			}
			Artifact next = null;
			Artifact[] children = ((FolderArtifact) current).getChildren();
			for (int j = 0; j < children.length; j++) {
				if (segments[i].equals(children[j].getName())) {
					next = children[j];
					break;
				}
			}
			if (next == null) {
				return null;
			}
			current = next;
		}
		// A path of only slashes, or "", returns this folder itself.
		return current;
	}

	/**
	 * Adds the artifact in the folder at path, making the folders on the way; an artifact of the
	 * same name there is replaced. The artifact's path becomes the folder path ("" or "a/b/").
	 * 
	 * @throws RAMRuntimeException if something on the path is not a folder
	 */
	public void addArtifact(String path, Artifact artifact) {
		RAMFolderArtifact folder = this;
		StringBuilder folderPath = new StringBuilder(getChildPath());
		// Backslashes count as separators too, so a path written with them works as well. A null
		// path adds to this folder.
		String[] segments = path == null ? new String[0] : path.replace('\\', '/').split("/"); //$NON-NLS-1$
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].length() == 0) {
				continue;
			}
			Artifact child = folder.getChild(segments[i]);
			if (child == null) {
				RAMFolderArtifact newFolder = new RAMFolderArtifact();
				newFolder.setName(segments[i]);
				// A folder made on the way gets its parent's child path, for example "a/" for a
				// folder made inside a.
				newFolder.setPath(folderPath.toString());
				folder.add(newFolder);
				child = newFolder;
			} else if (!(child instanceof RAMFolderArtifact)) {
				// The message names the full path up to the segment that is a file.
				throw new RAMRuntimeException("Not a folder: " + folderPath + segments[i], true); //$NON-NLS-1$
			}
			folder = (RAMFolderArtifact) child;
			folderPath.append(segments[i]).append('/');
		}
		artifact.setPath(folderPath.toString());
		// Replacement is by name: the old artifact is removed and the new one goes last.
		Artifact old = folder.getChild(artifact.getName());
		if (old != null) {
			folder.remove(old);
		}
		folder.add(artifact);
	}

	/**
	 * @return the path of this folder's children: "" for the root
	 */
	private String getChildPath() {
		if (getName() == null || getName().length() == 0) {
			return ""; //$NON-NLS-1$
		}
		// For a folder b with the path "a/" this gives "a/b/". A null path counts as "".
		return (getPath() == null ? "" : getPath()) + getName() + '/'; //$NON-NLS-1$
	}

	void add(Artifact artifact) {
		Artifact[] children = getChildren();
		// The children are held as an array, so each add copies it into one a slot longer.
		Artifact[] more = new Artifact[children.length + 1];
		System.arraycopy(children, 0, more, 0, children.length);
		more[children.length] = artifact;
		setChildren(more);
	}

	private void remove(Artifact artifact) {
		Artifact[] children = getChildren();
		// The artifact must be one of the children, compared by identity. addArtifact passes only
		// one that getChild found.
		Artifact[] fewer = new Artifact[children.length - 1];
		int j = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] != artifact) {
				fewer[j++] = children[i];
			}
		}
		setChildren(fewer);
	}
}
