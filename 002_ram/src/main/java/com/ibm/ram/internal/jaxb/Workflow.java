package com.ibm.ram.internal.jaxb;

import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Workflow complex type: the states and actions of a lifecycle, and the
 * state an asset starts in.
 * 
 * <pre>
 * &lt;complexType name="Workflow">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="iconUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="initialState" type="{}Link"/>
 *         &lt;element name="state" type="{}State" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="action" type="{}Action" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="identifier" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Workflow", propOrder = {
    "name",
    "description",
    "iconUrl",
    "initialState",
    "states",
    "actions"
})
public class Workflow {

    @XmlElement(required = true)
    protected String name;
    protected String description;
    protected String iconUrl;
    // initialState is a link, not one of the State objects in states; getInitialAction compares it
    // with the target links of the actions.
    @XmlElement(required = true, type = Link.class)
    protected Link<State> initialState;
    // states and actions are held as full objects here, while a State refers to its workflow and
    // its actions only by link.
    @XmlElement(name = "state")
    protected List<State> states;
    @XmlElement(name = "action")
    protected List<Action> actions;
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

    public String getDescription() {
        return description;
    }

    public void setIconUrl(String value) {
        this.iconUrl = value;
    }

    public Link<State> getInitialState() {
        return initialState;
    }

    public void setInitialState(Link<State> value) {
        this.initialState = value;
    }

    /**
     * Gets the live list of the states of this workflow.
     */
    public List<State> getStates() {
        if (states == null) {
            states = new ArrayList<State>();
        }
        return this.states;
    }

    /**
     * The action that brings an asset into the workflow: the one whose target is the initial
     * state, linked under its name.
     * 
     * @return the link to the action, or null if no action leads to the initial state
     */
    public Link<Action> getInitialAction() {
        // Without an initial state, no action can match, so null is returned at once.
        if (initialState != null) {
            for (Action action : getActions()) {
                Link<State> target = action.getTargetState();
                // A target matches if the links are equal, or if both links hold values and those
                // values are equal; the second test catches links to the same state that are not
                // equal as links.
                if (target != null && (target.equals(initialState) || (target.isValueSet() && initialState.isValueSet()
                        && target.getValue().equals(initialState.getValue())))) {
                    // The first match in list order wins, and later actions to the initial state
                    // are ignored; the returned link is newly built from the action's name and the
                    // action itself.
                    return JAXBLinksUtil.getLink(action.getName(), null, action);
                }
            }
        }
        return null;
    }

    /**
     * Gets the live list of the actions of this workflow.
     */
    public List<Action> getActions() {
        if (actions == null) {
            actions = new ArrayList<Action>();
        }
        return this.actions;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    public void setHref(String value) {
        this.href = value;
    }

    // Equal when the identifiers match; see JAXButil.
    @Override
    public int hashCode() {
        return JAXButil.getHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return JAXButil.equals(this, obj);
    }

}
