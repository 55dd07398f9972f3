package pagecode.admin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.LibraryTest;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.oauth.FriendServers;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.oauth.OAuthServiceProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;
import stubservers.JazzServer;

/**
 * The cross-server communication pages as the administrator uses them: a Jazz friend server added from
 * the root services document of the Jazz server stand-in (which gives the consumer key), edited, and
 * found by the gadget container's lookup; a consumer and a friend server that wait for approval,
 * approved and deleted.
 */
public class CrossServerCommunicationTest {

	private static JazzServer jazz;

	private static String base;

	@BeforeClass
	public static void servers() throws Exception {
		// Storage and the "web" session handler are set up before any page or server is made.
		LibraryTest.storage();
		RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		// Port 0 lets the server pick a free port. All URLs below are built from base, for example
		// base + "/rootservices".
		jazz = new JazzServer(0, Files.createTempDirectory("workitems").toFile()); //$NON-NLS-1$
		jazz.start();
		base = "http://localhost:" + jazz.getPort() + "/jazz"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterClass
	public static void stop() throws Exception {
		jazz.close();
	}

	/**
	 * A request of the session with the parameters (name, value, name, value...).
	 */
	static FacesRequest request(Map<String, Object> session, String... parameters) {
		// Parameters come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		FacesRequest request = new FacesRequest(session, LibraryTest.admin.getUid());
		for (int i = 0; i < parameters.length; i += 2) {
			request.parameters.put(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	/**
	 * @return the cross-server communication page of the administrator
	 */
	static CrossServerCommunication page() {
		return new CrossServerCommunication() {
			public IUser getRAMUser() {
				return LibraryTest.admin;
			}
		};
	}

	/**
	 * Adds a Jazz friend server through the page, as the administrator.
	 * 
	 * @return the messages of the page
	 */
	public static List<String> addJazzFriend(String name, String rootServicesUrl, Map<String, Object> session) throws Exception {
		// An empty friendKey puts the page in create mode.
		FacesRequest request = request(session, "friendKey", ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ModifyFriendServer page = new ModifyFriendServer() {
				public IUser getRAMUser() {
					return LibraryTest.admin;
				}
			};
			assertTrue(page.isCreate());
			page.setName(name);
			page.setDescription("The stand-in"); //$NON-NLS-1$
			page.setRootServicesUrl(rootServicesUrl);
			page.setConsumerSecret("s3cret"); //$NON-NLS-1$
			String outcome = page.doUpdate();
			// The global messages (no client id) and those of the root services field together are
			// the result. An empty list means the server was added.
			List<String> messages = request.summaries(null);
			messages.addAll(request.summaries("createForm:friendServerRootServicesUrlInput")); //$NON-NLS-1$
			// A null outcome means the page stayed, refused. Any other outcome must be
			// "friendServers".
			if (outcome != null) {
				assertEquals("friendServers", outcome); //$NON-NLS-1$
			}
			return messages;
		} finally {
			// Ended even when an assertion fails, so later requests of the session start clean.
			request.end();
		}
	}

	@Test
	public void jazzFriendAddedEditedAndFound() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		assertEquals("[]", addJazzFriend("Jazz one", base + "/rootservices", session).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// A URL under the server's address finds the friend whose URL is base + "/".
		IRepositoryAccess.OAuthFriendServerInfo friend = OAuthProvider.getInstance().getFriendByURL(base + "/workitems"); //$NON-NLS-1$
		assertEquals("Jazz one", friend.getName()); //$NON-NLS-1$
		assertEquals(base + "/", friend.getFriendURL()); //$NON-NLS-1$
		assertEquals(base + "/rootservices", friend.getJazzRootServicesURL()); //$NON-NLS-1$
		assertEquals(base + "/oauth-request-token", friend.consumer.serviceProvider.requestTokenURL); //$NON-NLS-1$
		assertEquals(IRepositoryAccess.OAuthFriendServerInfo.JazzServerType.cm, friend.getJazzServerType());
		assertEquals(IRepositoryAccess.OAuthFriendServerInfo.FriendServerType.jazzServer, friend.getServerType());
		assertEquals("s3cret", friend.getConsumerSecret()); //$NON-NLS-1$
		String key = friend.getConsumerKey();
		assertEquals(32, key.length()); // given by the Jazz server
		// the gadget container finds it through the lookup the provider registered
		assertEquals(key, FriendServers.registered().getFriendByURL(base + "/workitems/1").getConsumerKey()); //$NON-NLS-1$

		// the list shows it, with the message that the key may need approval on the Jazz server
		FacesRequest request = request(session);
		try {
			CrossServerCommunication page = page();
			assertEquals(1, page.getFriendServerMessages().size());
			assertTrue(page.getFriendServerMessages().get(0).getSummary().contains("Jazz one")); //$NON-NLS-1$
			boolean listed = false;
			for (CrossServerCommunication.FriendTableElement element : page.getFriendServerList()) {
				// Added by the administrator, the friend server is listed as not pending.
				listed |= element.getKey().equals(key) && !element.isPending();
			}
			assertTrue(listed);
		} finally {
			request.end();
		}

		// edited: the stored secret is checked with the Jazz server (a request token), the name changed
		request = request(session, "friendKey", key); //$NON-NLS-1$
		try {
			ModifyFriendServer page = new ModifyFriendServer() {
				public IUser getRAMUser() {
					return LibraryTest.admin;
				}
			};
			assertFalse(page.isCreate());
			assertEquals("Jazz one", page.getName()); //$NON-NLS-1$
			page.setName("Jazz renamed"); //$NON-NLS-1$
			assertEquals("friendServers", page.doUpdate()); //$NON-NLS-1$
			assertEquals("[]", request.summaries(null).toString()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		assertEquals("Jazz renamed", OAuthProvider.getInstance().getFriend(key).getName()); //$NON-NLS-1$
		assertEquals(1, OAuthProvider.getInstance().getFriend(key).cc);

		// an edit of what was read before that change is refused
		request = request(session, "friendKey", key); //$NON-NLS-1$
		try {
			ModifyFriendServer page = new ModifyFriendServer() {
				public IUser getRAMUser() {
					return LibraryTest.admin;
				}
			};
			// 0 differs from the stored value 1. The update is refused with one message on
			// "validateConnection" and the description stays unchanged.
			page.setCc(0);
			page.setDescription("Late"); //$NON-NLS-1$
			page.doUpdate();
			assertEquals(1, request.summaries("validateConnection").size()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		assertEquals("The stand-in", OAuthProvider.getInstance().getFriend(key).getDescription()); //$NON-NLS-1$

		// a URL with no root services document is refused
		assertEquals(1, addJazzFriend("Nothing", base + "/nothing", session).size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void consumerAndFriendStoredAndApproved() throws Exception {
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		OAuthProvider provider = OAuthProvider.getInstance();
		provider.storeConsumer(alice, new IRepositoryAccess.OAuthConsumerInfo("tool-key", "Tool", "A tool", "tool-secret", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IRepositoryAccess.OAuthFriendServerInfo friend = provider.generateFriendInfo("friend-key", "Friend", "Another server", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"friend-secret", true, "http://friend.example/", new OAuthServiceProvider("http://friend.example/request", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"http://friend.example/authorize", "http://friend.example/access")); //$NON-NLS-1$ //$NON-NLS-2$
		// The type is set before storing, so the friend server is not taken for a Jazz one.
		friend.setServerType(IRepositoryAccess.OAuthFriendServerInfo.FriendServerType.defaultOAuthServer);
		provider.storeConsumer(alice, friend);
		try {
			// Consumers and friend servers share one key space. A consumer with the friend
			// server's key is refused with EntryAlreadyExistsException.
			provider.storeConsumer(alice, new IRepositoryAccess.OAuthConsumerInfo("friend-key", "Twin", null, "x", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			fail("a second entry with the key was stored"); //$NON-NLS-1$
		} catch (IRepositoryAccess.EntryAlreadyExistsException e) {
			// expected
		}
		// pending: listed, but not used
		try {
			// Until approved, a friend server is listed but not found by URL.
			provider.getFriendByURL("http://friend.example/data"); //$NON-NLS-1$
			fail("a pending friend server was used"); //$NON-NLS-1$
		} catch (IRepositoryAccess.OAuthNotFoundException e) {
			// expected
		}
		// getConsumers(true) gives nothing while the only consumer waits for approval. After
		// approval it gives "Tool".
		assertFalse(provider.getConsumers(true).hasNext());

		Map<String, Object> session = new HashMap<String, Object>();
		FacesRequest request = request(session, "consumerKey", "tool-key", "gid", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			CrossServerCommunication page = page();
			assertEquals(1, page.getConsumerCount());
			assertTrue(page.getConsumerList().get(0).isPending());
			// A null outcome keeps the page. The consumer list reflects the approval within the
			// same request.
			assertNull(page.doApproveConsumer());
			assertFalse(page.getConsumerList().get(0).isPending());
			assertEquals("createOAuthConsumer", page.doUpdateConsumer()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		assertEquals("Tool", provider.getConsumers(true).next().getName()); //$NON-NLS-1$

		request = request(session, "friendKey", "friend-key"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			CrossServerCommunication page = page();
			assertNull(page.doApproveFriendServer());
			assertEquals("createFriendServer", page.doUpdateFriendServer()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		assertEquals("Friend", provider.getFriendByURL("http://friend.example/data").getName()); //$NON-NLS-1$ //$NON-NLS-2$

		// deleted: the friend server by its key, then the consumer
		request = request(session, "friendKey", "friend-key", "consumerKey", "tool-key"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// One request carries both keys. The friend server is deleted by friendKey, the consumer
		// by consumerKey.
		try {
			CrossServerCommunication page = page();
			assertNull(page.doDeleteFriendServer());
			assertNull(page.doDeleteConsumer());
			assertEquals(0, page.getConsumerCount());
		} finally {
			request.end();
		}
		try {
			provider.getFriend("friend-key"); //$NON-NLS-1$
			fail("the friend server was not deleted"); //$NON-NLS-1$
		} catch (IRepositoryAccess.OAuthNotFoundException e) {
			// expected
		}
	}
}
