package com.ibm.ram.repository.web.security;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.oauth.provider.OAuthServletUtil;
import com.ibm.ram.was.ServerAccess;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Represents the login. 
 */
public class Login {

	/**
	 * Log4j Logger
	 */
	protected static Logger LOGGER = Logger.getLogger(Login.class);
	/**
	 * A separate login category lets user login and logout tracing be switched on without enabling
	 * debug for this whole class.
	 */
	private static final Logger USER_LOGGER = Logger.getLogger("com.ibm.ram.userMgmt.login"); //$NON-NLS-1$

	/**
	 * The logout page to use
	 */
	public static final String LOGOUT_PAGE = "/logout.faces"; //$NON-NLS-1$
	/**
	 * The home page, where a login without a usable origin goes
	 */
	public static final String HOME_PAGE = "/home.faces"; //$NON-NLS-1$
	/**
	 * The login page to use
	 */
	public static final String LOGIN_PAGE_FACES = "/secure/loginProxy.faces"; //$NON-NLS-1$
	/**
	 * the origin for the login
	 */
	public static final String LOGIN_ORIGIN = "origin"; //$NON-NLS-1$
	/**
	 * The parameters for the origin
	 */
	public static final String LOGIN_ORIGIN_PARAMS = "originParms"; //$NON-NLS-1$
	/**
	 * the logout request parameter
	 */
	public static final String LOGOUT_PARM = "logout";
	
