package pagecode.includes;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

/**
 * The user search dialog that pages include (bean <code>pc_UserSearchDialog</code>, form
 * <code>userSearchForm</code>): it searches users by the text in the field
 * <code>userSearchForm:userSearchText</code> and hands the rows found, with the selected ones marked,
 * to the handler of the page that includes it.
 */
public class UserSearchDialog extends PageCodeBase {

	private static final Logger LOGGER = Logger.getLogger(UserSearchDialog.class);

	/**
	 * What a page does with the users picked in the dialog.
	 */
	public interface UserSearchDialogHandler {
		/**
		 * @param results the rows found; the picked ones are selected
		 * @param replace true to replace what the page holds by the picked users, false to add them
		 * @return the outcome to go to, or an empty string to stay on the page
		 */
		String handleSearchResults(SearchUserResultEntry[] results, boolean replace) throws Exception;
	}

	/**
	 * The session attribute that holds the search wizard of a page.
	 */
	private static final String WIZARD_KEY = "com.ibm.ram.userSearchWizard"; //$NON-NLS-1$

	/**
	 * The search of a page that picks users or user groups over several requests (such as the
	 * asset permissions): it keeps, in the session, the rows picked until the page takes them.
	 */
	private static class Wizard implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Both fields are null until rows of that kind are picked.
		 */
		SearchUserResultEntry[] userResults;

