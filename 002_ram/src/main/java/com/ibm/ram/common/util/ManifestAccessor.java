package com.ibm.ram.common.util;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeRestricted;
import com.ibm.ram.common.emf.AttributeSetting;
import com.ibm.ram.common.emf.AttributeUnrestricted;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.util.ArtifactAdapter;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.defaultprofile.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Read access to an asset manifest (the default profile {@link Asset}).
 */
public class ManifestAccessor {

	private static final String FOLDER_TYPE = "folder"; //$NON-NLS-1$
	private static final String URL_TYPE = "url"; //$NON-NLS-1$
	private static final String URL_CACHE_TYPE = "url_cache"; //$NON-NLS-1$

	/**
	 * The descriptor groups the repository keeps in a manifest's classification for itself, each
	 * with its values as free-form values: the asset's community (id and name), its asset type (URI)
	 * and its creation and usage times (time and time scale). The other groups are the asset's
	 * categories (one schema each) and its custom attributes (named by the attribute's URI).
	 */
	public static final String COMMUNITY_GROUP = "com.ibm.ram.community"; //$NON-NLS-1$
	public static final String ASSET_TYPE_GROUP = "com.ibm.ram.assetType"; //$NON-NLS-1$
	public static final String CREATION_TIME_GROUP = "com.ibm.ram.creationTime"; //$NON-NLS-1$
	public static final String USAGE_TIME_GROUP = "com.ibm.ram.usageTime"; //$NON-NLS-1$

	/**
	 * isStandardDescriptorGroup reads only this list, so a new standard group must be added here
	 * as well.
	 */
	private static final List<String> STANDARD_GROUPS = Arrays.asList(new String[] { COMMUNITY_GROUP,
			ASSET_TYPE_GROUP, CREATION_TIME_GROUP, USAGE_TIME_GROUP });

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
			// Each instance makes its own schema and nodes, so restricted values are only
			// meaningful against this instance's getRestrictedValidAttributeValues().
			List<NodeDescriptor> nodes = new ArrayList<NodeDescriptor>();
			if (definition instanceof AttributeRestricted) {
				// The schema only holds the nodes; it is put in no resource.
				ClassificationSchema schema = DefaultprofileFactory.eINSTANCE.createClassificationSchema();
				schema.setName(definition.getUriString());
				for (AttributeSetting setting : ((AttributeRestricted) definition).getSettings()) {
					NodeDescriptor node = DefaultprofileFactory.eINSTANCE.createNodeDescriptor();
					node.setName(setting.getName());
					schema.getDescriptor().add(node);
					nodes.add(node);
				}
			}
			// A free attribute ends up with an empty array, never null.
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
			// A definition that is not an AttributeRestricted must be an AttributeUnrestricted, or
			// this cast throws ClassCastException.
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

		public String getDescription() {
			return definition.getDescription();
		}

		/**
		 * @return false: no asset type of this repository requires an attribute
		 */
		public boolean isRequired() {
			return false;
		}

		/**
		 * @return true: every attribute here is one the repository defines
		 */
		public boolean isResolved() {
			return true;
		}

		/**
		 * @return false: the repository defines every attribute here (none is named by the asset alone)
		 */
		public boolean isSelfDefined() {
			return false;
		}

		/**
		 * @return true if the attribute has a value
		 */
		public boolean isAttributeSet() {
			return isRestrictedValues() ? restrictedValues.length > 0 : !unrestrictedValues.isEmpty();
		}

		/**
		 * Sets the values from the manifest's: texts for a free attribute, setting names for a
		 * restricted one (names that are no setting are dropped).
		 */
		void readValues(DescriptorGroup group) {
			List<NodeDescriptor> nodes = new ArrayList<NodeDescriptor>();
			// Both kinds of values are replaced, not merged. For a free attribute validValues is
			// empty, so the inner loop never runs.
			unrestrictedValues.clear();
			for (Description value : group.getFreeFormValue()) {
				if (!isRestrictedValues()) {
					unrestrictedValues.add(value.getValue());
				}
				// Settings are matched by name. A value that names no setting adds nothing. A
				// value repeated in the manifest adds its node once per repetition.
				for (int i = 0; i < validValues.length; i++) {
					if (validValues[i].getName().equals(value.getValue())) {
						nodes.add(validValues[i]);
					}
				}
			}
			restrictedValues = nodes.toArray(new NodeDescriptor[nodes.size()]);
		}

