package com.ibm.ram.common.util;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.ArtifactDetails;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.util.AttributeConstants.Type;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.Reference;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.io.zip.ZipEntry;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Write access to an asset manifest.
 */
public class ManifestBuilder extends ManifestAccessor {

	/**
	 * A custom attribute of the asset whose values are being changed.
	 */
	public static class CustomAttributeUpdate extends ManifestAccessor.CustomAttribute {

		/**
		 * @param definition the attribute as the repository defines it; its values start empty
		 */
		public CustomAttributeUpdate(Attribute definition) {
			super(definition);
		}

		/**
		 * The values of an XML attribute are read from the asset's artifacts, so no user edits
		 * them; the values of the other attributes may be edited by any user who may update the
		 * asset.
		 * 
		 * @param uid the user who would edit the values
		 * @return true if the user may edit the values
		 */
		public boolean isEditable(String uid) {
			// uid is not consulted; the result depends only on the attribute type.
			return definition.getAttributeType() != Type.xml;
		}

		/**
		 * Replaces the values of a free attribute by one value.
		 * 
		 * @param value the value, or null to leave the attribute without a value
		 */
		public void setUnrestrictedAttributeValue(String value) {
			// All earlier values are dropped, even on a many-select attribute.
			unrestrictedValues.clear();
			if (value != null) {
				unrestrictedValues.add(value);
			}
		}

		/**
		 * @param values the values of a restricted attribute, chosen among
		 *            {@link #getRestrictedValidAttributeValues()}
		 */
		public void setRestrictedAttributeValues(NodeDescriptor[] values) {
			// The array is kept as given, not copied. Pass an empty array rather than null to
			// clear the values, because isAttributeSet and getValuesToWrite read its length.
			restrictedValues = values;
		}
	}

	/**
	 * The categories of a manifest from one classification schema.
	 */
	public static class ClassificationUpdate {

		private final ClassificationSchema schema;

		/**
		 * Keeps nodes in the order they were added, without duplicates.
		 */
		private final Set<NodeDescriptor> nodeDescriptors = new LinkedHashSet<NodeDescriptor>();

		ClassificationUpdate(ClassificationSchema schema) {
			this.schema = schema;
		}

		public ClassificationSchema getSchema() {
			return schema;
		}

		/**
		 * @return the categories (nodes of the schema) the asset is classified with
		 */
		public Set<NodeDescriptor> getNodeDescriptors() {
			return nodeDescriptors;
		}
	}

	/**
	 * @param manifest the manifest to change
	 */
	public ManifestBuilder(Asset manifest) {
		super(manifest);
	}

	/**
	 * @param manifest the manifest to change
	 * @param validationManager the manager that validates it, or null for none yet
	 * @param community the community to give the asset, or null to leave it as it is
	 */
	public ManifestBuilder(Asset manifest, ValidationManager validationManager, CommunityInformation community) {
		this(manifest);
		if (validationManager != null) {
			setValidationManager(validationManager);
		}
		if (community != null) {
			setCommunity(community);
		}
	}

	/**
	 * @return a new manifest with nothing in it
	 */
	public static Asset createEmptyManifest() {
		return DefaultprofileFactory.eINSTANCE.createAsset();
	}

	/**
	 * Makes a builder on a new, empty manifest, kept in a new resource of the resource set so that
	 * its categories and attributes resolve against the repository's.
	 * 
	 * @param resourceSet the repository's resource set
	 * @param newId true to give the manifest a new GUID
	 * @param community the community of the asset, or null
	 */
	public ManifestBuilder(ResourceSet resourceSet, boolean newId, CommunityInformation community) {
		this(DefaultprofileFactory.eINSTANCE.createAsset());
		// A unique URI per manifest lets several new manifests share one resource set.
		Resource resource = new XMIResourceImpl(URI.createURI("manifest/" + UniqueIDGenerator.getUniqueID())); //$NON-NLS-1$
		resourceSet.getResources().add(resource);
		// Once the manifest is in a resource of the set, getManifestResourceSet finds the
		// repository's attribute definitions.
		resource.getContents().add(manifest);
		if (newId) {
			manifest.setId(UniqueIDGenerator.getUniqueID());
		}
		// With a null community there is no group to remove on a new manifest, so nothing changes.
		setCommunity(community);
	}

