package com.ibm.ram.internal.jaxb.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Atom contentType: the content of an entry, here usually one JAXB
 * element of the REST model with type "application/xml".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contentType", propOrder = {
    "content"
})
public class ContentType {

    // Text and elements are kept in document order; elements whose class the JAXB context knows
    // become JAXB objects, and all others stay DOM elements.
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    // type has a setter only; it is written as an attribute and is not read back through this
    // class.
    @XmlAttribute
    protected String type;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;

    /**
     * Gets the live list of the text and elements of this content.
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setBase(String value) {
        this.base = value;
    }

}
