/*
 * Sits in front of the web application's servlets and wraps each request in a "web"
 * RepositorySessionHandler scope. Requests get 503 until the context's initialization latch
 * reaches zero. Otherwise the filter creates or reuses the HTTP session, binds the signed-in user
 * and applies the per-user session limit. It then forwards .jsp URIs to their converted faces
 * paths, answers 404 for direct /servlet/ and faces-file URIs, or passes the request down the
 * chain. init must run before doFilter because it builds the patterns and reads the latch. Static
 * helpers let other code suspend session expiry around long operations and cap concurrent range
 * requests per URI; processTimeout later clears the expiry marker they leave.
 */
package com.ibm.ram.repository.web.security;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.SessionStatusManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.was.ServerAccess;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The RAMServletFilter class provides Rational Asset Manager session handling
 * and URI rewriting to a servlet's request URIs.
 */
public class RAMServletFilter implements Filter, JSPToFacesURLConverter {
    static private Logger logger = Logger.getLogger( RAMServletFilter.class );

	private static final Logger userLogger = Logger.getLogger( "com.ibm.ram.userMgmt.servletFilter.web" );

	/**
	 * True when either the class debug log or the user-management info log would print, so callers
	 * can skip building the message when both are off.
	 */
	private static boolean isUserLog(){
		if( !logger.isDebugEnabled() && !userLogger.isInfoEnabled() ){
			return false;
		}
		return true;
	}
	/**
	 * Writes the same message to both loggers; each applies its own level.
	 */
	private static void userLog( String msg ){
		logger.debug( msg );
        userLogger.info( msg );
	}
    
    /**
     * Appended after the faces prefix in init to build the pattern for URIs of the form
     * <faces>/servlet/..., which doFilter answers with 404.
     */
    private static final String WAS_SERVLET = "/servlet/";
    
	/**
	 * Path prefix from the facesPattern init parameter, compared literally against the URI right
	 * after the context path; init calls endsWith on it, so the parameter must be set.
	 */
	private String facesPattern;
    /**
     * Suffix that replaces .jsp in converted URIs, from the facesFilePattern init parameter;
     * doFilter also uses it to spot direct requests for faces files.
     */
    private String facesFilePattern;
    /**
     * Compiled from the '#'-separated nonFacesPatterns parameter; a .jsp URI matching one of them
     * from the context path onward is not converted. Empty when the parameter is empty.
     */
    private Pattern[] nonFacesServletPatterns;
    /**
     * Latch read from a servlet context attribute; doFilter answers 503 while its count is above
     * zero.
     */
    private CountDownLatch contextInitialized;
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
	public void init(FilterConfig config) {
		facesPattern = config.getInitParameter("facesPattern");
		// With facesPattern "/faces/" the buffer grows to "(/faces)+", then "(/faces)+/" for
		// facesCompiledPattern and "(/faces)+/servlet/.*" for the servlet check. One trailing
		// slash is dropped first, so "/faces" and "/faces/" give the same patterns.
		StringBuffer facesPatternBuffer = new StringBuffer();
		StringBuffer facesWASPatternBuffer;
		facesPatternBuffer.append("(");		
		if(facesPattern.endsWith("/")){
			facesPatternBuffer.append(facesPattern.substring(0,facesPattern.length()-1));
		}
		else{
			facesPatternBuffer.append(facesPattern);
		}
		facesPatternBuffer.append(")+");
		// The copy is taken before the "/" is appended so the servlet pattern gets "/servlet/" and
		// not a double slash.
		facesWASPatternBuffer = new StringBuffer(facesPatternBuffer);
		facesPatternBuffer.append("/");
		facesCompiledPattern = Pattern.compile(facesPatternBuffer.toString());
		facesWASPatternBuffer.append(WAS_SERVLET);
		facesWASPatternBuffer.append(".*");
		facesWASServletCompiledPattern = Pattern.compile( facesWASPatternBuffer.toString() );
		facesFilePattern = config.getInitParameter("facesFilePattern");
        String nonfaces = config.getInitParameter("nonFacesPatterns");
        if( !UtilitiesCommon.isEmptyString( nonfaces ) ){
			String[] patterns = nonfaces.split( "\\#" );
			nonFacesServletPatterns = new Pattern[ patterns.length ];
			for( int i=0;i<patterns.length;i++){
				nonFacesServletPatterns[i] = Pattern.compile( patterns[i].replace( "*", ".*" ));
			}
		}
		else{
			nonFacesServletPatterns = new Pattern[0];
		}
        contextInitialized = (CountDownLatch)config.getServletContext().getAttribute(
        		"com.ibm.ram.context.initialized");
	}

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
	public void destroy() {
	}

