package com.ibm.ram.wsrr.mapping.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * What an action does with the asset in its target.
 */
@XmlType(name = "ActionType")
@XmlEnum
public enum ActionType {
	/** publish the asset as a new object */
	CREATE,
	/** publish the asset in place of the object published before for the same asset version */
	UPDATE
}
