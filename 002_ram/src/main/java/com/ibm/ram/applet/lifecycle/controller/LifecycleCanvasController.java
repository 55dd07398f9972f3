/*
 * Turns mouse input on the lifecycle canvas into selection and drag changes, reports the selection
 * to the VisualLifecycleAccessor, and writes state positions back to the server. Clicks arrive
 * through elementClicked or canvasClicked and end in accessor.selected. The accessor in turn
 * notifies this Observer through update, which pushes edited state configurations and exit
 * conditions back into the sprites. The canvas model, panel and accessor are all taken from the
 * LifecyclePanel at construction. Sprite type 1 is handled as a StateSprite and type 2 as a
 * TransitionSprite throughout.
 */
package com.ibm.ram.applet.lifecycle.controller;

import com.ibm.ram.applet.common.controller.AbstractCanvasController;
import com.ibm.ram.applet.common.sprite.AbstractMenuSprite;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.lifecycle.model.LifecycleCanvasModel;
import com.ibm.ram.applet.lifecycle.net.SaveLifecycleResponse;
import com.ibm.ram.applet.lifecycle.panel.LifecyclePanel;
import com.ibm.ram.applet.lifecycle.sprite.StateSprite;
import com.ibm.ram.applet.lifecycle.sprite.TransitionSprite;
import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.common.util.VisualLifecycleAccessor;
import com.ibm.ram.internal.common.util.VisualLifecycleComponentWrapper;
import com.ibm.ram.internal.jaxb.Coordinates;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LifecycleCanvasController extends AbstractCanvasController implements Observer{

	private LifecyclePanel lifecyclePanel = null;
	private VisualLifecycleAccessor accessor = null;
	/**
	 * When false, elementClicked does nothing, so no element can be selected by click or by
	 * selectComponent.
	 */
	private boolean editable = false;
	
	public LifecycleCanvasController(LifecyclePanel panel, boolean editable){
		this.lifecyclePanel = panel;
		// The model is read through the panel's canvas. LifecyclePanel.getPanZoomCanvas stores its
		// canvas field before it builds this controller, so this call finds the canvas instead of
		// creating another.
		this.canvasModel = panel.getPanZoomCanvas().getModel();
		this.accessor = panel.getAccessor();
		this.editable = editable;
	}

	@Override
	public void canvasClicked(MouseEvent e){
		unselectCurrentSelection();
		// An empty wrapper reports to the accessor that nothing is selected.
		this.accessor.selected(new VisualLifecycleComponentWrapper());
	}
	
	/**
	 * Programatically select a state or transition
	 * @param componentId
	 */
	public void selectComponent(String componentId) {
		// State sprites are looked up first and transitions second; an id found in neither map is
		// ignored. The null event only reaches canvasClicked when the element is already selected,
		// and that clears the selection.
		StateSprite state = (StateSprite)((LifecycleCanvasModel)canvasModel).getStateElements().get(componentId);
		if (state != null) {
			elementClicked(state, null);
		} else {
			TransitionSprite transition = (TransitionSprite)((LifecycleCanvasModel)canvasModel).getTransitionElements().get(componentId);
			if (transition != null) {
				elementClicked(transition, null);
			}
		}
	}
	
	public void elementClicked(CanvasSprite ce, MouseEvent event) {
		if (editable){
			// Turns the title label back to gray, undoing the blue it gets when the title itself
			// is clicked.
			lifecyclePanel.getTitleLabel().setForeground(Color.GRAY);
			// Clicking the selected element a second time toggles the selection off.
			if (this.selectedElement == ce){
				canvasClicked(event);
			} else {
				/* deselect the previously selected element */
				if (this.selectedElement != null) {
					this.selectedElement.setSelected(false);
					this.selectedElement.redrawImageOnNextPaint();
					this.selectedElement.setClipping(0);
				}
				
				this.selectedElement = ce;
				
				// The clipping flag is cleared on the previous element and set on the new one, so
				// at most one element holds it.
				this.selectedElement.setClipping(1);
				
				ce.redrawImageOnNextPaint();
				ce.setSelected(true);
				
				// One repaint redraws both the old and the new selection.
				this.canvasModel.startPainting();
	
				// Types other than 1 and 2 are still highlighted on the canvas but are not
				// reported to the accessor.
				switch(ce.getType()){
					case 1:
						StateSprite stateSprite = (StateSprite)ce;
						this.accessor.selected(new VisualLifecycleComponentWrapper(stateSprite.getStateConfiguration()));
						break;
					case 2:
						TransitionSprite transitionSprite = (TransitionSprite)ce;
						this.accessor.selected(new VisualLifecycleComponentWrapper(transitionSprite.getCondition()));
						break;
				}
			}	
		}
	}
	
	public AbstractMenuSprite getCurrentMenu(){
		return null;
	}
	
	public void handleDragEvent(MouseEvent e, CanvasSprite ce, int dragXOffset, int dragYOffset){
			
		if (ce.isDragableElement()) {
			// The offsets keep the grab point under the cursor: a sprite pressed 10 px right of
			// its left edge stays 10 px left of the mouse.
			ce.setX(e.getX() - dragXOffset);
			ce.setY(e.getY() - dragYOffset);
				
			lifecyclePanel.getPanZoomCanvas().repaint();
				
			// The target is set to the same point as the position, so the sprite has nowhere else
			// to move once it is dropped.
			ce.setTargetX(e.getX() - dragXOffset);
			ce.setTargetY(e.getY() - dragYOffset);
		}
	}

	/** 
	 * Elements are not animated towards their destination.
	 */
	public boolean isAnimate() {
		return false;
	}
	
	/**
	 * Saves the lifecycle to the server
	 * 
	 */
	public void saveLifecycleToServer(){
		// update the lifecycle model with the visible component locations
		List<CanvasSprite> visibleSprites = lifecyclePanel.getPanZoomCanvas().getModel().getVisibleElements();
		// Coordinates are stored relative to the view position: a sprite at x 40120 with the view
		// at x 40000 is saved with x 120.
		int viewportX = (int) lifecyclePanel.getPanZoomCanvas().getViewport().getViewPosition().getX();
		int viewportY = (int) lifecyclePanel.getPanZoomCanvas().getViewport().getViewPosition().getY();
		// Only visible state sprites are written; transition sprites carry no saved coordinates.
		for (CanvasSprite sprite: visibleSprites){
			if (sprite.getType() == 1){
				StateSprite stateSprite = (StateSprite) sprite;
				List<StateConfiguration> configurations = accessor.getVisualLifecycle().getLifecycle().getStateConfigurations();
				String stateSpriteId = JAXBLinksUtil.getStateIdentifier(stateSprite.getStateConfiguration().getState().getHref());
				for (int i = 0; i < configurations.size(); i++){
					StateConfiguration config = (StateConfiguration) configurations.get(i);
					String configStateId = JAXBLinksUtil.getStateIdentifier(config.getState().getHref());
					// Configurations are matched by the state identifier taken from each href. The
					// first match is updated; a sprite with no match is skipped.
					if (stateSpriteId.equals(configStateId)){
						if (config.getCoordinates() == null){
							config.setCoordinates(new Coordinates());
						}
						config.getCoordinates().setX(stateSprite.getX() - viewportX);
						config.getCoordinates().setY(stateSprite.getY() - viewportY);
						break;
					}
				}
			}
		}
		
		// save the visual lifecycle
		final SaveLifecycleResponse response = new SaveLifecycleResponse(this.lifecyclePanel.getAccessor());
		// getVisualLifecycle sends the whole visual lifecycle, including the coordinates just
		// written, and parses the server's reply.
		try {
			VisualLifecycle visualLifecyce = response.getVisualLifecycle();
			if (visualLifecyce != null && visualLifecyce.getLifecycle() != null) {
				String lifecycleIdentifier = visualLifecyce.getLifecycle().getIdentifier();
				String lifecycleEtag = visualLifecyce.getLifecycle().getEtag();
				System.out.println("Saved lifecycle with identifier =" + lifecycleIdentifier);
				// A reply that lacks either the identifier or the etag is treated as a failed
				// save.
				if(lifecycleIdentifier == null || lifecycleIdentifier.length() <= 0
				   || lifecycleEtag == null || lifecycleEtag.length() <= 0 ){
					accessor.saveComplete(false, "Error saving lifecycle");
				} else {
					// The returned identifier and etag are copied into the accessor's lifecycle,
					// so the next save sends them.
					this.accessor.getLifecycle().setIdentifier(lifecycleIdentifier);
					this.accessor.getLifecycle().setEtag(lifecycleEtag);
					this.accessor.saveComplete(true, "");
				}
			} else {
				accessor.saveComplete(false, "Error saving lifecycle, server response was null");
			}	
		} catch (IOException e1) {
			// I/O failures are reported as a failed save, and the stack trace is printed to
			// standard error.
			this.accessor.saveComplete(false, "Error saving lifecycle");
			e1.printStackTrace();
		}
	}
	
	/**
	 * Update a canvas model component from the specified visual lifecycle component.
	 * Current component types handles are:
	 * <li>StateConfiguration/
	 * <li>ExitCondition  
	 * @param component
	 */
	private void updateComponent(VisualLifecycleComponentWrapper component){
		switch (component.getType()){
		case 1:
			StateConfiguration stateConfig = (StateConfiguration)component.getComponent();
			String stateId = JAXBLinksUtil.getStateIdentifier(stateConfig.getState().getHref());
			StateSprite stateSprite = (StateSprite)lifecyclePanel.getModel().getStateElements().get(stateId);
			// The sprite takes the new configuration object and is marked to be redrawn from it.
			stateSprite.setStateConfiguration(stateConfig);
			stateSprite.redrawImageOnNextPaint();
			break;
		case 2:
			ExitCondition exitCondition = (ExitCondition)component.getComponent();
			// The transition is found under the key that VisualLifecycleAccessor derives from the
			// exit condition.
			TransitionSprite transitionSprite = (TransitionSprite) lifecyclePanel.getModel().getTransitionElements().get(VisualLifecycleAccessor.getTransitionIdentifier(exitCondition)); 
			transitionSprite.setCondition(exitCondition);
			transitionSprite.redrawImageOnNextPaint();
			/* also update the associated stateconfiguration */
			String exitConditionStateConfigIdentifier = JAXBLinksUtil.getStateIdentifier(exitCondition.getState().getHref());
			String exitConditionId = JAXBLinksUtil.getActionIdentifier(exitCondition.getAction()); 
			if (exitConditionStateConfigIdentifier != null){
				StateConfiguration config = ((StateSprite)lifecyclePanel.getModel().getStateElements().get(exitConditionStateConfigIdentifier)).getStateConfiguration();
				if (config != null){
					// Entries are matched by action identifier. Only the first match is replaced,
					// and nothing changes when no action matches.
					for(int i = 0; i < config.getExitConditions().size(); i++){
						String confExitConditionId = JAXBLinksUtil.getActionIdentifier(((ExitCondition)config.getExitConditions().get(i)).getAction().getHref());
						if (confExitConditionId.equals(exitConditionId)){
							config.getExitConditions().set(i, exitCondition);
							break;
						}
					}
				}
			}
			break;
		// Unknown types are only logged; the repaint below still runs.
		default:
			System.out.println("Cannot update unknown component type: " + component.getType());
		}
		
		// for any updates, we should redraw
		canvasModel.startPainting();
	}
	
	/**
	 * Called when the accessor reports an updated lifecycle component
	 */
	public void update(Observable o, Object arg) {
		// Registered with the accessor by LifecyclePanel.getController. Notifications from other
		// sources, or with other payloads, are ignored.
		if (o instanceof VisualLifecycleAccessor){
			if (arg instanceof VisualLifecycleComponentWrapper){
				updateComponent((VisualLifecycleComponentWrapper) arg);
			}
		}
	}
}
