// Stand-in for the OSLC asset model (package org.melmezo.asset.internal), which has no served
// package; written from its callers in part 002.
package org.melmezo.asset.internal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>A reference to another resource: its URL (rdf:resource) and a label as text content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceRef")
public class ResourceRef {

    @XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
    protected String resource;
    @XmlValue
    protected String value;

    public ResourceRef() {
    	// empty constructor
    }

    public ResourceRef(String resource) {
    	this.resource = resource;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String value) {
        this.resource = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
