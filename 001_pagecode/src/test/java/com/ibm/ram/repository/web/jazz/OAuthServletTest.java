package com.ibm.ram.repository.web.jazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.problems.JazzConfig;
import com.ibm.ram.problems.ProblemServiceFactory;
import com.ibm.ram.problems.ResourceLinkList;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.LibraryTest;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.internal.jazz.JazzConnection;
import com.ibm.ram.repository.internal.jazz.OAuthUtil;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.util.DataUtilities;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.ServletMocks;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.ram.repository.internal.jazz.OAuthHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.oauth.OAuth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;
import pagecode.admin.repository.CrossServerCommunication;
import pagecode.admin.repository.CrossServerCommunicationTest;
import stubservers.JazzServer;

/**
 * The OAuth exchange of the OAuth servlet with the Jazz server stand-in, added as a friend server: a
 * user without an access token is sent to authorize one, authorizes it there, comes back with the
 * request token, which is exchanged; then requests are proxied with the user's access token, and work
 * items are created (proxied, from a forum's Jazz configuration, and from the forum of an asset of a community
 * connected to the friend server).
 */
public class OAuthServletTest {

	private static JazzServer jazz;

	private static File workItems;

	private static String base;

	/**
	 * The signed-in user of the requests made with call (the container's remote user), and their session.
	 */
	private static String remoteUser = "alice"; //$NON-NLS-1$

	private static HttpSession session;

	@BeforeClass
	public static void servers() throws Exception {
		LibraryTest.storage();
		RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		workItems = Files.createTempDirectory("workitems").toFile(); //$NON-NLS-1$
		jazz = new JazzServer(0, workItems);
		jazz.start();
		base = "http://localhost:" + jazz.getPort() + "/jazz"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[]", CrossServerCommunicationTest.addJazzFriend("Jazz work items", base + "/rootservices", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new HashMap<String, Object>()).toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		jazz.close();
	}

	/**
	 * The answer of the servlet: status, headers, body.
	 */
	static class Answer implements InvocationHandler {
		int status = 200;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final StringWriter text = new StringWriter();

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("setStatus")) { //$NON-NLS-1$
				status = ((Integer) args[0]).intValue();
			} else if (name.equals("setHeader") || name.equals("addHeader")) { //$NON-NLS-1$ //$NON-NLS-2$
				headers.put((String) args[0], (String) args[1]);
			} else if (name.equals("getWriter")) { //$NON-NLS-1$
				return new PrintWriter(text, true);
			} else if (name.equals("getOutputStream")) { //$NON-NLS-1$
				return new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}

					public boolean isReady() {
						return true;
					}

