package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Value type of an asset attribute; the constant names are the XML values.
 */
@XmlEnum
public enum AttributeType {

	/**
	 * Renaming a constant changes the XML value written and accepted.
	 */
	TEXT, BOOLEAN, DATE, LINK, NUMBER, USER, XML, RESOURCE;

}
