package com.ibm.ram.repository.web.jsf.converters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItem;
import javax.faces.component.UISelectItems;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.model.SelectItem;

/**
 * Converts the choices of a select component whose values are objects with no text form of their
 * own (communities, asset types, nodes): a choice is written as its place among the component's
 * choices, and read back as the very object at that place.
 */
public class SelectItemsConverter implements Converter {

	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		List<Object> choices = getChoices(component);
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so null, text and an index
			// outside the choices all give null.
			int index = Integer.parseInt(value);
			return index >= 0 && index < choices.size() ? choices.get(index) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		List<Object> choices = getChoices(component);
		for (int i = 0; i < choices.size(); i++) {
			// Matching is by identity (==), not equals: an equal but different object is written
			// as "". Reading back works only if the choices are the same, in the same order.
			if (choices.get(i) == value) {
				return String.valueOf(i);
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * @return the values of the component's select items, in order
	 */
	private static List<Object> getChoices(UIComponent component) {
		List<Object> choices = new ArrayList<Object>();
		// Collections from UISelectItems are flattened in place, and each UISelectItem adds one
		// value. For example, one item and then a two-value collection give indices 0, 1 and 2. A
		// UISelectItems whose value is not a Collection adds nothing.
		for (UIComponent child : component.getChildren()) {
			if (child instanceof UISelectItems && ((UISelectItems) child).getValue() instanceof Collection) {
				for (Object item : (Collection<?>) ((UISelectItems) child).getValue()) {
					choices.add(item instanceof SelectItem ? ((SelectItem) item).getValue() : item);
				}
			} else if (child instanceof UISelectItem) {
				choices.add(((UISelectItem) child).getItemValue());
			}
		}
		return choices;
	}
}
