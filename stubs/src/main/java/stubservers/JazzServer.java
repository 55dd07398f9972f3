/*
 * Stand-in for a Jazz friend server (a Jazz team server with change management), which a run here does
 * not have. It answers what the repository asks of a Jazz friend server, at http://localhost:<port>/jazz:
 *   GET  /jazz/rootservices               the root services document: the OAuth URLs, the consumer key URL
 *                                         and the change management catalog (the work item list below)
 *   POST /jazz/oauth-request-consumer     a consumer key request, JSON {"name", "secretType", "secret",
 *                                         "trusted"}: answers {"key": ...}; the consumer may sign at once
 *   POST /jazz/oauth-request-token        a request token for the consumer that signed the request
 *   GET  /jazz/oauth-authorize            the page where a user authorizes a request token (oauth_token,
 *                                         oauth_callback); it posts the user's name back here, which
 *                                         authorizes the token and sends the user to the callback
 *   POST /jazz/oauth-access-token         the access token for an authorized request token
 *   POST /jazz/workitems                  creates a work item from the change request sent: stored as it is
 *                                         received, as a file of the folder; 201 with its URL as Location
 *   GET  /jazz/workitems                  the list of the work items
 *   GET  /jazz/workitems/<n>              a work item as it was received, with its related artifacts: an
 *                                         rtc_cm relatedArtifact element that names their collection
 *                                         (oslc_cm:collref) and lists the references posted to it
 *   POST /jazz/workitems/<n>/related      adds the rtc_cm:Reference elements of the oslc_cm:Collection sent
 *                                         to the work item's related artifacts (kept as <n>.related)
 *   GET  /jazz/workitems/<n>/related      the oslc_cm:Collection of the work item's related artifacts (empty
 *                                         when none was posted)
 *   PUT  /jazz/workitems/<n>/related      replaces the work item's related artifacts by the collection sent
 * The OAuth requests and the work item requests must be signed (OAuth 1.0, HMAC-SHA1, checked with
 * net.oauth); a refused one gets a 401 whose WWW-Authenticate header names the oauth_problem. Consumers
 * and tokens are held in memory; a user is anyone who gives a name on the authorization page.
 *
 * Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar:<net.oauth core jar> stubservers.JazzServer [port [folder]]
 * (default port 9105, default folder ./workitems). A friend server's root services URL is then
 * http://localhost:<port>/jazz/rootservices.
 */