		SearchUserResultEntry[] userGroupResults;
	}

	private static Wizard getWizard(FacesContext context) {
		// The session is read on each call, so a wizard started or ended elsewhere in the session
		// is seen.
		return (Wizard) context.getExternalContext().getSessionMap().get(WIZARD_KEY);
	}

	/**
	 * Starts a search wizard, in place of any other.
	 * 
	 * @param communityId the community the search is made for, or null; the search finds the users of
	 *            every community
	 */
	public static void setWizard(FacesContext context, Integer communityId) {
		// A new, empty wizard replaces any wizard under way, dropping the rows it had picked.
		context.getExternalContext().getSessionMap().put(WIZARD_KEY, new Wizard());
	}

	/**
	 * Ends the search wizard, if one is under way.
	 */
	public static void resetWizard(FacesContext context) {
		context.getExternalContext().getSessionMap().remove(WIZARD_KEY);
	}

	/**
	 * @return the user rows picked in the search wizard, or null if no wizard is under way or no
	 *         users were picked yet
	 */
	public static SearchUserResultEntry[] getSearchResultsForUserSearchPane(FacesContext context) {
		Wizard wizard = getWizard(context);
		return wizard == null ? null : wizard.userResults;
	}

	/**
	 * @return the user group rows picked in the search wizard, or null if no wizard is under way or
	 *         no user groups were picked yet
	 */
	public static SearchUserResultEntry[] getSearchResultsForUserGroupSearchPane(FacesContext context) {
		Wizard wizard = getWizard(context);
		return wizard == null ? null : wizard.userGroupResults;
	}

	/**
	 * Puts user rows in the search wizard as picked, starting a wizard if none is under way.
	 */
	public static void setUserSearchWizard(FacesContext context, SearchUserResultEntry[] results) {
		// A wizard is started here if needed, so picked rows always have a wizard to go to.
		if (getWizard(context) == null) {
			setWizard(context, null);
		}
		// This replaces earlier picked users; picked user groups are kept.
		getWizard(context).userResults = results;
	}

	/**
	 * Puts user group rows in the search wizard as picked, starting a wizard if none is under way.
	 */
	public static void setUserGroupSearchWizard(FacesContext context, SearchUserResultEntry[] results) {
		if (getWizard(context) == null) {
			setWizard(context, null);
		}
		getWizard(context).userGroupResults = results;
	}

	private String searchText;

	private SearchUserResultEntry[] userSearchResults;

	private boolean maxResultsExceeded;

	private UserSearchDialogHandler handler;

	public UserSearchDialog() {
		// Read from the request, so that the rows are the same while the post is decoded.
		this.searchText = getRAMContext("userSearchForm:userSearchText"); //$NON-NLS-1$
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * @return the users (those the repository knows and those of the user directory) whose id or name
	 *         holds the search text, sorted by name; none without a text.
	 */
	public SearchUserResultEntry[] getUserSearchResults() {
		// The search runs on first use and its rows are kept for the bean's life.
		if (userSearchResults == null) {
			List<SearchUserResultEntry> found = new ArrayList<SearchUserResultEntry>();
			// A blank text gives an empty array, not null, so pages can always iterate it.
			if (searchText != null && searchText.trim().length() > 0) {
				ClosableIterator<UserResultEntry> it = UserSearchUtilities.searchSpecificUsers(searchText.trim(), true);
				try {
					for (UserResultEntry entry : it) {
						found.add((SearchUserResultEntry) entry);
					}
				} catch (CustomUserInformationFactory.MaximumResultsHitException e) {
					maxResultsExceeded = true;
				} finally {
					// The iterator is closed on every path, including when the limit is hit.
					it.close();
				}
			}
			userSearchResults = found.toArray(new SearchUserResultEntry[found.size()]);
			// The rows are sorted in the order of getLocale's locale.
			UserSearchUtilities.sortResults(userSearchResults, getLocale());
		}
		return userSearchResults;
	}

	/**
	 * @return true if the search found more users than the user directory hands out.
	 */
	public boolean isMaxResultsExceeded() {
		// The flag is set only as a side effect of the search, so the search runs first.
		getUserSearchResults();
		return maxResultsExceeded;
	}

	/**
	 * @return the warning that the search found too many users, as a list of one message.
	 */
	public List<FacesMessage> getResultsExceededMessage() {
		List<FacesMessage> messages = new ArrayList<FacesMessage>();
		String message = WebMessages.getString("message_user_search_too_many_results"); //$NON-NLS-1$
		// The same text serves as summary and detail.
		messages.add(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
		return messages;
	}

	/**
	 * Sets the handler of the including page (from the view, before the action runs).
	 */
	public void setHandler(UserSearchDialogHandler handler) {
		this.handler = handler;
	}

	public UserSearchDialogHandler getHandler() {
		return handler;
	}

	private String searchMode;

	/**
	 * @return what the including page searches users for, in the page's own terms (such as reviewers
	 *         or review board members), or null
	 */
	public String getSearchMode() {
		return searchMode;
	}

	/**
	 * Sets what the including page searches users for (from the view, before the action runs).
	 */
	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	/**
	 * Shows the users found for the search text.
	 */
	public String doSearch() {
		// null keeps the same view, where the getter searches with the submitted text.
		return null;
	}

	/**
	 * Hands the picked users to the including page's handler; a failure is shown as a message.
	 */
	public String doAddSelectedUsers() {
		// Without a handler, only a page running a wizard can take the rows; on any other page
		// nothing happens.
		if (handler == null) {
			// a page that runs a search wizard takes the picked rows from it
			if (getWizard(getFacesContext()) != null) {
				// All rows found are handed over; which ones were picked is held in the rows.
				setUserSearchWizard(getFacesContext(), getUserSearchResults());
			}
			return null;
		}
		try {
			// false: the picked users are added to what the page holds.
			String outcome = handler.handleSearchResults(getUserSearchResults(), false);
			// An empty outcome becomes null, so JSF stays on the page.
			return (outcome == null || outcome.length() == 0) ? null : outcome;
		} catch (Exception e) {
			// This is logged at debug only; the user sees the message instead.
			LOGGER.debug("The picked users were not taken", e); //$NON-NLS-1$
			// The message is attached to the dialog's client id so that it shows inside the
			// dialog.
			getFacesContext().addMessage("userSearchForm:userSearchDialog", //$NON-NLS-1$
					new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return null;
		}
	}
}
