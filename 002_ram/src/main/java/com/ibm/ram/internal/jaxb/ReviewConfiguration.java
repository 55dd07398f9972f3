/*
 * Holds, for JAXB, one optional element, voteResetOn, which names the EventType on which review
 * votes are reset. The accessors only read and write it.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReviewConfiguration", propOrder = {
    "voteResetOn"
})
public class ReviewConfiguration {

    protected EventType voteResetOn;

    public EventType getVoteResetOn() {
        return voteResetOn;
    }

    public void setVoteResetOn(EventType value) {
        this.voteResetOn = value;
    }

}
