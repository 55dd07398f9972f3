package com.ibm.ram.common.emf.util;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.ArtifactDetails;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Adapter on an asset manifest that gives access to the file details of its artifacts. The
 * {@link ArtifactDetail}s are kept next to the manifest: as top-level objects (or inside an
 * {@link ArtifactDetails} object) of the manifest's resource or of another resource of its
 * resource set.
 */
public class ArtifactAdapter extends AdapterImpl {

	/**
	 * Returns the adapter of the asset, attaching a new one on first use.
	 */
	public static ArtifactAdapter getAdapter(Asset asset) {
		// Checks for an existing adapter first so repeated calls share one instead of stacking new
		// adapters on the asset.
		Iterator<Adapter> adapters = asset.eAdapters().iterator();
		while (adapters.hasNext()) {
			Adapter adapter = adapters.next();
			if (adapter instanceof ArtifactAdapter) {
				return (ArtifactAdapter) adapter;
			}
		}
		ArtifactAdapter adapter = new ArtifactAdapter();
		asset.eAdapters().add(adapter);
		return adapter;
	}

	public boolean isAdapterForType(Object type) {
		return type == ArtifactAdapter.class;
	}

	/**
	 * @return the name of the file that holds the artifact's content
	 */
	public String getFileName(Artifact artifact) {
		return artifact.getName();
	}

	/**
	 * @return the details of the artifact, or null if there are none (for example for a folder)
	 */
	public ArtifactDetail getArtifactDetail(Artifact artifact) {
		// Details are only found while the adapter is attached to an object inside a resource; a
		// detached asset always gets null.
		Resource manifest = getTarget() instanceof EObject ? ((EObject) getTarget()).eResource() : null;
		if (manifest == null) {
			return null;
		}
		// Without a resource set, only the manifest's own resource is searched.
		List<Resource> resources = manifest.getResourceSet() != null ? manifest.getResourceSet().getResources()
				: Collections.singletonList(manifest);
		// The first match wins, taking resources and then roots in list order; matching is by
		// identity, so a copy of the artifact is not found.
		for (int i = 0; i < resources.size(); i++) {
			Iterator<EObject> roots = resources.get(i).getContents().iterator();
			while (roots.hasNext()) {
				EObject root = roots.next();
				if (root instanceof ArtifactDetails) {
					Iterator<ArtifactDetail> details = ((ArtifactDetails) root).getArtifactDetails().iterator();
					while (details.hasNext()) {
						ArtifactDetail detail = details.next();
						if (detail.getArtifact() == artifact) {
							return detail;
						}
					}
				} else if (root instanceof ArtifactDetail && ((ArtifactDetail) root).getArtifact() == artifact) {
					return (ArtifactDetail) root;
				}
			}
		}
		return null;
	}
}
