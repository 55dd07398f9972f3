package com.ibm.ram.internal.jaxb.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Atom textType: a text construct such as title or summary. The type is
 * "text" (the default), "html" or "xhtml".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textType", propOrder = {
    "content"
})
public class TextType {

    // Mixed content: text comes as String pieces between the elements. With lax, known JAXB
    // classes unmarshal as objects and other elements stay DOM elements.
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    @XmlAttribute
    protected String type;

    /**
     * Gets the live list of the text pieces and elements of this construct.
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    // A null type writes no attribute, which Atom reads as "text".
    public void setType(String value) {
        this.type = value;
    }

}
