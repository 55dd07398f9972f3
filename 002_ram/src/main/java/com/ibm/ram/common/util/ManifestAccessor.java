package com.ibm.ram.common.util;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeRestricted;
import com.ibm.ram.common.emf.AttributeSetting;
import com.ibm.ram.common.emf.AttributeUnrestricted;
import com.ibm.ram.common.emf.util.ArtifactAdapter;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.defaultprofile.Solution;

import java.util.ArrayList;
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
	 * A custom attribute of the asset with its values. Its definition (name, URI, values chosen
	 * among settings or entered freely, one value or many) is the repository's {@link Attribute}.
	 * The settings of a restricted attribute are given as the nodes of a classification schema
	 * named by the attribute's URI, and its values are some of these nodes; the values of a free
	 * attribute are texts.
	 */
	public static class CustomAttribute {

		protected final Attribute definition;

		/** the settings of a restricted attribute as nodes; empty for a free attribute */
		private final NodeDescriptor[] validValues;

		protected final List<String> unrestrictedValues = new ArrayList<String>();

		protected NodeDescriptor[] restrictedValues = new NodeDescriptor[0];

		/**
		 * @param definition the attribute as the repository defines it; its values start empty
		 */
		public CustomAttribute(Attribute definition) {
			this.definition = definition;
			List<NodeDescriptor> nodes = new ArrayList<NodeDescriptor>();
			if (definition instanceof AttributeRestricted) {
				ClassificationSchema schema = DefaultprofileFactory.eINSTANCE.createClassificationSchema();
				schema.setName(definition.getUriString());
				for (AttributeSetting setting : ((AttributeRestricted) definition).getSettings()) {
					NodeDescriptor node = DefaultprofileFactory.eINSTANCE.createNodeDescriptor();
					node.setName(setting.getName());
					schema.getDescriptor().add(node);
					nodes.add(node);
				}
			}
			validValues = nodes.toArray(new NodeDescriptor[nodes.size()]);
		}

		public String getName() {
			return definition.getName();
		}

		public String getURIString() {
			return definition.getUriString();
		}

		/**
		 * @return true if the values are chosen among the attribute's settings
		 */
		public boolean isRestrictedValues() {
			return definition.isRestricted();
		}

		/**
		 * @return true if the attribute may have more than one value
		 */
		public boolean isManySelect() {
			if (definition instanceof AttributeRestricted) {
				return !((AttributeRestricted) definition).isSingleSetting();
			}
			return !((AttributeUnrestricted) definition).isSingleSetting();
		}

		/**
		 * @return the first value of a free attribute, or null if it has none
		 */
		public String getUnrestrictedAttributeValue() {
			return unrestrictedValues.isEmpty() ? null : unrestrictedValues.get(0);
		}

		/**
		 * @return the values of a free attribute; changes to the list change the values
		 */
		public List<String> getUnrestrictedAttributeValues() {
			return unrestrictedValues;
		}

		/**
		 * @return the values of a restricted attribute (some of
		 *         {@link #getRestrictedValidAttributeValues()})
		 */
		public NodeDescriptor[] getRestrictedAttributeValues() {
			return restrictedValues;
		}

		/**
		 * @return the settings of a restricted attribute, the same nodes on each call; none for a
		 *         free attribute
		 */
		public NodeDescriptor[] getRestrictedValidAttributeValues() {
			return validValues;
		}
	}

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

	/**
	 * @return the asset's GUID
	 */
	public String getId() {
		return manifest.getId();
	}

	public String getName() {
		return manifest.getName();
	}

	public String getVersion() {
		return manifest.getVersion();
	}

	/**
	 * @return the mime type of the artifact's content, or null for a folder, a URL reference or an
	 *         artifact whose type is unknown
	 */
	public String getFormat(Artifact artifact) {
		if (isFolder(artifact) || isURLArtifact(artifact) || isURLCacheArtifact(artifact)) {
			return null;
		}
		return artifact.getType();
	}
}