	/**
	 * The version the manifest had when the builder was made.
	 */
	private final String originalVersion = manifest == null ? null : manifest.getVersion();

	private boolean newVersionRequired;

	private ValidationManager validationManager;

	/** the custom attributes being changed, by URI; null until they are read from the manifest */
	private Map<String, CustomAttributeUpdate> customAttributeUpdates;

	/** the categories being changed, by schema URI; null until they are read from the manifest */
	private Map<URI, ClassificationUpdate> classificationUpdates;

	/**
	 * The manifest, with the values of the custom attributes being changed written into it.
	 */
	public Asset getManifest() {
		// Every call writes the values back into the manifest. Attributes never read into
		// customAttributeUpdates are left untouched.
		if (customAttributeUpdates != null) {
			for (CustomAttributeUpdate update : customAttributeUpdates.values()) {
				// An attribute left without values has its group removed from the manifest.
				setDescriptorGroupValues(update.getURIString(), update.getValuesToWrite());
			}
		}
		return manifest;
	}

	/**
	 * Sets the free-form values of a descriptor group of the classification, made if needed; a
	 * group left without values is removed.
	 */
	private void setDescriptorGroupValues(String name, List<String> values) {
		DescriptorGroup group = getDescriptorGroup(name);
		// Null and empty lists both remove the group. An emptied classification is kept.
		if (values == null || values.isEmpty()) {
			if (group != null) {
				// A group was found, so the classification exists.
				manifest.getClassification().getDescriptorGroup().remove(group);
			}
			return;
		}
		if (group == null) {
			group = newDescriptorGroup(name);
		}
		// Existing values are replaced, not merged.
		group.getFreeFormValue().clear();
		for (String value : values) {
			Description description = DefaultprofileFactory.eINSTANCE.createDescription();
			description.setValue(value);
			group.getFreeFormValue().add(description);
		}
	}

	private DescriptorGroup newDescriptorGroup(String name) {
		// The classification is made when the first group is added.
		if (manifest.getClassification() == null) {
			manifest.setClassification(DefaultprofileFactory.eINSTANCE.createClassification());
		}
		DescriptorGroup group = DefaultprofileFactory.eINSTANCE.createDescriptorGroup();
		group.setName(name);
		manifest.getClassification().getDescriptorGroup().add(group);
		return group;
	}

	public String getShortDescription() {
		return manifest.getShortDescription();
	}

	public void setShortDescription(String shortDescription) {
		manifest.setShortDescription(shortDescription);
	}

	/**
	 * @return the text of the manifest's description, or null
	 */
	public String getDescription() {
		return manifest.getDescription() == null ? null : manifest.getDescription().getValue();
	}

	public void setDescription(String description) {
		// A null description removes the description element.
		if (description == null) {
			manifest.setDescription(null);
		} else {
			Description value = DefaultprofileFactory.eINSTANCE.createDescription();
			value.setValue(description);
			manifest.setDescription(value);
		}
	}

	/**
	 * @return the time it took to make the asset: the time and its scale ("person days" ...), or
	 *         null if it is not set
	 */
	public String[] getCreationTime() {
		return getTime(CREATION_TIME_GROUP);
	}

	public void setCreationTime(String[] time) {
		setDescriptorGroupValues(CREATION_TIME_GROUP, time == null ? null : Arrays.asList(time));
	}

	/**
	 * @return the time it takes to use the asset, as {@link #getCreationTime()}
	 */
	public String[] getUsageTime() {
		return getTime(USAGE_TIME_GROUP);
	}

	public void setUsageTime(String[] time) {
		setDescriptorGroupValues(USAGE_TIME_GROUP, time == null ? null : Arrays.asList(time));
	}

