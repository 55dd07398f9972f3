/*
 * Marks a lifecycle event as timer-driven and stores its timer settings as string details on an
 * EventConfiguration, keyed "timerAmount" and "timerUnit"; the static getters fall back to an
 * amount of 1 and a unit of DAY when a detail is absent.
 */
package com.ibm.ram.internal.common.data;

import com.ibm.ram.internal.jaxb.EventConfiguration;
import com.ibm.ram.internal.jaxb.EventType;
import com.ibm.ram.internal.jaxb.PolicyConfiguration;
import com.ibm.ram.internal.jaxb.TimerUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Time based event implementation.
 */
public class TimerEvent extends Event {

	private List<PolicyConfiguration> policyConfigs;

	// config detail key ids
	private static String CONFIG_DETAIL_ID_TIMER_UNIT = "timerUnit";
	private static String CONFIG_DETAIL_ID_TIMER_AMOUNT = "timerAmount";

	public TimerEvent() {
		super(EventType.TIMER, "Timer based event fired", "An event has been triggered after a length of time.");
	}

	/**
	 * Creates the list on first call, so callers never get null and can add to the returned list
	 * directly.
	 */
	public List<PolicyConfiguration> getPolicyConfigurations() {
		if (policyConfigs == null) {
			policyConfigs = new ArrayList<PolicyConfiguration>();
		}
		return policyConfigs;
	}
	
	public static int getTimerAmount(EventConfiguration eventConfig) {
		String val = getConfigDetailValue(eventConfig, CONFIG_DETAIL_ID_TIMER_AMOUNT);
		int ret = 1;
		if (val != null) {
			// A stored value that is not an integer makes parseInt throw NumberFormatException.
			ret = Integer.parseInt(val);
		}
		return ret;
	}
	
	public static void setTimerAmount(EventConfiguration eventConfig, int amt) {
		// An amount of zero or less is passed as null rather than stored as a number.
		setConfigDetailValue(eventConfig, CONFIG_DETAIL_ID_TIMER_AMOUNT, (amt > 0) ? Integer.toString(amt) : null);
	}
	
	public static TimerUnit getTimerUnit(EventConfiguration eventConfig) {
		String val = getConfigDetailValue(eventConfig, CONFIG_DETAIL_ID_TIMER_UNIT);
		TimerUnit ret = TimerUnit.DAY;
		if (val != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a TimerUnit
			// constant name.
			ret = TimerUnit.valueOf(val);
		}
		return ret;
	}
	
	public static void setTimerUnit(EventConfiguration eventConfig, TimerUnit unit) {
		setConfigDetailValue(eventConfig, CONFIG_DETAIL_ID_TIMER_UNIT, (unit != null) ? unit.toString() : null);
	}
}
