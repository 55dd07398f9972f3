/*
 * Binds a policy governor to XML through its fields: name is the single child element, marked
 * required for the schema, and identifier and href are attributes; callers can read name and
 * identifier but only set href.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the PolicyGovernor complex type: the provider of a set of policies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyGovernor", propOrder = {
    "name"
})
public class PolicyGovernor {

    @XmlElement(required = true)
    protected String name;
    @XmlAttribute
    protected String identifier;
    @XmlAttribute
    protected String href;

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setHref(String value) {
        this.href = value;
    }

}
