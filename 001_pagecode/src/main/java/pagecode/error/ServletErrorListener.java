package pagecode.error;

import com.ibm.ram.repository.security.RAMEntitlementException;

import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.RequestDispatcher;

/**
 * Hands an exception that a servlet threw, and the container sent to the error page (web.xml's
 * error pages), to the error page's bean: it reads it from the session (see
 * {@link Error#SESSION_ERROR_EXCEPTION_KEY}). A refusal is given the page it was made from, to come
 * back to after signing in.
 */
public class ServletErrorListener implements PhaseListener {

	/**
	 * PhaseListener is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public PhaseId getPhaseId() {
		// This runs first in the lifecycle, so the exception is in the session before the error
		// page's bean reads it.
		return PhaseId.RESTORE_VIEW;
	}

	public void beforePhase(PhaseEvent event) {
		ExternalContext context = event.getFacesContext().getExternalContext();
		Map<String, Object> request = context.getRequestMap();
		Object exception = request.get(RequestDispatcher.ERROR_EXCEPTION);
		if (exception != null) {
			// An origin that is already set is kept.
			if (exception instanceof RAMEntitlementException && ((RAMEntitlementException) exception).getOrigin() == null) {
				// The request URI includes the context path. Cutting that off leaves a path within
				// the web program: "/app/x/y.faces" with context "/app" gives "/x/y.faces".
				String uri = (String) request.get(RequestDispatcher.ERROR_REQUEST_URI);
				((RAMEntitlementException) exception).setOrigin(uri.substring(context.getRequestContextPath().length()));
			}
			context.getSessionMap().put(Error.SESSION_ERROR_EXCEPTION_KEY, exception);
		}
	}

	public void afterPhase(PhaseEvent event) {
	}
}
