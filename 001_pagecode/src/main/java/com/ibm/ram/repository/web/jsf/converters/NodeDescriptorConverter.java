package com.ibm.ram.repository.web.jsf.converters;

import com.ibm.ram.defaultprofile.NodeDescriptor;

import java.util.Collection;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItems;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.model.SelectItem;

/**
 * Converts the classification nodes a select menu or list offers: a node is written as its name, and
 * a name is read back as the node among the component's choices (the lists of its select items), so
 * that the very node offered is selected. A node that belongs to no schema is the menu's blank
 * choice, written as " ".
 */
public class NodeDescriptorConverter implements Converter {

	/**
	 * A space, not an empty string, so the blank choice differs from no value, which reads back as
	 * null.
	 */
	private static final String BLANK = " "; //$NON-NLS-1$

	/**
	 * @return the node among the component's choices that is written as the value, or null if there
	 *         is none
	 */
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		for (UIComponent child : component.getChildren()) {
			if (child instanceof UISelectItems && ((UISelectItems) child).getValue() instanceof Collection) {
				for (Object item : (Collection<?>) ((UISelectItems) child).getValue()) {
					Object choice = (item instanceof SelectItem) ? ((SelectItem) item).getValue() : item;
					// Choices are matched by their written form, so with two nodes of the same
					// name the first one listed wins. " " matches a node with no container.
					if (choice instanceof NodeDescriptor && value.equals(getAsString(context, component, choice))) {
						return choice;
					}
				}
			}
		}
		return null;
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		// Anything that is not a node, including null, is written as "".
		if (!(value instanceof NodeDescriptor)) {
			return ""; //$NON-NLS-1$
		}
		NodeDescriptor node = (NodeDescriptor) value;
		return node.eContainer() == null ? BLANK : node.getName();
	}
}
