/*
 * Holds the root of an asset manifest as an EMF object whose values all live in the reflective
 * store: each accessor passes one DefaultprofilePackage feature constant to eGet or eSet. It keeps
 * string attributes, three single-valued children and a related-asset list, and turns its date
 * string into a java.util.Date on request.
 */
package com.ibm.ram.defaultprofile;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The root of an asset manifest: identification, classification, solution (artifacts) and
 * related assets.
 */
public class Asset extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.ASSET;
	}

	/**
	 * Zero tells EObjectImpl that this class has no field for any feature, so every value goes to
	 * its dynamic settings instead.
	 */
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(DefaultprofilePackage.ASSET__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.ASSET__NAME, value);
	}

	/**
	 * @return the asset GUID
	 */
	public String getId() {
		return (String) eGet(DefaultprofilePackage.ASSET__ID);
	}

	public void setId(String value) {
		eSet(DefaultprofilePackage.ASSET__ID, value);
	}

	public String getVersion() {
		return (String) eGet(DefaultprofilePackage.ASSET__VERSION);
	}

	public void setVersion(String value) {
		eSet(DefaultprofilePackage.ASSET__VERSION, value);
	}

	/**
	 * @return the date in XML Schema form (xsd:date or xsd:dateTime)
	 */
	public String getDate() {
		return (String) eGet(DefaultprofilePackage.ASSET__DATE);
	}

	public void setDate(String value) {
		eSet(DefaultprofilePackage.ASSET__DATE, value);
	}

	/**
	 * @return the date parsed from its XML Schema form, or null if it is unset or not valid
	 */
	public Date getDataAsDate() {
		String date = getDate();
		// Null, empty and all-blank strings give null without any parsing.
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		try {
			// The trimmed string must be in XML Schema lexical form, such as a date alone or a
			// date with a time. A DatatypeFactory is looked up anew on each call.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(date.trim()).toGregorianCalendar().getTime();
		} catch (IllegalArgumentException e) {
			// Malformed text also ends here as null, so callers cannot tell a bad date from a
			// missing one.
			return null;
		} catch (DatatypeConfigurationException e) {
			return null;
		}
	}

	public String getState() {
		return (String) eGet(DefaultprofilePackage.ASSET__STATE);
	}

	public void setState(String value) {
		eSet(DefaultprofilePackage.ASSET__STATE, value);
	}

	public String getShortDescription() {
		return (String) eGet(DefaultprofilePackage.ASSET__SHORT_DESCRIPTION);
	}

	public void setShortDescription(String value) {
		eSet(DefaultprofilePackage.ASSET__SHORT_DESCRIPTION, value);
	}

	public Description getDescription() {
		return (Description) eGet(DefaultprofilePackage.ASSET__DESCRIPTION);
	}

	public void setDescription(Description value) {
		eSet(DefaultprofilePackage.ASSET__DESCRIPTION, value);
	}

	public Classification getClassification() {
		return (Classification) eGet(DefaultprofilePackage.ASSET__CLASSIFICATION);
	}

	public void setClassification(Classification value) {
		eSet(DefaultprofilePackage.ASSET__CLASSIFICATION, value);
	}

	public Solution getSolution() {
		return (Solution) eGet(DefaultprofilePackage.ASSET__SOLUTION);
	}

	public void setSolution(Solution value) {
		eSet(DefaultprofilePackage.ASSET__SOLUTION, value);
	}

	@SuppressWarnings("unchecked")
	public EList<RelatedAsset> getRelatedAsset() {
		// The list returned is live and never null, so related assets are added or removed through
		// it; there is no setter.
		return (EList<RelatedAsset>) eGet(DefaultprofilePackage.ASSET__RELATED_ASSET);
	}
}
