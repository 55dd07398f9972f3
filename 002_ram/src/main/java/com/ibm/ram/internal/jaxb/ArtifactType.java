package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of an artifact; the constant names are the XML values.
 */
@XmlEnum
public enum ArtifactType {

	/**
	 * Renaming a constant changes its XML value, so stored XML using the old name would no longer
	 * be read.
	 */
	FILE, FOLDER, URL;

}
