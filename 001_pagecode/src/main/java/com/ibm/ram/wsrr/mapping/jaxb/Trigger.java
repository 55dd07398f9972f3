package com.ibm.ram.wsrr.mapping.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A trigger of a mapping: when an asset of the type reaches the state in the source, the actions
 * are carried out. A trigger without state or type holds for every state or type.
 * <code>&lt;trigger source="RAM" state="..." type="..."&gt;&lt;action .../&gt;...&lt;/trigger&gt;</code>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Trigger")
public class Trigger {

	@XmlAttribute(required = true)
	protected SourceType source;

	/**
	 * Null when the XML has no state, meaning the trigger holds for every state.
	 */
	@XmlAttribute
	protected String state;

	/**
	 * Null when the XML has no type, meaning the trigger holds for every asset type.
	 */
	@XmlAttribute
	protected String type;

	@XmlElement(name = "action")
	protected List<Action> action;

	public SourceType getSource() {
		return source;
	}

	public String getState() {
		return state;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the actions, a live list
	 */
	public List<Action> getAction() {
		// Made on first call when the XML had no action, so callers never get null. Adding to it
		// changes the trigger.
		if (action == null) {
			action = new ArrayList<Action>();
		}
		return action;
	}
}
