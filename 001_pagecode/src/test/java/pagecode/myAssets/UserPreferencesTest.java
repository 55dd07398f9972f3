package pagecode.myAssets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.security.Login;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

import pagecode.FacesRequest;
import pagecode.includes.Preferences;

/**
 * The profile page: a member edits his profile and preferences; an administrator looks at another user's
 * preferences and tokens, which other users may not.
 */
public class UserPreferencesTest {

	/**
	 * Both users are looked up once, when the class loads.
	 */
	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static final IUser bob = SecurityManager.getManager().getUser("bob"); //$NON-NLS-1$

	private FacesRequest request;

	private Preferences preferences;

	@After
	public void end() {
		// Every test calls page, so request is never null here.
		request.end();
	}

	/**
	 * The page (with its #{pc_Preferences}) of a new request signed in as the user, for the user whose
	 * preferences are shown (null: the user's own).
	 */
	private UserPreferences page(final IUser user, String uid) {
		if (request != null) {
			request.end();
		}
		// Each request gets a new session, signed in as the user.
		request = new FacesRequest(new HashMap<String, Object>(), user.getUid());
		// uid names whose preferences are shown; without it they are the user's own.
		if (uid != null) {
			request.parameters.put("uid", uid); //$NON-NLS-1$
		}
		// The field is replaced on each call, and the page's getManagedBean returns it, so the
		// test sets and reads the very bean the page saves.
		preferences = new Preferences() {
			public IUser getRAMUser() {
				return user;
			}

			protected Object getManagedBean(String expression) {
				return new Login(); // #{loginUser}: the session's sign-in
			}
		};
		return new UserPreferences() {
			public IUser getRAMUser() {
				return user;
			}

			protected Object getManagedBean(String expression) {
				return preferences; // #{pc_Preferences}
			}
		};
	}

	/**
	 * One token, keyed by its URL, whose only entry is "server url"; the result is compared to
	 * stored tokens with Map.equals.
	 */
	private static Map<String, Map<String, String>> token(String url) {
		Map<String, Map<String, String>> tokens = new LinkedHashMap<String, Map<String, String>>();
		tokens.put(url, Collections.singletonMap("server url", url)); //$NON-NLS-1$
		return tokens;
	}

	@Test
	public void memberEditsProfileAndPreferences() {
		UserPreferences page = page(bob, null);
		assertEquals(null, page.checkRender());
		preferences.setTitle("Architect"); //$NON-NLS-1$
		preferences.setLocation("Lab 4"); //$NON-NLS-1$
		preferences.setTimeZone("Europe/Paris"); //$NON-NLS-1$
		preferences.setUserAutoSubscribe(true);
		preferences.setShowArtifactDownloadWarningDialog(false);
		assertEquals("", page.doModify()); //$NON-NLS-1$
		assertTrue(request.messages.isEmpty());

		// A new request and bean, so the values are read back from what was saved.
		page = page(bob, null);
		assertEquals("Architect", preferences.getTitle()); //$NON-NLS-1$
		assertEquals("Lab 4", preferences.getLocation()); //$NON-NLS-1$
		assertEquals(TimeZone.getTimeZone("Europe/Paris"), PreferenceManager.getLocalTimeZone(bob)); //$NON-NLS-1$
		assertTrue(preferences.isUserAutoSubscribe());
		assertFalse(preferences.isShowArtifactDownloadWarningDialog());
		assertEquals(UserStatus.CUSTOMIZED_LITERAL, bob.getUserStatus());
	}

	@Test
	public void administratorLooksAtAnotherUser() throws Exception {
		// Fixed starting values for both users, so the checks below do not rest on earlier tests.
		PreferenceManager.setShowArtifactDownloadWarning(bob, false);
		PreferenceManager.setAutoSubscribe(bob, false);
		PreferenceManager.setAutoSubscribe(admin, true);
		PreferenceManager.setOAuthTokens(admin, token("http://admin.example/")); //$NON-NLS-1$
		PreferenceManager.setOAuthTokens(bob, token("http://gone.example/")); //$NON-NLS-1$

		UserPreferences page = page(admin, bob.getUid());
		assertEquals(null, page.checkRender());
		// bob's download warning, not the administrator's, is shown and set
		assertFalse(preferences.isShowArtifactDownloadWarningDialog());
		// The administrator's warning is set false first, so setting it on the page shows the
		// change reaches bob alone.
		PreferenceManager.setShowArtifactDownloadWarning(admin, false);
		preferences.setShowArtifactDownloadWarningDialog(true);
		assertTrue(PreferenceManager.isShowArtifactDownloadWarning(bob));
		assertFalse(PreferenceManager.isShowArtifactDownloadWarning(admin));
		// and so is bob's auto-subscribe
		assertFalse(preferences.isUserAutoSubscribe());
		preferences.setUserAutoSubscribe(true);
		assertTrue(PreferenceManager.isAutoSubscribe(bob));
		// bob's token names no friend server: it is taken from bob's tokens, the administrator's stay
		assertEquals(0, page.getOauthTokens().length);
		assertTrue(PreferenceManager.getOAuthTokens(bob).isEmpty());
		assertEquals(token("http://admin.example/"), PreferenceManager.getOAuthTokens(admin)); //$NON-NLS-1$

		// the administrator removes one of bob's tokens: the table no longer lists it
		OAuthProvider.getInstance().storeConsumer(admin, OAuthProvider.getInstance().generateFriendInfo("friendKey", "Friend", //$NON-NLS-1$ //$NON-NLS-2$
				"", "s", false, "http://friend.example/", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PreferenceManager.setOAuthTokens(bob, token("http://friend.example/")); //$NON-NLS-1$
		page = page(admin, bob.getUid());
		assertEquals(1, page.getOauthTokens().length);
		// cname and furl pick the token to delete.
		request.parameters.put("cname", "Friend"); //$NON-NLS-1$ //$NON-NLS-2$
		request.parameters.put("furl", "http://friend.example/"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("", page.deleteToken()); //$NON-NLS-1$
		assertTrue(PreferenceManager.getOAuthTokens(bob).isEmpty());
		assertEquals(0, page.getOauthTokens().length);
	}

	@Test
	public void otherUserIsRefused() {
		UserPreferences page = page(SecurityManager.getManager().getUser("alice"), bob.getUid()); //$NON-NLS-1$
		try {
			// alice is no administrator and not bob, so checkRender throws.
			page.checkRender();
			fail("alice saw bob's preferences"); //$NON-NLS-1$
		} catch (RAMEntitlementException e) {
			// refused
		}
	}
}
