package pagecode.admin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.web.security.Login;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;

import org.junit.Test;

import pagecode.error.Error;

/**
 * The gate of the repository's administration pages: only the administrator named by the setting
 * com.ibm.ram.repository.administrator may see them. The page runs in a request of a web session
 * whose container signed in the given user; the faces context answers only what the page uses.
 */
public class RepositoryAdministrationPageCodeBaseTest {

	/**
	 * The faces context of a request: its remote user and its session. The session bean
	 * #{loginUser} is its login (the page is given it directly: the EL API is not on the class path).
	 */
	private static class Faces extends FacesContextWrapper {
		/**
		 * Each context has its own login; it is logged out when the check ends.
		 */
		final Login login = new Login();
		final Map<String, Object> session = new HashMap<String, Object>();
		final String remoteUser;

		Faces(String remoteUser) {
			this.remoteUser = remoteUser;
			// From here FacesContext.getCurrentInstance() returns this context, until clear() sets
			// it back to null.
			setCurrentInstance(this);
		}

		static void clear() {
			setCurrentInstance(null);
		}

		public FacesContext getWrapped() {
			// Nothing is wrapped: a wrapper method not overridden here delegates to null and
			// throws NullPointerException.
			return null;
		}

		public ExternalContext getExternalContext() {
			return new ExternalContextWrapper() {
				public ExternalContext getWrapped() { return null; }
				// The page gets no request parameters.
				public Map<String, String> getRequestParameterMap() { return Collections.emptyMap(); }
				public Object getRequest() { return null; }
				public String getRemoteUser() { return remoteUser; }
				public Map<String, Object> getSessionMap() { return session; }
			};
		}
	}

	/**
	 * @return the outcome of the page's check for the user, or the refusal thrown by it.
	 */
	private static Object checkRender(String sessionId, String remoteUser) {
		RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		// The thread is started before the session request, and both are ended in reverse order in
		// finally.
		s.startForThread();
		RepositorySessionHandler.SessionState state = s.startSessionRequest(sessionId);
		Faces faces = new Faces(remoteUser);
		try {
			RepositoryAdministrationPageCodeBase page = new RepositoryAdministrationPageCodeBase() {
				public IUser getRAMUser() {
					return ((Faces) facesContext).login.getUser();
				}
			};
			try {
				return page.checkRender();
			} catch (RAMEntitlementException e) {
				// After the refusal, doCheckRender gives the entitlement outcome and keeps the
				// exception in the session.
				assertEquals(RepositoryAdministrationPageCodeBase.ENTITLEMENT_ERROR, page.doCheckRender());
				// the error page shows the refusal kept for it
				assertTrue(faces.session.get(Error.SESSION_ERROR_EXCEPTION_KEY) instanceof RAMEntitlementException);
				return e;
			}
		} finally {
			faces.login.logoutUser();
			Faces.clear();
			s.endSessionRequest(state);
			s.endForThread();
		}
	}

	@Test
	public void otherUserIsRefused() {
		// Each test uses its own session id.
		Object outcome = checkRender("gate1", "bob"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!(outcome instanceof RAMEntitlementException)) {
			fail("a user who is not the administrator was let through: " + outcome); //$NON-NLS-1$
		}
	}

	@Test
	public void administratorIsLetThrough() {
		// The administrator's uid is read from the setting, so the test holds whatever it names.
		String admin = ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator"); //$NON-NLS-1$
		assertNull(checkRender("gate2", admin)); //$NON-NLS-1$
	}
}
