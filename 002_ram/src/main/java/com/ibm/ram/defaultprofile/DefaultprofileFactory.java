/*
 * Builds instances of the twelve model classes, both through typed create methods and through the
 * generic create(EClass) that EMF calls once the package has registered eINSTANCE as its factory.
 * Each create method only calls a constructor, so a new object starts with every feature unset.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the default profile model; also used by EMF when loading manifests.
 */
public class DefaultprofileFactory extends EFactoryImpl {

	public static final DefaultprofileFactory eINSTANCE = new DefaultprofileFactory();

	/**
	 * Matches by identity against the package's EClass constants, so a NODE_DESCRIPTOR is not
	 * caught by the DESCRIPTOR test above it and the branch order does not matter. Each of the
	 * twelve classes needs a branch of its own.
	 */
	public EObject create(EClass eClass) {
		if (eClass == DefaultprofilePackage.ASSET) {
			return createAsset();
		}
		if (eClass == DefaultprofilePackage.CLASSIFICATION) {
			return createClassification();
		}
		if (eClass == DefaultprofilePackage.DESCRIPTOR_GROUP) {
			return createDescriptorGroup();
		}
		if (eClass == DefaultprofilePackage.CLASSIFICATION_SCHEMA) {
			return createClassificationSchema();
		}
		if (eClass == DefaultprofilePackage.DESCRIPTOR) {
			return createDescriptor();
		}
		if (eClass == DefaultprofilePackage.NODE_DESCRIPTOR) {
			return createNodeDescriptor();
		}
		if (eClass == DefaultprofilePackage.SOLUTION) {
			return createSolution();
		}
		if (eClass == DefaultprofilePackage.ARTIFACT) {
			return createArtifact();
		}
		if (eClass == DefaultprofilePackage.DESCRIPTION) {
			return createDescription();
		}
		if (eClass == DefaultprofilePackage.REFERENCE) {
			return createReference();
		}
		if (eClass == DefaultprofilePackage.REFERENCE_KIND) {
			return createReferenceKind();
		}
		if (eClass == DefaultprofilePackage.RELATED_ASSET) {
			return createRelatedAsset();
		}
		// Any other EClass fails here, for example one from another package. A class added to the
		// package without a branch here therefore cannot be created through EMF.
		throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Asset createAsset() {
		return new Asset();
	}

	public Classification createClassification() {
		return new Classification();
	}

	public DescriptorGroup createDescriptorGroup() {
		return new DescriptorGroup();
	}

	public ClassificationSchema createClassificationSchema() {
		return new ClassificationSchema();
	}

	public Descriptor createDescriptor() {
		return new Descriptor();
	}

	public NodeDescriptor createNodeDescriptor() {
		return new NodeDescriptor();
	}

	public Solution createSolution() {
		return new Solution();
	}

	public Artifact createArtifact() {
		return new Artifact();
	}

	public Description createDescription() {
		return new Description();
	}

	public Reference createReference() {
		return new Reference();
	}

	public ReferenceKind createReferenceKind() {
		return new ReferenceKind();
	}

	public RelatedAsset createRelatedAsset() {
		return new RelatedAsset();
	}
}
