/*
 * Binds a user to XML: name, email, phone, imageURL and lastModified are child elements written in
 * propOrder sequence, while identifier, the anonymous and registered flags and href are
 * attributes. Getters and setters copy fields without checks, except that lastModified can only be
 * read and href can only be set.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the User complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = {
    "name",
    "email",
    "phone",
    "imageURL",
    "lastModified"
})
public class User {

    @XmlElement(required = true)
    protected String name;
    protected String email;
    protected String phone;
    protected String imageURL;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
    // Absent flags read as false.
    @XmlAttribute
    protected Boolean anonymous;
    @XmlAttribute
    protected Boolean registered;
    @XmlAttribute
    protected String href;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String value) {
        this.phone = value;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String value) {
        this.imageURL = value;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the anonymous property, false when it is not set.
     */
    public boolean isAnonymous() {
        // Null means the attribute was absent, and unboxing it directly would throw a
        // NullPointerException, so that case is answered before the unboxing return.
        if (anonymous == null) {
            return false;
        }
        return anonymous;
    }

    // The boolean is boxed into the field, so from here on the flag counts as set and the
    // attribute is written even when the value is false.
    public void setAnonymous(boolean value) {
        this.anonymous = value;
    }

    /**
     * Gets the value of the registered property, false when it is not set.
     */
    public boolean isRegistered() {
        // Same guard as isAnonymous: an absent registered attribute gives false rather than an
        // unboxing failure.
        if (registered == null) {
            return false;
        }
        return registered;
    }

    // As with setAnonymous, this stores an explicit value that is then always written.
    public void setRegistered(boolean value) {
        this.registered = value;
    }

    public void setHref(String value) {
        this.href = value;
    }

}