	private String[] getTime(String group) {
		String[] values = getStandardDescriptorGroupValues(group);
		// The value must be exactly a time and a scale, such as ["5", "person days"]; any other
		// count gives null.
		return values.length == 2 ? values : null;
	}

	/**
	 * @return the key of the text of a time scale ("person days" ...) in the core messages
	 */
	public static String getNLSKey(String timeScale) {
		// For example, "person days" gives "metric.person_days". A null timeScale throws
		// NullPointerException.
		return "metric." + timeScale.replace(' ', '_'); //$NON-NLS-1$
	}

	/**
	 * @return the URI of the asset's type, or "" if it has none
	 */
	public String getAssetTypeLocalized() {
		String[] values = getStandardDescriptorGroupValues(ASSET_TYPE_GROUP);
		return values.length > 0 ? values[0] : ""; //$NON-NLS-1$
	}

	/**
	 * @param typeURI the URI of the asset's type, or null for none
	 */
	public void setAssetTypeLocalized(String typeURI) {
		setDescriptorGroupValues(ASSET_TYPE_GROUP, typeURI == null ? null : Arrays.asList(new String[] { typeURI }));
	}

	/**
	 * @param community the asset's community, or null for none
	 */
	public void setCommunity(CommunityInformation community) {
		// The id is stored first and the name second; readers of this group rely on that order.
		setDescriptorGroupValues(COMMUNITY_GROUP, community == null ? null : Arrays.asList(new String[] {
				String.valueOf(community.getId()), community.getName() }));
	}

	// --- custom attributes

	/**
	 * @return the custom attributes being changed, by URI (see
	 *         {@link #initializeCustomAttributes(boolean, Collection, boolean)})
	 */
	public Map<String, CustomAttributeUpdate> getCustomAttributeUpdates() {
		if (customAttributeUpdates == null) {
			// Read lazily, with only the attributes the manifest has values for.
			initializeCustomAttributes(false, null, false);
		}
		return customAttributeUpdates;
	}

	/**
	 * @return the custom attributes being changed, by URI: the same as
	 *         {@link #getCustomAttributeUpdates()}
	 */
	public Map<String, CustomAttributeUpdate> getCustomAttributes() {
		return getCustomAttributeUpdates();
	}

	/**
	 * Reads the custom attributes the manifest has values for, and adds others without values.
	 * The definitions are the {@link Attribute}s held in the manifest's resource set; an attribute
	 * with no definition there is left out.
	 * 
	 * @param all true to add every attribute defined
	 * @param uris the URIs of attributes to add, or null
	 * @param reread true to read the values from the manifest again, dropping changes not yet
	 *            written
	 * @return the attributes by URI
	 */
	public Map<String, CustomAttributeUpdate> initializeCustomAttributes(boolean all, Collection<?> uris, boolean reread) {
		// Without reread, the map and its changes are kept and only missing attributes are added.
		// With reread, values not yet written by getManifest() are lost.
		if (customAttributeUpdates == null || reread) {
			customAttributeUpdates = new LinkedHashMap<String, CustomAttributeUpdate>();
		}
		ResourceSet resourceSet = getManifestResourceSet();
		// Without a resource set no definition can be found, so the map gets no new entries.
		if (resourceSet == null) {
			return customAttributeUpdates;
		}
		for (Resource resource : resourceSet.getResources()) {
			for (EObject object : resource.getContents()) {
				if (object instanceof Attribute) {
					Attribute definition = (Attribute) object;
					String uri = definition.getUriString();
					DescriptorGroup group = getDescriptorGroup(uri);
					// The first definition found for a URI wins.
					if (!customAttributeUpdates.containsKey(uri)
							&& (all || group != null || (uris != null && uris.contains(uri)))) {
						CustomAttributeUpdate update = new CustomAttributeUpdate(definition);
						if (group != null) {
							update.readValues(group);
						}
						customAttributeUpdates.put(uri, update);
					}
				}
			}
		}
		return customAttributeUpdates;
	}

