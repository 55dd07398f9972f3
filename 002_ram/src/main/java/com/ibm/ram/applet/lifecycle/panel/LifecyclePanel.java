/*
 * Builds the Swing view of a lifecycle: a title area above a pan-and-zoom canvas that sits in a
 * scroll pane. initialize creates a fresh canvas model, maps state configurations by state
 * identifier, and walks the workflow from its initial state through each exit condition's target,
 * creating and laying out one StateSprite per reachable state. It then adds a TransitionSprite for
 * every exit condition once all state sprites exist. The canvas, scroll pane, controller and
 * labels are created lazily by their getters and shared from then on. The controller is registered
 * as an observer of the accessor so that edits flow back to the sprites.
 */
package com.ibm.ram.applet.lifecycle.panel;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.messages.AppletMessages;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.lifecycle.LifecycleApplet;
import com.ibm.ram.applet.lifecycle.LifecycleWebAccessor;
import com.ibm.ram.applet.lifecycle.controller.LifecycleCanvasController;
import com.ibm.ram.applet.lifecycle.model.LifecycleCanvasLayout;
import com.ibm.ram.applet.lifecycle.model.LifecycleCanvasModel;
import com.ibm.ram.applet.lifecycle.sprite.StateSprite;
import com.ibm.ram.applet.lifecycle.sprite.TransitionSprite;
import com.ibm.ram.internal.common.util.LifecycleUtilities;
import com.ibm.ram.internal.common.util.VisualLifecycleAccessor;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class LifecyclePanel extends JPanel{
	
	private static final long serialVersionUID = 1L;
	
	private VisualLifecycleAccessor accessor = null;
	private LifecycleCanvasController controller = null;
	private LifecycleCanvasModel model = null;
	
	private PanZoomCanvas panZoomCanvas = null;
	
	private JScrollPane panZoomScrollPane = null;
	private JPanel titlePanel = null;
	private JPanel statePanel = null;
	private JLabel titleLabel = null; 
	private JLabel stateLabel = null; 
	
	/**
	 * Maps each state identifier to its sprite. Being static, it is shared by every
	 * LifecyclePanel, and each initialize of a non-null lifecycle replaces it before the walk
	 * starts.
	 */
	public static Map<String, StateSprite> visitedStates;
	
	/**
	 * State identifier to configuration for the lifecycle being drawn; static, so shared by every
	 * panel, and rebuilt on each initialize.
	 */
	private static Map<String, StateConfiguration> stateConfigurationMap;
	
	private boolean editable = false;

	/**
	 * This is the default constructor
	 * @param accessor
	 */
	public LifecyclePanel(VisualLifecycleAccessor accessor){
		// Without a window size the panel keeps its default size, and it opens read-only.
		this(accessor, null, false);
	}
	
	/**
	 * Creates the panel with an optional window size and edit mode
	 * @param accessor
	 */
	public LifecyclePanel(VisualLifecycleAccessor accessor, Dimension windowSize, boolean editable){
		this.accessor = accessor;
		this.editable = editable;
		
		 /* initialize messages to match locale - if there is one */
	    if (accessor.getLocale() != null){
	    	// The whole locale (language and country, e.g. "en_US") is passed to the message bundle.
	    	LifecycleApplet.messages = new AppletMessages("com.ibm.ram.applet.lifecycle.bundles.lifecycleMessages", accessor.getLocale().toString());
	    }
		
		// Runs after the message bundle is set, because initialize reads titles from
		// LifecycleApplet.messages.
		initialize(this.accessor.getLifecycle(), windowSize);
	}
	
	/**
	 * This method initializes this panel
	 *
	 */
	public void initialize(Lifecycle lifecycle, Dimension windowSize){
		
		// The model must exist before the first getPanZoomScrollPane call, because the canvas
		// receives the model when it is constructed.
		model = new LifecycleCanvasModel();
		// a panel initialized again paints the new model
		if (panZoomCanvas != null) {
			panZoomCanvas.setModel(model);
		}
		this.setBackground(Color.white);
		if (windowSize != null){
			this.setSize(windowSize);
		}
		this.setLayout(new BorderLayout());
		this.add(getPanZoomScrollPane(), BorderLayout.CENTER);
		
		// In edit mode the title is the general settings message. Otherwise it is the lifecycle
		// name, or an empty title when there is no lifecycle or no name.
		String title = this.editable ? LifecycleApplet.messages.getString("message_general_settings") : 
			(lifecycle != null && lifecycle.getName() != null ? lifecycle.getName() : "");
		this.add(getTitlePanel(title), BorderLayout.NORTH);
		
		
		// A web accessor is given the controller directly, in addition to the observer link made
		// in getController.
		if (accessor instanceof LifecycleWebAccessor){
			LifecycleWebAccessor webAccessor = (LifecycleWebAccessor) accessor;
			webAccessor.setController(getController());
		}
		
		// fill the stateConfigurationMap
		stateConfigurationMap = new HashMap<String, StateConfiguration>();
		// States without an entry here get a new configuration when their sprite is created.
		if (lifecycle != null){
			List<StateConfiguration> stateConfigurations =  (List<StateConfiguration>) lifecycle.getStateConfigurations();
			for (StateConfiguration stateConfiguration: stateConfigurations){
				String id = JAXBLinksUtil.getStateIdentifier(stateConfiguration.getState());
				stateConfigurationMap.put(id, stateConfiguration);
			}
		}
		
		/* verify that lifecycle exists before creating StateSprites */
		if (lifecycle != null){
			
			// The lifecycle link is used to attach any newly created state configuration to this
			// lifecycle.
			Link<Lifecycle> lifecycleRef = JAXBLinksUtil.getLink(lifecycle.getName(), lifecycle.getHref(), lifecycle);
		   
			Link<Workflow> link = lifecycle.getWorkflow();
			Workflow wf = link.getValue();
		
			/* get stateConfiguration */
			String stateId =  JAXBLinksUtil.getStateIdentifier(wf.getInitialState());
			StateConfiguration stateConfiguration = stateConfigurationMap.get(stateId);
			// An initial state with no configuration gets a new one that points at the workflow's
			// initial state.
			if (stateConfiguration == null) {
				stateConfiguration = new StateConfiguration();
				Link<State> stateRef = (Link<State>)((Workflow)lifecycle.getWorkflow().getValue()).getInitialState();
				stateConfiguration.setState(stateRef);
				JAXBLinksUtil.getStateConfigurationLink(lifecycleRef, stateConfiguration);
			}
	
			
			
			// Each StateSprite takes the accessor URL and the current view position.
			StateSprite initialState = new StateSprite(stateConfiguration, 
													   this.accessor.getUrl().toString(),
													   this.getPanZoomCanvas().getViewport().getViewPosition());
			
			// layout the initial sprite
			LifecycleCanvasLayout.addStateSprite(initialState, Collections.<StateSprite>emptyList(), windowSize);
			
			// Must be reset before addState, which uses it to decide which states still need
			// sprites.
			visitedStates = new HashMap<String, StateSprite>();
			
			this.addState(initialState);
			// Transitions are added only after every reachable state has a sprite, because each
			// transition looks up its target sprite in the model.
			this.addTransitions();
			
			this.getPanZoomCanvas().repaint();
		}
	}
	
	/**
	 * Adds the sprite, then creates sprites for every unvisited target of its exit conditions,
	 * lays them out together around it and recurses into each. Because a state is put in
	 * visitedStates before its targets are handled, cycles end: for A to B and B to A, the call
	 * for B finds A already visited and creates nothing more.
	 */
	private void addState( StateSprite startingStateSprite){
		String startingStateId = JAXBLinksUtil.getStateIdentifier(startingStateSprite.getStateConfiguration().getState().getHref());
		Lifecycle lifecycle = accessor.getVisualLifecycle().getLifecycle();
		Link<Lifecycle> lifecycleRef = JAXBLinksUtil.getLink(lifecycle.getName(), lifecycle.getHref(), lifecycle);
		if (!visitedStates.containsKey(startingStateId)){
			visitedStates.put(startingStateId, startingStateSprite);
			
			// The sprite for the lifecycle's current state is marked, and a line naming it is
			// added below the title.
			if (this.accessor.getVisualLifecycle().getCurrentStateIdentifier() != null &&
				this.accessor.getVisualLifecycle().getCurrentStateIdentifier().equals(startingStateId)){
				startingStateSprite.setCurrentState(true);
				titlePanel.add(getStatePanel(MessageFormat.format(LifecycleApplet.messages.getString("message_current_state"), startingStateSprite.getStateConfiguration().getState().getTitle().getContent().get(0))), BorderLayout.SOUTH);
			}
				
			model.addElement(startingStateSprite, true);
			
			List<ExitCondition> conditions = startingStateSprite.getStateConfiguration().getExitConditions();
			if (conditions != null){
				
				List<StateSprite> stateSprites = new ArrayList<StateSprite>();
				
				for (int i = 0; i < conditions.size(); i++){
					ExitCondition  anExitCondition = (ExitCondition) conditions.get(i);
					
					/* if the value of the action isn't set, then set it from the lifecycle */
					if (!anExitCondition.getAction().isValueSet()){
						anExitCondition.getAction().setValue(LifecycleUtilities.getAction((Workflow)lifecycle.getWorkflow().getValue() , anExitCondition.getAction()));
					}
					/* if still not defined, throw runtime error */
					if (!anExitCondition.getAction().isValueSet()){
						// An action that still cannot be resolved stops the whole initialize with
						// a runtime exception.
						throw new RuntimeException("Action value not set : " + anExitCondition.getAction());
					}
					
					String stateId = JAXBLinksUtil.getStateIdentifier(((Action)anExitCondition.getAction().getValue()).getTargetState());
					// Visited states are checked here but are not recorded until their own
					// addState call. Two exit conditions that point at the same new state
					// therefore yield two sprites; the visited check discards the second when it
					// is recursed into.
					if (!visitedStates.containsKey(stateId)){
						/* get stateConfiguration */
						StateConfiguration stateConfiguration = stateConfigurationMap.get(stateId);
						if (stateConfiguration == null) {
							stateConfiguration = new StateConfiguration();
							Link<State> stateRef = ((Action)anExitCondition.getAction().getValue()).getTargetState();
							stateConfiguration.setState(stateRef);
							JAXBLinksUtil.getStateConfigurationLink(lifecycleRef, stateConfiguration);
						}
						StateSprite stateSprite =  new StateSprite(stateConfiguration,  this.accessor.getUrl().toString(), this.getPanZoomCanvas().getViewport().getViewPosition());
						stateSprites.add(stateSprite);
					}
				}
				// layout the target sprites relative to the starting sprite
				LifecycleCanvasLayout.calculateSpritePoints(stateSprites, startingStateSprite);
				for (StateSprite modelStateSprite: stateSprites){
					this.addState(modelStateSprite);
				}
			} 	
		}
	}
	
	/**
	 * Creates one TransitionSprite for each exit condition of each state sprite in the model,
	 * joining the source sprite to the target sprite found by the target state identifier.
	 */
	private void addTransitions(){
		List<CanvasSprite> transitionSprites = new ArrayList<CanvasSprite>();
		
		for (String stateIdentifier : model.getStateElements().keySet()) {
			StateSprite stateSprite = (StateSprite) model.getStateElements().get(stateIdentifier);
			List<ExitCondition> conditions = stateSprite.getStateConfiguration().getExitConditions();
			
			for(ExitCondition condition: conditions){
				
				String stateId = JAXBLinksUtil.getStateIdentifier(((Action)condition.getAction().getValue()).getTargetState());
				TransitionSprite transitionSprite = new TransitionSprite(condition, stateSprite, (CanvasSprite) model.getStateElements().get(stateId), getModel());
				model.addElement(transitionSprite, true);
				transitionSprites.add(transitionSprite);
			}
		}

		// Only the transition sprites are sorted for painting.
		model.sortVisibleElementsForPainting(transitionSprites);
		
		// Lines are set for each transition only after all transitions exist and have been sorted.
		for (CanvasSprite sprite: transitionSprites){
			((TransitionSprite)sprite).setLines(null, -1, -1);
		}
	}
	
	/**
	 * This method initializes panZoomScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	public JScrollPane getPanZoomScrollPane(){
		// Both scroll bars are hidden. The canvas shares this viewport and scrolls it itself,
		// starting at view position (40000, 40000); saveLifecycleToServer subtracts that position
		// when it stores state coordinates.
		if (panZoomScrollPane == null){
			panZoomScrollPane = new JScrollPane();
			panZoomScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			panZoomScrollPane.setBackground(new Color(0xEE, 0xEE, 0xEE));
			panZoomScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			panZoomScrollPane.setViewportView(getPanZoomCanvas());
			panZoomScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			panZoomScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			getPanZoomCanvas().setViewport(panZoomScrollPane.getViewport());
			getPanZoomCanvas().getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
			panZoomScrollPane.getViewport().setViewPosition(new Point(40000, 40000));
		}
		return panZoomScrollPane;
	}

	/**
	 * This method initializes panZoomCanvas	
	 * 	
	 * @return PanZoomCanvas	
	 */
	public PanZoomCanvas getPanZoomCanvas() {
		// The field is assigned before setController runs. The controller's constructor calls back
		// into this getter, and it finds the canvas already built.
		if (panZoomCanvas == null){
			panZoomCanvas = new PanZoomCanvas(null, model, this.editable);
			panZoomCanvas.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			// Passing the controller also registers it with the accessor the first time, through
			// getController.
			panZoomCanvas.setController(getController());
		}
		return panZoomCanvas;
	}
	
	public LifecycleCanvasController getController(){
		// Created once, so the controller is added as an accessor observer only once.
		if (controller == null){
			controller = new LifecycleCanvasController(this, this.editable);
			this.accessor.addObserver(controller);
		}
		return controller;
	}
	
	
	public VisualLifecycleAccessor getAccessor(){
		return this.accessor;
	}
	
	public LifecycleCanvasModel getModel(){
		return this.model;
	}
	

	/**
	 * This method initializes titlePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getTitlePanel(String title) {
		// The title is applied only when the panel is first built; later calls return the existing
		// panel and ignore the argument. The name sits at NORTH, and addState may add the
		// current-state panel at SOUTH.
		if (titlePanel == null) {
			titlePanel = new JPanel();
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVgap(1);
			titlePanel.setLayout(borderLayout);
			titlePanel.setBackground(Color.WHITE);

			JPanel namePanel = new JPanel();
			java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
			flowLayout.setVgap(0);
			flowLayout.setAlignment(FlowLayout.LEFT);
			namePanel = new JPanel(flowLayout);
			namePanel.setBackground(Color.WHITE);
			JLabel titleLabel = getTitleLabel();
			titleLabel.setText(title);

			namePanel.add(titleLabel);
			titlePanel.add(namePanel, BorderLayout.NORTH);
		}
		return titlePanel;
	}
	
	/**
	 * This method initializes statePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getStatePanel(String state) {
		// As with the title panel, the text is applied only on first creation.
		if (statePanel == null) {
			statePanel = new JPanel();
			java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
			flowLayout.setVgap(0);
			flowLayout.setHgap(10);
			flowLayout.setAlignment(FlowLayout.LEFT);
			statePanel = new JPanel(flowLayout);
			statePanel.setBackground(Color.WHITE);
			JLabel stateLabel = getStateLabel();
			stateLabel.setText(state);

			statePanel.add(stateLabel);
		}
		return statePanel;
	}
	
	public JLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel();
 			titleLabel.setFont(new Font("Ariel", Font.BOLD, 12));
			titleLabel.setForeground(Color.GRAY);
			// A click on the title turns it blue and clears any canvas selection, even in
			// read-only mode. Selecting an element in edit mode turns it back to gray.
			titleLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					titleLabel.setForeground(new Color(0x31, 0x6a, 0xc5));
					getController().canvasClicked(null);
				}
				public void mouseEntered(MouseEvent e) {
					super.mouseEntered(e);
					// The hand cursor is offered only in edit mode, where the title click is meant
					// to be used.
					if (editable) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				}

				public void mouseExited(MouseEvent e) {
					super.mouseExited(e);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
		}
		return titleLabel;
	}
	
	public JLabel getStateLabel() {
		if (stateLabel == null) {
			stateLabel = new JLabel();
 			stateLabel.setFont(new Font("Ariel", Font.PLAIN, 12));
			// Uses the same blue the title label takes when it is clicked.
			stateLabel.setForeground(new Color(0x31, 0x6a, 0xc5));
		}
		return stateLabel;
	}	

}
