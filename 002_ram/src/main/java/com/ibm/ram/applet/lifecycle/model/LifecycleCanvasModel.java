package com.ibm.ram.applet.lifecycle.model;

import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.lifecycle.sprite.StateSprite;
import com.ibm.ram.applet.lifecycle.sprite.TransitionSprite;
import com.ibm.ram.internal.common.util.VisualLifecycleAccessor;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sprites of a lifecycle diagram. Besides the painting list it keeps the state sprites by
 * state identifier and the transition sprites by transition identifier.
 */
public class LifecycleCanvasModel extends AbstractCanvasModel {

	private final Map<String, CanvasSprite> stateElements = new LinkedHashMap<String, CanvasSprite>();

	private final Map<String, CanvasSprite> transitionElements = new LinkedHashMap<String, CanvasSprite>();

	/**
	 * Add a sprite, and keep state and transition sprites by their identifiers.
	 */
	public void addElement(CanvasSprite ce, boolean layoutOverride) {
		if (ce instanceof StateSprite) {
			// The state's key is the identifier taken from its link's href.
			String id = JAXBLinksUtil.getStateIdentifier(((StateSprite) ce).getStateConfiguration().getState().getHref());
			// A second sprite with the same identifier replaces the first in the map, while both
			// stay in the painting list.
			stateElements.put(id, ce);
		} else if (ce instanceof TransitionSprite) {
			transitionElements.put(VisualLifecycleAccessor.getTransitionIdentifier(((TransitionSprite) ce).getCondition()), ce);
		}
		// The maps are filled before the sprite joins the painting list.
		super.addElement(ce, layoutOverride);
	}

	/**
	 * @return The state sprites keyed by state identifier.
	 */
	public Map<String, CanvasSprite> getStateElements() {
		return stateElements;
	}

	/**
	 * @return The transition sprites keyed by transition identifier (see
	 *         VisualLifecycleAccessor.getTransitionIdentifier).
	 */
	public Map<String, CanvasSprite> getTransitionElements() {
		return transitionElements;
	}
}
