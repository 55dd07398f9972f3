/*
 * Each callback opens its own "web" RepositorySessionHandler scope on the calling thread. It
 * pushes the NDC, starts the handler and starts a session request for the session id, then closes
 * them in reverse order in a finally block. That scope is what lets sessionDestroyedRemoved fetch
 * the handler without a name and read the session and WAR ids. An id change briefly opens a scope
 * on the old id, only to read its WAR id, before switching to the new one.
 */
package com.ibm.ram.repository.web.security;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.SessionStatusManager;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * Logs session lifecycle events, moves the user's license and session-limit entry to the new id when
 * the container changes a session's id and, on destroy, releases them.
 */
public class RAMSessionListener implements HttpSessionListener, HttpSessionIdListener {
    /**
     * Holder class: the loggers are created when first used, not when the listener class loads.
     */
    private static class LoggerInstance {
		private static final Logger _instance = Logger.getLogger( RAMSessionListener.class );
		private static final Logger _user = Logger.getLogger( "com.ibm.ram.userMgmt.session.web"  );	    	
	}

	private static Logger getLogger(){
		return LoggerInstance._instance;
	}

	/**
	 * True when either logger would print, so callers build the message only then.
	 */
	private static boolean isUserLog(){
		if( !getLogger().isDebugEnabled() && !LoggerInstance._user.isInfoEnabled() ){
			return false;
		}
		return true;
	}
	private static void userLog( String msg ){
		getLogger().debug( msg );
		LoggerInstance._user.info( msg );
	}

    @Override
	public void sessionCreated( HttpSessionEvent event ){
    	HttpSession session = event.getSession();
    	
		int push = UtilitiesCommon.pushNDC("web");
        RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler("web");
        s.startForThread();
        RepositorySessionHandler.SessionState sessionState = s.startSessionRequest(session.getId());
        try {
        	if( isUserLog() ){
        		userLog( "Session created with ID " + event.getSession().getId() );
        	}
		} finally {
			s.endSessionRequest(sessionState);
	    	s.endForThread();
			UtilitiesCommon.popNDC(push);
		}
    }
    
    /**
     * The container gave the session a new id (as on sign-in): the seat and the session-limit entry
     * counted under the old id are moved to the new one, which is the id the session is destroyed with.
     */
    @Override
	public void sessionIdChanged( HttpSessionEvent event, String oldSessionId ){
		int push = UtilitiesCommon.pushNDC("web");
        RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler("web");
        s.startForThread();
        // getSessionWARId reads the current session request, so a first scope on the old id yields
        // the old WAR id and is closed before the new id's scope opens.
        RepositorySessionHandler.SessionState sessionState = s.startSessionRequest(oldSessionId);
        String oldWARId = s.getSessionWARId();
        s.endSessionRequest(sessionState);
        sessionState = s.startSessionRequest(event.getSession().getId());
        try {
        	if( isUserLog() ){
        		userLog( "Session ID " + oldSessionId + " was changed to " + s.getSessionId() );
        	}
        	// Clearing the old WAR id's entry returns the user held there; only if there was one
        	// is it registered under the new WAR id, so a session without a seat gets none. The
        	// session-limit entry is renamed either way.
        	String userid = LicenseManager.getManager().setUseridForSession( oldWARId, null );
        	if( userid != null ){
        		LicenseManager.getManager().setUseridForSession( s.getSessionWARId(), userid );
        	}
        	SessionStatusManager.getInstance().changeSessionId( oldSessionId, s.getSessionId() );
		} finally {
			s.endSessionRequest(sessionState);
	    	s.endForThread();
			UtilitiesCommon.popNDC(push);
		}
    }

    /**
     * When session is destroyed, call Session destroyed removed
     */
    @Override
	public void sessionDestroyed( HttpSessionEvent event ){
    	HttpSession session = event.getSession();
    	
		int push = UtilitiesCommon.pushNDC("web");
        RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler("web");
        s.startForThread();
        RepositorySessionHandler.SessionState sessionState = s.startSessionRequest(session.getId());
        
    	if( isUserLog() ){
    		userLog( "Destroying session with ID " + event.getSession().getId() );
    	}
        try {
            sessionDestroyedRemoved();
        } finally {
            s.endSessionRequest(sessionState);
            s.endForThread();
            UtilitiesCommon.popNDC(push);
        }   	
    }
    
	/**
	 * Runs inside the scope opened by sessionDestroyed, which is why the handler can be fetched
	 * without a name. Clearing the WAR id's entry returns the user holding the license, and that
	 * user is logged out. Errors there and in removeSession are only logged, so the later steps
	 * still run. deleteSessionData comes last, after both ids have been read.
	 */
	protected void sessionDestroyedRemoved(){
    	RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler();	    	
    	String userid = LicenseManager.getManager().setUseridForSession( s.getSessionWARId(), null );
	    if (!UtilitiesCommon.isEmptyString(userid)){
	        try {
	        	if( isUserLog() ){
	        		userLog( "Session " + s.getSessionId() + " for user " + userid + " is being destroyed. User is being logged out." );
	        	}
	            com.ibm.ram.repository.security.SecurityManager.getManager().logoutUser( userid );
	        }
	        catch (Throwable t) {
	        	getLogger().error("Error deregistering user from license manager", t);
	        }
	    }
	    else {
        	if( isUserLog() ){
        		userLog( "Session " + s.getSessionId() + " is being destroyed. But no user was set for it." );
        	}
	    }
        try {
            SessionStatusManager.getInstance().removeSession(s.getSessionId());
        }
        catch (Throwable t) {
            getLogger().error("Error removing user session from session status manager in the web", t);
        }

	    s.deleteSessionData();    	
    }	
}
