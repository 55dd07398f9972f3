package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Outcome of a policy run; the constant names are the XML values.
 */
@XmlEnum
public enum PolicyReturnCode {

	/**
	 * Declaration order sets the ordinals, so reordering changes the results of ordinal() and
	 * compareTo.
	 */
	SUCCESS, INFO, WARNING, ERROR, PENDING;

}
