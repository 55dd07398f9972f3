package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Dublin Core SimpleLiteral complex type: mixed text content only.
 * 
 * <pre>
 * &lt;complexType name="SimpleLiteral" mixed="true">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' maxOccurs="0" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SimpleLiteral", namespace = "http://purl.org/dc/elements/1.1/", propOrder = {
    "content"
})
public class SimpleLiteral {

    // @XmlMixed on a String list keeps only text; one value may span several pieces, so readers
    // must use the whole list.
    @XmlMixed
    protected List<String> content;

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * The text pieces are joined without separator by JAXButil.toString.
     */
    public List<String> getContent() {
        // Created on first call, so a literal read with no text gives an empty list rather than
        // null.
        if (content == null) {
            content = new ArrayList<String>();
        }
        return this.content;
    }

}
