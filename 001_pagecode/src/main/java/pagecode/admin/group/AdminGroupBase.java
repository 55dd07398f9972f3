package pagecode.admin.group;

import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import pagecode.PageCodeBase;

/**
 * The base of the pages that administer a community, named by the request parameter
 * <code>gid</code>. Unless a page says otherwise, only the community's administrators (and the
 * repository administrator) may see it.
 */
public abstract class AdminGroupBase extends PageCodeBase {

	/**
	 * The outcome of the error page, for a community that is not there.
	 */
	protected static final String ERROR = "error"; //$NON-NLS-1$

	private ResourceGroup selectedGroup;

	/**
	 * @return the community being administered, or null if there is no such community
	 */
	public ResourceGroup getSelectedGroup() {
		// A null result is not kept, so for a missing community each call asks getRAMGroup again.
		if (selectedGroup == null) {
			selectedGroup = getRAMGroup();
		}
		return selectedGroup;
	}

	/**
	 * @return true if the user administers the community
	 */
	public boolean isCommunityAdmin() {
		// The null check comes first, so a missing community gives false instead of reaching
		// isEntitled.
		return getSelectedGroup() != null && getRAMUser().isEntitled(getSelectedGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * @return true if the user administers the community's forums
	 */
	public boolean isForumAdmin() {
		return getSelectedGroup() != null && getRAMUser().isEntitled(getSelectedGroup(), Entitlement.FORUM_ADMIN_LITERAL);
	}

	/**
	 * Drops what the page keeps of the community, so that it is read again.
	 */
	protected abstract void clearContext();

	/**
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user does not administer
	 *             the community
	 */
	@Override
	public String checkRender() {
		// A missing community is reported before the entitlement check, so the user sees the
		// not-found message and not an entitlement failure.
		if (getSelectedGroup() == null) {
			getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
					WebMessages.getString("errorMessage_community_not_found"), null)); //$NON-NLS-1$
			return ERROR;
		}
		// This throws for a user who does not administer the community, so super.checkRender runs
		// only once the check has passed.
		getRAMUser().assertEntitled(getSelectedGroup(), Entitlement.ADMIN_LITERAL);
		return super.checkRender();
	}

	/**
	 * Sorts choices by their labels, as the page's locale orders them.
	 */
	protected void sortItems(List<SelectItem> items) {
		// A new collator is made for each sort, in the page's locale. Collections.sort is stable,
		// so choices with equal labels keep their order.
		final Collator collator = Collator.getInstance(getLocale());
		Collections.sort(items, new Comparator<SelectItem>() {
			public int compare(SelectItem o1, SelectItem o2) {
				return collator.compare(o1.getLabel(), o2.getLabel());
			}
		});
	}
}
