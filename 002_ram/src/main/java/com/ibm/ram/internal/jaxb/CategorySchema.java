/*
 * Carries a category schema through JAXB. Name, description, a source reference and lastModified
 * are elements in that order; identifier, href and xml:base are attributes. The getters return the
 * stored values unchanged, so an element or attribute absent from the input reads as null.
 */
package com.ibm.ram.internal.jaxb;

import org.melmezo.asset.internal.ResourceRef;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the CategorySchema complex type: a classification schema whose nodes are
 * the categories.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CategorySchema", propOrder = {
    "name",
    "description",
    "source",
    "lastModified"
})
public class CategorySchema {

    @XmlElement(required = true)
    protected String name;
    protected String description;
    // Marshalled as a nested source element whose layout comes from the ResourceRef class itself.
    protected ResourceRef source;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
    @XmlAttribute
    protected String href;
    // Because of the XML namespace this attribute is serialized as xml:base, giving the base URI
    // for relative references inside this element.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setSource(ResourceRef value) {
        this.source = value;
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

    public void setBase(String value) {
        this.base = value;
    }

}
