package com.ibm.ram.internal.jaxb;

import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.json.JsonTransientLinkValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the State complex type: one state of a workflow, with the actions that
 * leave it.
 * 
 * <pre>
 * &lt;complexType name="State">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="iconUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="workflow" type="{}Link" minOccurs="0"/>
 *         &lt;element name="action" type="{}Link" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="identifier" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "State", propOrder = {
    "name",
    "iconUrl",
    "workflow",
    "actions"
})
public class State {

    // name is required by the schema, but the setter does not check for null, so callers must set
    // it before writing.
    @XmlElement(required = true)
    protected String name;
    protected String iconUrl;
    // The workflow holds this state, so its link value is dropped when writing JSON; otherwise
    // the workflow would be written again inside each of its states.
    @XmlElement(type = Link.class)
    @JsonTransientLinkValue
    protected Link<Workflow> workflow;
    // type = Link.class names the element class, because the Link type argument is erased at
    // runtime; each link is written as its own action element.
    @XmlElement(name = "action", type = Link.class)
    protected List<Link<Action>> actions;
    // identifier and the workflow link feed equals and hashCode, so set them before putting a
    // State into a hash-based collection and do not change them afterwards.
    @XmlAttribute
    protected String identifier;
    @XmlAttribute
    protected String href;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String value) {
        this.iconUrl = value;
    }

    public Link<Workflow> getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Link<Workflow> value) {
        this.workflow = value;
    }

    /**
     * Gets the live list of links to the actions that leave this state.
     */
    public List<Link<Action>> getActions() {
        // Created on first call, so a state read without action elements and a newly built state
        // both give an empty list rather than null.
        if (actions == null) {
            actions = new ArrayList<Link<Action>>();
        }
        return this.actions;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

    // Equal when identifier and workflow link match; see JAXButil.
    @Override
    public int hashCode() {
        return JAXButil.getHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return JAXButil.equals(this, obj);
    }

}
