/*
 * Holds one action of a mapping trigger; JAXB fills both fields straight from the action element's
 * target and action attributes, and callers read them back through the getters.
 */
package com.ibm.ram.wsrr.mapping.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An action of a trigger: <code>&lt;action target="WSRR" action="CREATE"/&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Action")
public class Action {

	@XmlAttribute(required = true)
	protected TargetType target;

	/**
	 * The publisher replaces the earlier object for the same asset version only when this is
	 * UPDATE; a null or CREATE value makes a new object.
	 */
	@XmlAttribute(required = true)
	protected ActionType action;

	public TargetType getTarget() {
		return target;
	}

	public ActionType getAction() {
		return action;
	}
}
