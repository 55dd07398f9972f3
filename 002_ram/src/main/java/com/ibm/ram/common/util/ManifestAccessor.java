package com.ibm.ram.common.util;

import com.ibm.ram.common.emf.util.ArtifactAdapter;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.defaultprofile.Solution;

import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Read access to an asset manifest (the default profile {@link Asset}).
 */
public class ManifestAccessor {

	private static final String FOLDER_TYPE = "folder"; //$NON-NLS-1$
	private static final String URL_TYPE = "url"; //$NON-NLS-1$
	private static final String URL_CACHE_TYPE = "url_cache"; //$NON-NLS-1$

	protected Asset manifest;

	/**
	 * @param manifest the manifest to read
	 */
	public ManifestAccessor(Asset manifest) {
		this.manifest = manifest;
	}

	public Asset getManifest() {
		return manifest;
	}

	/**
	 * @return the resource set the manifest was loaded in, or null if it is in none
	 */
	public ResourceSet getManifestResourceSet() {
		Resource resource = manifest.eResource();
		return resource == null ? null : resource.getResourceSet();
	}

	/**
	 * @return the solution, or null if the manifest has none
	 */
	public Solution getSolution() {
		return manifest.getSolution();
	}

	public String getState() {
		return manifest.getState();
	}

	public List<RelatedAsset> getRelatedAssets() {
		return manifest.getRelatedAsset();
	}

	/**
	 * @return true if the manifest has no artifacts
	 */
	public boolean isArtifactsEmpty() {
		return getSolution() == null || getSolution().getArtifact().isEmpty();
	}

	/**
	 * Finds an artifact by its folder path and name.
	 * 
	 * @param path the folder path in the solution, segments separated by "/"; "/" or "" for the
	 *            top level
	 * @param name the artifact name
	 * @return the artifact, or null if there is none
	 */
	public Artifact getArtifact(String path, String name) {
		if (getSolution() == null) {
			return null;
		}
		List<Artifact> artifacts = getSolution().getArtifact();
		if (path != null) {
			String[] segments = path.split("/"); //$NON-NLS-1$
			for (int i = 0; i < segments.length; i++) {
				if (segments[i].length() == 0) {
					continue;
				}
				Artifact folder = find(artifacts, segments[i]);
				if (folder == null) {
					return null;
				}
				artifacts = folder.getArtifact();
			}
		}
		return find(artifacts, name);
	}

	private static Artifact find(List<Artifact> artifacts, String name) {
		for (int i = 0; i < artifacts.size(); i++) {
			Artifact artifact = artifacts.get(i);
			if (name != null && name.equals(artifact.getName())) {
				return artifact;
			}
		}
		return null;
	}

	/**
	 * @see #getArtifactLabel(Artifact)
	 */
	public String getLabel(Artifact artifact) {
		return getArtifactLabel(artifact);
	}

	/**
	 * @return the adapter giving the file details of the manifest's artifacts
	 */
	public ArtifactAdapter getArtifactAdapter() {
		return ArtifactAdapter.getAdapter(manifest);
	}

	/**
	 * @return the label given to the artifact, or null if it has none
	 */
	public static String getArtifactLabel(Artifact artifact) {
		return artifact.getLabel();
	}

	/**
	 * @return true if the artifact is a folder
	 */
	public static boolean isFolder(Artifact artifact) {
		return FOLDER_TYPE.equals(artifact.getType());
	}

	/**
	 * @return true if the artifact is a URL reference
	 */
	public static boolean isURLArtifact(Artifact artifact) {
		return URL_TYPE.equals(artifact.getType());
	}

	/**
	 * @return true if the artifact is a URL reference whose content is cached in the repository
	 */
	public static boolean isURLCacheArtifact(Artifact artifact) {
		return URL_CACHE_TYPE.equals(artifact.getType());
	}
}
