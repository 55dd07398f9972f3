package com.ibm.ram.repository.web.publish;

import com.ibm.ram.repository.assets.IArtifact;

import java.util.ArrayList;
import java.util.List;

/**
 * The step of the publish wizard that chooses the asset's artifacts to publish. The artifacts with
 * an extension the registry takes (see {@link PublishUtility#hasInterestedExtension(String)}) are
 * chosen at first.
 */
public class PublishAssetFile {

	/**
	 * An artifact of the asset, and whether it is published.
	 */
	public static class ArtifactEntry {
		private final IArtifact artifact;
		private boolean selected;

		ArtifactEntry(IArtifact artifact, boolean selected) {
			this.artifact = artifact;
			this.selected = selected;
		}

		public String getPath() {
			return artifact.getPath();
		}

		public String getName() {
			return artifact.getName();
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	private final PublishAssetHandler handler;

	private List<ArtifactEntry> artifacts;

	public PublishAssetFile(PublishAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return the asset's artifacts that can be published
	 */
	public List<ArtifactEntry> getArtifacts() {
		// Built once and kept, so the user's choices last across requests until
		// resetArtifactAttributes().
		if (artifacts == null) {
			artifacts = new ArrayList<ArtifactEntry>();
			IArtifact[] all = handler.getAsset().getArtifacts();
			for (int i = 0; i < all.length; i++) {
				// Artifacts that cannot be published are left out, not listed unchosen.
				if (PublishUtility.canPublish(all[i], null)) {
					// Chosen at first only if the registry takes the artifact's extension.
					artifacts.add(new ArtifactEntry(all[i], PublishUtility.hasInterestedExtension(all[i].getName())));
				}
			}
		}
		return artifacts;
	}

	public IArtifact[] getSelectedArtifacts() {
		List<IArtifact> selected = new ArrayList<IArtifact>();
		for (ArtifactEntry entry : getArtifacts()) {
			if (entry.isSelected()) {
				// Keeps the order of the asset's artifacts.
				selected.add(entry.artifact);
			}
		}
		// An empty array when nothing is chosen; publishing may still go on.
		return selected.toArray(new IArtifact[selected.size()]);
	}

	/**
	 * @return true: the asset may be published without artifacts
	 */
	public boolean isCompleted() {
		return true;
	}

	/**
	 * Forgets the artifacts and which are chosen.
	 */
	public void resetArtifactAttributes() {
		// The next getArtifacts() rebuilds the list with the first choices.
		artifacts = null;
	}
}
