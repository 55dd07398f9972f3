package com.ibm.ram.repository.assets;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.State;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An asset version stored in the repository.
 */
public class RAMAsset extends AbstractSearchAsset implements IInternalAsset {

	/**
	 * An artifact of the asset.
	 */
	private static class RAMArtifact implements IArtifact {
		private final String path;
		private final String name;

		RAMArtifact(Artifact artifact) {
			this.path = artifact.eContainer() instanceof Artifact ? ((Artifact) artifact.eContainer())
					.computePathInSolution("/") : "/"; //$NON-NLS-1$ //$NON-NLS-2$
			this.name = artifact.getName();
		}

		public String getPath() {
			return path;
		}

		public String getName() {
			return name;
		}
	}

	private final Asset_sdo asset;

	/**
	 * When the asset had last been changed as this object was made.
	 */
	private final long readLastModified;

	public RAMAsset(Asset_sdo asset) {
		this.asset = asset;
		this.readLastModified = asset.getLastModified();
	}

	public Asset_sdo getAssetSDO() {
		return asset;
	}

	/**
	 * @return true if the asset was changed since this object was made
	 */
	boolean isChangedSinceRead() {
		return asset.getLastModified() != readLastModified;
	}

	public String getId() {
		return asset.getManifest().getId();
	}

	public String getVersion() {
		return asset.getManifest().getVersion();
	}

	public String getName() {
		return asset.getManifest().getName();
	}

	/**
	 * @return false: the repository keeps no pending submissions
	 */
	public boolean isSubmissionAsset() {
		return false;
	}

	public State getState() {
		return asset.getState();
	}

	public int getStateId() {
		return asset.getState().getId();
	}

	public ManifestAccessor getManifestAccessor() {
		return new ManifestAccessor(asset.getManifest());
	}

	/**
	 * A builder for a new asset gets a new GUID; one for a new version must be given a version of
	 * its own.
	 */
	public ManifestBuilder getManifestBuilder(int purpose) {
		Asset manifest = EcoreUtil.copy(asset.getManifest());
		if (purpose == 1) {
			manifest.setId(UniqueIDGenerator.getUniqueID());
		}
		ManifestBuilder builder = new ManifestBuilder(manifest);
		builder.setNewVersionRequired(purpose == 2);
		return builder;
	}

	public IArtifact getArtifact(String path, String name) {
		Artifact artifact = getManifestAccessor().getArtifact(path, name);
		if (artifact == null || ManifestAccessor.isFolder(artifact)) {
			return null;
		}
		return new RAMArtifact(artifact);
	}
}