	private static boolean isUserLog() {
		// True when either logger would record the message, so the caller builds the text only
		// when it will be written.
		if (LOGGER.isDebugEnabled() || USER_LOGGER.isInfoEnabled()) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void userLog(String msg) {
		LOGGER.debug(msg);
		USER_LOGGER.info(msg);
	}
	
	
	/**
	 * get the origin information that was altered for the login.
	 * @return [0] is the URL part of the origin, and [1] is the parameters thereafter.
	 */
	public static String[] getOriginInfo() {
		FacesContext context = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
	String originPath = Login.getOrigin(request);
	String parameters = Login.buildOriginParams(request);
	if (!UtilitiesCommon.isEmptyString(originPath)) {
		// Returns null when there is no usable origin; a missing parameter list becomes an empty
		// string so callers can test index 1 safely.
		return new String[] {originPath, (UtilitiesCommon.isEmptyString(parameters) ? "" : parameters)}; //$NON-NLS-1$
	}	else {
		return null;
	}
	}
	
	/**
	 * Get the origin information that was passed. 
	 */
	public static String getOrigin(HttpServletRequest request) {
		// An origin naming a host, or one that does not parse as a URI, comes back null, so a
		// login redirect can never leave this server.
		return forceRelativePath(request.getParameter(LOGIN_ORIGIN));
	}
	
	/**
	 * get the origin path as a redirect.
	 * @return the path that represents the redirect.
	 */
	public static String getOriginPath() {
		String[] origin = getOriginInfo();
		if (origin != null) {
			if (UtilitiesCommon.isEmptyString(origin[1])) {
				return origin[0];
			} else {
				return new StringBuilder(String.valueOf(origin[0])).append('?').append(origin[1]).toString();
			}
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Build the original parameters for the login.
	 * @param request The request.
	 * @return The parmameters for the login. The parameter <code>origin</code> is not part of them.
	 * if there are no others, then an empty string is returned.
	 */
	public static String buildOriginParams(HttpServletRequest request) {
		
		Map pMap = request.getParameterMap();
		if (!pMap.isEmpty()) {
			// A POST carries the earlier query string already assembled in originParms, so it is
			// returned as is rather than rebuilt.
			if ("POST".equals(request.getMethod())) { //$NON-NLS-1$
				String originParms = request.getParameter(LOGIN_ORIGIN_PARAMS);
				if (!UtilitiesCommon.isEmptyString(originParms)) {
					return originParms;
				} else {
					return ""; //$NON-NLS-1$
				}
			} else {
				StringBuffer sb = null;
				for (Enumeration parmsEnum = request.getParameterNames(); parmsEnum.hasMoreElements(); ) {
					String parmName  = (String) parmsEnum.nextElement();
					// The origin and logout parameters are left out so they are not carried
					// forward into the next redirect.
					if (!LOGIN_ORIGIN.equals(parmName) && !LOGOUT_PARM.equals(parmName)) {
						boolean firstone;
						// Assigns and tests together: true only for the first kept parameter,
						// which is appended with the leading separator.
						if (firstone = sb == null) {
							sb = new StringBuffer();
						}
						Utilities.appendQueryParm(parmName, request.getParameter(parmName), firstone, sb);
					}
				}
				if (sb != null) {
					// Removes the separator added in front of the first parameter, e.g. "&a=1&b=2"
					// becomes "a=1&b=2".
					return sb.substring(1);
				} else {
					return ""; //$NON-NLS-1$
				}
				
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Get proper login string for the given location
	 * @param redirectPage The page to use
	 * @return The new URL for the page.
	 */
	public static String getRedirectAction(String redirectPage) {
		ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
		HttpServletRequest request = (HttpServletRequest) ctx.getRequest();
		return getRedirectAction(redirectPage, getRequestOriginPath(request), buildOriginParams(request));			
	}	
	
	/**
	 * Get proper URL for the given redirect page,  origin and parameters.
	 * @param redirectPage the page to use
	 * @param origin the path of the origin
	 * @param params The parameters for the origin.
	 * @return The redirect URL; the origin is converted to a JSF link if the converter requires it.
	 */
	public static String getRedirectAction(String redirectPage, String origin, String params) {
		StringBuilder sb = new StringBuilder();
		// Both redirectPage and origin must be non-empty; an empty string throws here or at the
		// origin check.
		if (redirectPage.charAt(0) != '/') {
			sb.append('/');
		}
		sb.append(redirectPage);
		sb.append('?');
		sb.append(LOGIN_ORIGIN);
		sb.append('=');
		if (origin.charAt(0) != '/') {
			origin = new StringBuilder().append('/').append(origin).toString();
		}
		boolean conversionNeeded = false;
		// The converter is optional; without one the origin is appended unchanged.
		JSPToFacesURLConverter cvtr = (JSPToFacesURLConverter) RepositorySessionHandler.getRepositorySessionHandler().getExtension(JSPToFacesURLConverter.class);
		
		if (cvtr != null) {
			conversionNeeded = cvtr.isConversionRequired(origin, 0);
		} 
		// Encode an origin that already contains escape sequences
		if (origin.indexOf('%') >= 0) {
			try {
				origin = URLEncoder.encode(origin, "UTF-8");//$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// don't take any action in this case
			}
		}

		// The converter writes the origin into sb itself, so in that branch nothing is appended
		// here.
		if (conversionNeeded) {
			cvtr.convert(origin, 0, sb);
		} else {				    	
			  sb.append(origin);
		}
		if (!UtilitiesCommon.isEmptyString(params)) {
			sb.append('&');
			sb.append(params);
		}
		return sb.toString();
	}
	
	private IUser user = null;
	private String lastLoginId = null;
	
	private static final String ERROR_PAGE = "/error.jsp";
	private static final String ERROR_PAGE_FACES = "/error.faces";
	public static final String TOMCAT = "org.apache"; //$NON-NLS-1$
	public static final String WAS = "com.ibm"; //$NON-NLS-1$
	public static final String NAMING_FACTORY_KEY  = "java.naming.factory.initial"; //$NON-NLS-1$
	

	/**
	 * This is the method normally called to determine the user. It will only get the user if hasn't been set or
	 * the remote user not the same as the user.
	 * @param force {@code true} if the user is refreshed.
	 * @return The current user.
	 */
	public IUser refreshUser(boolean force) {
		if (FacesContext.getCurrentInstance()!= null) {
			return refreshUser(FacesContext.getCurrentInstance(), force);
		} else {
			return refreshUser(null,  null,  force);
		}
	}
	
	/**
	 * This is the method normally called to determine the user. It will only get the user if hasn't been set or
	 * the remote user not the same as the user.
	 * @param force {@code true} if the user is refreshed.
	 * @param context The current JSF <code>FacesContext</code>
	 * @return The current user.
	 */
	public IUser refreshUser(FacesContext context, boolean force) {
		return refreshUser((HttpServletRequest) context.getExternalContext().getRequest(), context.getExternalContext().getRemoteUser(), force);
				
	}
	
	/**
	 * Reload the user with the following code:
	 * <p>
	 * User is reloaded if:
	 * <ul>
	 * <li> force flag is set
	 * <li> A user object hasn't been injected
	 * <li> this is a new login attempt for the user (A user has been set and the user id has changed)
	 * </ul>
	 * <p>
	 * A reload is:
	 * <ul>
	 * <li>	The old user is logged out from the <code>SecurityManager</code>
	 * <li>	A new user is loaded
	 * </ul>
	 * 
	 * @param request The request to use to determine user and other information
	 * @param force {@code true} if the user is refreshed.
	 * @return The current user.
	 */
	public IUser refreshUser(HttpServletRequest request, boolean force) {
		return refreshUser(request, request.getRemoteUser(), force);
	}
	
	/**
	 * Reload the user with the following code:
	 * <p>
	 * User is reloaded if:
	 * <ul>
	 * <li> force flag is set
	 * <li> A user object hasn't been injected
	 * <li> this is a new login attempt for the user (A user has been set and the user id has changed)
	 * </ul>
	 * <p>
	 * A reload is:
	 * <ul>
	 * <li>	The old user is logged out from the <code>SecurityManager</code>
	 * <li>	A new user is loaded
	 * </ul>
	 * 
	 * @param request The current request being processes
	 * @param loginid The login id.
	 * @param force {@code true} if the user is refreshed.
	 * @return The current user.
	 */
	private IUser refreshUser(HttpServletRequest request, String loginid,  boolean force) {
		// Reloads on force, when no user is held yet, or when the container reports a different
		// login id; a null id on a later call keeps the current user.
		if (force || this.user == null || (loginid != null && !loginid.equals(lastLoginId)) )  {
			if (isUserLog()) {
				userLog(new StringBuilder("Login refresh for ").append(loginid).append(" force is ").append(force).append(UtilitiesCommon.objectsEqual(loginid, this.lastLoginId) ? "" : new StringBuilder(" last loginid: ").append(this.lastLoginId).toString())//$NON-NLS-1$ //$NON-NLS-2$
						.toString());
			} 
			// Without a container login, an OAuth uid from the request is tried, which may still
			// be null.
			if (loginid == null && request != null) {
				loginid = OAuthServletUtil.getUid(request);
			} 
			// The previous user is logged out of the SecurityManager before the new one is logged
			// in, so each instance holds at most one login.
			if (this.user != null) {
				SecurityManager.getManager().logoutUser(this.user);
			}
			IUser newuser = SecurityManager.getManager().loginUser(loginid);
			this.user = newuser;
			this.lastLoginId = loginid;
			RepositorySessionHandler s =RepositorySessionHandler.getRepositorySessionHandler();
			if (s != null) {
				
				s.setCurrentUser(this.user);
				// Users that are neither registered nor anonymous do not hold a license for the
				// session, so their session id is cleared.
				if (!this.user.isRegistered() && !this.user.isAnonymous()) {
					// not a licensed user
					LicenseManager.getManager().setUseridForSession(s.getSessionWARId(), null);
				} else {
					LicenseManager.getManager().setUseridForSession(s.getSessionWARId(), this.user.getUid());
				}
			}
		
		}
		
		return this.user;
	}
	
	/**
	 *  Request the user to be logged out from the security manager
	 */
	public void  logoutUser() {
		if (user != null) {
			if (isUserLog()) {
				userLog(new StringBuilder("Logout request for user ").append(user.getUid()).toString()); //$NON-NLS-1$
			}
			SecurityManager.getManager().logoutUser(user);
			// Clearing the user makes the next getUser log in afresh.
			user = null;
		}
		
	}
	/**
	 * Get the user
	 * @return the injected user
	 */
	public IUser getUser() {
		return refreshUser(false);
	}
	
	/**
	 * Set the user. This isn't allowed since we need to have the user managed for this instance.
	 * @param user The user to inject. 
	 */
	public void setUser(IUser user) {		
		// Always throws; the user can only change through refreshUser.
		throw new RAMEntitlementException(getUser().getUid(), 0, "Not allowed to change a user"); //$NON-NLS-1$			
	}

	
		
	/**
	 * Get the submit action for login or logout, including the context root.
	 * 
	 * @return the URL for the logon page. This value is appropriately converted
	 * between JSF to JSP.
	 */
	public String getLoginAction() {
		ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
		String root = ctx.getRequestContextPath();
		return new StringBuilder(String.valueOf(root)).append(Login.getLoginAction(getUser())).toString();				
	}	
	
	/**
	 * Get proper login string for the given user to allow access to the current
	 * page
	 * @param user the user to use to build the proper string.
	 * @return The login string.
	 */
	public static String getLoginAction(IUser user) {
		ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
		HttpServletRequest request = (HttpServletRequest) ctx.getRequest();
		return Login.getLoginAction(user, request);				
	}
	
	/**
	 * Get the strict path (without context root) of the origin.
	 * @param request The current request
	 * @return The path, without the context root.
	 * 
	 */
	public static String getRequestOriginPath(HttpServletRequest request) {
	  	// Assumes the request URI begins with the context path, e.g. "/ram/home.faces" with
	  	// context "/ram" gives "/home.faces".
	  	return request.getRequestURI().substring(request.getContextPath().length());
	}
	
	/**
	 * Get proper login string for the given user to allow access to the current
	 * page
	 * @param user the user to use to build the proper string
	 * @param request The current request
	 * @return The login action 
	 */
	public static String getLoginAction(IUser user, HttpServletRequest request) {
		// A signed-in user always gets the logout page; only anonymous users are sent to log in
		// with their origin.
		if (!user.isAnonymous()) {
			return LOGOUT_PAGE;
		} 
		
		String origin = getRequestOriginPath(request);
	
		// if this is our error page, we need to get the original request.
		if (origin.equals(ERROR_PAGE) || origin.equals(ERROR_PAGE_FACES)) {
			String forwardPath =  (String) request.getAttribute("javax.servlet.forward.servlet_path"); //$NON-NLS-1$
			// When the forward path is itself the error page, the WebSphere undecoded URI
			// attribute is tried, stripped of the context root.
			if (ERROR_PAGE_FACES.equals(forwardPath) || ERROR_PAGE.equals(forwardPath)) {					
				forwardPath =  (String) request.getAttribute("com.ibm.websphere.servlet.uri_non_decoded"); //$NON-NLS-1$
				if (forwardPath != null && forwardPath.startsWith(request.getContextPath(), 0))	{					
					forwardPath = forwardPath.substring(request.getContextPath().length());					
				}
			}
			if (forwardPath != null) { 
				
					String info = (String) request.getAttribute("javax.servlet.forward.path_info"); //$NON-NLS-1$
					if (info != null) {
						forwardPath = new StringBuilder(forwardPath).append(info).toString();
					}
				origin = forwardPath;
			} 
			
		}	
		
		return getRedirectAction(Login.LOGIN_PAGE_FACES,origin, buildOriginParams(request));
	}
	
	
	public String getWelcomeMsg() {
		return MessageFormat.format(WebMessages.getString("text_logged_in_user"), StringEscapeUtils.escapeHtml(getUser().getName())); //$NON-NLS-1$
	}
	
	public String getLoginMsg() {
		if (getUser().isAnonymous()) {
			return WebMessages.getString("common_signin"); //$NON-NLS-1$
		} else {
			return WebMessages.getString("common_signout"); //$NON-NLS-1$
		}
	}
	
	public void setLoginMsg(String msg) {
		
	}
	
	public boolean isWebsphere() {
		return ServerAccess.INSTANCE.isWebsphereRunning();
	}
	
	/**
	 * Answer if to logout of WAS
	 * @return true if the user should be logged out of WAS also. 
	 */
	public boolean isLogoutWAS() {
		if (isWebsphere() && !getUser().isAnonymous()) {	
			return true;
		} else {
			return false;
		}

	} 
	 
	/**
	 *  Get the URL to redirect to after login: the origin, or /secure/register.faces
	 *  if the user needs to register first.
	 * @return The URL to use to redirect to the proper location.
	 */
	public String getLoginProxyRedirectURL() {
		ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
		HttpServletRequest request = (HttpServletRequest) ctx.getRequest();
		StringBuffer redirect = new StringBuffer(100);
		String param =     		    	
	    	buildOriginParams(request);
		// An origin that names a host (or none) gives the home page.
		String origin = getOrigin(request);
		if (origin == null) {
			origin = HOME_PAGE;
		}
		// A user still not customized is sent to registration, with the origin kept so
		// registration can continue to it; everyone else goes straight to the origin.
		if (getUser().getUserStatus() != UserStatus.NOT_CUSTOMIZED_LITERAL) {
	    	redirect.append(origin);
	    	if (!UtilitiesCommon.isEmptyString(param)) {
	    		redirect.append('?');
	    		redirect.append(param);
	    	}
		} else {
        	redirect.append("/secure/register.faces"); //$NON-NLS-1$
        	redirect.append("?");
        	redirect.append(Login.LOGIN_ORIGIN);
        	redirect.append('=');
        	// As in getRedirectAction, an origin that already holds escapes is encoded again so it
        	// survives as one parameter value.
        	if (origin.indexOf('%') >= 0) {
        		try {
        			origin = URLEncoder.encode(origin, "UTF-8");//$NON-NLS-1$
        		} catch (UnsupportedEncodingException e) {
        			// don't take any action in this case
        		}
        	}
	    	redirect.append(origin); 
        	if (!UtilitiesCommon.isEmptyString(param)) {
        		redirect.append('&');
        		redirect.append(param);
        	}
        }
		return redirect.toString();
	}

	/**
	 * Ensure the given path does not reference a host, returning null 
	 * if it does.
	 * @param path
	 * @return The path or null if the path names a host or cannot be parsed
	 */
	private static String forceRelativePath(String path) {
		if (path != null) {
			try {
				URI originHost = new URI(path);
				if (originHost.getHost() != null) {
					return null;
				}
			} catch (URISyntaxException e) {
				return null;
			}
		}
		return path;
	}
	
	public String getOrigin() {
		FacesContext ctx = FacesContext.getCurrentInstance();
		 HttpServletRequest request = (HttpServletRequest) ctx.getExternalContext().getRequest();
		return getOrigin(request);
	}
	
	public String getOriginParms() {
		 HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		return buildOriginParams(request);
	}
}
