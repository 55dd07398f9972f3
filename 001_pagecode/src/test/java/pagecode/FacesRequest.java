package pagecode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;

/**
 * The faces context of a request of a web session, for page beans made in tests: it answers only what the
 * pages use (request parameters and attributes, the session's attributes, the signed-in user, messages,
 * redirects). Neither the page beans' managed beans (#{...}) nor the view root are reached through it: the
 * EL API they need is not on the class path.
 */
public class FacesRequest extends FacesContextWrapper {

	/**
	 * These maps are public so that tests fill parameters and read messages directly. The external
	 * context hands out these same maps.
	 */
	public final Map<String, String> parameters = new HashMap<String, String>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final Map<String, Object> session;
	public final Map<String, List<FacesMessage>> messages = new HashMap<String, List<FacesMessage>>();
	private final String remoteUser;

	/**
	 * The page the response was redirected to, or null.
	 */
	public String redirect;

	/**
	 * A request of the session (its attributes), signed in as the user (null: none); it is the current
	 * request until {@link #end()}.
	 */
	public FacesRequest(Map<String, Object> session, String remoteUser) {
		this.session = session;
		this.remoteUser = remoteUser;
		// The constructor makes this the current context, so page beans built after it reach it
		// through FacesContext.getCurrentInstance(). It stays current on this thread until end().
		setCurrentInstance(this);
	}

	public void end() {
		setCurrentInstance(null);
	}

	/**
	 * @return the summaries of the messages added for the client id (null: those added for none)
	 */
	public List<String> summaries(String clientId) {
		List<String> summaries = new ArrayList<String>();
		// A client id with no messages gives an empty list, never null.
		if (messages.containsKey(clientId)) {
			for (FacesMessage message : messages.get(clientId)) {
				summaries.add(message.getSummary());
			}
		}
		return summaries;
	}

	public FacesContext getWrapped() {
		// Every method the pages call is overridden here. Any other is passed by the wrapper to
		// this null and fails.
		return null;
	}

	public ExternalContext getExternalContext() {
		// A new external context is made for each call, but over the same maps, so what one caller
		// puts in is seen by the next.
		return new ExternalContextWrapper() {
			public ExternalContext getWrapped() { return null; }
			public Map<String, String> getRequestParameterMap() { return parameters; }
			public Map<String, Object> getRequestMap() { return attributes; }
			public Map<String, Object> getSessionMap() { return session; }
			public Object getRequest() { return null; }
			public Object getSession(boolean create) { return null; }
			public Object getContext() { return null; }
			public String getRemoteUser() { return remoteUser; }
			public String getRequestContextPath() { return "/ram"; } //$NON-NLS-1$
			// The url is only recorded for the test; nothing is sent. responseComplete does
			// nothing either.
			public void redirect(String url) { redirect = url; }
		};
	}

	public void addMessage(String clientId, FacesMessage message) {
		// A HashMap takes a null key, so messages added for no client id are kept under null and
		// read with summaries(null).
		if (!messages.containsKey(clientId)) {
			messages.put(clientId, new ArrayList<FacesMessage>());
		}
		messages.get(clientId).add(message);
	}

	public Iterator<FacesMessage> getMessages(String clientId) {
		return messages.containsKey(clientId) ? messages.get(clientId).iterator() : new ArrayList<FacesMessage>().iterator();
	}

	public void responseComplete() {
		// the redirect is recorded
	}
}
