package pagecode;

import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.render.RenderKit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The faces context of a request to a page bean: its method and parameters, a session's attributes,
 * the response written and the messages added. It answers only what page beans use; it has no view
 * and makes no component (the EL API, which components need, is not on the class path), and the
 * beans are given their user directly.
 */
public class PageRequest extends FacesContextWrapper {

	public final Map<String, String> parameters = new HashMap<String, String>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final List<FacesMessage> messages = new ArrayList<FacesMessage>();
	public final StringWriter response = new StringWriter();
	private final Map<String, Object> session;
	private final String method;

	/**
	 * Makes the request the current one.
	 * 
	 * @param parameters name, value, name, value...
	 */
	public PageRequest(Map<String, Object> session, String method, String... parameters) {
		this.session = session;
		this.method = method;
		// Parameters come in name, value pairs: ("a", "1", "b", "2") gives a=1 and b=2. An odd
		// count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			this.parameters.put(parameters[i], parameters[i + 1]);
		}
		// The request is made current only after its fields and parameters are set.
		setCurrentInstance(this);
	}

	public void end() {
		setCurrentInstance(null);
	}

	/**
	 * @return the summaries of the messages added, one a line
	 */
	public String messages() {
		StringBuilder text = new StringBuilder();
		for (FacesMessage message : messages) {
			text.append(message.getSummary()).append('\n');
		}
		return text.toString();
	}

	public FacesContext getWrapped() { return null; }
	/**
	 * A new empty map is made on each call, so attributes put in it are lost.
	 */
	public Map<Object, Object> getAttributes() { return new HashMap<Object, Object>(); }
	public RenderKit getRenderKit() { return null; }
	/**
	 * The client id is dropped: all messages go into one list, in the order added.
	 */
	public void addMessage(String clientId, FacesMessage message) { messages.add(message); }
	public void responseComplete() { }

	public ExternalContext getExternalContext() {
		return new ExternalContextWrapper() {
			public ExternalContext getWrapped() { return null; }
			public Map<String, String> getRequestParameterMap() { return parameters; }
			public Map<String, Object> getRequestMap() { return attributes; }
			public Map<String, Object> getSessionMap() { return session; }
			public String getInitParameter(String name) { return null; }
			// Pages build urls on this path, as in the redirect "/ram/admin/communities.faces".
			public String getRequestContextPath() { return "/ram"; } //$NON-NLS-1$
			public Object getRequest() {
				return new ServletMocks("getMethod", method, "getSession", new ServletMocks().as(HttpSession.class)) //$NON-NLS-1$ //$NON-NLS-2$
						.as(HttpServletRequest.class);
			}
			public Object getResponse() {
				// The PrintWriter wraps response, so text written through it is read back from
				// that field.
				return new ServletMocks("getWriter", new PrintWriter(response)).as(HttpServletResponse.class); //$NON-NLS-1$
			}
		};
	}
}
