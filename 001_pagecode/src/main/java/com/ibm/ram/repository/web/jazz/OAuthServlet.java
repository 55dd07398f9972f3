/*
 * Relays browser requests to an OAuth-protected friend server and, for POSTs tied to a forum,
 * creates a change request on that server from the forum's configuration. GET, PUT and forum-less
 * POST go through doOAuth, which resolves the user, builds a JazzConnection for the server named
 * by the resource parameter, and gets an access token: it either exchanges an authorized request
 * token or redirects the browser to authorize. doOAuth then forwards the request with a signed
 * Authorization header and relays the status, headers and body. createWorkItem builds
 * change-request XML from the configuration's properties, posts it to the project area's factory
 * URL, and turns the Location of the new item into JSON. Both outbound paths resend with the
 * server's own timestamp when the server refuses the OAuth timestamp.
 */
package com.ibm.ram.repository.web.jazz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.problems.ForumImpl;
import com.ibm.ram.problems.JazzConfig;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.ProblemServiceFactory;
import com.ibm.ram.problems.Topic;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.internal.jazz.JazzConnection;
import com.ibm.ram.repository.internal.jazz.OAuthHelper;
import com.ibm.ram.repository.internal.jazz.OAuthTimestampRefusedException;
import com.ibm.ram.repository.internal.jazz.OAuthUtil;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.servlet.util.HttpTransformUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * OAuth servlet. This handles requests to facilitate OAuth communication
 * between Jazz and the RAM repository.
 */
