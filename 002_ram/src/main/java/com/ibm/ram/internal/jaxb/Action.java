package com.ibm.ram.internal.jaxb;

import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.json.JsonTransientLinkValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Action complex type: a transition of a workflow, leading to its target
 * state.
 * 
 * <pre>
 * &lt;complexType name="Action">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="iconUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="workflow" type="{}Link" minOccurs="0"/>
 *         &lt;element name="targetState" type="{}Link" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="identifier" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Action", propOrder = {
    "name",
    "iconUrl",
    "workflow",
    "targetState"
})
public class Action {

    @XmlElement(required = true)
    protected String name;
    protected String iconUrl;
    // The workflow holds this action, so its link value is dropped when writing JSON.
    @XmlElement(type = Link.class)
    @JsonTransientLinkValue
    protected Link<Workflow> workflow;
    // The state this action leads to.
    @XmlElement(type = Link.class)
    protected Link<State> targetState;
    // identifier and href are XML attributes, not elements, so they are not listed in propOrder.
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

    public Link<State> getTargetState() {
        return targetState;
    }

    public void setTargetState(Link<State> value) {
        this.targetState = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    // href has only a setter. With field access, JAXB still reads and writes it through the field.
    public void setHref(String value) {
        this.href = value;
    }

    // Equal when identifier and workflow link match; see JAXButil.
    @Override
    public int hashCode() {
        // hashCode and equals both go through JAXButil. A change to one rule must be matched in
        // the other, or hashed collections break.
        return JAXButil.getHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return JAXButil.equals(this, obj);
    }

}
