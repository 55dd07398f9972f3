package com.ibm.ram.internal.jaxb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the SearchResult complex type: one page of found assets with the facets
 * and tags of the whole result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResult", propOrder = {
    "assetEntry",
    "facet",
    "tag"
})
public class SearchResult {

    // Each list stays null until its getter runs or matching elements are read; an untouched list
    // writes nothing.
    protected List<SearchResultEntry> assetEntry;
    protected List<SearchFilter> facet;
    // Tags reuse SearchFilterItem, so each tag has a name, a display name and a count, like a
    // facet value.
    protected List<SearchFilterItem> tag;
    // count and offset stay null when the attributes are absent, so unboxing or comparing them
    // needs a null check first.
    @XmlAttribute
    protected BigInteger count;
    @XmlAttribute
    protected BigInteger offset;

    /**
     * Gets the live list of the assetEntry property; items added to it are written with this object.
     */
    public List<SearchResultEntry> getAssetEntry() {
        if (assetEntry == null) {
            assetEntry = new ArrayList<SearchResultEntry>();
        }
        return this.assetEntry;
    }

    /**
     * Gets the live list of the facet property; items added to it are written with this object.
     */
    public List<SearchFilter> getFacet() {
        if (facet == null) {
            facet = new ArrayList<SearchFilter>();
        }
        return this.facet;
    }

    /**
     * Gets the live list of the tag property; items added to it are written with this object.
     */
    public List<SearchFilterItem> getTag() {
        if (tag == null) {
            tag = new ArrayList<SearchFilterItem>();
        }
        return this.tag;
    }

    public BigInteger getCount() {
        return count;
    }

    public void setCount(BigInteger value) {
        this.count = value;
    }

    public BigInteger getOffset() {
        return offset;
    }

    public void setOffset(BigInteger value) {
        this.offset = value;
    }

}
