package com.ibm.ram.internal.jaxb;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for AssetID complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AssetID">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="GUID" type="{http://www.omg.org/ras/2.2/xml}AssetGUID"/>
 *         &lt;element name="version" type="{http://www.omg.org/ras/2.2/xml}SemanticVersionNumber"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * <br/>Note: The migrateInvalidGUID and migrateInvalidVersion fields accept GUID and version
 *            elements written without the RAS namespace, and copy them into guid and version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetID", namespace = "http://www.omg.org/ras/v2.2")
public class AssetID {

    /**
     * The namespaced GUID and version are the primary fields, and required when marshalling.
     */
    @XmlElement(name = "GUID", required = true, namespace = "http://www.omg.org/ras/v2.2")
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String guid;
    @XmlElement(required = true, namespace = "http://www.omg.org/ras/v2.2")
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String version;
    /**
     * These bind the same local names with no namespace, so documents that lack the RAS namespace
     * still fill guid and version through the setters below.
     */
    @XmlElement(name = "GUID")
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String migrateInvalidGUID;
    @XmlElement(name = "version")
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String migrateInvalidVersion;
    
    public AssetID(){
    	// an empty constructor
    }

    public AssetID(String GUID, String version){
    	this.guid = GUID;
    	this.version = version;
    }
    
	/**
	 * Copies only the GUID and version; the migrate fields stay null.
	 */
	public AssetID(AssetID oslcId) {
    	this.guid = oslcId.getGUID();
    	this.version = oslcId.getVersion();
	}

	/**
     * Gets the value of the guid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGUID() {
        return guid;
    }

    /**
     * Sets the value of the guid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGUID(String value) {
        this.guid = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    public String getMigrateInvalidGUID() {
    	return this.migrateInvalidGUID;
    }

    /**
     * Also overwrites guid, so the namespace-less value wins whenever it is set.
     */
    public void setMigrateInvalidGUID(String value) {
        this.migrateInvalidGUID = value;
        this.guid = value;
    }

    public String getMigrateInvalidVersion() {
    	return this.migrateInvalidVersion;
    }

    /**
     * Also overwrites version, so the namespace-less value wins whenever it is set.
     */
    public void setMigrateInvalidVersion(String value) {
        this.migrateInvalidVersion = value;
        this.version = value;
    }

    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (migrateInvalidGUID != null) setMigrateInvalidGUID(migrateInvalidGUID);
        if (migrateInvalidVersion != null) setMigrateInvalidVersion(migrateInvalidVersion);
    }

	/**
	 * @return the corresponding OSLC representation of this internal POJO
	 */
	public AssetID toOSLCAssetId() {
		// Returns a fresh AssetID with only the GUID and version, dropping the migrate fields.
		return new AssetID(getGUID(), getVersion());
	}

}
