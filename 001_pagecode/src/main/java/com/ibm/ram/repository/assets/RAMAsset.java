package com.ibm.ram.repository.assets;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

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
			// The path is that of the folder holding the artifact, or "/" when the manifest holds
			// it at the top level.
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
		// The time is taken once here, so isChangedSinceRead can compare the record against it
		// later.
		this.readLastModified = asset.getLastModified();
	}

	public Asset_sdo getAssetSDO() {
		return asset;
	}

	public int getDbId() {
		return asset.getId();
	}

	/**
	 * @return null: the repository's assets follow no lifecycle workflow
	 */
	public String getWorkflowId() {
		return null;
	}

	/**
	 * @return null: the asset is in no state of a lifecycle workflow
	 */
	public String getJazzStateId() {
		return null;
	}

	/**
	 * @return true if the asset was changed since this object was made
	 */
	boolean isChangedSinceRead() {
		// Any change of the time, earlier or later, counts as a change.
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
		// Each call makes a new accessor over the stored manifest.
		return new ManifestAccessor(asset.getManifest());
	}

	/**
	 * A builder for a new asset gets a new GUID; one for a new version must be given a version of
	 * its own.
	 */
	public ManifestBuilder getManifestBuilder(int purpose) {
		// The builder works on a deep copy, so its changes leave the stored manifest as it is.
		Asset manifest = EcoreUtil.copy(asset.getManifest());
		if (purpose == 1) {
			// Only a new asset gets a new GUID; an update and a new version keep the asset's.
			manifest.setId(UniqueIDGenerator.getUniqueID());
		}
		// kept in the repository's resource set, against which categories and attributes resolve
		Resource resource = new XMIResourceImpl(URI.createURI("manifest/" + UniqueIDGenerator.getUniqueID())); //$NON-NLS-1$
		IRepositoryAccess.FACTORY.getInstance().getResourceSet().getResources().add(resource);
		// Adding the manifest to the resource makes the resource its container.
		resource.getContents().add(manifest);
		ManifestBuilder builder = new ManifestBuilder(manifest);
		// Only purpose 2 requires the manifest to be given a version of its own.
		builder.setNewVersionRequired(purpose == 2);
		return builder;
	}

	/**
	 * @return the type the manifest names (see {@link ManifestAccessor#ASSET_TYPE_GROUP}), or null if
	 *         it names none or the repository has no such type
	 */
	public AssetType getType() {
		String[] type = getManifestAccessor().getStandardDescriptorGroupValues(ManifestAccessor.ASSET_TYPE_GROUP);
		try {
			// Only the first type value is used; an empty array means the asset has no type.
			return type.length == 0 ? null : AssetTypeManager.getInstance().getAssetType(type[0]);
		} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
			return null;
		}
	}

	public String getTypeStr() {
		AssetType type = getType();
		// "" rather than null, as IAssetInformation promises.
		return type == null ? "" : type.getName(); //$NON-NLS-1$
	}

	public IArtifact getArtifact(String path, String name) {
		Artifact artifact = getManifestAccessor().getArtifact(path, name);
		// A folder is never handed out as an artifact.
		if (artifact == null || ManifestAccessor.isFolder(artifact)) {
			return null;
		}
		return new RAMArtifact(artifact);
	}

	public IArtifact[] getArtifacts() {
		List<IArtifact> artifacts = new ArrayList<IArtifact>();
		// A manifest with no solution gives an empty array.
		if (getManifestAccessor().getSolution() != null) {
			addArtifacts(getManifestAccessor().getSolution().getArtifact(), artifacts);
		}
		return artifacts.toArray(new IArtifact[artifacts.size()]);
	}

	/**
	 * Folders are walked into but never added, so only files, at any depth, end up in the list, in
	 * manifest order.
	 */
	private static void addArtifacts(List<Artifact> in, List<IArtifact> artifacts) {
		for (Artifact artifact : in) {
			if (ManifestAccessor.isFolder(artifact)) {
				addArtifacts(artifact.getArtifact(), artifacts);
			} else {
				artifacts.add(new RAMArtifact(artifact));
			}
		}
	}

	/**
	 * @return the community the manifest names (see {@link ManifestAccessor#COMMUNITY_GROUP}), or null
	 *         if it names none or the repository has no such community
	 */
	public ResourceGroup getGroup() {
		int id = getCommunityId();
		// -1 is the community id for none, so no lookup is made.
		if (id == -1) {
			return null;
		}
		try {
			return IRepositoryAccess.FACTORY.getInstance().getResourceGroup(id).getResourceGroups().get(0);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the number of the community the manifest names, or -1
	 */
	public int getCommunityId() {
		String[] community = getManifestAccessor().getStandardDescriptorGroupValues(ManifestAccessor.COMMUNITY_GROUP);
		// Only the first value is used; a value that is not a whole number makes Integer.parseInt
		// throw NumberFormatException.
		return community.length == 0 ? -1 : Integer.parseInt(community[0]);
	}

	/**
	 * @return the owner, who submitted the asset
	 */
	public IUserInformation[] getOwners() {
		IUserInformation owner = SecurityManager.getManager().getUserInfo(asset.getOwner());
		// An owner the security manager does not know gives an empty array, not null.
		return owner == null ? new IUserInformation[0] : new IUserInformation[] { owner };
	}

	public String getDescription() {
		return asset.getManifest().getDescription() == null ? null : asset.getManifest().getDescription().getValue();
	}

	public String getStateStr() {
		// The state's id picks the message: for state 3, the key is "asset_state_3".
		return CoreMessages.getString("asset_state_" + asset.getState().getId()); //$NON-NLS-1$
	}

	/**
	 * @return the standard style: every asset is submitted and updated in this repository
	 */
	public ManagementStyle getManagementStyle() {
		return ManagementStyle.STANDARD_LITERAL;
	}
}
