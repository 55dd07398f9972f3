package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the CustomReturnCode complex type: a policy result code defined by the
 * policy itself rather than by PolicyReturnCode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomReturnCode")
public class CustomReturnCode {

    /**
     * The only data this type holds. With no setter here, it is filled by unmarshalling, and an
     * absent attribute reads as null.
     */
    @XmlAttribute
    protected String identifier;

    public String getIdentifier() {
        return identifier;
    }

}
