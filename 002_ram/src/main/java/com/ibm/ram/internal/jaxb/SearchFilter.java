package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the SearchFilter complex type: a search facet and its values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchFilter", propOrder = {
    "name",
    "displayName",
    "item"
})
public class SearchFilter {

    protected String name;
    protected String displayName;
    // Null until getItem is first called or item elements are read; a null list and an empty list
    // both write no item elements.
    protected List<SearchFilterItem> item;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the live list of the item property; items added to it are written with this object.
     */
    public List<SearchFilterItem> getItem() {
        if (item == null) {
            item = new ArrayList<SearchFilterItem>();
        }
        return this.item;
    }

}
