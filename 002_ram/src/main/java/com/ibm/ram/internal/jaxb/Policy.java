/*
 * Binds a policy to XML by its fields: name, description, a governor link and the last-modified
 * time are child elements written in propOrder sequence, while identifier and href are attributes.
 * Its public methods only read values, except setHref, which is the one way callers can change a
 * Policy.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the Policy complex type: a check run on an asset during its lifecycle.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Policy", propOrder = {
    "name",
    "description",
    "governor",
    "lastModified"
})
public class Policy {

    @XmlElement(required = true)
    protected String name;
    protected String description;
    // type = Link.class tells JAXB to bind this field as the Link class itself, whatever its
    // PolicyGovernor parameter.
    @XmlElement(type = Link.class)
    protected Link<PolicyGovernor> governor;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
    @XmlAttribute
    protected String href;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Link<PolicyGovernor> getGovernor() {
        return governor;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setHref(String value) {
        this.href = value;
    }

}
