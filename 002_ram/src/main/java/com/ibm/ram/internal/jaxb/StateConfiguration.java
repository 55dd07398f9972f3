/*
 * Holds, for JAXB, the settings for one state within a lifecycle. These are a review
 * configuration, exit conditions, reviewers, policy configurations, layout coordinates and
 * required links to the State and its Lifecycle. It also carries attributes for identity and three
 * flags. Each list is created on first read and returned live. For reviewers and policy
 * configurations, isSet... is true only when the list is non-empty. The flags are Boolean so their
 * absence survives a round trip, and their is... getters default to false.
 */
package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StateConfiguration", propOrder = {
    "reviewConfiguration",
    "exitConditions",
    "reviewers",
    "policyConfigurations",
    "coordinates",
    "state",
    "lifecycle",
    "lastModified"
})
public class StateConfiguration {

    protected ReviewConfiguration reviewConfiguration;
    // Each list maps to a repeated element with a singular name: exitCondition, reviewer or
    // policyConfiguration.
    @XmlElement(name = "exitCondition", required = true)
    protected List<ExitCondition> exitConditions;
    @XmlElement(name = "reviewer", required = true)
    protected List<Reviewer> reviewers;
    @XmlElement(name = "policyConfiguration", required = true)
    protected List<PolicyConfiguration> policyConfigurations;
    protected Coordinates coordinates;
    protected XMLGregorianCalendar lastModified;
    // state and lifecycle are required and name Link.class as their type because the generic
    // argument is erased.
    @XmlElement(required = true, type = Link.class)
    protected Link<State> state;
    @XmlElement(required = true, type = Link.class)
    protected Link<Lifecycle> lifecycle;
    // @XmlID makes this the key for IDREF references. CollapsedStringAdapter collapses whitespace
    // when reading.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String identifier;
    // The three flags stay null when their attribute is absent. See the matching isSet... and
    // unset... methods.
    @XmlAttribute
    protected Boolean overrideRoles;
    @XmlAttribute
    protected Boolean readOnly;
    @XmlAttribute
    protected Boolean publishedState;
    @XmlAttribute
    protected String etag;
    @XmlAttribute
    protected String href;
    @XmlAttribute(namespace="http://www.w3.org/XML/1998/namespace")
    protected String base;
    @XmlAttribute(namespace="http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    @XmlAttribute(namespace="http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;

    public ReviewConfiguration getReviewConfiguration() {
        return reviewConfiguration;
    }

    public void setReviewConfiguration(ReviewConfiguration value) {
        this.reviewConfiguration = value;
    }

    public boolean isSetReviewConfiguration() {
        return (this.reviewConfiguration != null);
    }

    // The list is created empty on first call and returned live. Unlike reviewers and policy
    // configurations, this list has no isSet or unset method.
    public List<ExitCondition> getExitConditions() {
        if (exitConditions == null) {
            exitConditions = new ArrayList<ExitCondition>();
        }
        return this.exitConditions;
    }
    
    // Reviewers are added or removed through the returned list, since there is no setter.
    public List<Reviewer> getReviewers() {
        if (reviewers == null) {
            reviewers = new ArrayList<Reviewer>();
        }
        return this.reviewers;
    }

    // An empty list counts as unset, the same as null.
    public boolean isSetReviewers() {
        return ((this.reviewers != null) 
                && (!this.reviewers.isEmpty()));
    }

    // Setting the list to null drops the reviewer elements on marshalling. The next getReviewers
    // call then returns a fresh empty list.
    public void unsetReviewers() {
        this.reviewers = null;
    }

    public List<PolicyConfiguration> getPolicyConfigurations() {
        if (policyConfigurations == null) {
            policyConfigurations = new ArrayList<PolicyConfiguration>();
        }
        return this.policyConfigurations;
    }

    // An empty list counts as unset, as with reviewers.
    public boolean isSetPolicyConfigurations() {
        return ((this.policyConfigurations!= null) 
                && (!this.policyConfigurations.isEmpty()));
    }

    // After this, getPolicyConfigurations creates a new empty list on its next call.
    public void unsetPolicyConfigurations() {
        this.policyConfigurations = null;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates value) {
        this.coordinates = value;
    }

    public Link<State> getState() {
        return state;
    }

    public void setState(Link<State> value) {
        this.state = value;
    }

    public boolean isSetState() {
        return (this.state != null);
    }

    public Link<Lifecycle> getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(Link<Lifecycle> value) {
        this.lifecycle = value;
    }

    public boolean isSetLifecycle() {
        return (this.lifecycle != null);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(XMLGregorianCalendar value) {
        this.lastModified = value;
    }

    // An absent readOnly attribute reads as false. isSetReadOnly distinguishes it from an explicit
    // false.
    public boolean isReadOnly() {
        if (readOnly == null) {
            return false;
        } else {
            return readOnly;
        }
    }

    public void setReadOnly(boolean value) {
        this.readOnly = value;
    }

    public boolean isSetReadOnly() {
        return (this.readOnly != null);
    }

    public void unsetReadOnly() {
        this.readOnly = null;
    }

    // An absent overrideRoles attribute reads as false.
    public boolean isOverrideRoles() {
        if (overrideRoles == null) {
            return false;
        } else {
            return overrideRoles;
        }
    }

    public void setOverrideRoles(boolean value) {
        this.overrideRoles = value;
    }

    public boolean isSetOverrideRoles() {
        return (this.overrideRoles != null);
    }

    public void unsetOverrideRoles() {
        this.overrideRoles = null;
    }

    // An absent publishedState attribute reads as false.
    public boolean isPublishedState() {
        if (publishedState == null) {
            return false;
        } else {
            return publishedState;
        }
    }

    public void setPublishedState(boolean value) {
        this.publishedState = value;
    }

    public boolean isSetPublishedState() {
        return (this.publishedState != null);
    }

    public void unsetPublishedState() {
        this.publishedState = null;
    }
    
    public String getEtag() {
        return etag;
    }
    
    public void setEtag(String value) {
        etag = value;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String value) {
        this.base = value;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String value) {
        this.lang = value;
    }

    // An absent xml:space reads as "preserve", but the field stays null, so marshalling omits it.
    public String getSpace() {
        if (space == null) {
            return "preserve";
        } else {
            return space;
        }
    }

    public void setSpace(String value) {
        this.space = value;
    }
    
}
