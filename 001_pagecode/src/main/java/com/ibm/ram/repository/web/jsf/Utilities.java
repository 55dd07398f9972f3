package com.ibm.ram.repository.web.jsf;

import com.ibm.ram.common.emf.SubscriptionFrequency;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

/**
 * Helpers for the JSF pages.
 */
public class Utilities {

	/**
	 * @return the session's asset wizard (the bean <code>submitAssetHandler</code>), made if the
	 *         session has none
	 */
	public static SubmitAssetHandler getSubmitAssetHandler() {
		FacesContext context = FacesContext.getCurrentInstance();
		// Going through the expression, not the session map, lets JSF make the managed bean when
		// the session has none.
		return (SubmitAssetHandler) context.getApplication().createValueBinding("#{submitAssetHandler}").getValue(context); //$NON-NLS-1$
	}

	/**
	 * @param user the user choosing
	 * @param includeDefault true to offer "as my preferences say"
	 * @param includeNone true to offer "never"
	 * @return the frequencies a subscription may have, as choices whose values are
	 *         SubscriptionFrequency literals, labelled by the messages
	 *         <code>subscription_frequency_&lt;name&gt;</code>
	 */
	public static List<SelectItem> getSubscriptionFrequencies(IUser user, boolean includeDefault, boolean includeNone) {
		List<SelectItem> items = new ArrayList<SelectItem>();
		// Choices follow the order of the enum's values; DEFAULT_LITERAL and NONE_LITERAL are
		// dropped unless asked for, and every other frequency is always offered.
		for (SubscriptionFrequency frequency : SubscriptionFrequency.values()) {
			if ((frequency == SubscriptionFrequency.DEFAULT_LITERAL && !includeDefault)
					|| (frequency == SubscriptionFrequency.NONE_LITERAL && !includeNone)) {
				continue;
			}
			items.add(new SelectItem(frequency, WebMessages.getString("subscription_frequency_" + frequency.getName()))); //$NON-NLS-1$
		}
		return items;
	}
}
