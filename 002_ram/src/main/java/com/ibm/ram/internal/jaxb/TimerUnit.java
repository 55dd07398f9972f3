/*
 * Lists the four timer units, whose XML text is exactly the constant name.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum TimerUnit {

	DAY, MONTH, WEEK, YEAR;

	public String value() {
		return name();
	}

	public static TimerUnit fromValue(String v) {
		return valueOf(v);
	}

}
