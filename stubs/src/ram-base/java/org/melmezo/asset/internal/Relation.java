// Stand-in for the OSLC asset model (package org.melmezo.asset.internal), which has no served
// package; written from its callers in part 002.
package org.melmezo.asset.internal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>A relationship from an asset to another asset (rdf:resource); type refers to the
 * relationship type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Relation", propOrder = {
    "title",
    "description",
    "type"
})
public class Relation {

    @XmlElement(namespace = "http://purl.org/dc/terms/")
    protected String title;
    @XmlElement(namespace = "http://purl.org/dc/terms/")
    protected String description;
    protected ResourceRef type;
    @XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
    protected String resource;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public ResourceRef getType() {
        return type;
    }

    public void setType(ResourceRef value) {
        this.type = value;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String value) {
        this.resource = value;
    }

}
