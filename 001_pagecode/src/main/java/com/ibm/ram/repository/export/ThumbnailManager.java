package com.ibm.ram.repository.export;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.repository.assets.IAsset;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the thumbnails of an asset (its featured content): the asset's image artifacts, each shown
 * as a small image that links to the artifact.
 */
public class ThumbnailManager {

	/**
	 * A thumbnail: the image shown and the artifact it links to.
	 */
	public static class Thumbnail {

		private final String imagePath;
		private final String artifactPath;
		private final String artifactName;

		/**
		 * Package-private, so thumbnails are made only in this package; both callers give the same
		 * path as image and artifact.
		 */
		Thumbnail(String imagePath, String artifactPath, String artifactName) {
			this.imagePath = imagePath;
			this.artifactPath = artifactPath;
			this.artifactName = artifactName;
		}

		/**
		 * @return the path and name of the image in the asset, such as <code>/docs/a.png</code>
		 */
		public String getImagePath() {
			return imagePath;
		}

		/**
		 * @return the path and name of the artifact the thumbnail links to
		 */
		public String getArtifactPath() {
			return artifactPath;
		}

		public String getArtifactName() {
			return artifactName;
		}
	}

	private static final ThumbnailManager instance = new ThumbnailManager();

	private ThumbnailManager() {
	}

	public static ThumbnailManager getInstance() {
		return instance;
	}

	/**
	 * @return the thumbnails of the asset's image artifacts, in the order of the artifacts (a folder's
	 *         content before the next artifact)
	 */
	public List<Thumbnail> getThumbnails(IAsset asset) {
		List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
		ManifestAccessor accessor = asset.getManifestAccessor();
		// An asset without a solution has no artifacts and gives an empty list.
		if (accessor.getSolution() != null) {
			addThumbnails(accessor.getSolution().getArtifact(), thumbnails);
		}
		return thumbnails;
	}

	/**
	 * @return the thumbnail of the artifact, or null if it is no image artifact
	 */
	public Thumbnail getThumbnail(ManifestAccessor accessor, Artifact artifact) {
		// A null artifact or a folder gives null, like any artifact that is not an image.
		if (artifact == null || ManifestAccessor.isFolder(artifact) || !isImage(artifact)) {
			return null;
		}
		String path = artifact.computePathInSolution("/"); //$NON-NLS-1$
		return new Thumbnail(path, path, artifact.getName());
	}

	/**
	 * Depth first: a folder's content is added where the folder stands. For [a.png, docs/(b.png),
	 * c.png] this gives a.png, b.png, c.png.
	 */
	private static void addThumbnails(List<Artifact> artifacts, List<Thumbnail> thumbnails) {
		for (Artifact artifact : artifacts) {
			if (ManifestAccessor.isFolder(artifact)) {
				addThumbnails(artifact.getArtifact(), thumbnails);
			} else if (isImage(artifact)) {
				String path = artifact.computePathInSolution("/"); //$NON-NLS-1$
				thumbnails.add(new Thumbnail(path, path, artifact.getName()));
			}
		}
	}

	/**
	 * @return true for a file artifact whose name is that of an image (such as <code>.png</code>)
	 */
	private static boolean isImage(Artifact artifact) {
		// Links and cached links are never thumbnails, whatever their names end with.
		if (ManifestAccessor.isURLArtifact(artifact) || ManifestAccessor.isURLCacheArtifact(artifact)) {
			return false;
		}
		// Goes by the name alone: "a.png" gives "image/png", while an unknown ending gives null
		// and no thumbnail.
		String type = URLConnection.guessContentTypeFromName(artifact.getName());
		return type != null && type.startsWith("image/"); //$NON-NLS-1$
	}
}
