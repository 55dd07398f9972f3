package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the Comment complex type: a comment made during a review.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Comment", propOrder = {
    "body",
    "submitter",
    "lastModified"
})
public class Comment {

    // The body is read as HTML or plain text depending on the html flag.
    protected String body;
    // Only the submitter link's href and title go into XML; the User object is not written.
    @XmlElement(type = Link.class)
    protected Link<User> submitter;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
    // Marks a body written in HTML; absent reads as false.
    @XmlAttribute
    protected Boolean html;
    @XmlAttribute
    protected String href;

    public String getBody() {
        return body;
    }

    public Link<User> getSubmitter() {
        return submitter;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets the value of the html property, false when it is not set.
     */
    public boolean isHTML() {
        // The Boolean is null when the attribute was absent; returning it directly would throw
        // NullPointerException on unboxing.
        if (html == null) {
            return false;
        }
        return html;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public void setBody(String value) {
        this.body = value;
    }

    public void setSubmitter(Link<User> value) {
        this.submitter = value;
    }

    // Only html has no setter in this class, so a comment built in code always reports isHTML() as
    // false.
    public void setLastModified(XMLGregorianCalendar value) {
        this.lastModified = value;
    }

}
