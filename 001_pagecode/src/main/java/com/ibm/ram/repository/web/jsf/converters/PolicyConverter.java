package com.ibm.ram.repository.web.jsf.converters;

import com.ibm.ram.policy.Policy;
import com.ibm.ram.repository.policy.PolicyManager;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

/**
 * Converts the policies a select menu offers: a policy is written as the reference that names it in
 * a review process (its extension and id), and a reference is read back as the policy.
 */
public class PolicyConverter implements Converter {

	/**
	 * @throws ConverterException if no extension has the policy
	 */
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// An unknown reference throws rather than giving null, so the page reports a conversion
		// error instead of storing no policy.
		Policy policy = PolicyManager.SOLE_INSTANCE.getPolicy(value);
		if (policy == null) {
			throw new ConverterException("No extension has the policy " + value); //$NON-NLS-1$
		}
		return policy;
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		// A value that is not null must be a Policy, or the cast fails.
		return value == null ? "" : PolicyManager.SOLE_INSTANCE.getReference((Policy) value); //$NON-NLS-1$
	}
}
