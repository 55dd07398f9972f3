/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlBehavior (hx:behavior) ties client actions to an event (e.g. "onclick") of the component
 * it is put in. behaviorAction lists the actions and targetAction their targets, both split by
 * ";" and paired in order: "show"/"hide" show or hide the target (e.g. an hx:panelDialog),
 * "get" submits the form by JSF ajax and redraws the target panel (see
 * HtmlAjaxRefreshSubmit), "click" clicks the target, "stop" stops the event (no link is
 * followed, no form submitted). onActionFunction is script run first (with "this" the
 * component's element). The actions run after the element's own onclick, in order, each one
 * after a "get" once its ajax answer has arrived. A script (hx.js) hooks this up; it is written
 * just before the component is drawn (by ScriptWriter, registered in faces-config.xml), because
 * some renderers (the text input's) draw no children.
 */
package com.ibm.faces.component.html;

import java.io.IOException;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.SystemEvent;
import javax.faces.event.SystemEventListener;

import com.ibm.faces.renderkit.html_extended.Utils;

public class HtmlBehavior extends UIComponentBase {

	enum PropertyKeys {
		event, behaviorAction, targetAction, onActionFunction
	}

	public String getFamily() {
		return "com.ibm.faces.Behavior"; //$NON-NLS-1$
	}

	public String getEvent() {
		return (String) getStateHelper().eval(PropertyKeys.event, "onclick"); //$NON-NLS-1$
	}

	public void setEvent(String event) {
		getStateHelper().put(PropertyKeys.event, event);
	}

	public String getBehaviorAction() {
		return (String) getStateHelper().eval(PropertyKeys.behaviorAction);
	}

	public void setBehaviorAction(String behaviorAction) {
		getStateHelper().put(PropertyKeys.behaviorAction, behaviorAction);
	}

	public String getTargetAction() {
		return (String) getStateHelper().eval(PropertyKeys.targetAction);
	}

	public void setTargetAction(String targetAction) {
		getStateHelper().put(PropertyKeys.targetAction, targetAction);
	}

	public String getOnActionFunction() {
		return (String) getStateHelper().eval(PropertyKeys.onActionFunction);
	}

	public void setOnActionFunction(String onActionFunction) {
		getStateHelper().put(PropertyKeys.onActionFunction, onActionFunction);
	}

	/** The key the event must carry (none here: any). */
	String getKeyFilter() {
		return null;
	}

	/**
	 * Writes the script of each rendered behaviour of a component as the component's drawing
	 * begins (on its PreRenderComponentEvent).
	 */
	public static class ScriptWriter implements SystemEventListener {

		public boolean isListenerForSource(Object source) {
			return source instanceof UIComponent && ((UIComponent) source).getChildCount() > 0;
		}

		public void processEvent(SystemEvent event) throws AbortProcessingException {
			FacesContext context = FacesContext.getCurrentInstance();
			for (UIComponent child : ((UIComponent) event.getSource()).getChildren()) {
				if (child instanceof HtmlBehavior && child.isRendered()) {
					try {
						((HtmlBehavior) child).encodeScript(context, (UIComponent) event.getSource());
					} catch (IOException e) {
						throw new FacesException(e);
					}
				}
			}
		}
	}

	private void encodeScript(FacesContext context, UIComponent parent) throws IOException {
		String actions = getBehaviorAction() != null ? getBehaviorAction() : ""; //$NON-NLS-1$
		String[] actionList = actions.split(";"); //$NON-NLS-1$
		String[] targetList = getTargetAction() != null ? getTargetAction().split(";") : new String[0]; //$NON-NLS-1$
		StringBuilder targets = new StringBuilder("["); //$NON-NLS-1$
		for (int i = 0; i < actionList.length; i++) {
			String target = i < targetList.length ? targetList[i].trim() : ""; //$NON-NLS-1$
			targets.append(i > 0 ? "," : "").append(Utils.quote(target.length() > 0 ? targetClientId(context, actionList[i].trim(), target) : null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		targets.append(']');
		String function = getOnActionFunction();
		Utils.encodeScriptLibrary(context, this, true);
		Utils.encodeScript(context, this, "hx.behavior(" + Utils.quote(parent.getClientId(context)) + "," //$NON-NLS-1$ //$NON-NLS-2$
				+ Utils.quote(getEvent()) + "," + Utils.quote(getKeyFilter()) + "," + Utils.quote(actions) + "," + targets + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ (function != null ? "function(event){" + function + "\n}" : "null") + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * The client id of a target; for "get" the component the target's ajax refresh names.
	 * An id that names no component is taken as a client id already.
	 */
	private String targetClientId(FacesContext context, String action, String id) {
		UIComponent target = Utils.findComponent(this, id);
		if (target == null) {
			return id;
		}
		if ("get".equals(action)) { //$NON-NLS-1$
			for (UIComponent child : target.getChildren()) {
				if (child instanceof HtmlAjaxRefreshSubmit) {
					String refreshed = ((HtmlAjaxRefreshSubmit) child).getTarget();
					UIComponent found = refreshed != null ? Utils.findComponent(child, refreshed) : null;
					if (found != null) {
						target = found;
					}
					break;
				}
			}
		}
		return target.getClientId(context);
	}
}
