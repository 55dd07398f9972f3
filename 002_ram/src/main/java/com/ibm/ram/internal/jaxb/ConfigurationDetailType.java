package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of a ConfigurationDetail. No code in the project names a constant of it, so none is
 * declared; a value read from XML that is not a constant unmarshals as null.
 */
@XmlEnum
public enum ConfigurationDetailType {
	/**
	 * Adding a constant here makes its name an accepted XML value.
	 */
	;
}