	/**
	 * Sets the value of an attribute the asset defines for itself (see
	 * {@link #getSelfDefinedCustomAttribute(String)}).
	 * 
	 * @param value the value, or null to remove the attribute
	 */
	public void addSelfDefinedCustomAttribute(String name, String value) {
		// This is written straight into the manifest. If the name is also the URI of an attribute
		// in getCustomAttributeUpdates(), the next getManifest() overwrites it.
		setDescriptorGroupValues(name, value == null ? null : Arrays.asList(new String[] { value }));
	}

	// --- categories

	/**
	 * @return the categories being changed, by the URI of their schema (see
	 *         {@link #initializeClassifications(boolean, Collection, boolean)})
	 */
	public Map<URI, ClassificationUpdate> getClassificationUpdates() {
		if (classificationUpdates == null) {
			initializeClassifications(false, null, false);
		}
		return classificationUpdates;
	}

	/**
	 * Reads the manifest's categories: each descriptor group of one schema that is not a
	 * standard group.
	 * 
	 * @param all not used: every category of the manifest is read
	 * @param uris not used
	 * @param reread true to read them again even if they were read
	 * @return the categories by schema URI
	 */
	public Map<URI, ClassificationUpdate> initializeClassifications(boolean all, Collection<?> uris, boolean reread) {
		// Without reread, changes made through the updates are kept.
		if (classificationUpdates != null && !reread) {
			return classificationUpdates;
		}
		classificationUpdates = new LinkedHashMap<URI, ClassificationUpdate>();
		if (manifest.getClassification() != null) {
			for (DescriptorGroup group : manifest.getClassification().getDescriptorGroup()) {
				// Only groups bound to exactly one schema are categories. Groups with no schema
				// are attributes, and those with several are skipped.
				if (group.getName() != null && !isStandardDescriptorGroup(group.getName())
						&& group.getClassificationSchema().size() == 1) {
					ClassificationSchema schema = group.getClassificationSchema().get(0);
					ClassificationUpdate update = new ClassificationUpdate(schema);
					update.getNodeDescriptors().addAll(group.getNodeDescriptor());
					// The key is the URI of the schema's resource without fragment. A second group
					// for the same schema replaces the first.
					classificationUpdates.put(EcoreUtil.getURI(schema).trimFragment(), update);
				}
			}
		}
		return classificationUpdates;
	}

	/**
	 * Classifies the asset with a category (a node of a classification schema).
	 */
	public void addNodeDescriptorToManifest(NodeDescriptor node) {
		// The node's root container must be a ClassificationSchema, or this cast throws
		// ClassCastException.
		ClassificationSchema schema = (ClassificationSchema) EcoreUtil.getRootContainer(node);
		URI uri = EcoreUtil.getURI(schema).trimFragment();
		DescriptorGroup group = null;
		if (manifest.getClassification() != null) {
			for (DescriptorGroup candidate : manifest.getClassification().getDescriptorGroup()) {
				// There is no break, so the last group bound to the schema wins.
				if (candidate.getClassificationSchema().contains(schema)) {
					group = candidate;
				}
			}
		}
		if (group == null) {
			// A new group is named after the schema and bound to it.
			group = newDescriptorGroup(schema.getName());
			group.getClassificationSchema().add(schema);
		}
		if (!group.getNodeDescriptor().contains(node)) {
			group.getNodeDescriptor().add(node);
		}
		// The manifest is changed first, so a lazy first read here already finds the node. The set
		// then ignores the second add.
		ClassificationUpdate update = getClassificationUpdates().get(uri);
		if (update == null) {
			update = new ClassificationUpdate(schema);
			// classificationUpdates is not null here, because getClassificationUpdates() has just
			// filled it.
			classificationUpdates.put(uri, update);
		}
		update.getNodeDescriptors().add(node);
	}

