package com.ibm.ram.applet.visualbrowse.swing;

import com.ibm.ram.applet.visualbrowse.model.FilterSelection;

/**
 * A filter of the filter bar: a link with the filter's text and a cross; clicking it removes the
 * filter (the listener is added by the controller).
 */
public class JFilter extends JURL {

	private static final long serialVersionUID = 1L;

	public JFilter(FilterSelection filter) {
		// No icon, not bold, not indented; the filter is the link's data, which getFilter casts
		// back.
		super(filter.getDisplayName() + " \u00d7", null, filter, false, false); //$NON-NLS-1$
	}

	public FilterSelection getFilter() {
		return (FilterSelection) getData();
	}
}
