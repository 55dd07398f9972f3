package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the AssetAttribute complex type: the definition of an attribute that assets
 * can carry values for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetAttribute", propOrder = {
    "name",
    "description",
    "type",
    "lastModified"
})
public class AssetAttribute {

    @XmlElement(required = true)
    protected String name;
    protected String description;
    protected AttributeType type;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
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

    public void setDescription(String value) {
        this.description = value;
    }

    public void setType(AttributeType value) {
        this.type = value;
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

    public void setHref(String value) {
        this.href = value;
    }

}
