/*
 * JAXB binding of an Atom entry, whose element properties are written in the propOrder sequence,
 * with xml:base written as an attribute. Callers set the single-valued parts through setters and
 * add authors and links to the lists that getAuthor and getLink create on first use and return for
 * changing in place.
 */
package com.ibm.ram.internal.jaxb.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Atom entryType: one entry of a feed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entryType", propOrder = {
    "id",
    "title",
    "summary",
    "updated",
    "authors",
    "links",
    "content"
})
public class EntryType {

    // Field access binds these fields directly, so a field left null writes no element.
    protected IdType id;
    protected TextType title;
    protected TextType summary;
    protected DateTimeType updated;
    @XmlElement(name = "author")
    protected List<PersonType> authors;
    @XmlElement(name = "link")
    protected List<LinkType> links;
    protected ContentType content;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;

    public void setId(IdType value) {
        this.id = value;
    }

    public void setTitle(TextType value) {
        this.title = value;
    }

    public void setSummary(TextType value) {
        this.summary = value;
    }

    public DateTimeType getUpdated() {
        return updated;
    }

    public void setUpdated(DateTimeType value) {
        this.updated = value;
    }

    /**
     * Gets the live list of the authors of this entry.
     */
    public List<PersonType> getAuthor() {
        // The list is created on the first call, so a caller can always add to the result; an
        // empty list writes no author elements.
        if (authors == null) {
            authors = new ArrayList<PersonType>();
        }
        return this.authors;
    }

    /**
     * Gets the live list of the links of this entry.
     */
    public List<LinkType> getLink() {
        if (links == null) {
            links = new ArrayList<LinkType>();
        }
        return this.links;
    }

    // The result is null until setContent is called or the content is unmarshalled.
    public ContentType getContent() {
        return content;
    }

    public void setContent(ContentType value) {
        this.content = value;
    }

    public void setBase(String value) {
        this.base = value;
    }

}
