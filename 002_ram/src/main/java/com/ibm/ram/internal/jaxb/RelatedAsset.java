/*
 * Holds the target end of a relationship as three child elements written in the order assetId,
 * assetName, description. Each has a plain getter and setter with no checks, so any of them may be
 * null, and a null field is left out of the XML.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the RelatedAsset complex type: the target of a relationship.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedAsset", propOrder = {
    "assetId",
    "assetName",
    "description"
})
public class RelatedAsset {

    protected AssetID assetId;
    protected String assetName;
    protected String description;

    public AssetID getAssetId() {
        return assetId;
    }

    public void setAssetId(AssetID value) {
        this.assetId = value;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String value) {
        this.assetName = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
