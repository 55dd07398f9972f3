package com.ibm.ram.internal.common.data.lifecycle.events;

import com.ibm.ram.internal.jaxb.Lifecycle;

/**
 * This is a class which contains detailed information about what happened during an event.
 *
 */
public class EventResult {

	/**
	 * A plain holder filled in by event processing; every field may still be null or false when
	 * the result is read.
	 */
	private Lifecycle lifecycle;
	private boolean stateChanged;
	private String message;
	
	/**
	 * @return The lifecycle instance that was modified by the event.
	 */
	public Lifecycle getLifecycle() {
		return lifecycle;
	}
	
	/**
	 * @param lifecycle The lifecycle instance that was modified by the event.
	 */
	public void setLifecycle(Lifecycle lifecycle) {
		this.lifecycle = lifecycle;
	}
	
	
	/**
	 * This value indicates whether the state transition event caused the state of the lifecycle instance to change.
	 * 
	 * @return boolean indicating whether the state transition resulted in a state change.
	 */
	public boolean isStateChanged() {
		return stateChanged;
	}
	
	/**
	 * 
	 * @param stateChanged The state changed value.
	 */
	public void setStateChanged(boolean stateChanged) {
		// Callers set this to false when the event ran but left the lifecycle in the same state.
		this.stateChanged = stateChanged;
	}
	
	/**
	 * A message associated with the event.
	 * 
	 * @return The message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message The message.   
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
