/*
 * Builds the Ecore metamodel of the manifest profile in code at class initialization: one
 * EPackage, twelve EClasses bound to their Java classes, and their attributes and references. All
 * of these are public constants that the model classes pass to eGet and eSet. Java runs static
 * initializers in textual order, so the package must exist before the classes, and the classes
 * before the features that name them as owner or type. The static block then finishes the package
 * and registers it globally.
 */
package com.ibm.ram.defaultprofile;

import static com.ibm.ram.common.emf.EMFPackage.attribute;
import static com.ibm.ram.common.emf.EMFPackage.reference;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The metamodel of the RAS default profile (the asset manifest), built at class load and
 * registered under {@link #eNS_URI}. The model classes keep their values in the EMF reflective
 * store, so containment, proxies, URI fragments and XMI load/save work as for a generated model.
 */
public class DefaultprofilePackage {

	/**
	 * The namespace URI is the key under which the package is registered, and serialized manifests
	 * point to it. Changing it stops existing manifests from finding this package.
	 */
	public static final String eNAME = "defaultprofile"; //$NON-NLS-1$
	public static final String eNS_URI = "http:///defaultprofile.ecore"; //$NON-NLS-1$
	public static final String eNS_PREFIX = "defaultprofile"; //$NON-NLS-1$

	/**
	 * Must be assigned before any newClass call below, because newClass adds each class to this
	 * package. Declared after them, it would still be null and class initialization would fail.
	 */
	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	/**
	 * Each EClass already belongs to the package once newClass returns. Their order here is the
	 * order of getEClassifiers.
	 */
	public static final EClass ASSET = newClass("Asset", Asset.class); //$NON-NLS-1$
	public static final EClass CLASSIFICATION = newClass("Classification", Classification.class); //$NON-NLS-1$
	public static final EClass DESCRIPTOR_GROUP = newClass("DescriptorGroup", DescriptorGroup.class); //$NON-NLS-1$
	public static final EClass CLASSIFICATION_SCHEMA = newClass("ClassificationSchema", ClassificationSchema.class); //$NON-NLS-1$
	public static final EClass DESCRIPTOR = newClass("Descriptor", Descriptor.class); //$NON-NLS-1$
	public static final EClass NODE_DESCRIPTOR = newClass("NodeDescriptor", NodeDescriptor.class); //$NON-NLS-1$
	public static final EClass SOLUTION = newClass("Solution", Solution.class); //$NON-NLS-1$
	public static final EClass ARTIFACT = newClass("Artifact", Artifact.class); //$NON-NLS-1$
	public static final EClass DESCRIPTION = newClass("Description", Description.class); //$NON-NLS-1$
	public static final EClass REFERENCE = newClass("Reference", Reference.class); //$NON-NLS-1$
	public static final EClass REFERENCE_KIND = newClass("ReferenceKind", ReferenceKind.class); //$NON-NLS-1$
	public static final EClass RELATED_ASSET = newClass("RelatedAsset", RelatedAsset.class); //$NON-NLS-1$

	/**
	 * Every attribute is typed EString, which is why the model getters cast their values to
	 * String.
	 */
	public static final EAttribute ASSET__NAME = attribute(ASSET, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ASSET__ID = attribute(ASSET, "id", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ASSET__VERSION = attribute(ASSET, "version", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ASSET__DATE = attribute(ASSET, "date", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ASSET__STATE = attribute(ASSET, "state", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ASSET__SHORT_DESCRIPTION = attribute(ASSET, "shortDescription", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	/**
	 * The last flag matches the accessors: relatedAsset, true here, is read as an EList, while
	 * description, false here, has a single-value getter and setter.
	 */
	public static final EReference ASSET__DESCRIPTION = reference(ASSET, "description", DESCRIPTION, true, false); //$NON-NLS-1$
	public static final EReference ASSET__CLASSIFICATION = reference(ASSET, "classification", CLASSIFICATION, true, false); //$NON-NLS-1$
	public static final EReference ASSET__SOLUTION = reference(ASSET, "solution", SOLUTION, true, false); //$NON-NLS-1$
	public static final EReference ASSET__RELATED_ASSET = reference(ASSET, "relatedAsset", RELATED_ASSET, true, true); //$NON-NLS-1$

	public static final EReference CLASSIFICATION__DESCRIPTOR_GROUP = reference(CLASSIFICATION, "descriptorGroup", DESCRIPTOR_GROUP, true, true); //$NON-NLS-1$

	public static final EAttribute DESCRIPTOR_GROUP__NAME = attribute(DESCRIPTOR_GROUP, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EReference DESCRIPTOR_GROUP__CLASSIFICATION_SCHEMA = reference(DESCRIPTOR_GROUP, "classificationSchema", CLASSIFICATION_SCHEMA, false, true); //$NON-NLS-1$
	public static final EReference DESCRIPTOR_GROUP__NODE_DESCRIPTOR = reference(DESCRIPTOR_GROUP, "nodeDescriptor", NODE_DESCRIPTOR, false, true); //$NON-NLS-1$
	public static final EReference DESCRIPTOR_GROUP__FREE_FORM_VALUE = reference(DESCRIPTOR_GROUP, "freeFormValue", DESCRIPTION, true, true); //$NON-NLS-1$

	public static final EAttribute CLASSIFICATION_SCHEMA__NAME = attribute(CLASSIFICATION_SCHEMA, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EReference CLASSIFICATION_SCHEMA__DESCRIPTOR = reference(CLASSIFICATION_SCHEMA, "descriptor", DESCRIPTOR, true, true); //$NON-NLS-1$

	public static final EAttribute DESCRIPTOR__NAME = attribute(DESCRIPTOR, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	/**
	 * NodeDescriptor.getGeneral compares a node's containment feature with this one to find its
	 * parent, so nodes nest through specific. Its type is DESCRIPTOR, so children may be plain
	 * descriptors or nodes.
	 */
	public static final EReference NODE_DESCRIPTOR__SPECIFIC = reference(NODE_DESCRIPTOR, "specific", DESCRIPTOR, true, true); //$NON-NLS-1$

	public static final EReference SOLUTION__ARTIFACT = reference(SOLUTION, "artifact", ARTIFACT, true, true); //$NON-NLS-1$

	public static final EAttribute ARTIFACT__NAME = attribute(ARTIFACT, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ARTIFACT__TYPE = attribute(ARTIFACT, "type", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ARTIFACT__VERSION = attribute(ARTIFACT, "version", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ARTIFACT__LABEL = attribute(ARTIFACT, "label", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EReference ARTIFACT__DESCRIPTION = reference(ARTIFACT, "description", DESCRIPTION, true, false); //$NON-NLS-1$
	public static final EReference ARTIFACT__REFERENCE = reference(ARTIFACT, "reference", REFERENCE, true, false); //$NON-NLS-1$
	/**
	 * An artifact can hold further artifacts of its own, which gives a tree below Solution's
	 * top-level list.
	 */
	public static final EReference ARTIFACT__ARTIFACT = reference(ARTIFACT, "artifact", ARTIFACT, true, true); //$NON-NLS-1$

	public static final EAttribute DESCRIPTION__VALUE = attribute(DESCRIPTION, "value", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	public static final EAttribute REFERENCE__VALUE = attribute(REFERENCE, "value", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EReference REFERENCE__REFERENCE_KIND = reference(REFERENCE, "referenceKind", REFERENCE_KIND, true, false); //$NON-NLS-1$
	public static final EReference REFERENCE__DESCRIPTION = reference(REFERENCE, "description", DESCRIPTION, true, false); //$NON-NLS-1$

	public static final EAttribute REFERENCE_KIND__NAME = attribute(REFERENCE_KIND, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	public static final EAttribute RELATED_ASSET__NAME = attribute(RELATED_ASSET, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute RELATED_ASSET__RELATIONSHIP_TYPE = attribute(RELATED_ASSET, "relationshipType", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute RELATED_ASSET__ASSET_ID = attribute(RELATED_ASSET, "assetId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute RELATED_ASSET__ASSET_VERSION = attribute(RELATED_ASSET, "assetVersion", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EReference RELATED_ASSET__DESCRIPTION = reference(RELATED_ASSET, "description", DESCRIPTION, true, false); //$NON-NLS-1$

	static {
		// Runs after every field initializer above, because it comes later in the text, so all
		// constants are already built.
		eINSTANCE.setName(eNAME);
		eINSTANCE.setNsURI(eNS_URI);
		eINSTANCE.setNsPrefix(eNS_PREFIX);
		// This is the only supertype link. It lets a NodeDescriptor stand wherever a Descriptor is
		// expected, and it makes DESCRIPTOR__NAME a feature of NODE_DESCRIPTOR as well.
		NODE_DESCRIPTOR.getESuperTypes().add(DESCRIPTOR);
		// With the factory attached, EMF creates objects of these classes through
		// DefaultprofileFactory.create.
		eINSTANCE.setEFactoryInstance(DefaultprofileFactory.eINSTANCE);
		// Registration happens only when this class is first initialized. The class must therefore
		// be touched before a manifest is loaded through the global registry.
		EPackage.Registry.INSTANCE.put(eNS_URI, eINSTANCE);
	}

	/**
	 * Binds a new EClass to its Java class and adds it to eINSTANCE, which is why eINSTANCE must
	 * already be assigned when the constants call this.
	 */
	private static EClass newClass(String name, Class<?> instanceClass) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		eINSTANCE.getEClassifiers().add(eClass);
		return eClass;
	}
}
