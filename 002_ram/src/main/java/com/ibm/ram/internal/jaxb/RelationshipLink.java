package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the RelationshipLink complex type: a titled link to a related asset; the
 * title holds the relationship type.
 * It is also a root element, because it is placed directly into Atom entry content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelationshipLink", propOrder = {
    "title",
    "relationship"
})
@XmlRootElement(name = "relationship", namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
public class RelationshipLink {

    // The title is in the Dublin Core namespace, not the namespace of the relationship root
    // element, so it is written and read under that namespace.
    @XmlElement(namespace = "http://purl.org/dc/elements/1.1/", required = true)
    protected SimpleLiteral title;
    protected RelatedAsset relationship;
    // href and rel have setters only; they are written as attributes, but this class offers no
    // getter to read them back.
    @XmlAttribute
    protected String href;
    @XmlAttribute
    protected String rel;

    public SimpleLiteral getTitle() {
        return title;
    }

    public void setTitle(SimpleLiteral value) {
        this.title = value;
    }

    public RelatedAsset getRelationship() {
        return relationship;
    }

    public void setRelationship(RelatedAsset value) {
        this.relationship = value;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public void setRel(String value) {
        this.rel = value;
    }

}
