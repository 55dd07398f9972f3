package com.ibm.ram.internal.jaxb.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for the Atom idType: the permanent identifier of a feed or entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "idType")
public class IdType {

    @XmlValue
    protected String value;
    // The Atom common attributes; with them an element without a value is still written (empty).
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;

    /**
     * Only the value has a setter, so base and lang stay null, and JAXB writes no xml:base or
     * xml:lang attribute for a null field.
     */
    public void setValue(String value) {
        this.value = value;
    }

}
