/*
 * Maps the AssetAttribute XML type onto plain fields that JAXB reads and writes directly: the
 * elements in propOrder order, and identifier and href as attributes. Callers fill it through the
 * setters and the live list from getValidValues, and read singleSetting through a getter that
 * supplies a default.
 */
package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the AssetAttribute complex type: the definition of an attribute that assets
 * can carry values for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetAttribute", propOrder = {
    "name",
    "description",
    "type",
    "validValues",
    "singleSetting",
    "lastModified"
})
public class AssetAttribute {

    @XmlElement(required = true)
    protected String name;
    protected String description;
    protected AttributeType type;
    // The values an asset may take; none means any value.
    @XmlElement(name = "validValue")
    protected List<String> validValues;
    // With valid values: true if an asset may take only one of them.
    protected Boolean singleSetting;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String identifier;
    @XmlAttribute
    protected String href;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public AttributeType getType() {
        return type;
    }

    public void setType(AttributeType value) {
        this.type = value;
    }

    // Creates the list on first use, so the result is never null. Items added to the returned list
    // are the ones marshalled, as one validValue element each with no wrapper element.
    public List<String> getValidValues() {
        if (validValues == null) {
            validValues = new ArrayList<String>();
        }
        return validValues;
    }

    public boolean isSingleSetting() {
        // An unset singleSetting counts as true, so a definition read from XML without that
        // element allows only one value. Only an explicit false allows several.
        return singleSetting == null || singleSetting.booleanValue();
    }

    // Passing null restores the unset state, which isSingleSetting reports as true.
    public void setSingleSetting(Boolean value) {
        this.singleSetting = value;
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

    public void setHref(String value) {
        this.href = value;
    }

}