package stubservers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.signature.OAuthSignatureMethod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JazzServer extends HttpStubServer {

	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	private static final String OSLC_CM = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
	private static final String RTC_CM = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$

	/** the path, below a work item's, of the collection of its related artifacts */
	private static final String RELATED = "/related"; //$NON-NLS-1$

	/**
	 * A token this server gave: its secret, the consumer it was given to and the user who authorized it
	 * (null while a request token is not authorized).
	 */
	private static class Token {
		final String secret = UUID.randomUUID().toString();
		final String consumerKey;
		String user;

		Token(String consumerKey) {
			this.consumerKey = consumerKey;
		}
	}

	private final String base;

	private final File folder;

	/** how far, in seconds, a request's timestamp may be from this server's time */
	private static final long TIMESTAMP_WINDOW = 300;

	/** the consumer key, timestamp and nonce of each signed request received */
	private final Set<String> nonces = new HashSet<String>();

	/** the consumers' names by their key */
	private final Map<String, String> names = new HashMap<String, String>();

	/** the consumers' secrets by their key */
	private final Map<String, String> secrets = new HashMap<String, String>();

	private final Map<String, Token> requestTokens = new HashMap<String, Token>();

	private final Map<String, Token> accessTokens = new HashMap<String, Token>();

	public JazzServer(int port, File folder) throws IOException {
		super(port, null);
		this.base = "http://localhost:" + getPort() + "/jazz"; //$NON-NLS-1$ //$NON-NLS-2$
		this.folder = folder;
		folder.mkdirs();
	}

	protected synchronized Response handle(Request request) throws Exception {
		String path = request.path;
		try {
			if ("/jazz/rootservices".equals(path)) { //$NON-NLS-1$
				return rootServices();
			}
			if ("/jazz/oauth-request-consumer".equals(path) && "POST".equals(request.method)) { //$NON-NLS-1$ //$NON-NLS-2$
				return consumerKey(request);
			}
			if ("/jazz/oauth-request-token".equals(path)) { //$NON-NLS-1$
				OAuthAccessor accessor = check(request, null);
				Token token = new Token(accessor.consumer.consumerKey);
				String key = UUID.randomUUID().toString();
				requestTokens.put(key, token);
				// The answer carries no oauth_callback_confirmed=true, and the request need not
				// name an oauth_callback. The OAuth 1.0 standard (RFC 5849) requires both; here
				// the callback is taken at the authorization page instead.
				return form(OAuth.OAUTH_TOKEN, key, OAuth.OAUTH_TOKEN_SECRET, token.secret);
			}
			if ("/jazz/oauth-authorize".equals(path)) { //$NON-NLS-1$
				return authorize(request);
			}
			if ("/jazz/oauth-access-token".equals(path)) { //$NON-NLS-1$
				OAuthAccessor accessor = check(request, requestTokens);
				Token requestToken = requestTokens.get(accessor.requestToken);
				if (requestToken.user == null) {
					throw new OAuthProblemException(OAuth.Problems.PERMISSION_UNKNOWN);
				}
				requestTokens.remove(accessor.requestToken);
				Token token = new Token(requestToken.consumerKey);
				token.user = requestToken.user;
				String key = UUID.randomUUID().toString();
				accessTokens.put(key, token);
				return form(OAuth.OAUTH_TOKEN, key, OAuth.OAUTH_TOKEN_SECRET, token.secret);
			}
			if ("/jazz/workitems".equals(path) || path.startsWith("/jazz/workitems/")) { //$NON-NLS-1$ //$NON-NLS-2$
				OAuthAccessor accessor = check(request, accessTokens);
				return workItems(request, accessTokens.get(accessor.accessToken).user);
			}
		} catch (OAuthProblemException e) {
			Response response = text(401, e.getProblem());
			response.headers.put("WWW-Authenticate", //$NON-NLS-1$
					new OAuthMessage(null, null, e.getParameters().entrySet()).getAuthorizationHeader("jazz")); //$NON-NLS-1$
			return response;
		}
		return notFound(request);
	}

	private Response rootServices() throws Exception {
		Document document = newDocument();
		Element description = document.createElementNS(RDF, "rdf:Description"); //$NON-NLS-1$
		description.setAttributeNS(RDF, "rdf:about", base + "/rootservices"); //$NON-NLS-1$ //$NON-NLS-2$
		document.appendChild(description);
		resource(description, JFS, "jfs:oauthRequestTokenUrl", base + "/oauth-request-token"); //$NON-NLS-1$ //$NON-NLS-2$
		resource(description, JFS, "jfs:oauthUserAuthorizationUrl", base + "/oauth-authorize"); //$NON-NLS-1$ //$NON-NLS-2$
		resource(description, JFS, "jfs:oauthAccessTokenUrl", base + "/oauth-access-token"); //$NON-NLS-1$ //$NON-NLS-2$
		resource(description, JFS, "jfs:oauthRequestConsumerKeyUrl", base + "/oauth-request-consumer"); //$NON-NLS-1$ //$NON-NLS-2$
		resource(description, OSLC_CM, "oslc_cm:cmServiceProviders", base + "/workitems"); //$NON-NLS-1$ //$NON-NLS-2$
		Response response = xml(200, document);
		return new Response(200, "application/rdf+xml; charset=UTF-8", response.body); //$NON-NLS-1$
	}

	private static void resource(Element parent, String namespace, String name, String url) {
		Element element = parent.getOwnerDocument().createElementNS(namespace, name);
		element.setAttributeNS(RDF, "rdf:resource", url); //$NON-NLS-1$
		parent.appendChild(element);
	}

	/**
	 * Gives the consumer that asks a key; the consumer's secret is the one it sends.
	 */
	private Response consumerKey(Request request) {
		String json = new String(request.body, UTF8);
		String name = jsonString(json, "name"); //$NON-NLS-1$
		String secret = jsonString(json, "secret"); //$NON-NLS-1$
		if (secret == null || secret.length() == 0) {
			return text(400, "No secret"); //$NON-NLS-1$
		}
		String key = UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
		names.put(key, name);
		secrets.put(key, secret);
		System.out.println("Consumer key " + key + " given to " + name); //$NON-NLS-1$ //$NON-NLS-2$
		return new Response(200, "application/json", ("{\"key\":\"" + key + "\"}").getBytes(UTF8)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the value of the string field of the JSON object, or null
	 */
	static String jsonString(String json, String field) {
		// This takes the first "field": "..." pair anywhere in the text, including one in a nested
		// object. A field whose value is not a string gives null. A JSON parser would read the
		// member of the object itself.
		Matcher matcher = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json); //$NON-NLS-1$ //$NON-NLS-2$
		if (!matcher.find()) {
			return null;
		}
		StringBuilder value = new StringBuilder();
		String text = matcher.group(1);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// \b, \f and \r give the letter itself here, whereas JSON reads them as control
			// characters.
			if (c == '\\') {
				c = text.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			value.append(c);
		}
		return value.toString();
	}

	private Response authorize(Request request) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>(request.query);
		if ("POST".equals(request.method)) { //$NON-NLS-1$
			parameters.putAll(OAuth.newMap(OAuth.decodeForm(new String(request.body, UTF8))));
		}
		String key = parameters.get(OAuth.OAUTH_TOKEN);
		Token token = key == null ? null : requestTokens.get(key);
		if (token == null) {
			return text(400, "No request token to authorize"); //$NON-NLS-1$
		}
		String callback = parameters.get(OAuth.OAUTH_CALLBACK);
		String user = parameters.get("user"); //$NON-NLS-1$
		if (!"POST".equals(request.method) || user == null || user.trim().length() == 0) { //$NON-NLS-1$
			StringBuilder page = new StringBuilder();
			page.append("<html><head><title>Authorize</title></head><body>"); //$NON-NLS-1$
			page.append("<p>").append(escape(names.get(token.consumerKey))).append(" asks to act for you here.</p>"); //$NON-NLS-1$ //$NON-NLS-2$
			page.append("<form method=\"post\" action=\"").append(base).append("/oauth-authorize\">"); //$NON-NLS-1$ //$NON-NLS-2$
			page.append("<input type=\"hidden\" name=\"oauth_token\" value=\"").append(escape(key)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (callback != null) {
				page.append("<input type=\"hidden\" name=\"oauth_callback\" value=\"").append(escape(callback)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			page.append("User: <input type=\"text\" name=\"user\"/> <input type=\"submit\" value=\"Authorize\"/>"); //$NON-NLS-1$
			page.append("</form></body></html>"); //$NON-NLS-1$
			return new Response(200, "text/html; charset=UTF-8", page.toString().getBytes(UTF8)); //$NON-NLS-1$
		}
		token.user = user.trim();
		System.out.println("Request token " + key + " authorized by " + token.user); //$NON-NLS-1$ //$NON-NLS-2$
		if (callback == null) {
			return text(200, "Authorized"); //$NON-NLS-1$
		}
		Response response = new Response(302, "text/plain; charset=UTF-8", new byte[0]); //$NON-NLS-1$
		// The callback gets only oauth_token, with no oauth_verifier, and the access token request
		// is not checked for one. RFC 5849 servers issue a verifier and require it back.
		response.headers.put("Location", OAuth.addParameters(callback, OAuth.OAUTH_TOKEN, key)); //$NON-NLS-1$
		return response;
	}

	private Response workItems(Request request, String user) throws Exception {
		if ("/jazz/workitems".equals(request.path)) { //$NON-NLS-1$
			if ("POST".equals(request.method)) { //$NON-NLS-1$
				int number = 1;
				while (new File(folder, number + ".xml").exists()) { //$NON-NLS-1$
					number++;
				}
				OutputStream out = new FileOutputStream(new File(folder, number + ".xml")); //$NON-NLS-1$
				try {
					out.write(request.body);
				} finally {
					out.close();
				}
				System.out.println("Work item " + number + " created for " + user); //$NON-NLS-1$ //$NON-NLS-2$
				Response response = new Response(201, "application/x-oslc-cm-change-request+xml", request.body); //$NON-NLS-1$
				response.headers.put("Location", base + "/workitems/" + number); //$NON-NLS-1$ //$NON-NLS-2$
				return response;
			}
			Document document = newDocument();
			Element list = document.createElement("workitems"); //$NON-NLS-1$
			document.appendChild(list);
			String[] files = folder.list();
			Arrays.sort(files);
			for (String file : files) {
				if (file.endsWith(".xml")) { //$NON-NLS-1$
					Element item = document.createElement("workitem"); //$NON-NLS-1$
					item.setAttribute("href", base + "/workitems/" + file.substring(0, file.length() - 4)); //$NON-NLS-1$ //$NON-NLS-2$
					list.appendChild(item);
				}
			}
			return xml(200, document);
		}
		String number = request.path.substring("/jazz/workitems/".length()); //$NON-NLS-1$
		boolean related = number.endsWith(RELATED);
		if (related) {
			number = number.substring(0, number.length() - RELATED.length());
		}
		File file = new File(folder, number + ".xml"); //$NON-NLS-1$
		if (!number.matches("[0-9]+") || !file.isFile()) { //$NON-NLS-1$
			return notFound(request);
		}
		File references = new File(folder, number + ".related"); //$NON-NLS-1$
		boolean post = "POST".equals(request.method); //$NON-NLS-1$
		if (related && (post || "PUT".equals(request.method))) { //$NON-NLS-1$
			Document sent = parse(request.body);
			Document collection = post && references.isFile() ? parse(Files.readAllBytes(references.toPath())) : sent;
			if (collection != sent) {
				NodeList added = sent.getElementsByTagNameNS(RTC_CM, "Reference"); //$NON-NLS-1$
				for (int i = 0; i < added.getLength(); i++) {
					collection.getDocumentElement().appendChild(collection.importNode(added.item(i), true));
				}
			}
			Response response = xml(post ? 201 : 200, collection);
			Files.write(references.toPath(), response.body);
			System.out.println("Related artifacts of work item " + number + " changed by " + user); //$NON-NLS-1$ //$NON-NLS-2$
			return response;
		}
		if (related) {
			if (references.isFile()) {
				return xml(200, parse(Files.readAllBytes(references.toPath())));
			}
			Document collection = newDocument();
			collection.appendChild(collection.createElementNS(OSLC_CM, "oslc_cm:Collection")); //$NON-NLS-1$
			return xml(200, collection);
		}
		Document item = parse(Files.readAllBytes(file.toPath()));
		Element artifacts = item.createElementNS(RTC_CM, "rtc_cm:com.ibm.team.workitem.linktype.relatedartifact.relatedArtifact"); //$NON-NLS-1$
		artifacts.setAttributeNS(OSLC_CM, "oslc_cm:collref", base + "/workitems/" + number + RELATED); //$NON-NLS-1$ //$NON-NLS-2$
		if (references.isFile()) {
			NodeList listed = parse(Files.readAllBytes(references.toPath())).getElementsByTagNameNS(RTC_CM, "Reference"); //$NON-NLS-1$
			for (int i = 0; i < listed.getLength(); i++) {
				artifacts.appendChild(item.importNode(listed.item(i), true));
			}
		}
		item.getDocumentElement().appendChild(artifacts);
		return new Response(200, "application/x-oslc-cm-change-request+xml", xml(200, item).body); //$NON-NLS-1$
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Checks the request's OAuth signature: by a known consumer and, if tokens are given, with one of
	 * them.
	 * 
	 * @return the consumer and token that signed the request
	 * @throws OAuthProblemException if the request is not signed so
	 */
	private OAuthAccessor check(Request request, Map<String, Token> tokens) throws Exception {
		List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>(
				OAuthMessage.decodeAuthorization(request.headers.get("authorization"))); //$NON-NLS-1$
		for (Map.Entry<String, String> parameter : request.query.entrySet()) {
			parameters.add(new OAuth.Parameter(parameter.getKey(), parameter.getValue()));
		}
		String type = request.headers.get("content-type"); //$NON-NLS-1$
		if (type != null && OAuth.isFormEncoded(type)) {
			parameters.addAll(OAuth.decodeForm(new String(request.body, UTF8)));
		}
		// the URL signed is this server's own, whatever Host the request names
		OAuthMessage message = new OAuthMessage(request.method, base + request.path.substring("/jazz".length()), parameters); //$NON-NLS-1$
		message.requireParameters(OAuth.OAUTH_CONSUMER_KEY);
		String consumerKey = message.getConsumerKey();
		if (!secrets.containsKey(consumerKey)) {
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
		}
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumerKey, secrets.get(consumerKey), null));
		if (tokens != null) {
			message.requireParameters(OAuth.OAUTH_TOKEN);
			Token token = tokens.get(message.getToken());
			if (token == null || !token.consumerKey.equals(consumerKey)) {
				throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
			}
			accessor.tokenSecret = token.secret;
			if (tokens == requestTokens) {
				accessor.requestToken = message.getToken();
			} else {
				accessor.accessToken = message.getToken();
			}
		}
		message.requireParameters(OAuth.OAUTH_TIMESTAMP, OAuth.OAUTH_NONCE, OAuth.OAUTH_SIGNATURE_METHOD,
				OAuth.OAUTH_SIGNATURE);
		long now = System.currentTimeMillis() / 1000;
		long timestamp = Long.parseLong(message.getParameter(OAuth.OAUTH_TIMESTAMP));
		if (Math.abs(now - timestamp) > TIMESTAMP_WINDOW) {
			OAuthProblemException problem = new OAuthProblemException(OAuth.Problems.TIMESTAMP_REFUSED);
			problem.setParameter(OAuth.Problems.OAUTH_ACCEPTABLE_TIMESTAMPS, (now - TIMESTAMP_WINDOW) + "-" //$NON-NLS-1$
					+ (now + TIMESTAMP_WINDOW));
			throw problem;
		}
		if (!nonces.add(consumerKey + ' ' + timestamp + ' ' + message.getParameter(OAuth.OAUTH_NONCE))) {
			throw new OAuthProblemException(OAuth.Problems.NONCE_USED);
		}
		OAuthSignatureMethod.newSigner(message, accessor).validate(message);
		return accessor;
	}

	private static Response form(String... nameValues) throws IOException {
		return new Response(200, "application/x-www-form-urlencoded", OAuth.formEncode(OAuth.newList(nameValues)).getBytes(UTF8)); //$NON-NLS-1$
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9105;
		File folder = new File(args.length > 1 ? args[1] : "workitems"); //$NON-NLS-1$
		JazzServer server = new JazzServer(port, folder);
		System.out.println("Jazz server stand-in at " + server.base + "/rootservices, work items in " //$NON-NLS-1$ //$NON-NLS-2$
				+ folder.getAbsolutePath());
		server.serve();
	}
}
