package com.ibm.ram.repository.web.jsf.converters;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.RepositoryRole;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

/**
 * Converts the roles a select menu offers: a role is written as its number, and a number is read
 * back as the role the repository has with it.
 */
public class RepositoryRoleConverter implements Converter {

	/**
	 * @throws ConverterException if the repository has no such role
	 */
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			// The value is trimmed before parsing, and the first role of the lookup's result is
			// taken. A value that is not a number becomes a ConverterException.
			return IRepositoryAccess.FACTORY.getInstance().getRole(Integer.parseInt(value.trim()), false, false).getRepositoryRoles().get(0);
		} catch (NumberFormatException e) {
			throw new ConverterException("Not a role number: " + value, e); //$NON-NLS-1$
		} catch (IRepositoryAccess.RoleNotFoundException e) {
			throw new ConverterException(e.getMessage(), e);
		}
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		// The id is written without padding or grouping, so Integer.parseInt reads it back.
		return value == null ? "" : String.valueOf(((RepositoryRole) value).getId()); //$NON-NLS-1$
	}
}
