package pagecode.includes;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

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
	 * @return the users whose id or name holds the search text, sorted by name; none without a text.
	 */
	public SearchUserResultEntry[] getUserSearchResults() {
		if (userSearchResults == null) {
			List<SearchUserResultEntry> found = new ArrayList<SearchUserResultEntry>();
			if (searchText != null && searchText.trim().length() > 0) {
				ClosableIterator<UserResultEntry> it = UserSearchUtilities.searchSpecificUsers(searchText.trim(), false);
				try {
					for (UserResultEntry entry : it) {
						found.add((SearchUserResultEntry) entry);
					}
				} catch (CustomUserInformationFactory.MaximumResultsHitException e) {
					maxResultsExceeded = true;
				} finally {
					it.close();
				}
			}
			userSearchResults = found.toArray(new SearchUserResultEntry[found.size()]);
			UserSearchUtilities.sortResults(userSearchResults, getLocale());
		}
		return userSearchResults;
	}

	/**
	 * @return true if the search found more users than the user directory hands out.
	 */
	public boolean isMaxResultsExceeded() {
		getUserSearchResults();
		return maxResultsExceeded;
	}

	/**
	 * @return the warning that the search found too many users, as a list of one message.
	 */
	public List<FacesMessage> getResultsExceededMessage() {
		List<FacesMessage> messages = new ArrayList<FacesMessage>();
		String message = WebMessages.getString("message_user_search_too_many_results"); //$NON-NLS-1$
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

	/**
	 * Shows the users found for the search text.
	 */
	public String doSearch() {
		return null;
	}

	/**
	 * Hands the picked users to the including page's handler; a failure is shown as a message.
	 */
	public String doAddSelectedUsers() {
		if (handler == null) {
			return null;
		}
		try {
			String outcome = handler.handleSearchResults(getUserSearchResults(), false);
			return (outcome == null || outcome.length() == 0) ? null : outcome;
		} catch (Exception e) {
			LOGGER.debug("The picked users were not taken", e); //$NON-NLS-1$
			getFacesContext().addMessage("userSearchForm:userSearchDialog", //$NON-NLS-1$
					new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return null;
		}
	}
}
