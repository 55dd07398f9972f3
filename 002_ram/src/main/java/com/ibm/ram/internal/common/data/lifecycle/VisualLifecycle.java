package com.ibm.ram.internal.common.data.lifecycle;

import com.ibm.ram.internal.jaxb.Lifecycle;

/**
 * This object represents a binding between a Lifecycle object and the current state in the Lifecycle for visual rendering.   
 */
public class VisualLifecycle {
	/**
	 * Only pairs the two values for rendering; currentStateIdentifier is not checked against the
	 * states of the lifecycle.
	 */
	private Lifecycle lifecycle;
	private String currentStateIdentifier;
	public Lifecycle getLifecycle() {
		return lifecycle;
	}
	public void setLifecycle(Lifecycle lifecycle) {
		this.lifecycle = lifecycle;
	}
	public String getCurrentStateIdentifier() {
		return currentStateIdentifier;
	}
	public void setCurrentStateIdentifier(String currentStateIdentifier) {
		this.currentStateIdentifier = currentStateIdentifier;
	}
}
