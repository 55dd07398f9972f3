/*
 * Extends Authorization with three optional attributes: canUpdate, canVote and
 * isReceiveNotifications. Each is bound to a field whose Java name differs from its XML name. The
 * fields are Boolean so an absent attribute stays null. The is... getters supply a default,
 * isSet... reports whether the attribute is present, and unset... clears it.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reviewer")
public class Reviewer
    extends Authorization {

    /**
     * The name= value, not the field name, is what appears in XML. Renaming a field leaves the
     * format unchanged, but editing name= changes it.
     */
    @XmlAttribute(name = "canUpdate")
    protected Boolean updateAllowed;
    @XmlAttribute(name = "canVote")
    protected Boolean voteAllowed;
    @XmlAttribute(name = "isReceiveNotifications")
    protected Boolean receiveNotifications;

    public boolean isUpdateAllowed() {
        if (updateAllowed == null) {
            return false;
        } else {
            return updateAllowed;
        }
    }

    public void setUpdateAllowed(boolean value) {
        this.updateAllowed = value;
    }

    public boolean isSetUpdateAllowed() {
        return (this.updateAllowed != null);
    }

    public void unsetUpdateAllowed() {
        this.updateAllowed = null;
    }

    public boolean isVoteAllowed() {
        if (voteAllowed == null) {
            return false;
        } else {
            return voteAllowed;
        }
    }

    public void setVoteAllowed(boolean value) {
        this.voteAllowed = value;
    }

    public boolean isSetVoteAllowed() {
        return (this.voteAllowed != null);
    }

    public void unsetVoteAllowed() {
        this.voteAllowed = null;
    }

    /**
     * Unlike the other two flags, an absent attribute defaults to true, so notifications stay on
     * unless set to false explicitly.
     */
    public boolean isReceiveNotifications() {
        if (receiveNotifications == null) {
            return true;
        } else {
            return receiveNotifications;
        }
    }

    public void setReceiveNotifications(boolean value) {
        this.receiveNotifications = value;
    }

    public boolean isSetReceiveNotifications() {
        return (this.receiveNotifications != null);
    }

    public void unsetReceiveNotifications() {
        this.receiveNotifications = null;
    }

}
