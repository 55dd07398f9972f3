package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the ArtifactReference complex type: where an artifact that is not stored in
 * the repository can be found (its kind and value, for example a URL).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtifactReference", propOrder = {
    "description",
    "kind",
    "value"
})
public class ArtifactReference {

    // description has only a setter. With field access JAXB still writes it, first of the three as
    // propOrder sets.
    protected String description;
    protected String kind;
    protected String value;

    public void setDescription(String value) {
        this.description = value;
    }

    public void setKind(String value) {
        this.kind = value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public String getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }
}