					public void setWriteListener(WriteListener listener) {
					}
				};
			}
			return null;
		}

		String body() throws Exception {
			return body.size() > 0 ? body.toString("UTF-8") : text.toString(); //$NON-NLS-1$
		}
	}

	/**
	 * Calls the servlet as it is called at http://localhost:8080/ram/jazz/oauth with the query.
	 * 
	 * @param body the body of a POST, or null for a GET
	 */
	static Answer call(String query, String body) throws Exception {
		return call(query, null, body);
	}

	/**
	 * @param form the parameters of a POST sent in its body (not in the query), or null
	 */
	static Answer call(final String query, String form, String content) throws Exception {
		final Map<String, String> parameters = OAuth.newMap(OAuth.decodeForm(query));
		if (form != null) {
			parameters.putAll(OAuth.newMap(OAuth.decodeForm(form)));
		}
		final String body = content != null ? content : form;
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getParameter")) { //$NON-NLS-1$
					return parameters.get(args[0]);
				} else if (name.equals("getRemoteUser")) { //$NON-NLS-1$
					return remoteUser;
				} else if (name.equals("getSession")) { //$NON-NLS-1$
					return session;
				} else if (name.equals("getMethod")) { //$NON-NLS-1$
					return body == null ? "GET" : "POST"; //$NON-NLS-1$ //$NON-NLS-2$
				} else if (name.equals("getRequestURL")) { //$NON-NLS-1$
					return new StringBuffer("http://localhost:8080/ram/jazz/oauth"); //$NON-NLS-1$
				} else if (name.equals("getServletPath")) { //$NON-NLS-1$
					return "/jazz/oauth"; //$NON-NLS-1$
				} else if (name.equals("getQueryString")) { //$NON-NLS-1$
					return query.length() == 0 ? null : query;
				} else if (name.equals("getHeaderNames")) { //$NON-NLS-1$
					return Collections.enumeration(body == null ? Collections.<String> emptyList()
							: Collections.singletonList("Content-Type")); //$NON-NLS-1$
				} else if (name.equals("getHeaders")) { //$NON-NLS-1$
					return Collections.enumeration(Collections.singletonList("application/x-oslc-cm-change-request+xml")); //$NON-NLS-1$
				} else if (name.equals("getHeader")) { //$NON-NLS-1$
					return "application/x-oslc-cm-change-request+xml"; //$NON-NLS-1$
				} else if (name.equals("getContentLength")) { //$NON-NLS-1$
					return Integer.valueOf(body == null ? -1 : body.getBytes().length);
				} else if (name.equals("getInputStream")) { //$NON-NLS-1$
					final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
					return new ServletInputStream() {
						public int read() {
							return in.read();
						}

						public boolean isFinished() {
							return in.available() == 0;
						}

						public boolean isReady() {
							return true;
						}

						public void setReadListener(ReadListener listener) {
						}
					};
				}
				return null;
			}
		};
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass(HttpServletRequest.class),
				new Class<?>[] { HttpServletRequest.class }, handler);
		Answer answer = new Answer();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass(HttpServletResponse.class),
				new Class<?>[] { HttpServletResponse.class }, answer);
		if (body == null) {
			new OAuthServlet().doGet(request, response);
		} else {
			new OAuthServlet().doPost(request, response);
		}
		return answer;
	}

	private static ClassLoader getClass(Class<?> type) {
		return type.getClassLoader();
	}

	/**
	 * The user authorizes the request token on the Jazz server's page.
	 * 
	 * @return where the Jazz server sends the user then
	 */
	static String authorize(String authorizationURL, String user) throws Exception {
		Map<String, String> parameters = OAuth.newMap(OAuth.decodeForm(URI.create(authorizationURL).getRawQuery()));
		HttpPost post = new HttpPost(base + "/oauth-authorize"); //$NON-NLS-1$
		post.setEntity(new StringEntity(OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, parameters.get(OAuth.OAUTH_TOKEN),
				OAuth.OAUTH_CALLBACK, parameters.get(OAuth.OAUTH_CALLBACK), "user", user)), //$NON-NLS-1$
				ContentType.APPLICATION_FORM_URLENCODED));
		HttpResponse response = HttpClients.createDefault().execute(post);
		assertEquals(302, response.getStatusLine().getStatusCode());
		return response.getFirstHeader("Location").getValue(); //$NON-NLS-1$
	}

	/**
	 * @return the cross-server communication page of the user, at http://localhost:8080/ram
	 */
	private static CrossServerCommunication crossServerPage(final String uid) {
		return new CrossServerCommunication() {
			public IUser getRAMUser() {
				return SecurityManager.getManager().getUser(uid);
			}

			protected String getServerRequestPath() {
				return "http://localhost:8080/ram"; //$NON-NLS-1$
			}
		};
	}

	@Test
	public void accessAuthorizedAndWorkItemsCreated() throws Exception {
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		String resource = "resource=" + OAuth.percentEncode(base + "/workitems") + "&userId=alice"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// no access token: the user is sent to authorize a request token, and comes back here
		Answer answer = call(resource, null);
		assertEquals(302, answer.status);
		String authorization = answer.headers.get("Location"); //$NON-NLS-1$
		assertTrue(authorization, authorization.startsWith(base + "/oauth-authorize?oauth_token=")); //$NON-NLS-1$
		String callback = authorize(authorization, "alice"); //$NON-NLS-1$
		assertTrue(callback, callback.startsWith("http://localhost:8080/ram/jazz/oauth?" + resource + "&request_token_secret=")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(callback, callback.contains("&oauth_token=")); //$NON-NLS-1$

		// back with the authorized request token: it is exchanged, kept, and the resource is read with it
		answer = call(URI.create(callback).getRawQuery(), null);
		assertEquals(answer.body(), 200, answer.status);
		assertTrue(answer.body(), answer.body().contains("<workitems")); //$NON-NLS-1$
		Map<String, String> token = PreferenceManager.getOAuthTokens(alice).get(base + "/"); //$NON-NLS-1$
		assertEquals(base + "/", token.get("server url")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(token.get(OAuth.OAUTH_TOKEN));

		// a work item posted through the servlet
		answer = call(resource, "<oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\" xmlns:dc=\"http://purl.org/dc/terms/\"><dc:title>Proxied</dc:title></oslc_cm:ChangeRequest>"); //$NON-NLS-1$
		assertEquals(answer.body(), 201, answer.status);
		assertEquals(base + "/workitems/1", answer.headers.get("Location")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(new String(Files.readAllBytes(new File(workItems, "1.xml").toPath()), "UTF-8").contains("Proxied")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// a work item of a forum's Jazz configuration, made with the access token of its user
		Map<String, JazzConfig.Property<String, String>> properties = new HashMap<String, JazzConfig.Property<String, String>>();
		properties.put("category", new JazzConfig.Property<String, String>("category", "http://jazz.example/categories/ui")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JazzConfig config = new JazzConfig(new JazzConfig.Connection("Jazz work items", base), "alice", 1, //$NON-NLS-1$ //$NON-NLS-2$
				new JazzConfig.ProjectArea(base + "/workitems"), new JazzConfig.WorkItemType("http://jazz.example/types/defect"), properties); //$NON-NLS-1$ //$NON-NLS-2$
		JsonObject json = OAuthServlet.createWorkItem(config, "Broken <link>", "From the forum", "Topic", "http://ram/topic", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertNotNull(json);
		assertEquals(base + "/workitems/2", //$NON-NLS-1$
				json.getAsJsonArray("oslc_cm:results").get(0).getAsJsonObject().get("rdf:resource").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Jazz work items", json.get("connectionName").getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		String stored = new String(Files.readAllBytes(new File(workItems, "2.xml").toPath()), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(stored, stored.contains("<dc:title>Broken &lt;link&gt;</dc:title>")); //$NON-NLS-1$
		assertTrue(stored, stored.contains("<rtc_cm:filedAgainst rdf:resource=\"http://jazz.example/categories/ui\" />")); //$NON-NLS-1$
		assertTrue(stored, stored.contains("<dc:type rdf:resource=\"http://jazz.example/types/defect\" />")); //$NON-NLS-1$

		// the community's Jazz connection, kept by its administrator bob on the cross-server page: he holds no
		// access at the friend server yet, so Connect sends him to authorize this server there, and back on the
		// page the community is connected; the servlet then makes a work item from the forum of an asset of the
		// community, in the project area of the setting
		ConfigurationManager.getInstance().setProperty(LibraryTest.admin, "com.ibm.ram.rtc.parea", base + "/workitems"); //$NON-NLS-1$ //$NON-NLS-2$
		ResourceGroup community = SecurityManager.getManager().createGroup(LibraryTest.admin, "Jazz " + UniqueIDGenerator.getUniqueID(), //$NON-NLS-1$
				null, new String[] { "alice", "bob" }); //$NON-NLS-1$ //$NON-NLS-2$
		FacesRequest request = new FacesRequest(new HashMap<String, Object>(), "bob"); //$NON-NLS-1$
		request.parameters.put("gid", String.valueOf(community.getId())); //$NON-NLS-1$
		request.parameters.put("friendKey", OAuthProvider.getInstance().getFriendByURL(base + "/").getConsumerKey()); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(crossServerPage("bob").doConnectFriendServer()); //$NON-NLS-1$
		request.end();
		assertNull(JazzConfig.getCommunityConfig(community.getId()));
		callback = authorize(request.redirect, "bob"); //$NON-NLS-1$
		assertTrue(callback, callback.startsWith("http://localhost:8080/ram/admin/repository/crossServerCommunication.faces?gid=")); //$NON-NLS-1$
		request = new FacesRequest(new HashMap<String, Object>(), "bob"); //$NON-NLS-1$
		request.parameters.putAll(OAuth.newMap(OAuth.decodeForm(URI.create(callback).getRawQuery())));
		assertNull(crossServerPage("bob").doCheckRender()); //$NON-NLS-1$
		request.end();
		assertEquals("bob", JazzConfig.getCommunityConfig(community.getId()).getUserId()); //$NON-NLS-1$
		// the page reloaded: the request token was used, which the page tells
		request = new FacesRequest(new HashMap<String, Object>(), "bob"); //$NON-NLS-1$
		request.parameters.putAll(OAuth.newMap(OAuth.decodeForm(URI.create(callback).getRawQuery())));
		assertNull(crossServerPage("bob").doCheckRender()); //$NON-NLS-1$
		assertEquals(1, request.summaries(null).size());
		request.end();
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Discussed"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		builder.setCommunity(DataUtilities.copy(community));
		IAsset asset = AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null, null);
		ProblemServiceFactory.soleInstance.createProblemService().fetchAllForums(asset);
		answer = call("", "forumId=" + ((IInternalAsset) asset).getAssetSDO().getId() + "&summary=From+the+community", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(answer.body(), answer.body().contains(base + "/workitems/3")); //$NON-NLS-1$
		stored = new String(Files.readAllBytes(new File(workItems, "3.xml").toPath()), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(stored, stored.contains("<dc:title>From the community</dc:title>")); //$NON-NLS-1$

		// a link to that work item entered with a post (the page's list names the user, the link none) leaves
		// the post's URL among the work item's related artifacts
		ResourceLinkList links = JsonUtil.getGson().fromJson("{\"links\":[{\"url\":\"" + base + "/workitems/3\"}],\"userId\":\"bob\"}", //$NON-NLS-1$ //$NON-NLS-2$
				ResourceLinkList.class);
		links.assignUser();
		String postUrl = ResourceLinkUtil.getPostUrl("http://localhost:8080/ram", asset.getId(), "1.0", 1, 2); //$NON-NLS-1$ //$NON-NLS-2$
		ResourceLinkUtil.addJazzLinks(links.getLinks(), "From the community", postUrl, community.getId()); //$NON-NLS-1$
		String otherPostUrl = ResourceLinkUtil.getPostUrl("http://localhost:8080/ram", asset.getId(), "1.0", 1, 3); //$NON-NLS-1$ //$NON-NLS-2$
		ResourceLinkUtil.addJazzLinks(links.getLinks(), "From the community", otherPostUrl, community.getId()); //$NON-NLS-1$
		answer = call("resource=" + OAuth.percentEncode(base + "/workitems/3") + "&userId=alice", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(answer.body(), answer.body().contains("rdf:resource=\"" + postUrl + '"')); //$NON-NLS-1$
		// the first post saved with the link taken off: the work item keeps only the other post's reference
		ResourceLinkUtil.updateJazzLinks(null, links.getLinks(), "From the community", postUrl, community.getId()); //$NON-NLS-1$
		answer = call("resource=" + OAuth.percentEncode(base + "/workitems/3") + "&userId=alice", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(answer.body(), answer.body().contains("rdf:resource=\"" + postUrl + '"')); //$NON-NLS-1$
		assertTrue(answer.body(), answer.body().contains("rdf:resource=\"" + otherPostUrl + '"')); //$NON-NLS-1$

		// the friend server redirects a proxied request: the user is sent where it redirects
		JazzConnection connection = OAuthUtil.getConnection(base + "/", "alice"); //$NON-NLS-1$ //$NON-NLS-2$
		OAuthRequestToken requestToken = OAuthHelper.getNewRequestTokenFromProvider(connection.getOAuthProvider(),
				connection.getOAuthConsumer());
		answer = call("resource=" + OAuth.percentEncode(base + "/oauth-authorize") + "&userId=alice", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, requestToken.getKey(), OAuth.OAUTH_CALLBACK,
						"http://localhost:8080/ram/done", "user", "alice"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(302, answer.status);
		assertEquals("http://localhost:8080/ram/done?oauth_token=" + OAuth.percentEncode(requestToken.getKey()), //$NON-NLS-1$
				answer.headers.get("Location")); //$NON-NLS-1$

		// the token is given up: the next request, a form without a query, is sent to authorize again and
		// comes back to the servlet's URL (not to "...?null")
		OAuthUtil.setAccessToken(null, alice, connection);
		assertNull(PreferenceManager.getOAuthTokens(alice).get(base + "/")); //$NON-NLS-1$
		answer = call("", resource, null); //$NON-NLS-1$
		assertEquals(302, answer.status);
		String again = OAuth.newMap(OAuth.decodeForm(URI.create(answer.headers.get("Location")).getRawQuery())) //$NON-NLS-1$
				.get(OAuth.OAUTH_CALLBACK);
		assertTrue(again, again.startsWith("http://localhost:8080/ram/jazz/oauth?request_token_secret=")); //$NON-NLS-1$
		assertFalse(again, again.contains("null")); //$NON-NLS-1$
	}

	/**
	 * A request of bob that names alice as the user is not answered with alice's access token: bob, who
	 * holds none, is sent to authorize one.
	 */
	@Test
	public void otherUsersTokenNotUsed() throws Exception {
		String resource = "resource=" + OAuth.percentEncode(base + "/workitems") + "&userId=alice"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String callback = authorize(call(resource, null).headers.get("Location"), "alice"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, call(URI.create(callback).getRawQuery(), null).status);
		// bob holds no access token
		OAuthUtil.setAccessToken(null, SecurityManager.getManager().getUser("bob"), OAuthUtil.getConnection(base + "/", "bob")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		remoteUser = "bob"; //$NON-NLS-1$
		session = new ServletMocks().as(HttpSession.class);
		session.setAttribute("loginUser", new Login()); //$NON-NLS-1$
		try {
			Answer answer = call(resource, null);
			assertEquals(answer.body(), 302, answer.status);
			String authorization = answer.headers.get("Location"); //$NON-NLS-1$
			assertTrue(authorization, authorization.startsWith(base + "/oauth-authorize?")); //$NON-NLS-1$
		} finally {
			remoteUser = "alice"; //$NON-NLS-1$
			session = null;
			OAuthUtil.setAccessToken(null, SecurityManager.getManager().getUser("alice"), OAuthUtil.getConnection(base + "/", "alice")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Test
	public void oldLinkAttributeRead() {
		ResourceLinkList links = ResourceLinkUtil.getResourceLinksFromOldAttribute(new String[] {
				"{\"uri\":\"http://jazz.example/workitems/7\",\"label\":\"Defect 7\",\"userId\":\"bob\"}" }, 3, "alice"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, links.getLinks().size());
		assertEquals("http://jazz.example/workitems/7", links.getLinks().get(0).getUrl()); //$NON-NLS-1$
		assertEquals("Defect 7", links.getLinks().get(0).getLabel()); //$NON-NLS-1$
		assertEquals("bob", links.getLinks().get(0).getUserId()); //$NON-NLS-1$
		assertEquals(3, links.getCommunityId());
	}
}
