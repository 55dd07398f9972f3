/*
 * Builds the Ecore metamodel for the attribute, artifact-match and artifact-detail classes in
 * code. Static initializers run in textual order: first the package and data types are created,
 * then newClass creates each EClass and adds it to the package, then attribute and reference
 * attach each feature to its owner. After that the static block names the package and types, fills
 * the enum literals, links Attribute to its subclasses, installs EMFFactory and registers the
 * package. Model classes read and write through these feature constants, so the first access to
 * any of them runs the whole setup.
 */
package com.ibm.ram.common.emf;

import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.defaultprofile.DefaultprofilePackage;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The metamodel of the repository's own model objects (attributes, artifact constraints and
 * details), built at class load and registered under {@link #eNS_URI}. The model classes keep
 * their values in the EMF reflective store.
 */
public class EMFPackage {

	/**
	 * The static block applies these three values; the URI is also the key under which serialized
	 * models find this package in the registry.
	 */
	public static final String eNAME = "emf"; //$NON-NLS-1$
	public static final String eNS_URI = "http:///com/ibm/ram/common/emf.ecore"; //$NON-NLS-1$
	public static final String eNS_PREFIX = "com.ibm.ram.common.emf"; //$NON-NLS-1$

	/**
	 * This must be declared before the EClass constants, because newClass adds each class to it;
	 * declared later, it would still be null when they initialize.
	 */
	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	/**
	 * These are created empty here and named and filled in the static block.
	 */
	public static final EEnum ARTIFACT_CONSTRAINT_TYPE = EcoreFactory.eINSTANCE.createEEnum();
	public static final EDataType ATTRIBUTE_TYPE = EcoreFactory.eINSTANCE.createEDataType();
	public static final EDataType TIMESTAMP = EcoreFactory.eINSTANCE.createEDataType();

	/**
	 * Each newClass appends to the package, so the order of these declarations is the order of its
	 * classifiers.
	 */
	public static final EClass NAMESPACE_MAPPING = newClass("NamespaceMapping", NamespaceMapping.class); //$NON-NLS-1$
	public static final EClass ARTIFACT_MATCH = newClass("ArtifactMatch", ArtifactMatch.class); //$NON-NLS-1$
	public static final EClass XML_ARTIFACT_CATEGORY_CONSTRAINT = newClass("XMLArtifactCategoryConstraint", XMLArtifactCategoryConstraint.class); //$NON-NLS-1$
	public static final EClass ATTRIBUTE = newClass("Attribute", Attribute.class); //$NON-NLS-1$
	public static final EClass ATTRIBUTE_RESTRICTED = newClass("AttributeRestricted", AttributeRestricted.class); //$NON-NLS-1$
	public static final EClass ATTRIBUTE_UNRESTRICTED = newClass("AttributeUnrestricted", AttributeUnrestricted.class); //$NON-NLS-1$
	public static final EClass ATTRIBUTE_SETTING = newClass("AttributeSetting", AttributeSetting.class); //$NON-NLS-1$
	public static final EClass ATTRIBUTE_CONSTRAINT = newClass("AttributeConstraint", AttributeConstraint.class); //$NON-NLS-1$
	public static final EClass ARTIFACT_DETAIL = newClass("ArtifactDetail", ArtifactDetail.class); //$NON-NLS-1$
	public static final EClass ARTIFACT_DETAILS = newClass("ArtifactDetails", ArtifactDetails.class); //$NON-NLS-1$

	/**
	 * Each call appends the feature to its owner, so declaration order sets the feature's position
	 * in that owner's list.
	 */
	public static final EAttribute NAMESPACE_MAPPING__PREFIX = attribute(NAMESPACE_MAPPING, "prefix", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute NAMESPACE_MAPPING__URI = attribute(NAMESPACE_MAPPING, "URI", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	public static final EAttribute ARTIFACT_MATCH__MATCH_TYPE = attribute(ARTIFACT_MATCH, "matchType", ARTIFACT_CONSTRAINT_TYPE); //$NON-NLS-1$
	public static final EAttribute ARTIFACT_MATCH__MATCH_PATTERN = attribute(ARTIFACT_MATCH, "matchPattern", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	/**
	 * Containment and many-valued, so the constraint owns its matches and eGet returns a list.
	 */
	public static final EReference XML_ARTIFACT_CATEGORY_CONSTRAINT__ARTIFACT_MATCHES = reference(XML_ARTIFACT_CATEGORY_CONSTRAINT, "artifactMatches", ARTIFACT_MATCH, true, true); //$NON-NLS-1$

	public static final EAttribute ATTRIBUTE__NAME = attribute(ATTRIBUTE, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ATTRIBUTE__DESCRIPTION = attribute(ATTRIBUTE, "description", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ATTRIBUTE__URI_STRING = attribute(ATTRIBUTE, "uriString", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ATTRIBUTE__CONFIGURATION = attribute(ATTRIBUTE, "configuration", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	/**
	 * This uses the custom data type, so EMFFactory's createFromString and convertToString convert
	 * its values.
	 */
	public static final EAttribute ATTRIBUTE__ATTRIBUTE_TYPE = attribute(ATTRIBUTE, "attributeType", ATTRIBUTE_TYPE); //$NON-NLS-1$

	public static final EAttribute ATTRIBUTE_RESTRICTED__SINGLE_SETTING = attribute(ATTRIBUTE_RESTRICTED, "singleSetting", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
	public static final EReference ATTRIBUTE_RESTRICTED__SETTINGS = reference(ATTRIBUTE_RESTRICTED, "settings", ATTRIBUTE_SETTING, true, true); //$NON-NLS-1$

	public static final EAttribute ATTRIBUTE_UNRESTRICTED__SINGLE_SETTING = attribute(ATTRIBUTE_UNRESTRICTED, "singleSetting", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$

	public static final EAttribute ATTRIBUTE_SETTING__NAME = attribute(ATTRIBUTE_SETTING, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ATTRIBUTE_SETTING__DESCRIPTION = attribute(ATTRIBUTE_SETTING, "description", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	public static final EAttribute ATTRIBUTE_CONSTRAINT__ATTRIBUTE_NAME = attribute(ATTRIBUTE_CONSTRAINT, "attributeName", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

	/**
	 * Points across packages to the default-profile Artifact class; as a non-containment
	 * reference, the artifact is not owned and proxies resolve.
	 */
	public static final EReference ARTIFACT_DETAIL__ARTIFACT = reference(ARTIFACT_DETAIL, "artifact", DefaultprofilePackage.ARTIFACT, false, false); //$NON-NLS-1$
	public static final EAttribute ARTIFACT_DETAIL__PATH = attribute(ARTIFACT_DETAIL, "path", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	public static final EAttribute ARTIFACT_DETAIL__LAST_MODIFIED_DATE = attribute(ARTIFACT_DETAIL, "lastModifiedDate", TIMESTAMP); //$NON-NLS-1$
	/**
	 * ELONG is a primitive long, so ArtifactDetail boxes the value as a Long before calling eSet.
	 */
	public static final EAttribute ARTIFACT_DETAIL__SIZE = attribute(ARTIFACT_DETAIL, "size", EcorePackage.Literals.ELONG); //$NON-NLS-1$

	public static final EReference ARTIFACT_DETAILS__ARTIFACT_DETAILS = reference(ARTIFACT_DETAILS, "artifactDetails", ARTIFACT_DETAIL, true, true); //$NON-NLS-1$

	static {
		eINSTANCE.setName(eNAME);
		eINSTANCE.setNsURI(eNS_URI);
		eINSTANCE.setNsPrefix(eNS_PREFIX);

		ARTIFACT_CONSTRAINT_TYPE.setName("ArtifactConstraintType"); //$NON-NLS-1$
		ARTIFACT_CONSTRAINT_TYPE.setInstanceClass(ArtifactConstraintType.class);
		// Creates one EEnum literal per Java constant, copying its name, literal and value and
		// setting the constant as the instance, so eGet on matchType returns the Java enum. For
		// example, FILE_EXTENSION_LITERAL becomes a literal with value 0.
		ArtifactConstraintType[] types = ArtifactConstraintType.values();
		for (int i = 0; i < types.length; i++) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(types[i].getName());
			literal.setLiteral(types[i].getLiteral());
			literal.setValue(types[i].getValue());
			literal.setInstance(types[i]);
			ARTIFACT_CONSTRAINT_TYPE.getELiterals().add(literal);
		}
		eINSTANCE.getEClassifiers().add(ARTIFACT_CONSTRAINT_TYPE);

		ATTRIBUTE_TYPE.setName("AttributeType"); //$NON-NLS-1$
		ATTRIBUTE_TYPE.setInstanceClass(AttributeConstants.Type.class);
		eINSTANCE.getEClassifiers().add(ATTRIBUTE_TYPE);

		TIMESTAMP.setName("Timestamp"); //$NON-NLS-1$
		TIMESTAMP.setInstanceClass(Timestamp.class);
		eINSTANCE.getEClassifiers().add(TIMESTAMP);

		// Being abstract, Attribute is never instantiated by EMF. Adding it as a supertype gives
		// both subclasses the name, description, uriString, configuration and attributeType
		// features.
		ATTRIBUTE.setAbstract(true);
		ATTRIBUTE_RESTRICTED.getESuperTypes().add(ATTRIBUTE);
		ATTRIBUTE_UNRESTRICTED.getESuperTypes().add(ATTRIBUTE);

		// The factory is attached before registration, so a load that resolves this namespace URI
		// creates its objects through EMFFactory.create.
		eINSTANCE.setEFactoryInstance(EMFFactory.eINSTANCE);
		// This is the global registry; the entry replaces any earlier package registered under the
		// same URI.
		EPackage.Registry.INSTANCE.put(eNS_URI, eINSTANCE);
	}

	/**
	 * Adds the class to eINSTANCE at once, so eINSTANCE must already be initialized.
	 */
	private static EClass newClass(String name, Class<?> instanceClass) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		eINSTANCE.getEClassifiers().add(eClass);
		return eClass;
	}

	/**
	 * Attaches a new EAttribute of the given type to its owner and returns it for use as a feature
	 * constant.
	 */
	public static EAttribute attribute(EClass owner, String name, EClassifier type) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	public static EReference reference(EClass owner, String name, EClass type, boolean containment, boolean many) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(containment);
		// Containment references do not resolve proxies; cross-references do, so an object in
		// another resource is loaded when accessed.
		reference.setResolveProxies(!containment);
		// An unbounded upper bound makes eGet return a list; otherwise the default bound of 1
		// yields a single value.
		if (many) {
			reference.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
		}
		owner.getEStructuralFeatures().add(reference);
		return reference;
	}
}