    /**
     * Session attribute recording a suspended timeout: the interval to restore, when the outermost
     * operation began, and how many start calls are not yet matched by end calls.
     */
    private static class MaxTimeoutValue {
		public long startTime;
		public int defaultTimeoutInterval;
		public int nestingCount;
	}
	private static final String MAX_TIMEOUT_SESSION_ATTRIBUTE_KEY = "ram.maxtimeout";
	/**
	 * Turns off expiry (max inactive -1) and counts nesting under the session's monitor, so start,
	 * end and processTimeout see a consistent marker. If the session already has no timeout and no
	 * marker exists, nothing is recorded, and the matching end call then does nothing.
	 */
	public static void startLongRunningOperation( HttpSession s ){
		synchronized( s ){
			MaxTimeoutValue maxTime = (MaxTimeoutValue)s.getAttribute( MAX_TIMEOUT_SESSION_ATTRIBUTE_KEY );
			if( maxTime != null ){
				// A marker left by an ended operation, which processTimeout has not removed yet:
				// expiry is disabled again for the new one.
				if( maxTime.nestingCount++ == 0 ){
					s.setMaxInactiveInterval( -1 );
				}
			}
			else {
				int timeoutInterval = s.getMaxInactiveInterval();
				if( timeoutInterval != -1 ){
					maxTime = new MaxTimeoutValue();
					maxTime.defaultTimeoutInterval = timeoutInterval;
					maxTime.nestingCount++;
					s.setAttribute( MAX_TIMEOUT_SESSION_ATTRIBUTE_KEY, maxTime);
					s.setMaxInactiveInterval( -1 );					
				}
			}
			if( maxTime != null ){
				// Only the outermost start (count now 1) stamps startTime; getStackTrace()[1] of a
				// fresh exception is the caller's frame, logged to show who started it.
				if( maxTime.nestingCount <= 1 ){
					maxTime.startTime = System.currentTimeMillis();
					if( logger.isDebugEnabled() ){
						RuntimeException e = new RuntimeException();
						logger.debug( "Starting long running operation on session " + s.getId() + " Called at: " + e.getStackTrace()[1] );
					}
				}
			}
		}
	}
	
	/**
	 * Decrements the nesting count; at zero, expiry is re-enabled but the marker stays for
	 * processTimeout to remove on a later request. Extra end calls clamp the count at zero.
	 */
	public static void endLongRunningOperation( HttpSession s ){
		synchronized( s ){
			MaxTimeoutValue maxTime = (MaxTimeoutValue)s.getAttribute( MAX_TIMEOUT_SESSION_ATTRIBUTE_KEY );
			if( maxTime != null ){
				if( --maxTime.nestingCount <= 0 ){
					maxTime.nestingCount = 0;
					long last = s.getLastAccessedTime();
					long current = System.currentTimeMillis();
					// Inactivity is measured from the last access time, so the elapsed seconds,
					// rounded up, are added to give the full default interval from now. Example:
					// last access 90,500 ms ago with default 1800 s gives (90500+999)/1000 = 91
					// and newMax 1891.
					int deltaSeconds = (int)( ( current - last + 999 ) / 1000 );
					int newMax = maxTime.defaultTimeoutInterval + deltaSeconds;
					s.setMaxInactiveInterval( newMax );
					if( logger.isDebugEnabled() ){
						RuntimeException e = new RuntimeException();						
						logger.debug( "Ending long running operation on session " + s.getId() + " time in operation (including any nesting) " + (current - maxTime.startTime) + " ms new max inactive " + (newMax / 60) + " min " + (newMax % 60) + " secs. Called at: " + e.getStackTrace()[1] );
					}
				}
			}
		}
	}
	
