/*
 * Creates the model objects for EMFPackage's classes and converts its two custom data types to and
 * from text. EMF calls create while loading, because EMFPackage installs this factory on its
 * package; create dispatches on the EClass by identity. The typed create methods and the overloads
 * that take names serve callers that build objects directly.
 */
package com.ibm.ram.common.emf;

import com.ibm.ram.common.util.AttributeConstants;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the {@link EMFPackage} model; also used by EMF when loading them.
 */
public class EMFFactory extends EFactoryImpl {

	/**
	 * EMFPackage's static block hands this instance to the package, so resource loading goes
	 * through it.
	 */
	public static final EMFFactory eINSTANCE = new EMFFactory();

	/**
	 * Identity checks work because each EClass is one static constant of EMFPackage. The abstract
	 * ATTRIBUTE class, and any EClass from another package, fall through to the exception.
	 */
	public EObject create(EClass eClass) {
		if (eClass == EMFPackage.NAMESPACE_MAPPING) {
			return createNamespaceMapping();
		}
		if (eClass == EMFPackage.ARTIFACT_MATCH) {
			return createArtifactMatch();
		}
		if (eClass == EMFPackage.XML_ARTIFACT_CATEGORY_CONSTRAINT) {
			return createXMLArtifactCategoryConstraint();
		}
		if (eClass == EMFPackage.ATTRIBUTE_RESTRICTED) {
			return createAttributeRestricted();
		}
		if (eClass == EMFPackage.ATTRIBUTE_UNRESTRICTED) {
			return createAttributeUnrestricted();
		}
		if (eClass == EMFPackage.ATTRIBUTE_SETTING) {
			return createAttributeSetting();
		}
		if (eClass == EMFPackage.ATTRIBUTE_CONSTRAINT) {
			return createAttributeConstraint();
		}
		if (eClass == EMFPackage.ARTIFACT_DETAIL) {
			return createArtifactDetail();
		}
		if (eClass == EMFPackage.ARTIFACT_DETAILS) {
			return createArtifactDetails();
		}
		throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Object createFromString(EDataType eDataType, String value) {
		if (eDataType == EMFPackage.ATTRIBUTE_TYPE) {
			// Null text stays null without calling AttributeConstants.Type.valueOf.
			return value == null ? null : AttributeConstants.Type.valueOf(value);
		}
		if (eDataType == EMFPackage.TIMESTAMP) {
			// Timestamp.valueOf accepts only yyyy-mm-dd hh:mm:ss with optional fractional seconds
			// and throws IllegalArgumentException for anything else.
			return value == null ? null : Timestamp.valueOf(value);
		}
		return super.createFromString(eDataType, value);
	}

	public String convertToString(EDataType eDataType, Object value) {
		if (eDataType == EMFPackage.ATTRIBUTE_TYPE || eDataType == EMFPackage.TIMESTAMP) {
			// Both types write their toString; for a Timestamp that is the form Timestamp.valueOf
			// parses back. All other data types, ArtifactConstraintType among them, use
			// EFactoryImpl's handling.
			return value == null ? null : value.toString();
		}
		return super.convertToString(eDataType, value);
	}

	public NamespaceMapping createNamespaceMapping() {
		return new NamespaceMapping();
	}

	public ArtifactMatch createArtifactMatch() {
		return new ArtifactMatch();
	}

	public XMLArtifactCategoryConstraint createXMLArtifactCategoryConstraint() {
		return new XMLArtifactCategoryConstraint();
	}

	public AttributeRestricted createAttributeRestricted() {
		return new AttributeRestricted();
	}

	/**
	 * @param singleSetting true if only one of the settings may be chosen
	 */
	public AttributeRestricted createAttributeRestricted(String name, String description, boolean singleSetting) {
		// This overload fills only the name, description and singleSetting; the URI, configuration
		// and attribute type stay unset.
		AttributeRestricted attribute = createAttributeRestricted();
		attribute.setName(name);
		attribute.setDescription(description);
		attribute.setSingleSetting(singleSetting);
		return attribute;
	}

	public AttributeUnrestricted createAttributeUnrestricted() {
		return new AttributeUnrestricted();
	}

	public AttributeUnrestricted createAttributeUnrestricted(String name, String description) {
		AttributeUnrestricted attribute = createAttributeUnrestricted();
		attribute.setName(name);
		attribute.setDescription(description);
		return attribute;
	}

	public AttributeSetting createAttributeSetting() {
		return new AttributeSetting();
	}

	public AttributeSetting createAttributeSetting(String name, String description) {
		AttributeSetting setting = createAttributeSetting();
		setting.setName(name);
		setting.setDescription(description);
		return setting;
	}

	public AttributeConstraint createAttributeConstraint() {
		return new AttributeConstraint();
	}

	public ArtifactDetail createArtifactDetail() {
		return new ArtifactDetail();
	}

	public ArtifactDetails createArtifactDetails() {
		return new ArtifactDetails();
	}
}
