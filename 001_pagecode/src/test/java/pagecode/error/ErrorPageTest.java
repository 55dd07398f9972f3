package pagecode.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.PermissionRequestManager;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMCommunityEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;

import mailserver.MailServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;
import pagecode.PageCodeBase;

/**
 * The error page: bob, refused a page of a community he is not an administrator of, is shown the
 * refusal and offered to ask its administrators for access; asking sends them a letter with his
 * comments. The page's own error offers to tell the repository's administrator, a message another
 * page queued does not.
 */
public class ErrorPageTest {

	private static MailServer mail;

	private static File mails;

	private static ResourceGroup community;

	@BeforeClass
	public static void setUp() throws Exception {
		// The storage property is set before any repository call below, so what the tests store
		// goes under this run's temp directory.
		File temp = Files.createTempDirectory("errorPage").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		mails = new File(temp, "mails"); //$NON-NLS-1$
		// Port 0 lets the server take a free port; each letter it receives is kept as a file under
		// mails.
		mail = new MailServer(0, mails);
		// serve runs on its own thread so setUp can go on; tearDown closes the server.
		new Thread() {
			public void run() {
				mail.serve();
			}
		}.start();
		// The mail port property names the port the server actually got, not 0.
		System.setProperty("com.ibm.ram.mail.port", String.valueOf(mail.getPort())); //$NON-NLS-1$
		IUser admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		// A unique suffix keeps the name from matching any other group; alice is the one member
		// named, and the request letter must reach her.
		community = SecurityManager.getManager().createGroup(admin, "Parsers " + UniqueIDGenerator.getUniqueID(), "", //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { "alice" }); //$NON-NLS-1$
	}

	@AfterClass
	public static void tearDown() throws Exception {
		mail.close();
	}

	private final Map<String, Object> session = new HashMap<String, Object>();

	private final Map<String, Object> application = new HashMap<String, Object>();

	private FacesRequest request;

	@After
	public void end() {
		// Every test calls next, so request is never null here.
		request.end();
	}

	/**
	 * Starts a new request of bob's session, with a view root and the messages of every client id.
	 */
	private void next() {
		if (request != null) {
			request.end();
		}
		// Every request is bob's and shares the test's session: what one page keeps in it, the
		// error page of the next request reads.
		request = new FacesRequest(session, "bob") { //$NON-NLS-1$
			private UIViewRoot root;

			public ExternalContext getExternalContext() {
				final ExternalContext context = super.getExternalContext();
				return new ExternalContextWrapper() {
					public ExternalContext getWrapped() { return context; }
					public Map<String, Object> getApplicationMap() { return application; }
				};
			}

			// One view root per request, made on first use.
			public UIViewRoot getViewRoot() {
				if (root == null) {
					root = new UIViewRoot();
				}
				return root;
			}

			// Messages of every client id, global (null) ones included, in one list.
			public Iterator<FacesMessage> getMessages() {
				List<FacesMessage> all = new ArrayList<FacesMessage>();
				for (List<FacesMessage> list : messages.values()) {
					all.addAll(list);
				}
				return all.iterator();
			}
		};
	}

	private static IUser bob() {
		return SecurityManager.getManager().getUser("bob"); //$NON-NLS-1$
	}

	@Test
	public void refusalOffersToAskForAccess() throws Exception {
		// a page of the community's administrators refuses bob
		next();
		PageCodeBase page = new PageCodeBase() {
			public IUser getRAMUser() {
				return bob();
			}

			public String checkRender() {
				// bob is no administrator of the community, so this throws, and doCheckRender
				// turns that into ENTITLEMENT_ERROR with the exception kept in the session.
				getRAMUser().assertEntitled(community, Entitlement.ADMIN_LITERAL);
				return null;
			}
		};
		assertEquals(PageCodeBase.ENTITLEMENT_ERROR, page.doCheckRender());
		assertTrue(session.get(Error.SESSION_ERROR_EXCEPTION_KEY) instanceof RAMCommunityEntitlementException);

		// the error page shows the refusal and offers to ask for access
		next();
		Error error = new Error() {
			public IUser getRAMUser() {
				return bob();
			}
		};
		assertEquals(WebMessages.getString("page_title_information"), error.getPageTitle()); //$NON-NLS-1$
		assertEquals(1, request.summaries(null).size());
		assertTrue(error.isCanAskPermission());
		// A refusal offers to ask for access, not to tell the repository's administrator.
		assertFalse(error.isShowLinkText());
		assertFalse(error.isShowErrorMessageWithID());
		assertEquals(MessageFormat.format(WebMessages.getString("link_request_community_access"), community.getName()), //$NON-NLS-1$
				error.getAskPermissionMsg());

		// bob asks; the administrators of the community are sent his request
		error.setComments("I maintain the parsers"); //$NON-NLS-1$
		assertEquals("home", error.doRequestAccess()); //$NON-NLS-1$
		// letterWith fails unless exactly one letter holds the text, so each test's text must be
		// its own.
		String letter = letterWith("I maintain the parsers"); //$NON-NLS-1$
		assertTrue(letter, letter.contains("alice@localhost")); //$NON-NLS-1$
		assertTrue(letter, letter.contains("(bob) asks for access to the community " + community.getName())); //$NON-NLS-1$
		assertTrue(letter, letter.contains("I maintain the parsers")); //$NON-NLS-1$

	}

	@Test
	public void requestForDeletedCommunitySendsNothing() throws Exception {
		next();
		IUser admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		ResourceGroup gone = SecurityManager.getManager().createGroup(admin, "Gone " + UniqueIDGenerator.getUniqueID(), "", //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { "alice" }); //$NON-NLS-1$
		// The refusal names the community before it is deleted, as one raised earlier would.
		RAMCommunityEntitlementException refusal = new RAMCommunityEntitlementException("bob", 0, "Refused", gone); //$NON-NLS-1$ //$NON-NLS-2$
		SecurityManager.getManager().deleteGroup(admin, java.util.Collections.singletonList(gone), null);
		// bob asks after the community was deleted: nothing is sent, and nothing fails
		PermissionRequestManager.requestTeamSpaceAccess(refusal, "Still there?"); //$NON-NLS-1$
		// No letter holds the comments; letters of other tests may be there.
		for (File file : mails.listFiles()) {
			assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Still there?")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void ownErrorOffersToNotifyAdmin() throws Exception {
		next();
		// An exception of the page's own, put in the session as a failing page would.
		session.put(Error.SESSION_ERROR_EXCEPTION_KEY, new IllegalStateException("Broken")); //$NON-NLS-1$
		Error error = new Error() {
			public IUser getRAMUser() {
				return bob();
			}
		};
		assertTrue(error.isShowLinkText());
		assertEquals("home", error.doNotifyAdmin()); //$NON-NLS-1$
		assertTrue(letterWith("Broken").contains("To: admin@localhost")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the one letter sent that holds the text
	 */
	private static String letterWith(String text) throws Exception {
		// found stays null until a letter matches; a second match fails assertNull.
		String found = null;
		for (File file : mails.listFiles()) {
			String letter = new String(Files.readAllBytes(file.toPath()), "UTF-8"); //$NON-NLS-1$
			if (letter.contains(text)) {
				assertNull(found);
				found = letter;
			}
		}
		assertNotNull(found);
		return found;
	}

	@Test
	public void messageOfAnotherPageHasNoNotifyLink() {
		next();
		// A message queued under the null client id, with no exception in the session: it is
		// shown, but no link to tell the administrator.
		request.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Not allowed", null)); //$NON-NLS-1$
		Error error = new Error() {
			public IUser getRAMUser() {
				return bob();
			}
		};
		assertEquals(1, request.summaries(null).size());
		assertFalse(error.isShowLinkText());
	}
}
