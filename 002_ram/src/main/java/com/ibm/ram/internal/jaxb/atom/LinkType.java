package com.ibm.ram.internal.jaxb.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Atom linkType: a reference from a feed or entry to a web resource.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "linkType")
public class LinkType {

    /**
     * These are plain attributes with no namespace, since the schema qualifies elements but not
     * attributes. A null field writes no attribute.
     */
    @XmlAttribute
    protected String href;
    @XmlAttribute
    protected String rel;
    @XmlAttribute
    protected String type;
    @XmlAttribute
    protected String title;

    public void setHref(String value) {
        this.href = value;
    }

    public void setRel(String value) {
        this.rel = value;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

}