	/**
	 * Counts range requests per URI in a session attribute keyed by the fixed prefix plus the URI,
	 * checked against the com.ibm.ram.range.request.max setting. With limit 2, two calls store 1
	 * and 2 and return true; a third computes 3, stores nothing and returns false. So a
	 * removeRangeRequest call pairs only with a true result.
	 */
	public static boolean addRangeRequest( HttpSession s, String uri ){
		// un-approved way to insure that there isn't to many range requests for the 
		// same uri in the same session at the same time.
		boolean rangeRequestAdded = false;
		synchronized( s ){
			Integer count = (Integer)s.getAttribute( "com.ibm.ram.range.request.max" + uri );
			count = (count==null)?new Integer(1):Integer.valueOf(count.intValue()+1);
			if (count.intValue() <= ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.range.request.max").intValue()){
				s.setAttribute( "com.ibm.ram.range.request.max" + uri, count );
				rangeRequestAdded = true; // range request has been added
			}
		}
		return rangeRequestAdded;
	}

	/**
	 * Undoes one addRangeRequest; the attribute is removed when the count falls to zero, so idle
	 * URIs leave no entry. With no attribute, nothing is done.
	 */
	public static void removeRangeRequest( HttpSession s, String uri ){
		synchronized( s ){
			Integer count = (Integer)s.getAttribute( "com.ibm.ram.range.request.max" + uri );
			if( count != null ){
				count = count.intValue()-1;
				if( count.intValue() > 0 ){
					s.setAttribute( "com.ibm.ram.range.request.max" + uri, count );
				}
				else {
					s.removeAttribute( "com.ibm.ram.range.request.max" + uri );
				}
			}
		}
	}
	
	/**
	 * Runs at the start of each request that has a session. Once every long-running operation has
	 * ended (count zero), it restores the saved interval in place of the extended one set by
	 * endLongRunningOperation and drops the marker. While operations are still open, expiry stays
	 * disabled.
	 */
	private void processTimeout( HttpSession s ){
		synchronized( s ){
			MaxTimeoutValue maxTime = (MaxTimeoutValue)s.getAttribute( MAX_TIMEOUT_SESSION_ATTRIBUTE_KEY );
			if( maxTime != null ){
				if( maxTime.nestingCount <= 0 ){
					s.setMaxInactiveInterval( maxTime.defaultTimeoutInterval );				
					s.removeAttribute( MAX_TIMEOUT_SESSION_ATTRIBUTE_KEY );
					if( logger.isDebugEnabled() ){
						logger.debug( "Restored session timeout to the default " + (maxTime.defaultTimeoutInterval / 60) + " min " + (maxTime.defaultTimeoutInterval % 60) + " secs" );
					}
				}
			}
		}
	}
	
	/* Workaround for WebSphere: moves the LTPA token cookies to the front
	 * of the container's set-cookie cache, accessed through reflection.
	 */
	private Class<?> srtServletClass = null;
	/**
	 * Reflection handles resolved once in the constructor; srtServletClass is set only after all
	 * of them resolve, so a non-null class means every handle is usable.
	 */
	private Method srtServletClass_getIResponse;
	private Method wccResponseClass_getHTTPResponse;
	private Field httpResponseMessageClass_setCookieCache;
	private Method cookieCacheDataClass_getParsedList;
	
