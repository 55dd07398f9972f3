package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Operator of a lifecycle Rule; the constant names are the XML values.
 */
@XmlEnum
public enum RuleOperator {

	/**
	 * Renaming a constant changes the XML value it reads and writes.
	 */
	AND, OR, NOT, ANY, EQUALS, NOT_EQUALS, CONTAINS, DOES_NOT_CONTAIN, GREATER_THAN, GREATER_THAN_OR_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS;

}
