package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Authorization complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Authorization">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="user" type="{}Link" minOccurs="0"/>
 *         &lt;element name="userGroup" type="{}Link" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Authorization", propOrder = {
    "user",
    "userGroup"
})
public class Authorization {

    // Both links are optional in the schema. Null means absent, and the isSet methods below test
    // exactly that.
    @XmlElement(type = Link.class)
    protected Link<User> user;
    // Uses the raw Link class for binding because JAXB cannot bind the generic parameter.
    @XmlElement(type = Link.class)
    protected Link<UserGroup> userGroup;

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<User> getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setUser(Link<User> value) {
        this.user = value;
    }

    /**
     * Returns true if this <code>user</code> property has been set on this object.
     */
    public boolean isSetUser() {
        // True whenever the user link is non-null, whatever that link contains.
        if (this.user != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the value of the userGroup property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<UserGroup> getUserGroup() {
        return userGroup;
    }

    /**
     * Sets the value of the userGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setUserGroup(Link<UserGroup> value) {
        this.userGroup = value;
    }

    /**
     * Returns true if this <code>userGroup</code> property has been set on this object.
     */
    public boolean isSetUserGroup() {
        // True whenever the userGroup link is non-null, whatever that link contains.
        if (this.userGroup != null) {
            return true;
        } else {
            return false;
        }
    }

}
