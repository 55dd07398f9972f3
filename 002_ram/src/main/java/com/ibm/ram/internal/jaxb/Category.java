/*
 * Represents one category node for JAXB. Its name, display path and a link to the owning schema
 * are elements; identifier, href and xml:base are attributes. Callers build it through the
 * setters.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Category complex type: one node of a category schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Category", propOrder = {
    "name",
    "displayPath",
    "categorySchema"
})
public class Category {

    @XmlElement(required = true)
    protected String name;
    protected String displayPath;
    // Naming Link.class gives JAXB the concrete element class, because the type argument
    // CategorySchema is erased at run time and cannot be read from the field.
    @XmlElement(type = Link.class)
    protected Link<CategorySchema> categorySchema;
    @XmlAttribute
    protected String identifier;
    @XmlAttribute
    protected String href;
    // The XML namespace makes this attribute serialize as xml:base, the base URI against which
    // relative references inside this element resolve.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;

    public void setName(String value) {
        this.name = value;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String value) {
        this.displayPath = value;
    }

    public void setCategorySchema(Link<CategorySchema> value) {
        this.categorySchema = value;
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
