package com.ibm.ram.internal.jaxb.atom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for the Atom feedType: a feed with its entries. Elements of other namespaces
 * (for example the search result metadata) go into the any list, attributes of other namespaces
 * into the other-attributes map.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "feedType", propOrder = {
    "id",
    "title",
    "generator",
    "updated",
    "links",
    "entries",
    "any"
})
public class FeedType {

    protected IdType id;
    protected TextType title;
    protected GeneratorType generator;
    protected DateTimeType updated;
    // The link and entry elements map to the plural fields, and propOrder uses the field names.
    @XmlElement(name = "link")
    protected List<LinkType> links;
    @XmlElement(name = "entry")
    protected List<EntryType> entries;
    // lax = true turns foreign elements whose class the JAXB context knows into JAXB objects and
    // leaves the rest as DOM elements; on writing, they come after the entries.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    // Created eagerly, unlike the lists, so getOtherAttributes never returns null; JAXB puts every
    // attribute that no field binds here, keyed by its qualified name.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public void setId(IdType value) {
        this.id = value;
    }

    public void setTitle(TextType value) {
        this.title = value;
    }

    public void setGenerator(GeneratorType value) {
        this.generator = value;
    }

    public DateTimeType getUpdated() {
        return updated;
    }

    public void setUpdated(DateTimeType value) {
        this.updated = value;
    }

    /**
     * Gets the live list of the links of this feed.
     */
    public List<LinkType> getLink() {
        if (links == null) {
            links = new ArrayList<LinkType>();
        }
        return this.links;
    }

    /**
     * Gets the live list of the entries of this feed.
     */
    public List<EntryType> getEntry() {
        if (entries == null) {
            entries = new ArrayList<EntryType>();
        }
        return this.entries;
    }

    /**
     * Gets the live list of the foreign elements of this feed (JAXB elements or DOM elements).
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Gets the live map of the attributes of this feed that no property binds.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
