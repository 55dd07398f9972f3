package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.LocalFileArtifact;
import com.ibm.ram.client.LocalFolderArtifact;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMFolderArtifact;
import com.ibm.ram.client.RAMURLArtifact;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One artifact. In an &lt;asset&gt; it adds a file or folder (file="...") or a URL (url="...",
 * named by name) in the folder path="..." of the asset. In &lt;download&gt; it names an artifact
 * of the asset guid="..." version="..." (the latest if no version) by path and name.
 */
public class Artifact extends RAMDataType {

	private String path;
	private String name;
	private File file;
	private String url;
	private String guid;
	private String version;
	private Reference reference;
	private RAMAsset asset;

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the folder path in the asset, "" or ending with '/'
	 */
	public String getPath() {
		// With no path attribute the artifact goes to the root of the asset.
		if (path == null) {
			return ""; //$NON-NLS-1$
		}
		// Backslashes become '/', all leading slashes are dropped and one trailing '/' is added,
		// so the result can be put straight in front of a name. For example "\docs\api" gives
		// "docs/api/", and "/" gives "".
		String p = path.replace('\\', '/');
		while (p.startsWith("/")) { //$NON-NLS-1$
			p = p.substring(1);
		}
		if (p.length() > 0 && !p.endsWith("/")) { //$NON-NLS-1$
			p += '/';
		}
		return p;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name attribute, else the file's name
	 */
	public String getName() {
		if (name == null && file != null) {
			return file.getName();
		}
		return name;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void add(Reference reference) {
		this.reference = reference;
	}

	/**
	 * @return the asset the artifact is in: the one set, else the one named by guid and version
	 */
	public RAMAsset getAsset() {
		// Looked up once and kept. "*" asks for the latest version. A failed lookup is logged and
		// leaves asset null, so the next call tries again.
		if (asset == null && guid != null) {
			try {
				asset = getSession().getAsset(new AssetIdentification(guid, version == null ? "*" : version)); //$NON-NLS-1$
			} catch (RAMRuntimeException e) {
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingAsset"), guid), e); //$NON-NLS-1$
			}
		}
		return asset;
	}

	public void setAsset(RAMAsset asset) {
		this.asset = asset;
	}

	/**
	 * @return the asset's artifact at the path and name, or null
	 */
	public Object getModel() {
		RAMAsset ramAsset = getAsset();
		if (ramAsset == null) {
			return null;
		}
		// The artifacts root is taken to be a folder, and the child is found by its full path in
		// the asset, for example "docs/readme.txt".
		return ((RAMFolderArtifact) ramAsset.getArtifactsRoot()).getChild(getPath() + getName());
	}

	/**
	 * Adds the file, folder or URL to the asset.
	 */
	public void commitModel() {
		com.ibm.ram.common.data.Artifact artifact;
		if (file != null) {
			// A file that does not exist is logged, and nothing is added for this element.
			if (!file.exists()) {
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.FileDoesNotExist"), file)); //$NON-NLS-1$
				return;
			}
			artifact = file.isDirectory() ? new LocalFolderArtifact(file) : new LocalFileArtifact(file);
			if (name != null) {
				artifact.setName(name);
			}
		} else if (url != null) {
			// A URL artifact with no name is named by the URL itself.
			artifact = new RAMURLArtifact(null, name == null ? url : name, url);
		} else {
			LoggingUtil.errorRequiredAttribute(this, "file, url"); //$NON-NLS-1$
			return;
		}
		// The artifact is handed over before reference.commitModel, which writes to it. The
		// reference is set before the artifact is added to the asset.
		if (reference != null) {
			reference.setArtifact(artifact);
			reference.commitModel();
		}
		// The artifact goes in the folder path of the asset, "" being the root.
		try {
			((RAMFolderArtifact) getAsset().getArtifactsRoot()).addArtifact(getPath(), artifact);
		} catch (RAMRuntimeException e) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ErrorAddingArtifact"), getPath() + artifact.getName()), e); //$NON-NLS-1$
		}
	}

	public List getChildren() {
		List children = new ArrayList();
		// Holds null when there is no nested reference. Reference is not a RAMDataType, so
		// setSession passes over it.
		children.add(reference);
		return children;
	}
}
