/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * DateTimeConverterExICU converts between text and dates with an ICU date format of the set
 * date style ("short", "medium", "long", "full"), the view's locale and the set ICU calendar
 * (whose time zone counts). The calendar is not kept with the view; after a view is restored
 * a new Gregorian calendar (the server's time zone) is used.
 */
package com.ibm.faces.converter;

import java.text.ParsePosition;
import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.convert.DateTimeConverter;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;

public class DateTimeConverterExICU extends DateTimeConverter {

	private Calendar calendar;

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (context == null || component == null) {
			throw new NullPointerException();
		}
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String text = value.trim();
		ParsePosition position = new ParsePosition(0);
		Date date = getFormat().parse(text, position);
		if (date == null || position.getIndex() != text.length()) {
			String message = "\"" + value + "\" is not a date."; //$NON-NLS-1$ //$NON-NLS-2$
			throw new ConverterException(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message));
		}
		return date;
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (context == null || component == null) {
			throw new NullPointerException();
		}
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (!(value instanceof Date)) {
			String message = "\"" + value + "\" is not a date."; //$NON-NLS-1$ //$NON-NLS-2$
			throw new ConverterException(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message));
		}
		return getFormat().format((Date) value);
	}

	private DateFormat getFormat() {
		Calendar cal = calendar != null ? (Calendar) calendar.clone() : new GregorianCalendar();
		return DateFormat.getDateInstance(cal, style(getDateStyle()), getLocale());
	}

	private static int style(String name) {
		if ("short".equals(name)) { //$NON-NLS-1$
			return DateFormat.SHORT;
		}
		if ("long".equals(name)) { //$NON-NLS-1$
			return DateFormat.LONG;
		}
		if ("full".equals(name)) { //$NON-NLS-1$
			return DateFormat.FULL;
		}
		return DateFormat.MEDIUM;
	}
}
