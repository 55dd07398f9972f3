package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the AttributeValue complex type: the values an asset holds for one of the
 * repository's attributes, named by the attribute's name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeValue", propOrder = {
    "name",
    "values"
})
public class AttributeValue {

    @XmlElement(required = true)
    protected String name;
    // Each string becomes its own repeated "value" element with no wrapper, so an empty list
    // writes no element at all.
    @XmlElement(name = "value")
    protected List<String> values;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Returns the live list, created on first use; callers fill it in place, and its contents are
    // what gets marshalled.
    public List<String> getValues() {
        if (values == null) {
            values = new ArrayList<String>();
        }
        return values;
    }

}
