/*
 * Defines the built-in retirement workflow as one prebuilt object graph: a singleton Workflow with
 * a phased-out state, a retired state and phase-out, retire and restore actions, each with a fixed
 * id, name, icon and an href built from RestUrls. The private constructor creates the nested state
 * and action objects, points each back at the workflow through a Link, and wires which actions
 * each state offers and which state each action leads to. The graph starts in the phased-out
 * state, from which retire leads to the retired state.
 */
package com.ibm.ram.internal.jaxb.util;

import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.Workflow;

public class RetireWorkflow extends Workflow {

	public static final String LIFECYCLE_ID = "com.ibm.ram.internal.lifecycle.retire";
	public static final String ID = "com.ibm.ram.internal.type.retirement";
	/**
	 * Example: this gives "internal/workflows/com.ibm.ram.internal.type.retirement"; state and
	 * action hrefs below put the states or actions segment first, then the workflow id and their
	 * own id.
	 */
	public static final String HREF = RestUrls.REST + "/" + RestUrls.WORKFLOWS + "/" + ID;

	public static final String ICON_HREF = "theme/images/icons/obj16/retired_state.gif";
	public static final String NAME = "Retirement";
	
	/**
	 * Built once during class initialization; the String fields are compile-time constants, so
	 * they already hold their values when this constructor runs.
	 */
	public static RetireWorkflow INSTANCE = new RetireWorkflow();
	
	public static class RetiredState extends State {

		public static final String ID = "com.ibm.ram.internal.retire.state.retired";
		public static final String HREF = RestUrls.REST + "/" + RestUrls.STATES + "/" + RetireWorkflow.ID + "/" + RetiredState.ID;

		public static final String ICON_HREF = "theme/images/icons/obj16/retired_state.gif";
		public static final String NAME = "Retired";

		RetiredState() {
			setHref(HREF);
			setIconUrl(ICON_HREF);
			setIdentifier(ID);
			setName(NAME);

		}
	}
	
	public static class PhaseOutAction extends Action {

		public static final String ID = "com.ibm.ram.internal.retire.action.phaseOut";
		public static final String HREF = RestUrls.REST + "/" + RestUrls.ACTIONS + "/" + RetireWorkflow.ID + "/" + PhaseOutAction.ID;

		public static final String ICON_HREF = "theme/images/icons/obj16/retired_state.gif";
		/**
		 * PhaseOutAction and RetireAction both show the name "Retire" and the same icon; only
		 * their ID and HREF tell them apart.
		 */
		public static final String NAME = "Retire";

		PhaseOutAction() {
			setHref(HREF);
			setIconUrl(ICON_HREF);
			setIdentifier(ID);
			setName(NAME);

		}
	}
	
	public static class RestoreAction extends Action {

		public static final String ID = "com.ibm.ram.internal.retire.action.restore";
		public static final String HREF = RestUrls.REST + "/" + RestUrls.ACTIONS + "/" + RetireWorkflow.ID + "/" + RestoreAction.ID;

		public static final String ICON_HREF = "theme/images/icons/obj16/retired_state.gif";
		public static final String NAME = "Restore";

		RestoreAction() {
			setHref(HREF);
			setIconUrl(ICON_HREF);
			setIdentifier(ID);
			setName(NAME);

		}
	}
	
	public static class RetireAction extends Action {

		public static final String ID = "com.ibm.ram.internal.retire.action.retire";
		public static final String HREF = RestUrls.REST + "/" + RestUrls.ACTIONS + "/" + RetireWorkflow.ID + "/" + RetireAction.ID;

		public static final String ICON_HREF = "theme/images/icons/obj16/retired_state.gif";
		public static final String NAME = "Retire";

		RetireAction() {
			setHref(HREF);
			setIconUrl(ICON_HREF);
			setIdentifier(ID);
			setName(NAME);

		}
	}
	
	public static class PreRetiredState extends State {

		public static final String ID = "com.ibm.ram.internal.retire.state.phasedOut";
		public static final String HREF = RestUrls.REST + "/" + RestUrls.STATES + "/" + RetireWorkflow.ID + "/" + PreRetiredState.ID;

		public static final String ICON_HREF = "theme/images/icons/obj16/retired_state.gif";
		public static final String NAME = "Pre-Retired";

		PreRetiredState() {
			setHref(HREF);
			setIconUrl(ICON_HREF);
			setIdentifier(ID);
			setName(NAME);
		}
	}
	
	private RetireWorkflow(){
		setHref(HREF);
		setIconUrl(ICON_HREF);
		setIdentifier(ID);
		setName(NAME);
		
		// The identity setters run first so the workflow already has its href, id and name when
		// its link is taken; likewise each state and action gets its workflow link before its own
		// link is made.
		Link<Workflow> workFlowRef = JAXBLinksUtil.getLink(this);
		
		PreRetiredState phasedOutState = new PreRetiredState();
		phasedOutState.setWorkflow(workFlowRef);
		
		PhaseOutAction phaseOutAction = new PhaseOutAction();
		phaseOutAction.setWorkflow(workFlowRef);
		
		RetiredState retiredState = new RetiredState();
		retiredState.setWorkflow(workFlowRef);
		
		RetireAction retireAction = new RetireAction();
		retireAction.setWorkflow(workFlowRef);
		
		RestoreAction restoreAction = new RestoreAction();
		restoreAction.setWorkflow(workFlowRef);
		
		Link<State> phasedOutStateRef = JAXBLinksUtil.getLink(phasedOutState);
		
		Link<State> retiredStateRef = JAXBLinksUtil.getLink(retiredState);
		
		Link<Action> retireActionRef = JAXBLinksUtil.getLink(retireAction);
		
		Link<Action> restoreActionRef = JAXBLinksUtil.getLink(restoreAction);
		
		// The phased-out state offers retire and restore, the retired state only restore; both
		// lists share the same restore link object. Only phase-out and retire get a target state
		// set here.
		phasedOutState.getActions().add(retireActionRef);
		phasedOutState.getActions().add(restoreActionRef);
		
		retiredState.getActions().add(restoreActionRef);
		
		phaseOutAction.setTargetState(phasedOutStateRef);
		retireAction.setTargetState(retiredStateRef);
		
		// A new retirement starts in the Pre-Retired state, the same state the phase-out action
		// leads to.
		setInitialState(phasedOutStateRef);
		
		// The workflow lists the action and state objects themselves, while states and actions
		// refer to each other only through Link objects; PhaseOutAction is in no state's action
		// list.
		getActions().add(phaseOutAction);
		getActions().add(restoreAction);
		getActions().add(retireAction);
		
		getStates().add(phasedOutState);
		getStates().add(retiredState);
	}
	
}