public class OAuthServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(OAuthServlet.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Namespace used to find the message element in error bodies returned by the work item
	 * factory.
	 */
	private static final String OSLC_CM_NS = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$

	private static final String MESSAGE = "message"; //$NON-NLS-1$

	/**
	 * The friend resource URL to relay to. It also selects the friend server in getConnection, and
	 * a value starting with "/" is joined to the connection's host URL in doHttp.
	 */
	private static final String RESOURCE_PARAM = "resource"; //$NON-NLS-1$
	private static final String USER_ID_PARAM = "userId"; //$NON-NLS-1$
	/**
	 * Together with the forum id parameter, selects the forum whose configuration doPost uses to
	 * create a work item.
	 */
	private static final String TOPIC_ID_PARAM = "topicId"; //$NON-NLS-1$
	private static final String FORUM_ID_PARAM = "forumId"; //$NON-NLS-1$
	private static final String ASSET_GUID_PARAM = "assetGuid"; //$NON-NLS-1$
	private static final String ASSET_VERSION_PARAM = "assetVersion"; //$NON-NLS-1$

	/**
	 * These become the escaped title and description of the change request built in
	 * getWorkItemXml.
	 */
	private static final String WORK_ITEM_SUMMARY_PARAM = "summary";
	private static final String WORK_ITEM_DESCRIPTION_PARAM = "description";

	/**
	 * Process the request
	 * 
	 * @param request
	 *            client request
	 * @param response
	 *            response to return to the client
	 */
	private void doOAuth(HttpServletRequest request,
			HttpServletResponse response) {

		// A failure in any step, including the token exchange and the relay itself, becomes a 500
		// response carrying the exception text.
		try {

			// Get user
			IUser user = getUser(request);

			// A null connection means the resource URL matched no friend server of the accepted
			// type.
			JazzConnection connection = getConnection(request, response, user);
			if (connection == null) {
				errorResponse(response, "Friend server not found for request"); //$NON-NLS-1$
				return;
			}

			// Without a stored token, this request is either the callback from the provider
			// carrying an authorized request token or a first visit that must be sent off to
			// authorize.
			if (connection.getAccessToken() == null) {
				// Get the HTTPRequest from the servlet request
				HttpRequest req = getHttpRequest(request);
				// On a first visit the browser is redirected to the provider, with this same URL
				// as the callback, so it returns here carrying the token.
				if (!OAuthHelper.hasAuthorizedRequestToken(req)) {
					authorizeUser(request, response,
							connection.getOAuthProvider(),
							connection.getOAuthConsumer());
					return;
				}
				OAuthRequestToken requestToken = OAuthHelper
						.getAuthorizedRequestTokenFromRequest(req);
				// The exchanged token is stored for this user and connection, so later requests
				// skip the authorization round trip.
				OAuthAccessToken token = OAuthHelper
						.exchangeRequestTokenForAccessToken(
								connection.getOAuthProvider(),
								connection.getOAuthConsumer(), requestToken);
				OAuthUtil.setAccessToken(token, user, connection);
			}

			String resource = request.getParameter(RESOURCE_PARAM);

			// A null response means doHttp has already written an error, so nothing more is sent.
			HttpResponse resp = doHttp(request, response, resource, connection,
					null);
			if (resp == null)
				return;
			InputStream in = null;
			// A 401 means the stored token is no longer accepted. It is cleared and authorization
			// starts again, so the client gets a redirect to the provider instead of the failure.
			if (resp.getStatusLine().getStatusCode() == 401) {
				OAuthUtil.setAccessToken(null, getUser(request), connection);
				authorizeUser(request, response, connection.getOAuthProvider(),
						connection.getOAuthConsumer());
			} else if (resp.getStatusLine().getStatusCode() == 302) {
				response.setStatus(302);
				// the client is sent where the friend server redirects (its Location), not back to the
				// resource it asked for, which would redirect it again
				Header location = resp.getFirstHeader("Location");
				response.addHeader("Location", location != null ? location.getValue() : resource);
			} else {
				// Any other status is relayed with every header from the friend server, and the
				// body is streamed through below.
				response.setStatus(resp.getStatusLine().getStatusCode());
				for (Header header : resp.getAllHeaders()) {
					response.addHeader(header.getName(), header.getValue());
				}

				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					in = entity.getContent();
				}
			}

			if (in != null) {
				OutputStream out = response.getOutputStream();
				UtilitiesCommon.copyStreams(in, out, null, true, true);
			}
		} catch (Exception e) {
			errorResponse(response, e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		doOAuth(request, response);
	}

	/**
	 * Returns -1 when the parameter is absent or not a number. Integer.parseInt(null) throws
	 * NumberFormatException, so a missing parameter is logged as an error too.
	 */
	private int getTopicId(HttpServletRequest request) {
		String topicIdStr = request.getParameter(TOPIC_ID_PARAM);
		try {
			return Integer.parseInt(topicIdStr);
		} catch (NumberFormatException e) {
			logger.error("The parameter \"" + TOPIC_ID_PARAM + //$NON-NLS-1$
					"\" is not a number: " + topicIdStr, e); //$NON-NLS-1$
			return -1;
		}
	}

	private int getForumId(HttpServletRequest request) {
		String forumIdStr = request.getParameter(FORUM_ID_PARAM);
		try {
			return Integer.parseInt(forumIdStr);
		} catch (NumberFormatException e) {
			logger.error("The parameter \"" + FORUM_ID_PARAM + //$NON-NLS-1$
					"\" is not a number: " + forumIdStr, e); //$NON-NLS-1$
			return -1;
		}
	}

	/**
	 * The topic id wins over the forum id. The forum id is tried only when the topic lookup yields
	 * no forum, and when neither resolves, the POST is relayed like GET and PUT. For example,
	 * topicId=x with forumId=7 gives -1 for the topic, then fetches forum 7.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		ForumImpl forum = null;
		Topic topic = null;

		// Try to get the context based on the topic id first
		int topicId = getTopicId(request);
		if (topicId > -1) {
			try {
				topic = ProblemServiceFactory.soleInstance
						.createProblemService().fetchTopicById(topicId);
				if (topic != null) {
					forum = (ForumImpl) topic.getForum();
				}
			} catch (ProblemException e) {
				logger.error(
						"Error getting topic with id " + topicId, e); //$NON-NLS-1$
			}
		}
		if (forum == null) {
			// Now try to get the context based on the forum id
			int forumId = getForumId(request);
			if (forumId > -1) {
				try {
					forum = (ForumImpl) ProblemServiceFactory
							.soleInstance.createProblemService()
							.fetchForumById(forumId);
				} catch (ProblemException e) {
					logger.error(
							"Error getting forum with id " + forumId, e); //$NON-NLS-1$
				}
			}
		}
		// When a forum is found but has no configuration, or the work item cannot be created, the
		// response is left without a body.
		if (forum != null) {
			JazzConfig config = forum.getJazzConfig();
			if (config != null) {

				String assetGuid = request.getParameter(ASSET_GUID_PARAM);
				String assetVersion = request
						.getParameter(ASSET_VERSION_PARAM);

				StringBuffer baseUrl = request.getRequestURL();
				int i = baseUrl.indexOf(request.getServletPath());
				if (i > -1) {
					baseUrl.setLength(i);
				}

				String topicUrl = null;
				String topicTitle = null;
				// Only a request that resolved a topic gets a topic URL and title; a forum-only
				// request passes nulls.
				if (topic != null) {
					topicUrl = ResourceLinkUtil.getTopicUrl(
							baseUrl.toString(), assetGuid, assetVersion,
							topic.getID());
					topicTitle = topic.getTitle();
				}

				String summary = request.getParameter(WORK_ITEM_SUMMARY_PARAM);
				String description = request
						.getParameter(WORK_ITEM_DESCRIPTION_PARAM);

				JsonObject result = createWorkItem(config, summary, description,
						topicTitle, topicUrl, null);
				if (result != null) {
					response.setContentType("application/json");
					response.getWriter().write(result.toString());
				}
			}
		} else {
			doOAuth(request, response);
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) {

		doOAuth(request, response);
	}

	/**
	 * Create a work item in Jazz
	 * 
	 * @param config
	 *            Jazz configuration of the forum
	 * @return JsonObject describing the new work item, or null on failure
	 */
	public static JsonObject createWorkItem(JazzConfig config, String summary,
			String description, String backLinkLabel, String backLinkUrl,
			String timestamp) {

		// The result stays null unless the factory answers 201.
		JsonObject json = null;

		// The connection comes from the forum configuration's connection name, community and user
		// id, not from the user making the request.
		JazzConnection connection = OAuthUtil
				.getConnection(config.getConnection().getName(),
						config.getCommunityId(), config.getUserId());

		try {

			HttpPost post = new HttpPost(config.getProjectArea().getFactoryUrl());
			post.addHeader("Content-Type",
					"application/x-oslc-cm-change-request+xml");
			post.addHeader("Accept", "application/x-oslc-cm-change-request+xml");

			// The timestamp is null on the first call and, on a retry, holds the value the server
			// reported as acceptable.
			OAuthHelper.addAuthorizationHeader(post,
					connection.getOAuthConsumer(), connection.getAccessToken(),
					timestamp);

			String xml = getWorkItemXml(config, summary, description);
			post.setEntity(new StringEntity(xml));
			URI uri = post.getURI();

			IHttpClientService httpClient = new HttpClientService();

			logger.debug("Creating work item \"" + summary + "\" at factory " + config.getProjectArea().getFactoryUrl());
			logger.debug(xml);
			HttpResponse response = httpClient.send(new HttpHost(uri.getHost(),
					uri.getPort(), uri.getScheme()), post);

			// A refused timestamp with an acceptable one offered rebuilds and resends the whole
			// request through a recursive call. Other OAuth errors are only logged, and the status
			// check below then decides the result.
			try {
				OAuthHelper.checkResponseForOAuthErrors(response);
			} catch (OAuthTimestampRefusedException e) {
				String ts = OAuthHelper.getAcceptableTimestamp(response);
				if (ts != null) {
					return createWorkItem(config, summary, description,
							backLinkLabel, backLinkUrl, ts);
				}
				logger.error(e.getMessage(), e);
			} catch (OAuthRequestException e) {
				logger.error(e.getMessage(), e);
			}

			// Any status other than 201 ends in null. When the body parses, its first OSLC message
			// is logged at debug level first.
			if (response.getStatusLine().getStatusCode() != 201) {
				Document respDoc = parseResponse(response);
				if (respDoc != null) {
					NodeList nodes = respDoc.getElementsByTagNameNS(
							OSLC_CM_NS, MESSAGE);
					if (nodes.getLength() > 0) {
						logger.debug(nodes.item(0).getTextContent());
					}
				} else {
					logger.debug(
							response.getStatusLine()
									.getStatusCode()
									+ ": " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
					return null;
				}
			} else {
				// On 201 the new item's URL is read from the first Location header. The JSON has
				// the shape
				// {"oslc_cm:results":[{"oslc_cm:label":"","rdf:resource":url}],"connectionName":name}.
				String workItemUrl = response.getHeaders("Location")[0]
						.getValue();

				json = new JsonObject();

				JsonArray results = new JsonArray();
				JsonObject result = new JsonObject();
				result.addProperty("oslc_cm:label", ""); //$NON-NLS-1$
				result.addProperty("rdf:resource", workItemUrl); //$NON-NLS-1$
				results.add(result);
				json.add("oslc_cm:results", results); //$NON-NLS-1$

				// Add the connection name
				json.addProperty("connectionName", config.getConnection()
						.getName());
			}
		} catch (UnsupportedEncodingException e) {
			// Encoding, I/O, URI and HTTP failures are logged and the method returns null.
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			logger.error(e.getMessage(), e);
		} catch (HttpException e) {
			logger.error(e.getMessage(), e);
		}

		return json;
	}

	/**
	 * Element order: mapped properties in the iteration order of the configuration's property map,
	 * then the optional type, title and description. Configuration keys with no template in
	 * propertyMap are skipped.
	 */
	private static String getWorkItemXml(JazzConfig config, String summary,
			String description) {

		StringBuilder buffer = new StringBuilder();
		buffer.append("<oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rtc_cm=\"http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/\" xmlns:dc=\"http://purl.org/dc/terms/\">"); //$NON-NLS-1$

		// Owner, category, severity, priority, found-in
		for (Map.Entry<String, JazzConfig.Property<String, String>> entry : config
				.getProperties().entrySet()) {

			JazzConfig.Property<String, String> prop = entry.getValue();

			String xml = getPropertyMap().get(entry.getKey());
			if (xml != null) {
				// Every "$" in the template becomes the property value, inserted as is. For
				// example, owner with value U gives <rtc_cm:ownedBy rdf:resource="U" />.
				xml = xml.replace("$", prop.getValue());

				buffer.append(xml);
			}
		}

		// Work item type, if the configuration names one (else the project area's default)
		if (config.getType() != null) {
			buffer.append("<dc:type rdf:resource=\""); //$NON-NLS-1$
			buffer.append(config.getType().getUrl());
			buffer.append("\" />"); //$NON-NLS-1$
		}

		buffer.append("<dc:title>"); //$NON-NLS-1$
		buffer.append(escapeXml(summary));
		buffer.append("</dc:title>"); //$NON-NLS-1$

		buffer.append("<dc:description>"); //$NON-NLS-1$
		buffer.append(escapeXml(description));
		buffer.append("</dc:description>"); //$NON-NLS-1$

		buffer.append("</oslc_cm:ChangeRequest>"); //$NON-NLS-1$

		return buffer.toString();
	}

	/**
	 * Escapes markup characters so user text stays element content.
	 */
	private static String escapeXml(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$
	}

	/**
	 * Maps configuration property keys to XML templates with a "$" placeholder. It is filled once
	 * in the static block below and only read afterwards.
	 */
	private static Map<String, String> propertyMap;
	static {
		propertyMap = new HashMap<String, String>();
		propertyMap.put("category", "<rtc_cm:filedAgainst rdf:resource=\"$\" />"); //$NON-NLS-1$
		propertyMap.put("internalPriority", //$NON-NLS-1$
				"<oslc_cm:priority rdf:resource=\"$\" />"); //$NON-NLS-1$
		propertyMap.put("internalSeverity", //$NON-NLS-1$
				"<oslc_cm:severity rdf:resource=\"$\" />"); //$NON-NLS-1$
		propertyMap.put("owner", "<rtc_cm:ownedBy rdf:resource=\"$\" />"); //$NON-NLS-1$
		propertyMap.put("target", "<rtc_cm:plannedFor rdf:resource=\"$\" />"); //$NON-NLS-1$
		propertyMap.put("foundIn", "<rtc_cm:foundIn rdf:resource=\"$\" />"); //$NON-NLS-1$
	}

	private static Map<String, String> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * Returns null when the response has no entity or parsing fails in any of the caught ways.
	 */
	private static Document parseResponse(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			DocumentBuilder documentBuilder;
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory
						.newInstance();
				// Namespace awareness is needed for the getElementsByTagNameNS lookup in
				// createWorkItem.
				builderFactory.setNamespaceAware(true);
				// Do not resolve external entities from the remote response
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				// In JAXP, a parser that does not recognize one of these features throws
				// ParserConfigurationException from setFeature, and this method then returns null.
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				builderFactory.setExpandEntityReferences(false);
				documentBuilder = builderFactory.newDocumentBuilder();
				Document doc = documentBuilder.parse(entity.getContent());
				return doc;
			} catch (IllegalStateException e) {
				logger.error("Error parsing document", e); //$NON-NLS-1$
			} catch (IOException e) {
				logger.error("Error parsing document", e); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				logger.error("Error parsing document", e); //$NON-NLS-1$
			} catch (SAXException e) {
				logger.error("Error parsing document", e); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * Get the user.
	 * 
	 * @param request
	 *            client request
	 * @return user
	 */
	private IUser getUser(HttpServletRequest request) {
		IUser user = null;
		String userId = request.getParameter(USER_ID_PARAM);
		// the user id given is taken only when it is the signed-in user's own
		if (!UtilitiesCommon.isEmptyString(userId) && userId.equals(request.getRemoteUser())) {
			user = com.ibm.ram.repository.security.SecurityManager.getManager().getUser(userId);
		} else {
			// Otherwise the Login stored in the session under "loginUser" supplies the user, so
			// that attribute must be present.
			Login login = (Login) request.getSession().getAttribute(
					"loginUser");

			user = login.refreshUser(request, false);
		}
		return user;
	}

	/**
	 * Converts the servlet request into a HttpRequest object.
	 * 
	 * @param servletRequest
	 *            servlet request
	 * @return an HttpRequest object, or null if the conversion fails.
	 */
	private HttpRequest getHttpRequest(HttpServletRequest servletRequest) {
		// Only used to test for, and read, an authorized request token. I/O and HTTP conversion
		// failures give null.
		HttpRequest req = null;

		try {
			req = HttpTransformUtil.createHttpRequest(this,
					servletRequest, null, null);
		} catch (IOException e) {
			return null;
		} catch (HttpException e) {
			return null;
		}

		return req;
	}

	/**
	 * Builds an error response.
	 * 
	 * @param response
	 *            response that is built
	 * @param e
	 *            exception
	 */
	private void errorResponse(HttpServletResponse response, Exception e) {
		// Both overloads log the failure, set status 500 and write the text as the body.
		logger.error(e.toString(), e);
		response.setStatus(500);
		try {
			response.getWriter().write(e.toString());
		} catch (UnsupportedEncodingException e1) {
			logger.error(e1.toString(), e1);
		} catch (IOException e2) {
			logger.error(e2.toString(), e2);
		}
	}

	/**
	 * Builds an error response.
	 * 
	 * @param response
	 *            response that is built
	 * @param msg
	 *            error message
	 */
	private void errorResponse(HttpServletResponse response, String msg) {
		logger.error(msg);
		response.setStatus(500);
		try {
			response.getWriter().write(msg);
		} catch (UnsupportedEncodingException e1) {
			logger.error(e1.toString(), e1);
		} catch (IOException e2) {
			logger.error(e2.toString(), e2);
		}
	}

	/**
	 * Begins the authorization process by retrieving an authorization token
	 * from the Jazz provider and redirecting the browser to the Jazz
	 * authorization page.
	 * 
	 * @param request
	 *            client request
	 * @param response
	 *            response to return to the client
	 * @param provider
	 *            Jazz provider
	 * @param consumer
	 *            Jazz consumer
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws JfsHttpException
	 */
	private void authorizeUser(HttpServletRequest request,
			HttpServletResponse response, OAuthProviderProperties provider,
			OAuthConsumerProperties consumer) throws IOException,
			URISyntaxException, JfsHttpException {
		// When the provider returns no request token, nothing is set on the response.
		OAuthRequestToken newToken = OAuthHelper
				.getNewRequestTokenFromProvider(provider, consumer);
		if (newToken != null) {

			StringBuffer requestUrl = request.getRequestURL();
			// without a query string the callback URL ends with the URL itself, not with "?null"
			if (request.getQueryString() != null) {
				requestUrl.append('?');
				requestUrl.append(request.getQueryString());
			}

			String authorizationURL = OAuthHelper
					.buildAuthorizationRedirectURL(provider,
							requestUrl.toString(), newToken);
			response.setHeader("Location", authorizationURL);

			// Send a 302 status back to the client
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		}
	}

	/**
	 * Get the friend server for the specified url.
	 * 
	 * @param url
	 * @return server data
	 * @throws IRepositoryAccess.OAuthNotFoundException
	 *             if the friend server is not a Jazz server
	 */
	private IRepositoryAccess.OAuthFriendServerInfo getFriendServer(String url)
			throws IRepositoryAccess.OAuthNotFoundException {
		// The friend server is looked up by the resource URL. Only the jazzServer type is
		// accepted; any other type is turned into OAuthNotFoundException.
		IRepositoryAccess.OAuthFriendServerInfo friend = OAuthProvider
				.getInstance().getFriendByURL(url);
		if (friend.getServerType() == IRepositoryAccess.OAuthFriendServerInfo.FriendServerType.jazzServer) {
			return friend;
		} else {
			throw new IRepositoryAccess.OAuthNotFoundException(
					"No java friend server found");
		}
	}

	/**
	 * Get the Jazz connection.
	 * 
	 * @param request
	 *            client request
	 * @param response
	 *            response to return to the client
	 * @param user
	 *            user
	 * @return Jazz connection or null if not found
	 */
	private JazzConnection getConnection(HttpServletRequest request,
			HttpServletResponse response, IUser user) {
		// On a lookup failure an error response is written here and null is returned to the
		// caller.
		String url = request.getParameter(RESOURCE_PARAM);
		try {
			return new JazzConnection(getFriendServer(url), user);
		} catch (IRepositoryAccess.OAuthNotFoundException e) {
			errorResponse(response,
					"No friend server found for " + url); //$NON-NLS-1$
		}
		return null;
	}

	private HttpResponse doHttp(HttpServletRequest request,
			HttpServletResponse response, String url,
			JazzConnection connection, String timestamp) throws Exception {
		// A path such as "/wi/1" is appended to the connection's host URL; any other value is used
		// as given.
		if (url.startsWith("/")) { //$NON-NLS-1$
			url = connection.getHostURL() + url;
		}

		// Null for any method other than GET, POST or PUT.
		HttpRequestBase req = getHttpMethod(request, url);
		if (req == null) {
			errorResponse(response, "Error getting HTTP method for request");
			return null;
		}

		OAuthHelper.addAuthorizationHeader(req, connection.getOAuthConsumer(),
				connection.getAccessToken(), timestamp);

		URI uri = req.getURI();

		IHttpClientService httpClient = new HttpClientService();
		HttpResponse resp = httpClient.send(new HttpHost(uri.getHost(),
				uri.getPort(), uri.getScheme()), req);

		// When the server refuses the timestamp and offers one, the request is rebuilt and resent
		// with it. The body can be sent again because getRequestEntity caches it on the servlet
		// request. Without an offered timestamp, the refusal propagates to doOAuth's error
		// response.
		try {
			OAuthHelper.checkResponseForOAuthErrors(resp);
		} catch (OAuthTimestampRefusedException e) {
			String ts = OAuthHelper.getAcceptableTimestamp(resp);
			if (ts != null) {
				return doHttp(request, response, url, connection, ts);
			} else {
				throw e;
			}
		}

		return resp;
	}

	private HttpRequestBase getHttpMethod(HttpServletRequest request, String url)
			throws IOException {
		// The method name picks the outgoing request type; POST and PUT also carry the incoming
		// body.
		String methodStr = request.getMethod();
		HttpRequest method = null;

		if ("POST".equals(methodStr)) {
			method = new HttpPost(url);
			((HttpPost) method).setEntity(getRequestEntity(request));
		} else if ("GET".equals(methodStr)) {
			method = new HttpGet(url);
		} else if ("PUT".equals(methodStr)) {
			method = new HttpPut(url);
			((HttpPut) method).setEntity(getRequestEntity(request));
		}

		if (method != null) {
			Enumeration<?> headers = request.getHeaderNames();
			while (headers.hasMoreElements()) {
				String headerName = (String) headers.nextElement();
				// Content-Length and Host are left out: Host must name the friend server rather
				// than this servlet, and the length belongs to the new entity.
				if ("Content-Length".equalsIgnoreCase(headerName) //$NON-NLS-1$
						|| "Host".equalsIgnoreCase(headerName)) { //$NON-NLS-1$
					continue;
				}
				String headerValue = request.getHeader(headerName);
				((HttpRequestBase) method).addHeader(headerName, headerValue);
			}
		}

		return (HttpRequestBase) method;
	}

	private HttpEntity getRequestEntity(HttpServletRequest request)
			throws IOException {
		// The body is cached under a per-class attribute key because the servlet input stream can
		// be read once only. The buffered copy can be written again when doHttp resends after a
		// timestamp refusal.
		String key = OAuthServlet.class.getName() + ".entity"; //$NON-NLS-1$
		HttpEntity entity = (HttpEntity) request.getAttribute(key);
		if (entity == null) {
			entity = new BufferedHttpEntity(new InputStreamEntity(request
					.getInputStream(), request.getContentLength()));
			request.setAttribute(key, entity);
		}
		return entity;
	}

}
