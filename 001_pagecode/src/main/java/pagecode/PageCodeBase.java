package pagecode;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.security.Login;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.PhaseId;
import javax.servlet.http.HttpServletRequest;

/**
 * The base of the page beans. A page bean is made for a request of its page; a view runs its
 * {@link #checkRender()} through {@link #doCheckRender()} (a view action) before anything else of the
 * page, so that a user who may not see the page is sent to the error page.
 */
public class PageCodeBase {

	/**
	 * The outcome that shows the error page for a user who lacks an entitlement.
	 */
	public static final String ENTITLEMENT_ERROR = "entitlementError"; //$NON-NLS-1$

	/**
	 * Rows shown on a page of a table unless the page says otherwise.
	 */
	private static final int DEFAULT_ROWS_PER_PAGE = 10;

	protected FacesContext facesContext;

	/**
	 * The request parameters.
	 */
	protected Map<String, String> requestParam;

	/**
	 * The bean must be made during a Faces request, since getCurrentInstance has no context
	 * otherwise. The parameters are taken once here, which ties the bean to that one request.
	 */
	public PageCodeBase() {
		facesContext = FacesContext.getCurrentInstance();
		requestParam = facesContext.getExternalContext().getRequestParameterMap();
	}

	protected FacesContext getFacesContext() {
		return facesContext;
	}

	/**
	 * @return the attributes of the user's session.
	 */
	protected Map<String, Object> getSessionScope() {
		return facesContext.getExternalContext().getSessionMap();
	}

	/**
	 * @return the attributes of the request.
	 */
	protected Map<String, Object> getRequestScope() {
		return facesContext.getExternalContext().getRequestMap();
	}

	/**
	 * @return the request parameters.
	 */
	protected Map<String, String> getRequestParam() {
		return requestParam;
	}

	/**
	 * @param expression a value expression naming a bean, such as <code>#{pc_Dashboard}</code>
	 * @return the bean, made if its scope does not hold it yet
	 */
	protected Object getManagedBean(String expression) {
		// Evaluating the binding creates the bean in its scope when the scope does not hold it
		// yet.
		return getValueBinding(expression).getValue(facesContext);
	}

	protected ValueBinding getValueBinding(String expression) {
		return facesContext.getApplication().createValueBinding(expression);
	}

	/**
	 * @return true for an Ajax request of a page's part (it names the part in the parameter
	 *         <code>$$ajaxid</code>)
	 */
	protected boolean isAjaxRequest() {
		return requestParam.containsKey("$$ajaxid"); //$NON-NLS-1$
	}

	/**
	 * @return true while the response is being rendered, false while the request is being taken in.
	 */
	protected boolean isRenderPhase() {
		return PhaseId.RENDER_RESPONSE.equals(facesContext.getCurrentPhaseId());
	}

	/**
	 * @return the value of a request parameter or of a form field (named by its client id, such as
	 *         <code>createForm:nameInput</code>), or null.
	 */
	protected String getRAMContext(String name) {
		return requestParam.get(name);
	}

	/**
	 * @return the signed-in user, or the anonymous user.
	 */
	public IUser getRAMUser() {
		// Looked up on every call, so the page never caches the user.
		Login login = (Login) facesContext.getApplication().createValueBinding("#{loginUser}").getValue(facesContext); //$NON-NLS-1$
		return login.getUser();
	}

	/**
	 * Forgets the user read for the page. The page keeps none: each {@link #getRAMUser()} reads the
	 * session's, so there is nothing to forget.
	 */
	protected void clearRAMUser() {
	}

	/**
	 * @return the repository administrator (the user named by the setting
	 *         <code>com.ibm.ram.repository.administrator</code>), who may see every asset.
	 */
	protected IUser getRepositoryAdmin() {
		return SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
	}

	/**
	 * @return the asset version named by the request parameters <code>guid</code> and <code>v</code>
	 *         (the latest version without <code>v</code>), or null if there is no <code>guid</code> or
	 *         no such asset.
	 * @throws RAMEntitlementException if the user may not read the asset
	 */
	protected IAsset getRAMAsset() {
		String guid = getRAMContext("guid"); //$NON-NLS-1$
		// A missing or empty guid gives null without asking the repository. A missing "v" is
		// passed on as null.
		if (UtilitiesCommon.isEmptyString(guid)) {
			return null;
		}
		try {
			return AssetManager.getInstance().getAsset(getRAMUser(), guid, getRAMContext("v"), false); //$NON-NLS-1$
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			return null;
		}
	}

	/**
	 * Answers a refused entitlement: the anonymous user is sent to sign in and then back to the page
	 * the exception names (or to this page), others go to the error page with the refusal.
	 * 
	 * @param ajax true if the request came from an Ajax call, which cannot follow a redirect: the
	 *            refusal is then shown to the anonymous user too
	 * @return the outcome to go to, or null when the response was redirected
	 */
	protected String handleEntitlementException(RAMEntitlementException e, boolean ajax) {
		// An Ajax call cannot follow a redirect, so an anonymous Ajax user gets the refusal shown
		// instead of the sign-in page.
		if (getRAMUser().isAnonymous() && !ajax) {
			HttpServletRequest request = (HttpServletRequest) facesContext.getExternalContext().getRequest();
			// The origin named by the exception wins over the current request's path.
			String origin = e.getOrigin() != null ? e.getOrigin() : Login.getRequestOriginPath(request);
			redirectToPage(Login.getRedirectAction(Login.LOGIN_PAGE_FACES, origin, Login.buildOriginParams(request)));
			// Null because the response is already complete after the redirect.
			return null;
		}
		showOnErrorPage(e);
		return ENTITLEMENT_ERROR;
	}

