package pagecode.admin.group;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.problems.admin.ProblemsAdminServiceImpl;
import com.ibm.ram.repository.web.bundles.WebMessages;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

/**
 * The base of the pages that make or change a connection of a community (?gid=&lt;community&gt;
 * &amp;dtid=&lt;connection id&gt;, or dtid=newRepo for a new one): its name, URL, login and
 * password, a test of the connection, and saving it. The connection being edited is kept in the
 * session until it is saved or the edit is cancelled.
 */
public abstract class EditRepoBase extends AdminGroupBase {

	private static final Logger logger = Logger.getLogger(EditRepoBase.class);

	/** the dtid of a new connection */
	public static final String NEW_REPO_PARAM = "newRepo"; //$NON-NLS-1$

	/**
	 * The full key also holds the community and connection ids, as in "Connection Working
	 * Copy:12:34" or "Connection Working Copy:12:newRepo". A session has one working copy per
	 * community and connection.
	 */
	private static final String WORKING_COPY_KEY = "Connection Working Copy:"; //$NON-NLS-1$

	/** the outcome back to the community's connections */
	public static final String BACK_TO_REPOS = "BACK_TO_REPOS"; //$NON-NLS-1$

	private ProblemTrackingRepoConfig config;

	/**
	 * @return a new connection of the page's kind
	 */
	protected abstract ProblemTrackingRepoConfig createConfig();

	/**
	 * Tests the connection.
	 * 
	 * @throws Exception if the connection does not work; its message tells why
	 */
	protected abstract void testConnection(ProblemTrackingRepoConfig config) throws Exception;

	@Override
	protected void clearContext() {
		// The session entry is removed as well as the field. Otherwise the next getConfig would
		// pick up the same edited copy again.
		getSessionScope().remove(getWorkingCopyKey());
		config = null;
	}

	/**
	 * @return the id of the connection edited, or {@link #NEW_REPO_PARAM}
	 */
	public String getSelectedRepoId() {
		String id = getRAMContext("dtid"); //$NON-NLS-1$
		// A missing or empty dtid counts as a new connection.
		return UtilitiesCommon.isEmptyString(id) ? NEW_REPO_PARAM : id;
	}

	public boolean isNewRepo() {
		return NEW_REPO_PARAM.equals(getSelectedRepoId());
	}

	private String getWorkingCopyKey() {
		// This needs the community to exist. For a missing one, checkRender returns ERROR before
		// any caller gets here.
		return WORKING_COPY_KEY + getSelectedGroup().getId() + ':' + getSelectedRepoId();
	}

	/**
	 * @return the connection being edited
	 * @throws ProblemException if the community has no connection with the id asked for
	 */
	protected ProblemTrackingRepoConfig getConfig() throws ProblemException {
		// The field holds the copy for this bean's life; the session holds it across requests.
		if (config == null) {
			config = (ProblemTrackingRepoConfig) getSessionScope().get(getWorkingCopyKey());
			if (config == null) {
				if (isNewRepo()) {
					config = createConfig();
					// A new connection gets the community's id, so it is stored for this
					// community.
					config.setTeamId(getSelectedGroup().getId());
				} else {
					// A dtid that is not a number throws NumberFormatException here; checkRender
					// reports it as an error.
					config = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService()
							.fetchProblemTrackingRepoConfigById(Integer.parseInt(getSelectedRepoId()));
					// A stored connection is edited here only if it belongs to this community and
					// is of this page's kind.
					if (config.getTeamId() != getSelectedGroup().getId()
							|| !config.getType().equals(createConfig().getType())) {
						throw new ProblemException("There is no such connection in the community"); //$NON-NLS-1$
					}
				}
				// The copy goes into the session once it is found. Later requests edit the same
				// copy until it is saved or cancelled.
				getSessionScope().put(getWorkingCopyKey(), config);
			}
		}
		return config;
	}

	@Override
	public String checkRender() {
		// The base returns ERROR for a missing community and throws for a user who is not an
		// administrator. Only a null outcome lets the page render.
		String outcome = super.checkRender();
		if (outcome != null) {
			return outcome;
		}
		try {
			// The connection is loaded up front, so a bad or foreign id shows the error page
			// instead of failing in a getter.
			getConfig();
		} catch (Exception e) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return ERROR;
		}
		return null;
	}

	public String getName() throws ProblemException {
		return getConfig().getName();
	}

	public void setName(String name) throws ProblemException {
		getConfig().setName(name);
	}

	public String getUrl() throws ProblemException {
		return getConfig().getURL();
	}

	public void setUrl(String url) throws ProblemException {
		getConfig().setURL(url);
	}

	public String getLogin() throws ProblemException {
		return getConfig().getLogin();
	}

	public void setLogin(String login) throws ProblemException {
		getConfig().setLogin(login);
	}

	/**
	 * @return nothing: the password is not shown
	 */
	public String getPassword() {
		// The stored password is never sent to the page.
		return null;
	}

	/**
	 * @param password the new password; empty to keep the one the connection has
	 */
	public void setPassword(String password) throws ProblemException {
		// An empty field, as the blank password input submits, keeps the stored password, so this
		// page cannot clear it.
		if (!UtilitiesCommon.isEmptyString(password)) {
			getConfig().setPassword(password);
		}
	}

	/**
	 * Tests the connection as entered, and tells how it went.
	 */
	public String doTestConnection() throws ProblemException {
		try {
			testConnection(getConfig());
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO,
					WebMessages.getString("connection_test_success"), null)); //$NON-NLS-1$
		} catch (Exception e) {
			// The log holds the URL and the exception, not the password.
			logger.info("The test of the connection " + getConfig().getURL() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			String message = e.getMessage();
			// Some exceptions carry no message; the class name is shown instead, e.g.
			// "java.net.UnknownHostException".
			if (message == null || message.length() == 0) {
				message = e.getClass().getName();
			}
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
					WebMessages.getString("connection_test_failed") + ' ' + message, null)); //$NON-NLS-1$
		}
		// Null keeps the user on the page, which shows the message.
		return null;
	}

	/**
	 * Stores the connection, which needs a name and a URL.
	 * 
	 * @return the outcome back to the community's connections, or null if it could not be stored
	 */
	public String doSave() throws ProblemException {
		ProblemTrackingRepoConfig edited = getConfig();
		// The check trims, so a name or URL of spaces counts as missing. Nothing is stored and the
		// working copy stays in the session.
		if (UtilitiesCommon.isEmptyStringTrimmed(edited.getName()) || UtilitiesCommon.isEmptyStringTrimmed(edited.getURL())) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
					WebMessages.getString("connection_name_url_required"), null)); //$NON-NLS-1$
			return null;
		}
		try {
			ProblemsAdminServiceImpl.storeDefectRepoConfig(edited, true);
		} catch (ProblemException e) {
			// On failure the working copy is kept, so the user can correct it and save again.
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return null;
		}
		// The working copy is dropped only after storing, so the next edit reads the stored
		// connection again.
		clearContext();
		return BACK_TO_REPOS;
	}

	/**
	 * Drops the changes.
	 */
	public String doCancel() {
		clearContext();
		return BACK_TO_REPOS;
	}
}
