package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the SearchFilterItem complex type: one value of a search facet and the
 * number of matching assets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchFilterItem", propOrder = {
    "name",
    "displayName"
})
public class SearchFilterItem {

    protected String name;
    protected String displayName;
    // A primitive int, so an item read without a count attribute reports 0, the same as a real
    // zero.
    @XmlAttribute
    protected int count;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCount() {
        return count;
    }

}
