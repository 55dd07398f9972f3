package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Lifecycle event that an EventConfiguration reacts to; the constant names are the XML values.
 */
@XmlEnum
public enum EventType {

	/**
	 * Renaming a constant stops XML that uses the old name from binding to it.
	 */
	ASSET_SAVE, STATE_ENTRANCE, TIMER, ACTION, DELETE;

}
