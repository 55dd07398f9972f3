/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * UISortHeader (hx:sortHeader) is the clickable header of a table column, drawn by the standard
 * command link renderer. A click turns its order to ascending ("sortbiup"), or from ascending to
 * descending ("sortbidown"), and sets the other headers of the same table back to unsorted
 * ("sortbi"). The header keeps its order in the view, and page code asks, through the static
 * methods, which header (by id) the current request sorts by and in which order. The style
 * class of the link ends with the current order, so the page style can show it.
 */
package com.ibm.faces.component;

import java.util.Iterator;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.component.UIForm;
import javax.faces.component.html.HtmlCommandLink;
import javax.faces.context.FacesContext;

public class UISortHeader extends HtmlCommandLink {

	private static final String SORT_HEADER_ID = "com.ibm.faces.sortHeaderId"; //$NON-NLS-1$
	private static final String SORT_ORDER = "com.ibm.faces.sortOrder"; //$NON-NLS-1$

	private static final String UNSORTED = "sortbi"; //$NON-NLS-1$
	private static final String ASCENDING = "sortbiup"; //$NON-NLS-1$
	private static final String DESCENDING = "sortbidown"; //$NON-NLS-1$

	enum PropertyKeys {
		defaultSortOrder, sortOrder
	}

	/**
	 * The id of the header the current request sorts by, or null when no header has been
	 * clicked in this view.
	 */
	public static String getSortHeaderId() {
		return (String) requestValue(SORT_HEADER_ID);
	}

	/**
	 * The order of that header ("sortbi", "sortbiup" or "sortbidown"), or null.
	 */
	public static String getCurrentSortOrder() {
		return (String) requestValue(SORT_ORDER);
	}

	private static Object requestValue(String key) {
		FacesContext context = FacesContext.getCurrentInstance();
		return context == null ? null : context.getExternalContext().getRequestMap().get(key);
	}

	/**
	 * The order shown before the header is first clicked; "sortbi" if not set.
	 */
	public String getDefaultSortOrder() {
		return (String) getStateHelper().eval(PropertyKeys.defaultSortOrder, UNSORTED);
	}

	public void setDefaultSortOrder(String defaultSortOrder) {
		getStateHelper().put(PropertyKeys.defaultSortOrder, defaultSortOrder);
	}

	private String getOrder() {
		String order = (String) getStateHelper().get(PropertyKeys.sortOrder);
		return order != null ? order : getDefaultSortOrder();
	}

	public String getStyleClass() {
		String styleClass = super.getStyleClass();
		return styleClass == null ? getOrder() : styleClass + " " + getOrder(); //$NON-NLS-1$
	}

	public void decode(FacesContext context) {
		super.decode(context);
		Map<String, String> params = context.getExternalContext().getRequestParameterMap();
		Map<String, Object> requestMap = context.getExternalContext().getRequestMap();
		String clientId = getClientId(context);
		if (params.containsKey(clientId) || clientId.equals(params.get("javax.faces.source"))) { //$NON-NLS-1$
			String order = ASCENDING.equals(getOrder()) ? DESCENDING : ASCENDING;
			resetOtherHeaders(table());
			getStateHelper().put(PropertyKeys.sortOrder, order);
			requestMap.put(SORT_HEADER_ID, getId());
			requestMap.put(SORT_ORDER, order);
		} else {
			String order = (String) getStateHelper().get(PropertyKeys.sortOrder);
			if (order != null && !requestMap.containsKey(SORT_HEADER_ID)) {
				requestMap.put(SORT_HEADER_ID, getId());
				requestMap.put(SORT_ORDER, order);
			}
		}
	}

	/** The table (or else the form) whose headers sort together. */
	private UIComponent table() {
		UIComponent c = getParent();
		while (c != null && !(c instanceof UIData) && !(c instanceof UIForm) && c.getParent() != null) {
			c = c.getParent();
		}
		return c;
	}

	private void resetOtherHeaders(UIComponent component) {
		if (component == null) {
			return;
		}
		if (component instanceof UISortHeader && component != this) {
			((UISortHeader) component).getStateHelper().remove(PropertyKeys.sortOrder);
		}
		Iterator<UIComponent> kids = component.getFacetsAndChildren();
		while (kids.hasNext()) {
			resetOtherHeaders(kids.next());
		}
	}
}
