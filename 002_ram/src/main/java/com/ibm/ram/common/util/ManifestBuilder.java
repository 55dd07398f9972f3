package com.ibm.ram.common.util;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.util.AttributeConstants.Type;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.Reference;

import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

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
			return definition.getAttributeType() != Type.xml;
		}

		/**
		 * Replaces the values of a free attribute by one value.
		 * 
		 * @param value the value, or null to leave the attribute without a value
		 */
		public void setUnrestrictedAttributeValue(String value) {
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
			restrictedValues = values;
		}
	}

	/**
	 * @param manifest the manifest to change
	 */
	public ManifestBuilder(Asset manifest) {
		super(manifest);
	}

	/**
	 * The version the manifest had when the builder was made.
	 */
	private final String originalVersion = manifest == null ? null : manifest.getVersion();

	private boolean newVersionRequired;

	private ValidationManager validationManager;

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
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		try {
			manifest.setDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat());
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the version the manifest had when the builder was made
	 */
	public String getOriginalVersion() {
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
		if (manifest.eResource() != null) {
			ArtifactDetail detail = EMFFactory.eINSTANCE.createArtifactDetail();
			detail.setArtifact(artifact);
			detail.setPath(folder == null ? "/" : folder.computePathInSolution("/")); //$NON-NLS-1$ //$NON-NLS-2$
			detail.setSize(size);
			detail.setLastModifiedDate(lastModified);
			manifest.eResource().getContents().add(detail);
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
		artifact.setType("folder"); //$NON-NLS-1$
		return artifact;
	}

	private Artifact newArtifact(Artifact folder, String name) {
		Artifact artifact = DefaultprofileFactory.eINSTANCE.createArtifact();
		artifact.setName(name);
		if (folder != null) {
			folder.getArtifact().add(artifact);
		} else {
			if (manifest.getSolution() == null) {
				manifest.setSolution(DefaultprofileFactory.eINSTANCE.createSolution());
			}
			manifest.getSolution().getArtifact().add(artifact);
		}
		return artifact;
	}
}
