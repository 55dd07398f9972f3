/*
 * Holds an asset type as JAXB maps it: name, description and lastModified as elements in that
 * order, and identifier, dbid and href as XML attributes.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the AssetType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetType", propOrder = {
    "name",
    "description",
    "lastModified"
})
public class AssetType {

    // The schema requires name; description and lastModified may be absent from the XML and then
    // stay null.
    @XmlElement(required = true)
    protected String name;
    protected String description;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
    // An unset dbid reads as -1.
    @XmlAttribute
    protected Integer dbid;
    @XmlAttribute
    protected String href;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    // The int is boxed into the Integer field, so after this call dbid is written as an attribute.
    // While the field stays null, JAXB leaves the attribute out.
    public void setDbid(int value) {
        this.dbid = value;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
