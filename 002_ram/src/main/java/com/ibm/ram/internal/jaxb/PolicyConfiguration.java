/*
 * Holds, for JAXB, the configuration of a policy within a state. It carries a name, links to the
 * Policy and the StateConfiguration, a list of configuration details, five optional
 * EventConfiguration slots, a timestamp and identity attributes. Each event-slot setter stamps the
 * matching EventType onto the object it receives, so an event's type follows from the slot it was
 * put in. Because JAXB uses field access, unmarshalling fills the slots directly and skips that
 * stamping. The details list is created on first read and returned live.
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
@XmlType(name = "PolicyConfiguration", propOrder = {
    "name",
    "policy",
    "stateConfiguration",
    "configurationDetails",
    "assetSaveEventConfig",
    "stateEntranceEventConfig",
    "timerEventConfig",
    "actionEventConfig",
    "deleteEventConfig",
    "lastModified"
})
public class PolicyConfiguration {

    @XmlElement(required=true)
    protected String name;
    /** Link to Policy. */
    @XmlElement(type=Link.class)
    protected Link<Policy> policy;
    /** Link to StateConfiguration. */
    @XmlElement(type=Link.class)
    protected Link<StateConfiguration> stateConfiguration;
    // Each entry appears in XML as a repeated configurationDetail element.
    @XmlElement(name="configurationDetail", required=true)
    protected List<ConfigurationDetail> configurationDetails;
    // The five event slots carry no annotation, so each maps to an optional element named after
    // its field.
    protected EventConfiguration assetSaveEventConfig;
    protected EventConfiguration stateEntranceEventConfig;
    protected EventConfiguration timerEventConfig;
    protected EventConfiguration actionEventConfig;
    protected EventConfiguration deleteEventConfig;
    protected XMLGregorianCalendar lastModified;
    // @XmlID makes this the target of IDREF references. CollapsedStringAdapter collapses
    // surrounding and repeated whitespace when reading.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String identifier;
    @XmlAttribute
    protected String etag;
    @XmlAttribute
    protected String href;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Link<Policy> getPolicy() {
        return policy;
    }
    public void setPolicy(Link<Policy> policy) {
        this.policy = policy;
    }
    public Link getStateConfiguration() {
        return stateConfiguration;
    }
    public void setStateConfiguration(Link<StateConfiguration> value) {
        this.stateConfiguration = value;
    }
    // The list is created empty on first call and returned live. With no setter, callers fill it
    // through the returned list.
    public List<ConfigurationDetail> getConfigurationDetails() {
        if (configurationDetails == null) {
            configurationDetails = new ArrayList<ConfigurationDetail>();
        }
        return this.configurationDetails;
    }

    public EventConfiguration getAssetSaveEventConfig()
    {
        return assetSaveEventConfig;
    }
    
    // Stamps ASSET_SAVE onto the argument itself before storing it. If one EventConfiguration is
    // passed to two setters, it keeps the type from the later call. A null argument clears the
    // slot without stamping anything.
    public void setAssetSaveEventConfig(EventConfiguration value)
    {
        if (value != null)
        {
            value.setType(EventType.ASSET_SAVE);
        }
        this.assetSaveEventConfig = value;
    }
    
    public EventConfiguration getStateEntranceEventConfig()
    {
        return stateEntranceEventConfig;
    }
    
    // Stamps STATE_ENTRANCE on the given object, following the same pattern as the other event
    // setters.
    public void setStateEntranceEventConfig(EventConfiguration value)
    {
        if (value != null)
        {
            value.setType(EventType.STATE_ENTRANCE);
        }
        this.stateEntranceEventConfig = value;
    }
    
    public EventConfiguration getTimerEventConfig()
    {
        return timerEventConfig;
    }
    
    // Stamps TIMER on the given object. Null clears the slot.
    public void setTimerEventConfig(EventConfiguration value)
    {
        if (value != null)
        {
            value.setType(EventType.TIMER);
        }
        this.timerEventConfig = value;
    }
    
    public EventConfiguration getActionEventConfig()
    {
        return actionEventConfig;
    }
    
    // Stamps ACTION on the given object. Null clears the slot.
    public void setActionEventConfig(EventConfiguration value)
    {
        if (value != null)
        {
            value.setType(EventType.ACTION);
        }
        this.actionEventConfig = value;
    }
    
    public EventConfiguration getDeleteEventConfig()
    {
        return deleteEventConfig;
    }
    
    // Stamps DELETE on the given object. Null clears the slot.
    public void setDeleteEventConfig(EventConfiguration value)
    {
        if (value != null)
        {
            value.setType(EventType.DELETE);
        }
        this.deleteEventConfig = value;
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

    // An absent xml:space reads as "preserve" while the field stays null.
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
    
    // The label uses identifier rather than name. For example, identifier "p1" and href "x" give
    // "p1[x]", and a null identifier returns href alone.
    @Override
    public String toString() {
        return (identifier == null ? href : identifier + "[" + href + "]");
    }

}
