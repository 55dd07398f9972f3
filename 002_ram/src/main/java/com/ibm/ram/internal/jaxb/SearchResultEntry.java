/*
 * Pairs one found asset with its relevance as two child elements, asset written first, each with a
 * plain getter and setter.
 */
package com.ibm.ram.internal.jaxb;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the SearchResultEntry complex type: one found asset and its relevance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResultEntry", propOrder = {
    "asset",
    "relevance"
})
public class SearchResultEntry {

    @XmlElement(required = true)
    protected Asset asset;
    // Held as a BigInteger, which maps to an unbounded XML integer; it stays null when the element
    // is absent, so callers must check before comparing or converting it.
    protected BigInteger relevance;

    public Asset getAsset() {
        return asset;
    }

    public void setAsset(Asset value) {
        this.asset = value;
    }

    public BigInteger getRelevance() {
        return relevance;
    }

    public void setRelevance(BigInteger value) {
        this.relevance = value;
    }

}
