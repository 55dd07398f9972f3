package com.ibm.ram.internal.jaxb;

import com.ibm.ram.internal.jaxb.util.JAXButil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Link complex type: a titled reference to another resource.
 * 
 * <pre>
 * &lt;complexType name="Link">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://purl.org/dc/elements/1.1/}title"/>
 *       &lt;/sequence>
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rel" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="image" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * The linked object itself (value) is carried in JSON (LinkSerializer) but not in XML, where a
 * link is only its href and title; so XML never nests a workflow inside its own states.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Link", propOrder = {
    "title"
})
public class Link<T> {

    // The title is a Dublin Core element, qualified with that namespace rather than left
    // unqualified like the other content.
    @XmlElement(namespace = "http://purl.org/dc/elements/1.1/", required = true)
    protected SimpleLiteral title;
    // XmlTransient keeps value out of XML, so a link read from XML holds null here until setValue
    // is called.
    @XmlTransient
    protected T value;
    @XmlAttribute
    protected String href;
    @XmlAttribute
    protected String rel;
    @XmlAttribute
    protected String image;

    public SimpleLiteral getTitle() {
        return title;
    }

    public void setTitle(SimpleLiteral value) {
        this.title = value;
    }

    /**
     * Gets the linked object, null when only the reference is known.
     */
    public T getValue() {
        return value;
    }

    // Setting the value does not touch href or title; the caller must keep them consistent with
    // the object.
    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Returns true when the linked object itself is held, not just its href.
     */
    public boolean isValueSet() {
        // A value explicitly set to null counts as not held.
        return (this.value != null);
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String value) {
        this.rel = value;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String value) {
        this.image = value;
    }

    // Two links are equal when their hrefs match once ".xml", ".json" or ".wml" is removed.
    @Override
    public int hashCode() {
        // hashCode and equals both delegate to JAXButil, so they stay consistent; changing one
        // without the other breaks links used as keys in hash-based collections.
        return JAXButil.getHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return JAXButil.equals(this, obj);
    }

}
