/*
 * Holds a lifecycle for JAXB. It carries a name, links to a community, a community lifecycle and a
 * workflow, a selection Rule, state configurations and review board members. It also has viewer
 * coordinates and attributes for identity, href, etag and xml:base, xml:lang and xml:space. With
 * field access, JAXB reads and writes the fields directly, so the getters and setters matter only
 * to Java callers. The two list getters build their lists on first use and return the live list.
 * Equality and hashing go through JAXButil, and toString labels the object by name and href.
 */
package com.ibm.ram.internal.jaxb;

import com.ibm.ram.internal.jaxb.util.JAXButil;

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
@XmlType(name = "Lifecycle", propOrder = {
    "name",
    "community",
    "communityLifecycle",
    "workflow",
    "selectionCondition",
    "stateConfigurations",
    "description",
    "reviewBoardMembers",
    "viewerCoordinates",
    "lastModified",
    "etag"
})
public class Lifecycle {

    @XmlElement(required = true)
    protected String name;
    // The three link fields name Link.class as their type because the generic argument is erased,
    // so JAXB cannot infer it.
    @XmlElement(type=Link.class)
    protected Link<Community> community;
    @XmlElement(type=Link.class)
    protected Link<Lifecycle> communityLifecycle;
    @XmlElement(type=Link.class)
    protected Link<Workflow> workflow;
    @XmlElement(required = true)
    protected Rule selectionCondition;
    @XmlElement(name = "stateConfiguration", required = true)
    protected List<StateConfiguration> stateConfigurations;
    protected String description;
    @XmlElement(name = "reviewBoardMember", required = true)
    protected List<Authorization> reviewBoardMembers;
    protected Coordinates viewerCoordinates;
    @XmlElement(required = true)
    protected XMLGregorianCalendar lastModified;
    // @XmlID makes this the key that IDREF values elsewhere in the document resolve against.
    // CollapsedStringAdapter collapses whitespace when reading, so stray spaces cannot break a
    // match.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String identifier;
    // This is a Boolean rather than a boolean so an absent attribute stays null and can be told
    // apart from an explicit false.
    @XmlAttribute
    protected Boolean restrictOwnerFromBoard;
    @XmlAttribute
    protected String href;
    // base, lang and space bind to the xml:base, xml:lang and xml:space attributes of the W3C XML
    // namespace.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    @XmlAttribute
    protected String etag;
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String value)
    {
        this.name = value;
    }
    
    public Link<Community> getCommunity()
    {
        return community;
    }

    public void setCommunity(Link<Community> value)
    {
        community = value;
    }
    
    public Link<Lifecycle> getCommunityLifecycle()
    {
        return communityLifecycle;
    }

    public void setCommunityLifecycle(Link<Lifecycle> value)
    {
        communityLifecycle = value;
    }
    
    public Link<Workflow> getWorkflow()
    {
        return workflow;
    }
    
    public void setWorkflow(Link<Workflow> value)
    {
        this.workflow = value;
    }
    
    public Rule getSelectionCondition()
    {
        return selectionCondition;
    }
    
    public void setSelectionCondition(Rule value)
    {
        this.selectionCondition = value;
    }

    // The list is created empty on first call, so callers never see null. There is no setter, so
    // callers change the contents by adding to or removing from the returned list.
    public List<StateConfiguration> getStateConfigurations() {
        if (stateConfigurations == null) {
            stateConfigurations = new ArrayList<StateConfiguration>();
        }
        return this.stateConfigurations;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    // The same lazy, live-list rule applies as in getStateConfigurations. Members are changed
    // through the returned list.
    public List<Authorization> getReviewBoardMembers() {
        if (reviewBoardMembers == null) {
            reviewBoardMembers = new ArrayList<Authorization>();
        }
        return this.reviewBoardMembers;
    }

    public Coordinates getViewerCoordinates() {
        return viewerCoordinates;
    }
    
    public void setViewerCoordinates(Coordinates value) {
        this.viewerCoordinates = value;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }
    
    public void setLastModified(XMLGregorianCalendar value) {
        this.lastModified = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    // Returns false when the attribute was absent. isSetRestrictOwnerFromBoard distinguishes that
    // case from an explicit false.
    public boolean isRestrictOwnerFromBoard() {
        if (restrictOwnerFromBoard == null) {
            return false;
        } else {
            return restrictOwnerFromBoard;
        }
    }
    
    public void setRestrictOwnerFromBoard(boolean value) 
    {
        this.restrictOwnerFromBoard = value;
    }

    public boolean isSetRestrictOwnerFromBoard() 
    {
        return (this.restrictOwnerFromBoard!= null);
    }

    // Setting the field to null drops the attribute on marshalling, and isRestrictOwnerFromBoard
    // then falls back to false.
    public void unsetRestrictOwnerFromBoard() 
    {
        this.restrictOwnerFromBoard = null;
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

    // An absent xml:space reads as "preserve", but the field stays null, so marshalling still
    // omits the attribute.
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
    
    // For example, name "Review" and href "x" give "Review[x]". With a null name the href is
    // returned as is, and that may itself be null.
    @Override
    public String toString() {
        return (name == null ? href : name + "[" + href + "]");
    }
    
    // hashCode and equals both delegate to JAXButil, which keeps them consistent with each other.
    // Change them together.
    @Override
    public int hashCode() {
        return JAXButil.getHashCode(this);
    }
    
    @Override
    public boolean equals(Object obj) {
        return JAXButil.equals(this, obj);
    }
}
