package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for the VoteChoice simple content type: the choice of a vote as text, compared
 * against APPROVE and REJECT. Other values count as neither.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VoteChoice")
public class VoteChoice {

    // The constants are transient so the JSON adapters, which walk every declared field, neither
    // write them nor try to set them.
    public static final transient String APPROVE = "approve"; //$NON-NLS-1$
    public static final transient String REJECT = "reject"; //$NON-NLS-1$

    /**
     * The text is kept exactly as read, with no check against APPROVE or REJECT, so any text, or
     * null, may arrive.
     */
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
