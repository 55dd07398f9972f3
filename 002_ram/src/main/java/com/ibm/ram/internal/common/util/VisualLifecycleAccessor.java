package com.ibm.ram.internal.common.util;

import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Connects a visual lifecycle to its host. The host is told when a component is selected and when
 * a save completes; components edited by the host are written into the lifecycle through
 * updateLifecycleComponent, which then notifies the observers (the canvas controller).
 */
public abstract class VisualLifecycleAccessor extends AppletServerAccess {

	private VisualLifecycle visualLifecycle;

	/**
	 * @param visualLifecycle
	 *            The lifecycle to show, with its current state.
	 * @param url
	 *            The server URL.
	 */
	public VisualLifecycleAccessor(VisualLifecycle visualLifecycle, URL url) {
		super(url);
		this.visualLifecycle = visualLifecycle;
	}

	public VisualLifecycle getVisualLifecycle() {
		return visualLifecycle;
	}

	public Lifecycle getLifecycle() {
		return visualLifecycle.getLifecycle();
	}

	/**
	 * The locale of the messages. The applet takes its locale from its parameters instead, so this
	 * returns null; hosts that know the user's locale override it.
	 * 
	 * @return The locale, or null to keep the messages already loaded.
	 */
	public Locale getLocale() {
		return null;
	}

	/**
	 * Tell the host that a component was selected.
	 * 
	 * @param component
	 *            The selected component; an empty wrapper means nothing is selected.
	 */
	public abstract void selected(VisualLifecycleComponentWrapper component);

	/**
	 * Tell the host the result of saving the lifecycle.
	 * 
	 * @param success
	 *            true if the save succeeded.
	 * @param report
	 *            The message describing the result.
	 */
	public abstract void saveComplete(boolean success, String report);

	/**
	 * Put an edited state configuration or exit condition into the lifecycle, in place of the one
	 * for the same state (and action), and notify the observers with the wrapper.
	 */
	public void updateLifecycleComponent(VisualLifecycleComponentWrapper component) {
		List<StateConfiguration> configurations = getLifecycle().getStateConfigurations();
		switch (component.getType()) {
		// 1 is a state configuration. It replaces the configuration of the same state, or is
		// appended if that state has none yet.
		case 1:
			StateConfiguration stateConfiguration = (StateConfiguration) component.getComponent();
			String stateId = JAXBLinksUtil.getStateIdentifier(stateConfiguration.getState());
			int index = indexOfStateConfiguration(configurations, stateId);
			if (index == -1)
				configurations.add(stateConfiguration);
			else
				configurations.set(index, stateConfiguration);
			break;
		// 2 is an exit condition. It replaces the one with the same action in its state's
		// configuration; if the state or the action is not found, nothing changes.
		case 2:
			ExitCondition exitCondition = (ExitCondition) component.getComponent();
			index = indexOfStateConfiguration(configurations, JAXBLinksUtil.getStateIdentifier(exitCondition.getState()));
			if (index != -1) {
				String actionId = JAXBLinksUtil.getActionIdentifier(exitCondition.getAction());
				List<ExitCondition> exitConditions = configurations.get(index).getExitConditions();
				for (int i = 0; i < exitConditions.size(); i++) {
					// A null action identifier matches no exit condition, so that exit condition
					// is never replaced.
					if (actionId != null && actionId.equals(JAXBLinksUtil.getActionIdentifier(exitConditions.get(i).getAction()))) {
						exitConditions.set(i, exitCondition);
						break;
					}
				}
			}
			break;
		}
		// Observers are notified for every type, including -1 and exit conditions that matched
		// nothing.
		setChanged();
		notifyObservers(component);
	}

	private static int indexOfStateConfiguration(List<StateConfiguration> configurations, String stateId) {
		// A null state identifier matches nothing, so a state configuration without one is always
		// appended.
		if (stateId != null) {
			for (int i = 0; i < configurations.size(); i++) {
				if (stateId.equals(JAXBLinksUtil.getStateIdentifier(configurations.get(i).getState())))
					return i;
			}
		}
		return -1;
	}

	/**
	 * The identifier of the transition an exit condition draws: the identifier of the state it
	 * leaves, a colon, and the identifier of its action.
	 */
	public static String getTransitionIdentifier(ExitCondition exitCondition) {
		// For example, state "s1" and action "a2" give "s1:a2". A null identifier appears as the
		// text "null".
		return JAXBLinksUtil.getStateIdentifier(exitCondition.getState()) + ":" //$NON-NLS-1$
				+ JAXBLinksUtil.getActionIdentifier(exitCondition.getAction());
	}
}
