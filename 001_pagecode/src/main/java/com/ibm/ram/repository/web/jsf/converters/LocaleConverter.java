package com.ibm.ram.repository.web.jsf.converters;

import java.util.Locale;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

/**
 * Converts the languages a select menu offers: a locale is written as its name (such as
 * <code>pt_BR</code>) and read back from it.
 */
public class LocaleConverter implements Converter {

	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// A limit of 3 keeps underscores in the variant: "en_US_x_y" gives language "en", country
		// "US", variant "x_y".
		String[] parts = value.trim().split("_", 3); //$NON-NLS-1$
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}
}