	/**
	 * Hands a refusal to the error page. A signed-in user's refusal is kept in the session for the
	 * error page's bean (pc_Error), which shows it and offers to ask for the permission (about a
	 * community or an asset of one) or to tell the administrator; otherwise its message is shown.
	 */
	private void showOnErrorPage(RAMEntitlementException e) {
		// Only a signed-in user's refusal goes into the session. The anonymous user gets a message
		// for this request alone.
		if (!getRAMUser().isAnonymous()) {
			getSessionScope().put(pagecode.error.Error.SESSION_ERROR_EXCEPTION_KEY, e);
		} else {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
		}
	}

	/**
	 * @return the repository's data.
	 */
	protected IRepositoryAccess getRAMRepositoryAccess() {
		return IRepositoryAccess.FACTORY.getInstance();
	}

	/**
	 * @return the group (community) named by the request parameter <code>gid</code>, or null if there
	 *         is no such parameter or group.
	 */
	protected ResourceGroup getRAMGroup() {
		String gid = getRAMContext("gid"); //$NON-NLS-1$
		if (UtilitiesCommon.isEmptyString(gid)) {
			return null;
		}
		try {
			// The id is trimmed first, so " 12 " reads as 12; text that is not a number gives
			// null. The first group of the answer is returned.
			return getRAMRepositoryAccess().getResourceGroup(Integer.parseInt(gid.trim())).getResourceGroups().get(0);
		} catch (NumberFormatException e) {
			return null;
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return true if the page's user search may also search the user directory.
	 */
	public boolean isShowSearchScopeOption() {
		return false;
	}

	/**
	 * @return the locale of the request.
	 */
	protected Locale getLocale() {
		return SessionHandler.getSessionHandler().getLocale();
	}

	/**
	 * @return the time zone to show times in for the user.
	 */
	protected TimeZone getTimezone() {
		return SessionHandler.getSessionHandler().getTimeZone();
	}

	/**
	 * @return the context path of the web program, such as <code>/ram</code>.
	 */
	protected String getServerContextPath() {
		return facesContext.getExternalContext().getRequestContextPath();
	}

	/**
	 * @return the web program's address as the browser reached it, such as
	 *         <code>http://host:8080/ram</code>; links to the program's pages and servlets start with it.
	 */
	protected String getServerRequestPath() {
		HttpServletRequest request = (HttpServletRequest) facesContext.getExternalContext().getRequest();
		StringBuffer url = request.getRequestURL();
		return url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
	}

	/**
	 * @return the address of the page being requested, with its query.
	 */
	protected String getRequestPath() {
		HttpServletRequest request = (HttpServletRequest) facesContext.getExternalContext().getRequest();
		StringBuffer url = request.getRequestURL();
		// getRequestURL carries no query, so it is added back here.
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		return url.toString();
	}

	/**
	 * Sends the browser to a page of the web program and ends the response.
	 * 
	 * @param page the page's path in the web program, with or without the leading '/', and its
	 *            parameters
	 */
	protected void redirectToPage(String page) {
		ExternalContext context = facesContext.getExternalContext();
		// "faces/home.jsp" and "/faces/home.jsp" both become "/faces/home.jsp" before the context
		// path, such as "/ram", is put in front.
		String path = page.startsWith("/") ? page : "/" + page; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			context.redirect(context.getRequestContextPath() + path);
		} catch (IOException e) {
			throw new FacesException(e);
		}
		// Marks the response complete so the rest of the lifecycle does not render over the
		// redirect.
		facesContext.responseComplete();
	}

	/**
	 * @see #redirectToPage(String)
	 */
	protected void redirectToPage(StringBuffer page) {
		redirectToPage(page.toString());
	}

	/**
	 * @return the address of the web program as the request reached it: scheme, host, port and
	 *         context path (such as http://localhost:8080/ram); the request's URL starts with it
	 */
	protected String getPageContext() {
		HttpServletRequest request = (HttpServletRequest) facesContext.getExternalContext().getRequest();
		StringBuffer url = request.getRequestURL();
		// The same computation as getServerRequestPath.
		return url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
	}

	/**
	 * Starts at 10 for each page bean until the page sets it; -1 shows all rows.
	 */
	private int rowsPerPage = DEFAULT_ROWS_PER_PAGE;

	/**
	 * @return how many rows a page of the page's table shows; -1 for all rows.
	 */
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	/**
	 * @param rowsPerPage how many rows a page of the page's table shows; -1 for all rows.
	 */
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * Decides whether the page may be shown. Pages that need an entitlement override this.
	 * 
	 * @return null to show the page, otherwise the outcome to go to instead
	 * @throws RAMEntitlementException if the user may not see the page
	 */
	public String checkRender() {
		// By default every page may be shown.
		return null;
	}

	/**
	 * Runs {@link #checkRender()}; a refused entitlement shows the error page with the refusal.
	 * 
	 * @return null to show the page, otherwise the outcome to go to instead
	 */
	public String doCheckRender() {
		try {
			return checkRender();
		} catch (RAMEntitlementException e) {
			// Unlike handleEntitlementException, an anonymous user is not sent to sign in here;
			// the refusal is shown on the error page.
			showOnErrorPage(e);
			return ENTITLEMENT_ERROR;
		}
	}
}
