package com.ibm.ram.wsrr.mapping.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Where the event of a trigger happens.
 */
@XmlType(name = "SourceType")
@XmlEnum
public enum SourceType {
	/** the repository: an asset reached a state */
	RAM
}
