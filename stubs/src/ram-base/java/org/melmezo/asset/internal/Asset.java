// Stand-in for the OSLC asset model (package org.melmezo.asset.internal), which has no served
// package; written from its callers in part 002.
package org.melmezo.asset.internal;

import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.AttributeValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>An OSLC asset. The id, the attribute values and the RAM properties (community, categories,
 * available actions, current state history) reuse or extend the internal REST model.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Asset", propOrder = {
    "id",
    "subject",
    "description",
    "modified",
    "state",
    "type",
    "contributors",
    "artifacts",
    "relationships",
    "htmlRef",
    "artifactFactory",
    "RAMCommunity",
    "RAMCategories",
    "RAMAttributeValues",
    "RAMAvailableActions",
    "currentStateHistory"
})
public class Asset extends Resource {

    @XmlElement(required = true)
    protected AssetID id;
    @XmlElement(namespace = "http://purl.org/dc/terms/")
    protected String subject;
    @XmlElement(namespace = "http://purl.org/dc/terms/")
    protected String description;
    @XmlElement(namespace = "http://purl.org/dc/terms/")
    protected Date modified;
    protected ResourceRef state;
    protected ResourceRef type;
    @XmlElement(name = "contributor", namespace = "http://purl.org/dc/terms/")
    protected List<ResourceRef> contributors;
    @XmlElement(name = "artifact")
    protected List<Artifact> artifacts;
    @XmlElement(name = "relation")
    protected List<Relation> relationships;
    protected ResourceRef htmlRef;
    protected ResourceRef artifactFactory;
    @XmlElement(name = "community", namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
    protected ResourceRef RAMCommunity;
    @XmlElement(name = "category", namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
    protected List<ResourceRef> RAMCategories;
    @XmlElement(name = "attributeValue", namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
    protected List<AttributeValue> RAMAttributeValues;
    @XmlElement(name = "availableActions", namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
    protected ResourceRef RAMAvailableActions;
    @XmlElement(namespace = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
    protected ResourceRef currentStateHistory;
    @XmlAttribute
    protected String etag;

    public AssetID getId() {
        return id;
    }

    public void setId(AssetID value) {
        this.id = value;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String value) {
        this.subject = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date value) {
        this.modified = value;
    }

    public ResourceRef getState() {
        return state;
    }

    public void setState(ResourceRef value) {
        this.state = value;
    }

    public ResourceRef getType() {
        return type;
    }

    public void setType(ResourceRef value) {
        this.type = value;
    }

    /**
     * Gets the live list of the contributors property; items added to it are written with this object.
     */
    public List<ResourceRef> getContributors() {
        if (contributors == null) {
            contributors = new ArrayList<ResourceRef>();
        }
        return this.contributors;
    }

    /**
     * Gets the live list of the artifacts property; items added to it are written with this object.
     */
    public List<Artifact> getArtifacts() {
        if (artifacts == null) {
            artifacts = new ArrayList<Artifact>();
        }
        return this.artifacts;
    }

    /**
     * Gets the live list of the relationships property; items added to it are written with this object.
     */
    public List<Relation> getRelationships() {
        if (relationships == null) {
            relationships = new ArrayList<Relation>();
        }
        return this.relationships;
    }

    public ResourceRef getHtmlRef() {
        return htmlRef;
    }

    public void setHtmlRef(ResourceRef value) {
        this.htmlRef = value;
    }

    public void setArtifactFactory(ResourceRef value) {
        this.artifactFactory = value;
    }

    public ResourceRef getRAMCommunity() {
        return RAMCommunity;
    }

    public void setRAMCommunity(ResourceRef value) {
        this.RAMCommunity = value;
    }

    /**
     * Gets the live list of the RAMCategories property; items added to it are written with this object.
     */
    public List<ResourceRef> getRAMCategories() {
        if (RAMCategories == null) {
            RAMCategories = new ArrayList<ResourceRef>();
        }
        return this.RAMCategories;
    }

    /**
     * Gets the live list of the RAMAttributeValues property; items added to it are written with this object.
     */
    public List<AttributeValue> getRAMAttributeValues() {
        if (RAMAttributeValues == null) {
            RAMAttributeValues = new ArrayList<AttributeValue>();
        }
        return this.RAMAttributeValues;
    }

    public void setRAMAvailableActions(ResourceRef value) {
        this.RAMAvailableActions = value;
    }

    public void setCurrentStateHistory(ResourceRef value) {
        this.currentStateHistory = value;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String value) {
        this.etag = value;
    }

}