	/**
	 * Moves any LTPATOKEN and LTPATOKEN2 cookies already in the container's set-cookie list to its
	 * front, LTPATOKEN first. Returns at once if setup failed or an earlier call failed.
	 */
	@SuppressWarnings("unchecked") // for Set Cookie
	private void fixup12864( ServletResponse rsp ){
		if( srtServletClass == null ){
			return;
		}
		// Unwraps ServletResponseWrapper layers until the container's response class is reached;
		// any other kind of response ends the method with nothing changed.
		while( ! srtServletClass.isInstance( rsp ) ){
			if( rsp instanceof ServletResponseWrapper ){
				ServletResponseWrapper responseWrapper = (ServletResponseWrapper)rsp;
				rsp = responseWrapper.getResponse();
			}
			else {
				return;
			}
		}
		try {
			Object wccResponse = srtServletClass_getIResponse.invoke( rsp );
			Object httpbaseresp = wccResponseClass_getHTTPResponse.invoke( wccResponse );
			// The cache comes from a private field made accessible in the constructor; a null
			// cache or an empty list leaves nothing to reorder.
			Object setcookiecache = httpResponseMessageClass_setCookieCache.get( httpbaseresp );
			if( setcookiecache != null ){
				LinkedList<Cookie> cookies = (LinkedList<Cookie>)cookieCacheDataClass_getParsedList.invoke( setcookiecache );
				if( cookies != null && ! cookies.isEmpty() ){
					Cookie[] redo = null;
					Iterator<Cookie> cItr = cookies.iterator();
					while( cItr.hasNext() ){
						Cookie ckie = cItr.next();
						// Names compare case-insensitively. Matching cookies are removed through
						// the iterator, which avoids a ConcurrentModificationException, and are
						// held in redo slot 1 (LTPATOKEN2) or slot 0 (LTPATOKEN).
						if( "LTPATOKEN2".equalsIgnoreCase( ckie.getName() ) ){
							cItr.remove(); 
							if( redo == null ){
								redo = new Cookie[2];
							}
							redo[1] = ckie;
						}
						else if( "LTPATOKEN".equalsIgnoreCase( ckie.getName() ) ){
							cItr.remove(); 
							if( redo == null ){
								redo = new Cookie[2];
							}
							redo[0] = ckie;
						}
					}
					if( redo != null ){
						// Adding from the last slot to the first with addFirst leaves slot 0 at
						// the head: [A, LTPATOKEN2, B, LTPATOKEN] becomes [LTPATOKEN, LTPATOKEN2,
						// A, B]. Empty slots are skipped.
						for( int i=redo.length-1; i>=0; i-- ){
							Cookie ckie = redo[i];
							if( ckie != null ){
								cookies.addFirst( ckie );
							}
						}
					}
				}
			}
		}
		catch( IllegalArgumentException e ){
			// Any failure clears srtServletClass, which disables the reorder for the life of this
			// filter, so later requests skip it.
			logger.warn( "Can't fixup for fix 12864", e );
			srtServletClass = null;
		}
		catch( IllegalAccessException e ){
			logger.warn( "Can't fixup for fix 12864", e );
			srtServletClass = null;
		}
		catch( InvocationTargetException e ){
			logger.warn( "Can't fixup for fix 12864", e );
			srtServletClass = null;
		}
		catch( RuntimeException e ){
			logger.warn( "Can't fixup for fix 12864", e );
			srtServletClass = null;
		}
	}
	
	public RAMServletFilter() {
		// Handles are resolved only when ServerAccess reports WebSphere running. A failure is
		// logged and leaves srtServletClass null, which turns fixup12864 into a no-op.
		if( ServerAccess.INSTANCE.isWebsphereRunning() ){
			try {
				Class<?> srtServletClassT = Class.forName( "com.ibm.ws.webcontainer.srt.SRTServletResponse" );
				srtServletClass_getIResponse = srtServletClassT.getMethod( "getIResponse" );
				Class<?> wccResponseClass = Class.forName( "com.ibm.ws.webcontainer.channel.WCCResponseImpl" );
				wccResponseClass_getHTTPResponse = wccResponseClass.getMethod( "getHttpResponse" );
				Class<?> httpBaseMessageClass = Class.forName( "com.ibm.ws.http.channel.impl.HttpBaseMessageImpl" );
				httpResponseMessageClass_setCookieCache = httpBaseMessageClass.getDeclaredField( "setCookieCache" );
				httpResponseMessageClass_setCookieCache.setAccessible( true );
				Class<?> cookieCacheClass = httpResponseMessageClass_setCookieCache.getType();
				cookieCacheDataClass_getParsedList = cookieCacheClass.getMethod( "getParsedList" );
				srtServletClass = srtServletClassT;
			}
			catch( ClassNotFoundException e ){
				logger.warn( "Can't setup for fix 12864", e );
			}
			catch( SecurityException e ){
				logger.warn( "Can't setup for fix 12864", e);
			}
			catch( NoSuchMethodException e ){
				logger.warn( "Can't setup for fix 12864", e );
			}
			catch( NoSuchFieldException e ){
				logger.warn( "Can't setup for fix 12864", e );
			}
		}
	}
	
