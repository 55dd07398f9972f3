/*
 * Walks the full OAuth flow of makeRequest through MakeRequestServlet. The class setup starts a
 * JazzServer, registers an OAuth consumer on it, and registers a FriendServers lookup that maps
 * its URLs to that consumer. The test first gets a 401 with an approval URL, then approves the
 * access by posting to the authorize page. It passes the resulting callback URL back with the next
 * request and expects a signed 200, and later a 200 with no callback at all.
 */
package com.ibm.ram.opensocial.container.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ram.opensocial.base.SecureToken;
import com.ibm.ram.opensocial.base.SecureTokenService;
import com.ibm.ram.repository.oauth.FriendServers;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubservers.JazzServer;

/**
 * makeRequest with OAuth against the Jazz server stand-in, a friend server found through the registered
 * lookup: the gadget is given the URL where its viewer authorizes the access; once the friend server has
 * sent the viewer to the callback page, the request is signed and answered.
 */
public class OAuthMakeRequestTest {

	static JazzServer jazz;

	static String base;

	@BeforeClass
	public static void friend() throws Exception {
		// Port 0 lets the server pick a free port, read back by getPort. Work items are kept in a
		// fresh temporary directory.
		jazz = new JazzServer(0, Files.createTempDirectory("workitems").toFile());
		jazz.start();
		base = "http://localhost:" + jazz.getPort() + "/jazz";
		// Registers a consumer named gadgets and reads its key from the JSON answer. The secret
		// must match the one given to OAuthConsumer below, or the signatures fail.
		HttpPost post = new HttpPost(base + "/oauth-request-consumer");
		post.setEntity(new StringEntity("{\"name\":\"gadgets\",\"secretType\":\"string\",\"secret\":\"g-secret\",\"trusted\":false}",
				ContentType.TEXT_PLAIN));
		String json = EntityUtils.toString(HttpClients.createDefault().execute(post).getEntity());
		final FriendServers.FriendServer friend = new FriendServers.FriendServer();
		friend.consumer = new OAuthConsumer(null, JsonParser.parseString(json).getAsJsonObject().get("key").getAsString(),
				"g-secret", new OAuthServiceProvider(base + "/oauth-request-token", base + "/oauth-authorize",
						base + "/oauth-access-token"));
		// Only URLs under the server's base resolve to the friend server. Anything else throws
		// NotFoundException.
		FriendServers.register(new FriendServers() {
			public FriendServer getFriendByURL(String url) throws NotFoundException {
				if (url.startsWith(base)) {
					return friend;
				}
				throw new NotFoundException(url);
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		jazz.close();
	}

	/**
	 * authz=oauth turns on signing. OAUTH_RECEIVED_CALLBACK is null on the first and last calls
	 * and set on the second. Scheme, host, port and context path give the callback page's address.
	 */
	static JsonObject makeRequest(String url, String st, String callback) throws Exception {
		HttpServletRequest request = TestWeb.mock(HttpServletRequest.class, "getParameter:url", url, "getParameter:authz",
				"oauth", "getParameter:st", st, "getParameter:OAUTH_RECEIVED_CALLBACK", callback, "getScheme", "http",
				"getServerName", "localhost", "getServerPort", Integer.valueOf(8080), "getContextPath", "/ram");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new MakeRequestServlet().doPost(request, TestWeb.response(body));
		String text = body.toString("UTF-8");
		assertTrue(text, text.startsWith(MakeRequestOperationTest.PREFIX));
		return JsonParser.parseString(text.substring(MakeRequestOperationTest.PREFIX.length())).getAsJsonObject()
				.getAsJsonObject(url);
	}

	@Test
	public void accessAuthorizedThenRequestSigned() throws Exception {
		String st = SecureTokenService.instance().stringForToken(new SecureToken("alice", "null", "0"));
		JsonObject answer = makeRequest(base + "/workitems", st, null);
		// No access has been granted yet, so the answer is 401 with an oauthApprovalUrl pointing
		// at the authorize page.
		assertEquals(401, answer.get("rc").getAsInt());
		String approval = answer.get("oauthApprovalUrl").getAsString();
		assertTrue(approval, approval.startsWith(base + "/oauth-authorize?oauth_token="));

		// the viewer authorizes the access; the friend server sends the viewer to the callback page
		Map<String, String> parameters = OAuth.newMap(OAuth.decodeForm(URI.create(approval).getRawQuery()));
		HttpPost post = new HttpPost(base + "/oauth-authorize");
		post.setEntity(new StringEntity(OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, parameters.get(OAuth.OAUTH_TOKEN),
				OAuth.OAUTH_CALLBACK, parameters.get(OAuth.OAUTH_CALLBACK), "user", "alice")),
				ContentType.APPLICATION_FORM_URLENCODED));
		HttpResponse response = HttpClients.createDefault().execute(post);
		String callback = response.getFirstHeader("Location").getValue();
		// The callback lands on the container's own page, built from the mocked request's scheme,
		// host, port and context path.
		assertTrue(callback, callback.startsWith("http://localhost:8080/ram/social/oauthcallback.html?request_token_secret="));

		// the gadget's next request brings the callback URL (encoded, as the feature sends it)
		answer = makeRequest(base + "/workitems", st, URLEncoder.encode(callback, "UTF-8"));
		assertEquals(200, answer.get("rc").getAsInt());
		assertTrue(answer.get("body").getAsString(), answer.get("body").getAsString().contains("<workitems"));
		// the access is kept for the viewer
		answer = makeRequest(base + "/workitems", st, null);
		assertEquals(200, answer.get("rc").getAsInt());
	}
}