		/**
		 * @return the values as the manifest keeps them (see {@link #readValues(DescriptorGroup)})
		 */
		List<String> getValuesToWrite() {
			// The live list is returned, not a copy.
			if (!isRestrictedValues()) {
				return unrestrictedValues;
			}
			// Restricted values are written by node name; for example, nodes "High" and "Low" give
			// ["High", "Low"].
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < restrictedValues.length; i++) {
				names.add(restrictedValues[i].getName());
			}
			return names;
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
		// The solution is looked up twice, and a manifest without a solution counts as empty.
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
		// A null path means the top level.
		if (path != null) {
			// Empty segments are skipped, so "/a//b/" finds the same folder as "a/b".
			String[] segments = path.split("/"); //$NON-NLS-1$
			for (int i = 0; i < segments.length; i++) {
				if (segments[i].length() == 0) {
					continue;
				}
				// Any artifact with the segment's name is taken, whether or not it is a folder,
				// and the first match wins.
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
			// A null name never matches, and artifacts without a name are passed over.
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
	 * @return true if the artifact is the file that caches the content of a URL artifact
	 */
	public static boolean isFileCacheArtifact(Artifact artifact) {
		// Only artifacts whose type is none of the three reference types are passed to
		// ArtifactCacheUtil.
		return !isFolder(artifact) && !isURLArtifact(artifact) && !isURLCacheArtifact(artifact)
				&& ArtifactCacheUtil.isCacheFile(artifact);
	}

	/**
	 * @return true if the repository keeps the descriptor group for itself (see
	 *         {@link #COMMUNITY_GROUP}); such a group is neither a category nor an attribute
	 */
	public static boolean isStandardDescriptorGroup(String name) {
		return STANDARD_GROUPS.contains(name);
	}

	/**
	 * @return the descriptor group of the manifest's classification with the name, or null
	 */
	protected DescriptorGroup getDescriptorGroup(String name) {
		// name must not be null, or equals throws NullPointerException.
		if (manifest.getClassification() != null) {
			for (DescriptorGroup group : manifest.getClassification().getDescriptorGroup()) {
				if (name.equals(group.getName())) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * @param name a standard descriptor group (see {@link #COMMUNITY_GROUP})
	 * @return its values, none if the manifest has no such group
	 */
	public String[] getStandardDescriptorGroupValues(String name) {
		DescriptorGroup group = getDescriptorGroup(name);
		List<String> values = new ArrayList<String>();
		if (group != null) {
			for (Description value : group.getFreeFormValue()) {
				values.add(value.getValue());
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Reads the custom attributes of the manifest: those the repository defines (the
	 * {@link Attribute}s held in the manifest's resource set), with the values the manifest has,
	 * and those the asset defines for itself (see {@link #getSelfDefinedCustomAttribute(String)}).
	 * 
	 * @param all true to add every attribute defined, also those without values
	 * @param uris the URIs of attributes to add without values, or null
	 * @return the attributes by URI (one the asset defines by its name)
	 */
	public Map<String, CustomAttribute> initializeCustomAttributes(boolean all, List<?> uris) {
		// Insertion order is kept: the repository's attributes come first, in resource order,
		// followed by those the asset defines for itself.
		Map<String, CustomAttribute> attributes = new LinkedHashMap<String, CustomAttribute>();
		ResourceSet resourceSet = getManifestResourceSet();
		if (resourceSet != null) {
			for (Resource resource : resourceSet.getResources()) {
				for (EObject object : resource.getContents()) {
					if (object instanceof Attribute) {
						String uri = ((Attribute) object).getUriString();
						DescriptorGroup group = getDescriptorGroup(uri);
						// The first definition found for a URI wins, and later ones with the same
						// URI are skipped. A group with values always brings its attribute in,
						// even when all is false.
						if (!attributes.containsKey(uri) && (all || group != null || (uris != null && uris.contains(uri)))) {
							CustomAttribute attribute = new CustomAttribute((Attribute) object);
							if (group != null) {
								attribute.readValues(group);
							}
							attributes.put(uri, attribute);
						}
					}
				}
			}
		}
		// Groups not taken above and not bound to a schema become the asset's own attributes.
		// Groups with a schema are categories; standard groups are refused by
		// getSelfDefinedCustomAttribute.
		if (manifest.getClassification() != null) {
			for (DescriptorGroup group : manifest.getClassification().getDescriptorGroup()) {
				String name = group.getName();
				if (name != null && !attributes.containsKey(name) && group.getClassificationSchema().isEmpty()) {
					CustomAttribute attribute = getSelfDefinedCustomAttribute(name);
					if (attribute != null) {
						attributes.put(name, attribute);
					}
				}
			}
		}
		return attributes;
	}

	/**
	 * An attribute the asset defines for itself rather than the repository (e.g. its gadgets, as
	 * JSON): its value is the one free-form value of the descriptor group of its name.
	 * 
	 * @return the attribute, or null if the manifest has no value for it
	 */
	public CustomAttribute getSelfDefinedCustomAttribute(String name) {
		DescriptorGroup group = getDescriptorGroup(name);
		// Standard groups and groups without values give no attribute.
		if (group == null || isStandardDescriptorGroup(name) || group.getFreeFormValue().isEmpty()) {
			return null;
		}
		// The definition is made here rather than found in a resource set. Only isSelfDefined
		// differs from a repository attribute.
		CustomAttribute attribute = new CustomAttribute(EMFFactory.eINSTANCE.createAttributeUnrestricted(name, null)) {
			public boolean isSelfDefined() {
				return true;
			}
		};
		// Every free-form value is read; getUnrestrictedAttributeValue gives the first.
		attribute.readValues(group);
		return attribute;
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
		// For any other artifact the type is returned as it is, which may be null.
		if (isFolder(artifact) || isURLArtifact(artifact) || isURLCacheArtifact(artifact)) {
			return null;
		}
		return artifact.getType();
	}
}