	/**
	 * Takes a category (a node of a classification schema) from the asset; a schema left without
	 * categories goes too.
	 */
	public void removeNodeDescriptorFromManifest(NodeDescriptor node) {
		if (manifest.getClassification() != null) {
			for (Iterator<DescriptorGroup> i = manifest.getClassification().getDescriptorGroup().iterator(); i.hasNext();) {
				DescriptorGroup group = i.next();
				// The node is removed from every group holding it. Only a group it actually left
				// empty is removed, and its schema binding goes with it.
				if (group.getNodeDescriptor().remove(node) && group.getNodeDescriptor().isEmpty()) {
					i.remove();
				}
			}
		}
		// The updates are kept in step with the manifest in the same way.
		for (Iterator<ClassificationUpdate> i = getClassificationUpdates().values().iterator(); i.hasNext();) {
			ClassificationUpdate update = i.next();
			if (update.getNodeDescriptors().remove(node) && update.getNodeDescriptors().isEmpty()) {
				i.remove();
			}
		}
	}

	// --- related assets

	/**
	 * @return the new related asset
	 */
	public RelatedAsset addRelatedAsset(String name, String assetId, String version, String relationshipType) {
		RelatedAsset related = DefaultprofileFactory.eINSTANCE.createRelatedAsset();
		related.setName(name);
		related.setAssetId(assetId);
		related.setAssetVersion(version);
		related.setRelationshipType(relationshipType);
		manifest.getRelatedAsset().add(related);
		return related;
	}

	public void removeRelatedAsset(RelatedAsset related) {
		manifest.getRelatedAsset().remove(related);
	}

	public void setName(String name) {
		manifest.setName(name);
	}

	public void setVersion(String version) {
		manifest.setVersion(version);
	}

