package com.ibm.ram.internal.jaxb.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Atom personType: an author or contributor. Its parts are elements made
 * by the ObjectFactory, for example createPersonTypeName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "personType", propOrder = {
    "nameAndUriAndEmail"
})
public class PersonType {

    // Only the name reference is listed, so entries must come from createPersonTypeName. The order
    // of the list is the order the children are written in.
    @XmlElementRefs({
        @XmlElementRef(name = "name", namespace = "http://www.w3.org/2005/Atom", type = JAXBElement.class)
    })
    protected List<JAXBElement<String>> nameAndUriAndEmail;

    /**
     * Gets the live list of the parts of this person.
     */
    public List<JAXBElement<String>> getNameAndUriAndEmail() {
        // The list is created on first access, so callers add parts to the returned list. A person
        // that never gets a part writes no children.
        if (nameAndUriAndEmail == null) {
            nameAndUriAndEmail = new ArrayList<JAXBElement<String>>();
        }
        return this.nameAndUriAndEmail;
    }

}
