/*
 * Backs a JSF administration page that lists this repository's OAuth consumers and friend servers,
 * approves or deletes them, files a request to console administrators for a new friend server, and
 * connects a friend server to a community. Both lists are built lazily from OAuthProvider
 * iterators and cached in fields. Each approve or delete action sets its cached list to null, so
 * the next getter reads it again. To connect, doConnectFriendServer either saves the community
 * config at once or redirects to the friend server for authorization. On the return trip,
 * checkRender exchanges the token and calls doConnectFriendServer again.
 */
package pagecode.admin.repository;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.bundles.StoredMessage;
import com.ibm.ram.problems.JazzConfig;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.internal.jazz.JazzConnection;
import com.ibm.ram.repository.internal.jazz.OAuthHelper;
import com.ibm.ram.repository.internal.jazz.OAuthUtil;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.tasks.TODOManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

import net.oauth.OAuth;

import org.apache.log4j.Logger;

public class CrossServerCommunication extends
		CommunityAdministrationPageCodeBase {

	private static final Logger logger = Logger.getLogger(CrossServerCommunication.class);

	/**
	 * Overwritten from the request context on every getCurrentConsumerKey call, unlike
	 * currentFriendKey, which is read only once.
	 */
	private String currentConsumerKey;

	/**
	 * Null means "not built yet"; getConsumerList fills it and the consumer actions reset it.
	 */
	private List<ConsumerTableElement> consumerList;

	private String currentFriendKey;

	private List<FriendTableElement> friendList;

	/**
	 * Taken from the session in the constructor; getFriendServerMessages needs both this and the
	 * URL to be non-null.
	 */
	private String newFriendServerName = null;

	private String newFriendServerUrl = null;

	/**
	 * Built at most once per instance, and only when both session values were present.
	 */
	private List<FacesMessage> friendServerMessages;

	/**
	 * Removed from the session map as soon as it is read, so the friend-server message appears
	 * only on the first page instance that finds it.
	 */
	public static final String NEW_FRIEND_SERVER_NAME_SESSION_PARAM = "friendServerName";

	public static final String NEW_FRIEND_SERVER_URL_SESSION_PARAM = "friendServerUrl";
	
	/**
	 * One row of the consumer table; setPending is package-private, so only code in this package
	 * sets the flag.
	 */
	public static class ConsumerTableElement{
		private String name;

		private String description;

		private String consumerKey;

		private boolean pending;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getConsumerKey() {
			return consumerKey;
		}

		public void setConsumerKey(String consumerKey) {
			this.consumerKey = consumerKey;
		}

		public boolean isPending() {
			return pending;
		}

		void setPending(boolean pending) {
			this.pending = pending;
		}

	}
	
	/**
	 * One row of the friend-server table; key has no setter and is assigned directly while the
	 * list is built.
	 */
	public static class FriendTableElement{
		private String name;

		private String description;

		private String url;

		private String key;

		private boolean pending;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getKey() {
			return key;
		}

		public boolean isPending() {
			return pending;
		}

		void setPending(boolean pending) {
			this.pending = pending;
		}
	}
	
	/**
	 * Map.remove returns the stored value and deletes it in one step, so a second instance gets
	 * null for both fields and shows no message.
	 */
	public CrossServerCommunication() {
		newFriendServerName = (String) facesContext.getExternalContext()
				.getSessionMap().remove(NEW_FRIEND_SERVER_NAME_SESSION_PARAM);
		newFriendServerUrl = (String) facesContext.getExternalContext()
				.getSessionMap().remove(NEW_FRIEND_SERVER_URL_SESSION_PARAM);

	}

	/**
	 * The list is built once per instance, but it is sorted again on every call, including calls
	 * that return the cached list.
	 */
	public List<ConsumerTableElement> getConsumerList() {
		if (consumerList == null) {
			consumerList = new ArrayList<ConsumerTableElement>();
			ClosableIterator<IRepositoryAccess.OAuthConsumerInfo> consumers = null;
			try {
				consumers = OAuthProvider.getInstance().getConsumers(false);
				Iterator<IRepositoryAccess.OAuthConsumerInfo> iter = consumers.iterator();
				while (iter.hasNext()) {
					IRepositoryAccess.OAuthConsumerInfo consumerInfo = iter.next();
					ConsumerTableElement element = new ConsumerTableElement();
					element.setName(consumerInfo.getName());
					element.setDescription(consumerInfo.getDescription());
					element.setConsumerKey(consumerInfo.getConsumerKey());
					element.setPending(consumerInfo.pending);
					consumerList.add(element);
				}
			} finally {
				// Closes the provider iterator whether or not copying the rows succeeded.
				consumers.close();
			}
		}

		// PRIMARY strength ignores case and accent differences, so "Eclair" and "éclair" compare
		// equal; Collections.sort is stable, so such rows keep the provider's order.
		Collections.sort(consumerList, new Comparator<ConsumerTableElement>(){
			Collator c = Collator.getInstance(RepositorySessionHandler.getRepositorySessionHandler().getLocale());
			{
				c.setStrength(Collator.PRIMARY);
			}
			public int compare(ConsumerTableElement arg1,
					ConsumerTableElement arg2) {
				return c.compare(arg1.getName(), arg2.getName());
			}
		});
		return consumerList;

	}

	/**
	 * Discards its argument; the list only comes from the provider.
	 */
	public void setConsumerList(List<ConsumerTableElement> consumerList) {
	}

	public void setRowsPerPage() {
	}

	/**
	 * Only returns the navigation outcome; no consumer is changed here.
	 */
	public String doUpdateConsumer() {
		return "createOAuthConsumer";
	}

	/**
	 * The key comes from the "consumerKey" request value; a null outcome keeps JSF on the same
	 * view, which then re-reads the list.
	 */
	public String doDeleteConsumer() {
		String key = getCurrentConsumerKey();
		OAuthProvider.getInstance().deleteConsumer(key);
		consumerList = null;
		return null;
	}

	/**
	 * Records the signed-in user as approver and throws OAuthNotFoundException as declared,
	 * leaving the cached list as it was.
	 */
	public String doApproveConsumer() throws IRepositoryAccess.OAuthNotFoundException {
		String key = getCurrentConsumerKey();
		OAuthProvider.getInstance().approveConsumer(getRAMUser(), key);
		consumerList = null;
		return null;
	}

	/**
	 * Builds the list if it was not already built.
	 */
	public int getConsumerCount() {
		return getConsumerList().size();
	}

	public void setConsumerCount() {
		// ignored
	}

	private String getCurrentConsumerKey() {
		currentConsumerKey = getRAMContext("consumerKey");
		return currentConsumerKey;
	}

	/**
	 * Unlike the consumer list, this list is sorted only when it is built, using the same locale
	 * collator at PRIMARY strength.
	 */
	public List<FriendTableElement> getFriendServerList() {
		if (friendList == null){
			friendList = new ArrayList<FriendTableElement>();
			// Obtained before the try, so the finally block only runs once an iterator exists.
			ClosableIterator<IRepositoryAccess.OAuthFriendServerInfo> friends = OAuthProvider.getInstance().getFriends(false);
			try{
				Iterator<IRepositoryAccess.OAuthFriendServerInfo> iter = friends.iterator();
				while (iter.hasNext()){
					IRepositoryAccess.OAuthFriendServerInfo friendServer = iter.next();
					FriendTableElement friendTableElement = new FriendTableElement();
					friendTableElement.setName(friendServer.getName());
					friendTableElement.setDescription(friendServer.getDescription());
					friendTableElement.setUrl(friendServer.getFriendURL());
					friendTableElement.key = friendServer.getConsumerKey();
					friendTableElement.setPending(friendServer.pending);
					friendList.add(friendTableElement);
				}
			}
			finally{
				friends.close();
			}
			Collections.sort(friendList, new Comparator<FriendTableElement>(){
				Collator c = Collator.getInstance(RepositorySessionHandler.getRepositorySessionHandler().getLocale());
				{
					c.setStrength(Collator.PRIMARY);
				}
				public int compare(FriendTableElement arg1,
						FriendTableElement arg2) {
					return c.compare(arg1.getName(), arg2.getName());
				}
			});

		}
		return friendList;
	}

	/**
	 * Ignores its argument; its parameter type is the consumer row list.
	 */
	public void setFriendServerList(List<ConsumerTableElement> consumerList) {
	}

	public String doUpdateFriendServer() {
		return "createFriendServer";
	}

	/**
	 * Bound from the request form and passed as the argument of the to-do message text.
	 */
	private String requestComments;
	
	public String getRequestComments() {
		return requestComments;
	}

	public void setRequestComments(String requestComments) {
		this.requestComments = requestComments;
	}
	
	/**
	 * Creates a to-do for every console administrator, linking back to this page for the current
	 * community group.
	 */
	public String doRequestFriendServer(){
		try {
			TODOManager.getInstance().createToDo(
					getRAMUser(),
					5,
					"admin/repository/crossServerCommunication.faces?gid=" + getRAMGroup().getId(), 
					new StoredMessage(WebMessages.class).addMessage("FriendServer.TODO.message", new Object []{getRequestComments()}).getStoredMessage(),
					com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleAdminUsers(), null);
		} catch (IRepositoryAccess.EntryAlreadyExistsException e) {
			// the request already exists
		}
		return null;
	}
	
	public String doDeleteFriendServer(){
		// Friend servers are keyed by their consumer key, so they are removed through
		// deleteConsumer.
		OAuthProvider.getInstance().deleteConsumer(getCurrentFriendKey());
		friendList = null;
		return null;	
	}
	
	public String doApproveFriendServer() throws IRepositoryAccess.OAuthNotFoundException{
		OAuthProvider.getInstance().approveConsumer(getRAMUser(), getCurrentFriendKey());
		friendList = null;
		return null;
	}

	/**
	 * Keeps the friend server ("friendKey") as the Jazz connection of the community ("gid"): the work
	 * items of its discussions are made in the project area of the setting com.ibm.ram.rtc.parea,
	 * with the access the signed-in administrator holds at the friend server. An administrator who
	 * holds none is sent to authorize this server there first, and comes back to this page
	 * ({@link #checkRender()}).
	 */
	public String doConnectFriendServer() throws IRepositoryAccess.OAuthNotFoundException {
		// Checked before the configuration is read or any connection is made.
		getRAMUser().assertEntitled(getRAMGroup(), Entitlement.ADMIN_LITERAL);
		String projectArea = ConfigurationManager.getInstance().getProperty("com.ibm.ram.rtc.parea"); //$NON-NLS-1$
		// A missing or whitespace-only property stops here with an error message, and no config is
		// saved.
		if (UtilitiesCommon.isEmptyStringTrimmed(projectArea)) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(
					CoreMessages.getString("ConfigurationManager.notConfigured"), projectArea), null)); //$NON-NLS-1$
			return null;
		}
		IRepositoryAccess.OAuthFriendServerInfo friend = OAuthProvider.getInstance().getFriend(getCurrentFriendKey());
		JazzConnection connection = new JazzConnection(friend, getRAMUser());
		try {
			// Only an expired or absent token leads to the authorization redirect; otherwise
			// control falls through to saving the config.
			if (OAuthUtil.isTokenExpired(connection, getRAMUser())) {
				OAuthRequestToken token = OAuthHelper.getNewRequestTokenFromProvider(connection.getOAuthProvider(),
						connection.getOAuthConsumer());
				// The friend key is URL-encoded as UTF-8, so a key such as "a&b" travels as
				// "a%26b" and still arrives as one friendKey parameter.
				String back = getServerRequestPath() + "/admin/repository/crossServerCommunication.faces?gid=" //$NON-NLS-1$
						+ getRAMGroup().getId() + "&friendKey=" + URLEncoder.encode(getCurrentFriendKey(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
				facesContext.getExternalContext().redirect(
						OAuthHelper.buildAuthorizationRedirectURL(connection.getOAuthProvider(), back, token));
				// Marks the response as done, so JSF does not render this view after the redirect.
				facesContext.responseComplete();
				return null;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return null;
		}
		// The saved config holds the friend's name and URL, the administrator's uid, the group id,
		// the trimmed project area (" Proj " becomes "Proj") and an empty property map.
		JazzConfig.setCommunityConfig(new JazzConfig(new JazzConfig.Connection(friend.getName(), friend.getFriendURL()),
				getRAMUser().getUid(), getRAMGroup().getId(), new JazzConfig.ProjectArea(projectArea.trim()), null,
				new HashMap<String, JazzConfig.Property<String, String>>()));
		facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
				WebMessages.getString("oauth_community_connected"), friend.getName(), projectArea), null)); //$NON-NLS-1$
		return null;
	}

	/**
	 * Back from the friend server's authorization that {@link #doConnectFriendServer()} asked for (the
	 * authorized request token in the request), the token is exchanged for the administrator's access
	 * and the community is connected.
	 */
	public String checkRender() {
		// A non-null outcome from the base class is returned unchanged, and the token exchange is
		// skipped.
		String outcome = super.checkRender();
		String requestToken = getRAMContext(OAuth.OAUTH_TOKEN);
		// All four are needed: no token, group or friend key means this is an ordinary page load.
		if (outcome == null && requestToken != null && getRAMGroup() != null && getCurrentFriendKey() != null) {
			getRAMUser().assertEntitled(getRAMGroup(), Entitlement.ADMIN_LITERAL);
			try {
				JazzConnection connection = new JazzConnection(OAuthProvider.getInstance().getFriend(getCurrentFriendKey()), getRAMUser());
				// The request token secret is read from the request context next to the token
				// itself.
				OAuthUtil.setAccessToken(OAuthHelper.exchangeRequestTokenForAccessToken(connection.getOAuthProvider(),
						connection.getOAuthConsumer(), new OAuthRequestToken(requestToken, getRAMContext(OAuthHelper.REQUEST_TOKEN_SECRET))),
						getRAMUser(), connection);
				// Runs the connect steps again now that an access token is stored; its own
				// messages are added to the same page.
				doConnectFriendServer();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			}
		}
		return outcome;
	}

	public int getFriendServerCount() {
		return getFriendServerList().size();
	}

	/**
	 * Read from the request once and then cached for the rest of this instance.
	 */
	private String getCurrentFriendKey() {
		if (currentFriendKey == null){
			currentFriendKey = getRAMContext("friendKey");
		}
		return currentFriendKey;
	}
	
	/**
	 * Returns null when either session value was absent in the constructor.
	 */
	public List<FacesMessage> getFriendServerMessages(){
		if (friendServerMessages == null && newFriendServerName != null && newFriendServerUrl != null){
			friendServerMessages = new ArrayList<FacesMessage>();
			friendServerMessages.add(new FacesMessage(FacesMessage.SEVERITY_INFO, 
					MessageFormat.format(WebMessages.getString("message_friend_server_approve_key"), 
							newFriendServerName, newFriendServerUrl), null));
		}
		
		return friendServerMessages;
	}

}
