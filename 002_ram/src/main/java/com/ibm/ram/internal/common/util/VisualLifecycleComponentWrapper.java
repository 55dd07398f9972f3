package com.ibm.ram.internal.common.util;

import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.StateConfiguration;

/**
 * Wraps the lifecycle component that is selected or updated in the visual lifecycle: a state
 * configuration, an exit condition, or nothing.
 */
public class VisualLifecycleComponentWrapper {

	/** Type of an empty wrapper: nothing is selected. */
	private static final int NONE = -1;

	/**
	 * These values must match the cases that VisualLifecycleAccessor.updateLifecycleComponent
	 * switches on, 1 and 2.
	 */
	private static final int STATE_CONFIGURATION = 1;

	private static final int EXIT_CONDITION = 2;

	private final int type;

	private final Object component;

	/**
	 * An empty wrapper, meaning no component.
	 */
	public VisualLifecycleComponentWrapper() {
		// getComponent returns null for an empty wrapper.
		this.type = NONE;
		this.component = null;
	}

	public VisualLifecycleComponentWrapper(StateConfiguration stateConfiguration) {
		this.type = STATE_CONFIGURATION;
		this.component = stateConfiguration;
	}

	public VisualLifecycleComponentWrapper(ExitCondition exitCondition) {
		this.type = EXIT_CONDITION;
		this.component = exitCondition;
	}

	/**
	 * @return -1 for no component, 1 for a StateConfiguration, 2 for an ExitCondition.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return The wrapped StateConfiguration or ExitCondition, or null.
	 */
	public Object getComponent() {
		return component;
	}
}