	/**
     * Intercept all requests. If session-enabled, request creates the session (if needed) 
     * and pass it to all the layered code. If is session-less, request simple bypass this activity. 
     */
    @Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
    	HttpServletResponse httpResp = ( HttpServletResponse ) response;

        // Refused before any scope is opened, so this early return needs no cleanup.
        if (contextInitialized.getCount() != 0) {
            httpResp.sendError(503,CoreMessages.getString("msg_ramServletFilter.errorNotInitialized"));
            return;
        }

    	HttpServletRequest httpReq = ( HttpServletRequest ) request;
    	// The outer finally pops the NDC and the inner one ends the handler, including on every
    	// early return below. startForThread reports whether this is the outermost start on the
    	// thread, which gates session invalidation at the end.
    	int push = UtilitiesCommon.pushNDC( "web" );
		RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler("web");
        boolean notNested = s.startForThread();
        s.setLocale(httpReq.getLocale());
        // Runs before the chain, so it reorders only cookies already in the cache at this point.
        fixup12864( response );
        RepositorySessionHandler.SessionState sessionState = null;
		try {
    		try{
	    	// The default encoding must be set before any parameter is read to take effect; an
	    	// encoding the client supplied is left alone.
	    	if( httpReq.getCharacterEncoding() == null ){
	    		httpReq.setCharacterEncoding("UTF-8");  //$NON-NLS-1$
	    	}
        	HttpSession session = httpReq.getSession( false );
        	boolean toBeCreated = (session == null);
        	if( session != null ){
					// Restores the normal timeout if a long-running operation has ended since the
					// previous request.
					processTimeout(session);
        	}	
    		    String requestURI = httpReq.getRequestURI();
    		    final String ctxPath = httpReq.getContextPath();

                // check that server is up
                if (!ServerAccess.INSTANCE.getServerKaput().isEmpty()) {
                    // While ServerAccess reports a problem, every request is redirected to the
                    // error page. Requests for that page itself go straight down the chain with no
                    // session setup.
                    if (!requestURI.contains("errorServerDown.jsp")) {
                        httpResp.sendRedirect(httpReq.getContextPath() + "/error/" + "errorServerDown.jsp");
                        return;
                    }
                    
                    chain.doFilter(request, response);
                    return;
                }
                
		        // Every servlet path except /classif gets a session; getSession() creates one if
		        // needed, and the handler's session request is keyed by its id.
		        if( isSessionRequired( httpReq )){
		    		if( toBeCreated ){
		    			if( logger.isDebugEnabled() ){
			    			logger.debug( "Requesting session for URI " + httpReq.getRequestURI() + " - requesting Session id " + ((httpReq.getRequestedSessionId()!=null)?httpReq.getRequestedSessionId():"<none requested>"));
		    			}
		    		}
		    		HttpSession session1 = httpReq.getSession();
		    		sessionState = s.startSessionRequest(session1.getId());
		    		if( toBeCreated ){
		    			if( isUserLog() ){
			    			userLog( "Session " + session1.getId() + " was created for user " + httpReq.getRemoteUser() );
		    			}
		    		}
	                // One Login object per session, stored under loginUser and created on first
	                // use. refreshUser yields the user whose time zone and identity are bound to
	                // the thread's handler.
	                Login login = (Login)session1.getAttribute( "loginUser" );
	                if( login == null ){
	                	session1.setAttribute( "loginUser", login = new Login() );
	                }
	                IUser currentUser = login.refreshUser( httpReq, false );
	                s.setTimeZone(PreferenceManager.getLocalTimeZone(currentUser));
	                s.setCurrentUser( currentUser );
	                // The status attribute marks a session SessionStatusManager has already
	                // counted, so a registered user's session is added only once. If addSession
	                // refuses, the client gets 503 with the overflow page and the session is
	                // invalidated after the forward; the finally blocks still close the handler
	                // scope.
	                if (currentUser.isRegistered() && session1.getAttribute("com.ibm.ram.session.status") == null) {
	                    String uid = currentUser.getUid();
	                    if (!SessionStatusManager.getInstance().addSession(uid, session1.getId())) {
	                        logger.warn("User UID=" + uid + " has reached the session limit");
	                        httpResp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	                        
	                        httpReq.getRequestDispatcher("/error/sessionOverflow.jsp").forward(httpReq, httpResp);
	                        
	                        session1.invalidate();
	                        return;
	                    }
					session1.setAttribute("com.ibm.ram.session.status", "1");
	                }
		        }
		        else {
		    		// Sessionless paths neither create a session nor bind a user; the handler is
		    		// keyed by the existing session id, or null.
		    		sessionState = s.startSessionRequest(httpReq.getSession(false) != null ? httpReq.getSession(false).getId() : null );
		        }		    		
    		    
                // check for direct call to the /servlet/ path
    		    if (facesWASServletCompiledPattern.matcher(requestURI.substring(ctxPath.length())).matches()) {
    		        // Only the part after the context path is tested; with facesPattern /faces/,
    		        // the URI /ctx/faces/servlet/x is answered 404 through the error page.
    		        httpResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		        
    		        httpReq.getRequestDispatcher("/error/errorPageNotFound.jsp").forward(httpReq, httpResp);
    		        
    		        return;
    		    }

                // check for jsp -> faces conversion
    	    	s.setExtension( JSPToFacesURLConverter.class, this );
    	    	// The query string is appended here because convert sees only the path. The
    	    	// converted path has no context path, as getRequestDispatcher expects. Example
    	    	// with facesPattern /faces/ and facesFilePattern .xhtml:
    	    	// /ctx/faces/x/page.jsp?id=1 forwards to /x/page.xhtml?id=1.
    	    	if( isConversionRequired(requestURI, ctxPath.length() ) && !isSamePath(requestURI, ctxPath)){
		    		StringBuilder uri = new StringBuilder(requestURI.length());
		    		convert(requestURI, ctxPath.length(), uri );
		    		String query = httpReq.getQueryString();
		    		if (!UtilitiesCommon.isEmptyString(query)) 
                        uri.append('?').append(query);
		    		RequestDispatcher rd = httpReq.getRequestDispatcher(uri.toString());
                    // A null dispatcher is answered with 500 naming the converted URI.
                    if ( rd == null) {
                        httpResp.sendError(500, MessageFormat.format( WebMessages.getString("msg_ramServletFilter.errorDispatchURI") , uri.toString() ) ); 
                        return;
                    }
		    		rd.forward(request,response);  
		    	}
    	    	else if( requestURI.endsWith( facesFilePattern ) && requestURI.regionMatches( ctxPath.length(), facesPattern, 0, facesPattern.length() ) ){
					
					// direct requests for faces file URLs under the faces path are answered with 404
					httpResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		        
					httpReq.getRequestDispatcher("/error/errorPageNotFound.jsp").forward(httpReq, httpResp);
					
					return;
    	    	}
    	    	else {
                    // All other URIs, including non-.jsp resources, continue down the chain
                    // unchanged.
                    chain.doFilter(request, response);
                }
    		}
		    finally {
                try {
                    // These run even if the chain throws. The nested finally then handles
                    // invalidation even if they throw.
                    s.endSessionRequest(sessionState);
                    s.endForThread();
                } finally {
                    if (notNested && httpReq.getRequestedSessionId()==null) // invalidate a session created for a request that came without one
                    { 	HttpSession session2=httpReq.getSession(false);
                        // The check uses the session id the client sent. For an outermost pass
                        // with none sent, any session that exists now was made during this request
                        // and is discarded.
                        if (session2!=null)	{
                    		if( logger.isDebugEnabled() ){
                    			logger.debug( "Invalidating session with id " + session2.getId() );
                    		}
                            session2.invalidate();
                    	}
                    }	
                }
	    	}
        }
		finally {
			// Pops back to the depth pushNDC returned, so the diagnostic context is restored on
			// exceptions too.
			UtilitiesCommon.popNDC(push);
		}
	}

    /**
     * Whether the JSP URL should be converted to a faces URL. 
     * Minimum check is for anything <i>not</i> matching NON_FACES pattern.
     *   
     * @param urlPath the URI to be converted
     * @param start starting offset of URI to be converted
     */
    @Override
	public boolean isConversionRequired(String urlPath, int start)
    {
        // Only .jsp URIs qualify. A URI under facesPattern always converts; any other .jsp
        // converts only if no non-faces pattern matches the whole region from start to the end.
        // With pattern /a/.* and start 4, /ctx/a/p.jsp is not converted but /ctx/b/p.jsp is.
        if( urlPath.endsWith( ".jsp" )){
        	if( urlPath.regionMatches( start, facesPattern, 0, facesPattern.length() )){
        		return true;
        	}
            for( Pattern nonFacesPattern: nonFacesServletPatterns ){
                if( nonFacesPattern.matcher( urlPath ).region( start, urlPath.length() ).matches() ){
                	return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /** 
     * Convert the URL to change the JSP path to a FACES path.
     * The part of the URI after the '?' is not presented with this method and so not converted.
     * @param urlPath the URI to be converted
     * @param start starting offset of URI to be converted
     */
	public void convert(String urlPath, final int start, StringBuilder to)
	{
        // Example: /ctx/faces/x/page.jsp, start 4, facesPattern /faces/, facesFilePattern .xhtml.
        // to gets /faces/x/page.xhtml. replaceFirst strips one or more repeats of the prefix,
        // leaving x/page.jsp (10 of 17 chars). Chars startAppend+1 to startAppend+7 ("faces/") are
        // deleted, giving /x/page.xhtml with its leading slash kept. startAppend keeps the offsets
        // right when to already holds text.
        final int startAppend = to.length();
        to.append(urlPath, start, urlPath.length());
        if( urlPath.endsWith( ".jsp" )){
        	to.replace(to.length()-".jsp".length(), to.length(), facesFilePattern);
	        if( urlPath.regionMatches( start, facesPattern, 0, facesPattern.length() )){
				String match = facesCompiledPattern.matcher( urlPath.toString().substring( start )).replaceFirst( "" );
				to.delete( startAppend+1, startAppend+(urlPath.length()-start-match.length() ));
	        }
        }
	}

	/**
	 * Whether this request should have a session created before it is passed down the call chain.
	 * 
	 * @param httpReq
	 *            the request; only /classif goes without a session.
	 * @return true if a session is required for this request
	 */
	private boolean isSessionRequired( HttpServletRequest httpReq ){
		return (! "/classif".equals(httpReq.getServletPath())); 
	}
    
	/**
	 * Strips one leading and one trailing slash; an empty string stays empty.
	 */
	private String cleanPath( String p ){
		StringBuilder sb = new StringBuilder( p );
		// p may be empty: the context path of an application at the root
		if( sb.length() > 0 && sb.charAt( 0 ) == '/' ){
			sb.deleteCharAt( 0 );
		}
		if( sb.length() > 0 && sb.charAt( sb.length() - 1) == '/' ){
			sb.deleteCharAt( sb.length() - 1 );
		}
		return sb.toString();
	}
	
	/**
	 * /ctx/ and /ctx both become ctx, so a URI equal to the context path, with or without slashes,
	 * is never converted.
	 */
	private boolean isSamePath( String p1, String p2 ){  //compare URL utility
		p1 = cleanPath( p1 );
		p2 = cleanPath( p2 );
		return p1.equals( p2 );
	}

	/**
	 * Built in init from facesPattern: convert uses the first to strip the faces prefix, and
	 * doFilter uses the second to spot /servlet/ URIs.
	 */
	private Pattern facesCompiledPattern;
	private Pattern facesWASServletCompiledPattern;

}
