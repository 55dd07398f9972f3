package pagecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.event.PhaseId;

import org.junit.After;
import org.junit.Test;

/**
 * A page bean reads its request's parameters and form fields, and shares values with the other page beans
 * of the same request and of the same session.
 */
public class PageCodeBaseTest {

	/**
	 * One session map serves every Request of the test, so session values outlive a request.
	 */
	private final Map<String, Object> session = new HashMap<String, Object>();

	/**
	 * A request with the given parameters in the session above, in the given phase.
	 */
	private class Request extends FacesContextWrapper {
		/**
		 * Each Request has new attributes, so request scope does not carry over to the next
		 * request.
		 */
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Map<String, String> parameters;
		final PhaseId phase;

		Request(Map<String, String> parameters, PhaseId phase) {
			this.parameters = parameters;
			this.phase = phase;
			setCurrentInstance(this);
		}

		public FacesContext getWrapped() { return null; }
		/**
		 * The phase is fixed when the request is made, so the same page class can be checked in
		 * and out of the render phase.
		 */
		public PhaseId getCurrentPhaseId() { return phase; }
		public ExternalContext getExternalContext() {
			return new ExternalContextWrapper() {
				public ExternalContext getWrapped() { return null; }
				public Map<String, String> getRequestParameterMap() { return parameters; }
				public Map<String, Object> getRequestMap() { return attributes; }
				public Map<String, Object> getSessionMap() { return session; }
			};
		}

		void end() {
			setCurrentInstance(null);
		}
	}

	private Request request;

	@After
	public void clear() {
		// Only the last request is ended. Earlier ones are replaced as current when the next is
		// made.
		request.end();
	}

	@Test
	public void requestAndSessionAccess() {
		request = new Request(Collections.singletonMap("createForm:nameInput", "x"), PhaseId.INVOKE_APPLICATION); //$NON-NLS-1$ //$NON-NLS-2$
		PageCodeBase page = new PageCodeBase();
		PageCodeBase other = new PageCodeBase();
		assertEquals("x", page.getRAMContext("createForm:nameInput")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("x", page.getRequestParam().get("createForm:nameInput")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(page.isRenderPhase());
		page.getRequestScope().put("rpid", "3"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("3", other.getRequestScope().get("rpid")); //$NON-NLS-1$ //$NON-NLS-2$
		page.getSessionScope().put("currentPath", "/a"); //$NON-NLS-1$ //$NON-NLS-2$

		// the next request of the session
		request = new Request(Collections.<String, String> emptyMap(), PhaseId.RENDER_RESPONSE);
		// The first request is not ended: making this one replaced it as the current instance.
		PageCodeBase next = new PageCodeBase();
		assertTrue(next.isRenderPhase());
		// assertSame: the session hands back the very object stored, not a copy.
		assertSame("/a", next.getSessionScope().get("currentPath")); //$NON-NLS-1$ //$NON-NLS-2$
		// The attribute set in the first request is gone, since this request has its own
		// attributes.
		assertEquals(null, next.getRequestScope().get("rpid")); //$NON-NLS-1$
	}
}
