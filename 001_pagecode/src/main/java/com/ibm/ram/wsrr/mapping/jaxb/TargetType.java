package com.ibm.ram.wsrr.mapping.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Where the action of a trigger is carried out.
 */
@XmlType(name = "TargetType")
@XmlEnum
public enum TargetType {
	/** the service registry */
	WSRR
}
