package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for the StateHistory complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StateHistory")
public class StateHistory {

	@XmlElement(required = true)
	protected StateConfiguration stateConfiguration;
	@XmlElement(required = true, type = Link.class)
	protected Link<Asset> asset;
	@XmlElement(required = true)
	protected XMLGregorianCalendar startDate;
	@XmlElement(name = "vote", required = true)
	protected List<Vote> votes;
	protected XMLGregorianCalendar endDate;
	@XmlElement(name = "policyResult", required = true)
	protected List<PolicyResult> policyResults;
	@XmlElement(name = "comment", required = true, type = Link.class)
	protected List<Link<Comment>> comments;
	@XmlElement(required = true)
	protected XMLGregorianCalendar lastModified;
	@XmlAttribute
	protected Boolean active;
	/**
	 * The identifier is the XML ID of this element; whitespace is collapsed on unmarshalling, so "
	 * a  b " becomes "a b".
	 */
	@XmlID
	@XmlAttribute
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String identifier;
	@XmlAttribute
	protected String etag;
	@XmlAttribute
	protected String href;
	@XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
	protected String base;
	@XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String lang;
	@XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String space;
	@XmlElement(name = "lcActivityId", namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
	protected String LCActivityId;

	/**
	 * Gets the value of the stateConfiguration property.
	 * 
	 * @return possible object is {@link StateConfiguration }
	 * 
	 */
	public StateConfiguration getStateConfiguration() {
		return stateConfiguration;
	}

	/**
	 * Sets the value of the stateConfiguration property.
	 * 
	 * @param value
	 *            allowed object is {@link StateConfiguration }
	 * 
	 */
	public void setStateConfiguration(StateConfiguration value) {
		this.stateConfiguration = value;
	}

	/**
	 * Gets the value of the asset property.
	 * 
	 * @return possible object is {@link Link }
	 * 
	 */
	public Link<Asset> getAsset() {
		return asset;
	}

	/**
	 * Sets the value of the asset property.
	 * 
	 * @param value
	 *            allowed object is {@link Link }
	 * 
	 */
	public void setAsset(Link<Asset> value) {
		this.asset = value;
	}

	/**
	 * Gets the value of the startDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getStartDate() {
		return startDate;
	}

	/**
	 * Sets the value of the startDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setStartDate(XMLGregorianCalendar value) {
		this.startDate = value;
	}

	/**
	 * Gets the value of the votes property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the votes property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getVotes().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Vote }
	 * 
	 * 
	 */
	public List<Vote> getVotes() {
		// Created lazily, so a list absent from unmarshalled XML still reads as empty rather than
		// null, and items added to it are marshalled.
		if (votes == null) {
			votes = new ArrayList<Vote>();
		}
		return this.votes;
	}

	/**
	 * Gets the value of the endDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getEndDate() {
		return endDate;
	}

	/**
	 * Sets the value of the endDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setEndDate(XMLGregorianCalendar value) {
		this.endDate = value;
	}

	/**
	 * Gets the value of the policyResults property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the policyResults property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getPolicyResults().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PolicyResult }
	 * 
	 * 
	 */
	public List<PolicyResult> getPolicyResults() {
		// Created lazily on first read; after this call isSetPolicyResults still reports false
		// until an item is added.
		if (policyResults == null) {
			policyResults = new ArrayList<PolicyResult>();
		}
		return this.policyResults;
	}

	/**
	 * Returns true if policyResults is not null and not empty, false otherwise
	 */
	public boolean isSetPolicyResults() {
		// An empty list counts as unset, the same as null.
		return (this.policyResults == null || this.policyResults.isEmpty()) ? false : true;
	}

	/**
	 * Dropping the list makes the next getPolicyResults call start from a fresh empty list.
	 */
	public void unsetPolicyResults() {
		this.policyResults = null;
	}

	/**
	 * Gets the value of the comments property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the comments property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getComments().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Link }
	 * 
	 * 
	 */
	public List<Link<Comment>> getComments() {
		// Created lazily, so callers can add links without checking for null.
		if (comments == null) {
			comments = new ArrayList<Link<Comment>>();
		}
		return this.comments;
	}

	/**
	 * Gets the value of the lastModified property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getLastModified() {
		return lastModified;
	}

	/**
	 * Sets the value of the lastModified property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setLastModified(XMLGregorianCalendar value) {
		this.lastModified = value;
	}

	/**
	 * Gets the value of the active property, false if it is not set.
	 * 
	 */
	public boolean isActive() {
		// An absent attribute reads as false; use isSetActive to tell "absent" from an explicit
		// false.
		if (active == null) {
			return false;
		} else {
			return (active);
		}
	}

	/**
	 * Sets the value of the active property.
	 * 
	 * @param value
	 *            the new value
	 * 
	 */
	public void setActive(boolean value) {
		this.active = value;
	}

	/**
	 * Returns true if active is not null, false otherwise
	 */
	public boolean isSetActive() {
		// True even when active was explicitly set to false.
		return (this.active != null);
	}

	/**
	 * Clears the value of the active property.
	 * 
	 */
	public void unsetActive() {
		this.active = null;
	}

	/**
	 * Gets the value of the identifier property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the value of the identifier property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIdentifier(String value) {
		this.identifier = value;
	}

	/**
	 * Gets the value of the etag property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEtag() {
		return etag;
	}

	/**
	 * Sets the value of the etag property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEtag(String value) {
		this.etag = value;
	}

	/**
	 * Gets the value of the href property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHref() {
		return href;
	}

	/**
	 * Sets the value of the href property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHref(String value) {
		this.href = value;
	}

	/**
	 * Gets the value of the base property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBase() {
		return base;
	}

	/**
	 * Sets the value of the base property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBase(String value) {
		this.base = value;
	}

	/**
	 * Gets the value of the lang property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * Sets the value of the lang property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLang(String value) {
		this.lang = value;
	}

	/**
	 * Gets the value of the space property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSpace() {
		// An absent xml:space attribute reads as "preserve", so this getter never returns null.
		if (space == null) {
			return "preserve";
		} else {
			return space;
		}
	}

	/**
	 * Sets the value of the space property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSpace(String value) {
		this.space = value;
	}

	public String getLCActivityId() {
		return LCActivityId;
	}

	public void setLCActivityId(String lCActivityId) {
		LCActivityId = lCActivityId;
	}

	@Override
	public String toString() {
		return identifier == null ? href : identifier + "[" + href + "]";
	}
}
