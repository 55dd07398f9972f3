package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Vote complex type: one reviewer's vote in a state history, cast as a
 * user or on behalf of a user group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vote", propOrder = {
    "choice",
    "comment",
    "user",
    "userGroup"
})
public class Vote {

    @XmlElement(required = true)
    protected VoteChoice choice;
    // comment, user and userGroup are optional links and read as null when absent; type =
    // Link.class is needed because the type argument is erased.
    @XmlElement(type = Link.class)
    protected Link<Comment> comment;
    @XmlElement(type = Link.class)
    protected Link<User> user;
    @XmlElement(type = Link.class)
    protected Link<UserGroup> userGroup;
    // A withdrawn vote no longer counts; absent reads as false.
    @XmlAttribute
    protected Boolean withdrawn;

    public VoteChoice getChoice() {
        return choice;
    }

    public Link<Comment> getComment() {
        return comment;
    }

    public Link<User> getUser() {
        return user;
    }

    public Link<UserGroup> getUserGroup() {
        return userGroup;
    }

    /**
     * Returns true if the userGroup property has been set on this object.
     */
    public boolean isSetUserGroup() {
        // This tests only for a non-null link, not whether the link holds a value.
        return (this.userGroup != null);
    }

    /**
     * Gets the value of the withdrawn property, false when it is not set.
     */
    public boolean isWithdrawn() {
        if (withdrawn == null) {
            return false;
        }
        return withdrawn;
    }

    public void setChoice(VoteChoice value) {
        this.choice = value;
    }

    public void setComment(Link<Comment> value) {
        this.comment = value;
    }

}
