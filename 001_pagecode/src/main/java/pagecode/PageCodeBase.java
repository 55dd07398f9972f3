package pagecode;

import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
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
		return getValueBinding(expression).getValue(facesContext);
	}

	protected ValueBinding getValueBinding(String expression) {
		return facesContext.getApplication().createValueBinding(expression);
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
		Login login = (Login) facesContext.getApplication().createValueBinding("#{loginUser}").getValue(facesContext); //$NON-NLS-1$
		return login.getUser();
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
		String path = page.startsWith("/") ? page : "/" + page; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			context.redirect(context.getRequestContextPath() + path);
		} catch (IOException e) {
			throw new FacesException(e);
		}
		facesContext.responseComplete();
	}

	/**
	 * @return how many rows a page of the page's table shows.
	 */
	public int getRowsPerPage() {
		return DEFAULT_ROWS_PER_PAGE;
	}

	/**
	 * Decides whether the page may be shown. Pages that need an entitlement override this.
	 * 
	 * @return null to show the page, otherwise the outcome to go to instead
	 * @throws RAMEntitlementException if the user may not see the page
	 */
	public String checkRender() {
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
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return ENTITLEMENT_ERROR;
		}
	}
}
