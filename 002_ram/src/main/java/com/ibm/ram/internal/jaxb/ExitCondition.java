/*
 * Holds one exit condition for JAXB: a Rule plus links to an Action and a State, all three
 * required and written in that order. The accessors only read and write the fields.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExitCondition", propOrder = {
    "rule",
    "action",
    "state"
})
public class ExitCondition {

    @XmlElement(required = true)
    protected Rule rule;
    // type=Link.class gives JAXB the raw class, since the generic argument is erased at runtime.
    @XmlElement(type=Link.class, required=true)
    protected Link<Action> action;
    @XmlElement(type=Link.class, required=true)
    protected Link<State> state;
    
    public Rule getRule()
    {
        return rule;
    }
    
    public void setRule(Rule value)
    {
        this.rule = value;
    }
    
    public Link<Action> getAction()
    {
        return action;
    }
    
    public void setAction(Link<Action> value)
    {
        this.action = value;
    }
    
    public Link<State> getState()
    {
        return state;
    }
    
    public void setState(Link<State> value)
    {
        this.state = value;
    }
}
