package com.ibm.ram.wsrr.mapping.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The mapping between the repository and a service registry that a connection's configuration
 * asset holds: <code>&lt;mapping&gt;&lt;trigger .../&gt;...&lt;/mapping&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "mapping")
public class Mapping {

	@XmlElement(name = "trigger")
	protected List<Trigger> trigger;

	/**
	 * @return the triggers, a live list
	 */
	public List<Trigger> getTrigger() {
		// JAXB leaves the field null when no trigger element is present. The list is made here so
		// callers never get null, and changes to it change the mapping.
		if (trigger == null) {
			trigger = new ArrayList<Trigger>();
		}
		return trigger;
	}
}
