package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the PolicyResult complex type: the outcome of one policy run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyResult", propOrder = {
    "returnCode",
    "customReturnCode",
    "policyConfiguration"
})
public class PolicyResult {

    // Null when the element is absent or its value matches no PolicyReturnCode constant.
    protected PolicyReturnCode returnCode;
    // Holds codes outside PolicyReturnCode. Nothing here stops both returnCode and
    // customReturnCode from being set together.
    protected CustomReturnCode customReturnCode;
    protected PolicyConfiguration policyConfiguration;
    // An obsolete result has been superseded and no longer counts.
    @XmlAttribute
    protected Boolean obsolete;

    public PolicyReturnCode getReturnCode() {
        return returnCode;
    }

    public CustomReturnCode getCustomReturnCode() {
        return customReturnCode;
    }

    public PolicyConfiguration getPolicyConfiguration() {
        return policyConfiguration;
    }

    /**
     * Gets the value of the obsolete property, false when it is not set.
     */
    public boolean isObsolete() {
        // The Boolean is null when the attribute was absent; returning it directly would throw
        // NullPointerException on unboxing.
        if (obsolete == null) {
            return false;
        }
        return obsolete;
    }

}
