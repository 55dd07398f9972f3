package com.ibm.ram.repository.web.jsf.components;

import java.io.IOException;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlMessages;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * The messages of a component (attribute <code>for</code>), drawn by the standard messages renderer.
 * Besides the messages queued for that component, it shows the messages its value binding
 * <code>messages</code> gives (a list of FacesMessage). Its <code>size</code> (e.g. "small") is its
 * style class when none is set.
 */
public class UIMessagesEx extends HtmlMessages {

	private static final String MESSAGES = "messages"; //$NON-NLS-1$

	/**
	 * The size is kept through the state helper so it survives the saving and restoring of the
	 * view's state.
	 */
	enum MessagesPropertyKeys {
		size
	}

	public String getSize() {
		return (String) getStateHelper().eval(MessagesPropertyKeys.size);
	}

	public void setSize(String size) {
		getStateHelper().put(MessagesPropertyKeys.size, size);
	}

	public String getStyleClass() {
		String styleClass = super.getStyleClass();
		// A style class set on the component wins; the size fills in only when none is set.
		return styleClass != null ? styleClass : getSize();
	}

	/**
	 * Queues the messages of the value binding <code>messages</code> for the component named by
	 * <code>for</code>, then draws the messages.
	 */
	public void encodeBegin(FacesContext context) throws IOException {
		ValueBinding messages = getValueBinding(MESSAGES);
		if (messages != null) {
			List<?> list = (List<?>) messages.getValue(context);
			if (list != null) {
				// When for is unset or names no component found, the client id is null and the
				// messages are queued as global messages.
				UIComponent target = getFor() != null ? findComponent(getFor()) : null;
				String clientId = target != null ? target.getClientId(context) : null;
				for (Object message : list) {
					// Every element must be a FacesMessage. They are queued before
					// super.encodeBegin, so the standard renderer draws them with those already
					// queued.
					context.addMessage(clientId, (FacesMessage) message);
				}
			}
		}
		super.encodeBegin(context);
	}
}