	/**
	 * Sets the date of the manifest, kept in the XML Schema dateTime form.
	 */
	public void setDate(Date date) {
		// The JVM's default time zone is used, and the stored text carries milliseconds and the
		// zone offset. A null date throws NullPointerException.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		try {
			manifest.setDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat());
		} catch (DatatypeConfigurationException e) {
			// A missing JAXP DatatypeFactory cannot be handled here, so it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the version the manifest had when the builder was made
	 */
	public String getOriginalVersion() {
		// Set by a field initializer that runs right after super(manifest), before any setVersion
		// call. It is null for a builder made on a new manifest.
		return originalVersion;
	}

	/**
	 * @return true if the manifest is for a new version of an asset, so its version must differ from
	 *         {@link #getOriginalVersion()}
	 */
	public boolean getNewVersionRequired() {
		return newVersionRequired;
	}

	public void setNewVersionRequired(boolean newVersionRequired) {
		this.newVersionRequired = newVersionRequired;
	}

	public ValidationManager getValidationManager() {
		return validationManager;
	}

	/**
	 * @param validationManager the manager that validates this manifest from now on
	 */
	public void setValidationManager(ValidationManager validationManager) {
		this.validationManager = validationManager;
		// The manager is linked back to this builder. validationManager must not be null.
		validationManager.manifestBuilder = this;
	}

	/**
	 * Adds a file artifact. When the manifest is in a resource, the file's details are kept next to
	 * it (see {@link #getArtifactAdapter()}).
	 * 
	 * @param folder the folder artifact to add it to, or null for the top level
	 * @param name the file name
	 * @param description the artifact's description, or null
	 * @param size the file size in bytes
	 * @param lastModified when the file was last changed
	 * @return the new artifact
	 */
	public Artifact addArtifact(Artifact folder, String name, String description, long size, Timestamp lastModified) {
		Artifact artifact = newArtifact(folder, name);
		if (description != null) {
			Description value = DefaultprofileFactory.eINSTANCE.createDescription();
			value.setValue(description);
			artifact.setDescription(value);
		}
		// File details are kept only while the manifest is in a resource.
		if (manifest.eResource() != null) {
			ArtifactDetail detail = EMFFactory.eINSTANCE.createArtifactDetail();
			detail.setArtifact(artifact);
			detail.setPath(folder == null ? "/" : folder.computePathInSolution("/")); //$NON-NLS-1$ //$NON-NLS-2$
			detail.setSize(size);
			detail.setLastModifiedDate(lastModified);
			// After manageDetails() the detail goes into the one ArtifactDetails. Without it, each
			// detail becomes a root of the resource on its own.
			if (getArtifactDetails() != null) {
				getArtifactDetails().getArtifactDetails().add(detail);
			} else {
				manifest.eResource().getContents().add(detail);
			}
		}
		return artifact;
	}

	/**
	 * Adds an artifact that refers to a URL; the repository keeps no content for it.
	 * 
	 * @param folder the folder artifact to add it to, or null for the top level
	 * @return the new artifact
	 */
	public Artifact addArtifactUrl(Artifact folder, String name, String url) {
		Artifact artifact = newArtifact(folder, name);
		// Must equal the type isURLArtifact tests for.
		artifact.setType("url"); //$NON-NLS-1$
		Reference reference = DefaultprofileFactory.eINSTANCE.createReference();
		reference.setValue(url);
		artifact.setReference(reference);
		return artifact;
	}

	/**
	 * Adds a folder artifact.
	 * 
	 * @param folder the folder artifact to add it to, or null for the top level
	 * @return the new folder
	 */
	public Artifact addArtifactFolder(Artifact folder, String name) {
		Artifact artifact = newArtifact(folder, name);
		// Must equal the type isFolder tests for. Folder lookups in getArtifact(String, String)
		// and folder() depend on it.
		artifact.setType("folder"); //$NON-NLS-1$
		return artifact;
	}

	/**
	 * Adds an artifact that refers to a URL whose content the repository caches.
	 * 
	 * @param description the settings of the cache (see
	 *            {@link ArtifactCacheUtil#createCachedArtifactDescription(String, String, java.io.File, boolean)})
	 * @return the new artifact
	 */
	public Artifact addArtifactUrlCache(Artifact folder, String name, String url, String description) {
		// Made as a URL artifact so it gets the reference; the type is then overwritten.
		Artifact artifact = addArtifactUrl(folder, name, url);
		artifact.setType("url_cache"); //$NON-NLS-1$
		Description value = DefaultprofileFactory.eINSTANCE.createDescription();
		value.setValue(description);
		// The description holds the cache settings, not free text.
		artifact.setDescription(value);
		return artifact;
	}

	public void setLabel(String label, Artifact artifact) {
		artifact.setLabel(label);
	}

	/**
	 * Keeps the file details of the artifacts added from now on in one {@link ArtifactDetails} next
	 * to the manifest (see {@link #getArtifactDetails()}); the manifest is put in a resource of its
	 * own if it is in none.
	 */
	public void manageDetails() {
		if (manifest.eResource() == null) {
			// The new resource is in no resource set, so getManifestResourceSet() stays null and
			// no attribute definitions are found.
			new XMIResourceImpl(URI.createURI("manifest/" + UniqueIDGenerator.getUniqueID())).getContents().add(manifest); //$NON-NLS-1$
		}
		if (getArtifactDetails() == null) {
			// Only one ArtifactDetails is ever added, so repeated calls change nothing.
			manifest.eResource().getContents().add(EMFFactory.eINSTANCE.createArtifactDetails());
		}
	}

	/**
	 * @return the file details of the artifacts added since {@link #manageDetails()}, or null if it
	 *         was not called
	 */
	public ArtifactDetails getArtifactDetails() {
		if (manifest.eResource() != null) {
			// The first ArtifactDetails root is used.
			for (EObject root : manifest.eResource().getContents()) {
				if (root instanceof ArtifactDetails) {
					return (ArtifactDetails) root;
				}
			}
		}
		return null;
	}

	/**
	 * @param path the folder the zip's entries are under ("" or "/" for the top level)
	 * @return the artifact for the zip entry (whose name is its path below the folder), or null
	 */
	public Artifact getArtifact(ZipEntry entry, String path) {
		String name = entry.getName();
		int slash = name.lastIndexOf('/');
		// Entry "docs/a.txt" under path "/base" looks up "a.txt" in "/base/docs". An entry with no
		// '/' is looked up in the path itself.
		return getArtifact(join(path, slash < 0 ? "" : name.substring(0, slash)), name.substring(slash + 1)); //$NON-NLS-1$
	}

	/**
	 * Adds a file artifact for a zip entry, with the folders of the entry's path, under a folder.
	 * 
	 * @param path the folder the zip's entries are under ("" or "/" for the top level)
	 * @return the new artifact
	 */
	public Artifact addArtifact(ZipEntry entry, String path) {
		String[] segments = entry.getName().split("/"); //$NON-NLS-1$
		// Normalized so that "", "/" and null all mean the top level.
		String folderPath = join(path, ""); //$NON-NLS-1$
		Artifact folder = null;
		// For example, "/x/y" walks "", "x", "y": the empty segment is skipped, and folders x and
		// then y are reused or made.
		for (String segment : folderPath.split("/")) { //$NON-NLS-1$
			folder = segment.length() == 0 ? folder : folder(folder, segment);
		}
		// The last segment is the file name; the earlier non-empty segments are folders.
		for (int i = 0; i < segments.length - 1; i++) {
			if (segments[i].length() > 0) {
				folder = folder(folder, segments[i]);
			}
		}
		// An unknown zip size (negative) is stored as 0, and an unknown time as the current time.
		return addArtifact(folder, segments[segments.length - 1], null, entry.getSize() < 0 ? 0 : entry.getSize(),
				new Timestamp(entry.getTime() < 0 ? System.currentTimeMillis() : entry.getTime()));
	}

	/**
	 * @return the folder artifact with the name in the folder given (null: the top level), made if
	 *         there is none
	 */
	private Artifact folder(Artifact parent, String name) {
		// At the top level with no solution there is nothing to reuse, and newArtifact makes the
		// solution.
		List<Artifact> artifacts = parent != null ? parent.getArtifact()
				: manifest.getSolution() != null ? manifest.getSolution().getArtifact() : null;
		if (artifacts != null) {
			for (Artifact artifact : artifacts) {
				// Only folders match; a file of the same name gets a new folder beside it.
				if (name.equals(artifact.getName()) && isFolder(artifact)) {
					return artifact;
				}
			}
		}
		return addArtifactFolder(parent, name);
	}

	private static String join(String path, String subPath) {
		String joined = (path == null ? "" : path) + '/' + subPath; //$NON-NLS-1$
		// One replace pass leaves "//" from "///", so the loop repeats until none is left.
		while (joined.contains("//")) { //$NON-NLS-1$
			joined = joined.replace("//", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A lone "/" is kept. For example, join("/base/", "/docs") gives "/base/docs", and
		// join(null, "") gives "/".
		return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined; //$NON-NLS-1$
	}

	/**
	 * Removes an artifact (a folder with all it holds) and the file details kept for it.
	 */
	public void removeArtifact(Artifact artifact) {
		ArtifactDetails details = getArtifactDetails();
		if (details != null) {
			// Details of the artifact and of everything below it are dropped from the
			// ArtifactDetails.
			for (Iterator<ArtifactDetail> i = details.getArtifactDetails().iterator(); i.hasNext();) {
				Artifact detailed = i.next().getArtifact();
				if (detailed == artifact || EcoreUtil.isAncestor(artifact, detailed)) {
					i.remove();
				}
			}
		}
		// The adapter may still find a detail that is held outside the ArtifactDetails.
		ArtifactDetail detail = getArtifactAdapter().getArtifactDetail(artifact);
		if (detail != null) {
			EcoreUtil.remove(detail);
		}
		// The artifact, with its content, is taken from its container last.
		EcoreUtil.remove(artifact);
	}

	private Artifact newArtifact(Artifact folder, String name) {
		Artifact artifact = DefaultprofileFactory.eINSTANCE.createArtifact();
		artifact.setName(name);
		if (folder != null) {
			folder.getArtifact().add(artifact);
		} else {
			// The solution is made with the first top-level artifact.
			if (manifest.getSolution() == null) {
				manifest.setSolution(DefaultprofileFactory.eINSTANCE.createSolution());
			}
			manifest.getSolution().getArtifact().add(artifact);
		}
		return artifact;
	}
}
