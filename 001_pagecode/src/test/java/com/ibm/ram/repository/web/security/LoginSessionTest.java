package com.ibm.ram.repository.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.SessionStatusManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

import pagecode.FacesRequest;

/**
 * Sign-in of the container's remote user for a web session, and its end with the session. Each
 * request and the session's end run as the filter and the container run them: in a session request
 * of the thread's handler for the web program.
 */
public class LoginSessionTest {

	/**
	 * Signs the remote user in within a request of the given session.
	 */
	private static IUser request(Login login, String sessionId, String remoteUser) {
		RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		s.startForThread();
		RepositorySessionHandler.SessionState state = s.startSessionRequest(sessionId);
		try {
			return login.refreshUser(new ServletMocks("getRemoteUser", remoteUser).as(HttpServletRequest.class), false); //$NON-NLS-1$
		} finally {
			s.endSessionRequest(state);
			s.endForThread();
		}
	}

	/**
	 * @return the user holding the seat of the session id qualified by the web program, or null.
	 */
	private static String seat(String warSessionId) {
		String uid = LicenseManager.getManager().setUseridForSession(warSessionId, null);
		LicenseManager.getManager().setUseridForSession(warSessionId, uid);
		return uid;
	}

	/**
	 * @return how many sign-ins the security manager holds for the user (it has no public view of them).
	 */
	private static int logins(String uid) throws Exception {
		Field field = SecurityManager.class.getDeclaredField("logins"); //$NON-NLS-1$
		field.setAccessible(true);
		Integer count = (Integer) ((Map<?, ?>) field.get(SecurityManager.getManager())).get(uid);
		return (count == null) ? 0 : count.intValue();
	}

	@Test
	public void signInTakesSeatUntilSessionEnds() throws Exception {
		Login login = new Login();
		assertEquals("alice", request(login, "seat1", "alice").getUid()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(1, logins("alice")); //$NON-NLS-1$
		assertEquals("alice", seat("web:seat1")); //$NON-NLS-1$ //$NON-NLS-2$

		HttpSession session = new ServletMocks("getId", "seat1").as(HttpSession.class); //$NON-NLS-1$ //$NON-NLS-2$
		new RAMSessionListener().sessionDestroyed(new HttpSessionEvent(session));
		assertNull(seat("web:seat1")); //$NON-NLS-1$
		assertEquals(0, logins("alice")); //$NON-NLS-1$
	}

	/**
	 * @return the user whose session the session-limit entry of the id counts, or null.
	 */
	private static Object counted(String sessionId) throws Exception {
		Field field = SessionStatusManager.class.getDeclaredField("sessions"); //$NON-NLS-1$
		field.setAccessible(true);
		return ((Map<?, ?>) field.get(SessionStatusManager.getInstance())).get(sessionId);
	}

	@Test
	public void seatMovesWithChangedSessionId() throws Exception {
		request(new Login(), "seat3", "erin"); //$NON-NLS-1$ //$NON-NLS-2$
		SessionStatusManager.getInstance().addSession("erin", "seat3"); //$NON-NLS-1$ //$NON-NLS-2$
		// the container signs the user in again and gives the session a new id
		HttpSession session = new ServletMocks("getId", "seat4").as(HttpSession.class); //$NON-NLS-1$ //$NON-NLS-2$
		new RAMSessionListener().sessionIdChanged(new HttpSessionEvent(session), "seat3"); //$NON-NLS-1$
		assertNull(seat("web:seat3")); //$NON-NLS-1$
		assertEquals("erin", seat("web:seat4")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(counted("seat3")); //$NON-NLS-1$
		assertEquals("erin", counted("seat4")); //$NON-NLS-1$ //$NON-NLS-2$

		// the session ends under its new id: the seat, the entry and the sign-in are freed
		new RAMSessionListener().sessionDestroyed(new HttpSessionEvent(session));
		assertNull(seat("web:seat4")); //$NON-NLS-1$
		assertNull(counted("seat4")); //$NON-NLS-1$
		assertEquals(0, logins("erin")); //$NON-NLS-1$
	}

	@Test
	public void foreignOriginGoesHome() {
		final HttpServletRequest request = new ServletMocks("getParameter:origin", "http://elsewhere.example/x", //$NON-NLS-1$ //$NON-NLS-2$
				"getParameterMap", Collections.emptyMap()).as(HttpServletRequest.class); //$NON-NLS-1$
		FacesRequest faces = new FacesRequest(new HashMap<String, Object>(), "frank") { //$NON-NLS-1$
			public ExternalContext getExternalContext() {
				final ExternalContext context = super.getExternalContext();
				return new ExternalContextWrapper() {
					public ExternalContext getWrapped() { return context; }
					public Object getRequest() { return request; }
				};
			}
		};
		try {
			Login login = new Login();
			login.getUser().setUserStatus(UserStatus.CUSTOMIZED_LITERAL);
			assertEquals(Login.HOME_PAGE, login.getLoginProxyRedirectURL());
			// a user still to register goes there, then home
			login.getUser().setUserStatus(UserStatus.NOT_CUSTOMIZED_LITERAL);
			assertEquals("/secure/register.faces?origin=" + Login.HOME_PAGE, login.getLoginProxyRedirectURL()); //$NON-NLS-1$
		} finally {
			faces.end();
		}
	}

	@Test
	public void changedRemoteUserReplacesTheOldOne() throws Exception {
		Login login = new Login();
		request(login, "seat2", "carol"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("dave", request(login, "seat2", "dave").getUid()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(0, logins("carol")); //$NON-NLS-1$
		assertEquals(1, logins("dave")); //$NON-NLS-1$
		assertEquals("dave", seat("web:seat2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A long running operation started after an earlier one ended, before a request has put the
	 * session's timeout back, keeps the session from expiring again.
	 */
	@Test
	public void longRunningOperationStartedAgain() {
		ServletMocks mocks = new ServletMocks("getMaxInactiveInterval", Integer.valueOf(1800), //$NON-NLS-1$
				"getLastAccessedTime", Long.valueOf(System.currentTimeMillis())); //$NON-NLS-1$
		HttpSession session = mocks.as(HttpSession.class);
		RAMServletFilter.startLongRunningOperation(session);
		RAMServletFilter.endLongRunningOperation(session);
		RAMServletFilter.startLongRunningOperation(session);
		// the interval last set on the session
		assertEquals(Integer.valueOf(-1), mocks.calls.get("setMaxInactiveInterval")[0]); //$NON-NLS-1$
	}
}
