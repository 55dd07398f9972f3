/*
 * Backs a JSF form that creates or edits one OAuth friend-server entry held by the OAuthProvider
 * singleton. The constructor reads "friendKey" from the RAM context: when it is present, the
 * stored entry is loaded into the bean's fields and the bean runs in edit mode; otherwise it
 * starts in create mode with the Jazz type selected. The form then fills the fields through the
 * setters, and doUpdate validates them. For a Jazz server, doUpdate reads the server's root
 * services document to derive the OAuth URLs and the Jazz kind, and on create it fetches a
 * consumer key. It then stores a new entry or patches the existing one and returns the
 * "friendServers" outcome, or null to stay on the page.
 */
package pagecode.admin.repository;

import static com.ibm.ram.common.util.UtilitiesCommon.isEmptyString;
import static com.ibm.ram.common.util.UtilitiesCommon.objectsEqual;

import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess.CollisionDetectedException;
import com.ibm.ram.repository.core.IRepositoryAccess.EntryAlreadyExistsException;
import com.ibm.ram.repository.core.IRepositoryAccess.OAuthFriendServerInfo;
import com.ibm.ram.repository.core.IRepositoryAccess.OAuthFriendServerInfo.FriendServerType;
import com.ibm.ram.repository.core.IRepositoryAccess.OAuthFriendServerInfo.JazzServerType;
import com.ibm.ram.repository.core.IRepositoryAccess.OAuthNotFoundException;
import com.ibm.ram.repository.internal.jazz.OAuthHelper;
import com.ibm.ram.repository.internal.xml.binding.XmlBindingHelper;
import com.ibm.ram.repository.internal.xml.binding.jfs.RootServices;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.ssl.HttpclientSecureProtocolSocketFactory;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.oauth.provider.RequestConsumerKeyServlet.ConsumerKeyRequest;
import com.ibm.ram.repository.web.oauth.provider.RequestConsumerKeyServlet.ConsumerKeyResponse;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import net.oauth.OAuthServiceProvider;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

public class ModifyFriendServer extends RepositoryAdministrationPageCodeBase {

	private static final Logger logger = Logger.getLogger(ModifyFriendServer.class);

	/**
	 * This is the amount of time that we'll wait for the http response from the jazz server
	 * during the consumer key request.  
	 */
	public static final int REQUEST_CONSUMER_KEY_TIMEOUT = 30*1000; 

	/**
	 * Form-bound state; every field below is filled either by the constructor from a stored entry
	 * or by JSF through its setter before doUpdate runs.
	 */
	private String name;
	private String description;
	private String url;
	/**
	 * Entered by the user, but doUpdate overwrites it with the about URL read from the root
	 * services document, and derives url from it.
	 */
	private String rootServicesUrl; 
	/**
	 * Editable key shown on the form; in create mode it may be replaced by the key returned from
	 * the consumer-key request.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String oauthRequestUrl;
	private String oauthAuthUrl;
	private String oauthAccessUrl;
	private List<SelectItem> serverTypes;
	/**
	 * Holds an ordinal of FriendServerType, so it must stay within the range of values() or
	 * getRealSelectedServerType throws.
	 */
	private int selectedServerType = FriendServerType.jazzServer.ordinal();

	private boolean trusted = false;
	private String authUrl;
	private String username;
	private String password;
	
	/**
	 * Copied from the stored entry on load and written back onto the freshly loaded entry before
	 * updateConsumer, so the value carried through the form reaches the store.
	 */
	private int cc;

	private boolean create;

	/**
	 * Key of the entry being edited; edit mode loads the entry with it and signs the test
	 * request-token call with it, independently of later edits to consumerKey.
	 */
	private String friendKey;

	/**
	 * getFriend declares OAuthNotFoundException, so a stale or unknown key in the context makes
	 * the constructor throw instead of opening an empty form.
	 */
	public ModifyFriendServer() throws OAuthNotFoundException {
		String currentFriendKey = getRAMContext("friendKey");
		if (!isEmptyString(currentFriendKey)) {
			create = false;
			OAuthFriendServerInfo friendServer = OAuthProvider.getInstance().getFriend(currentFriendKey);
			name = friendServer.getName();
			description = friendServer.getDescription();
			consumerKey = friendServer.getConsumerKey();
			friendKey = friendServer.getConsumerKey();
			consumerSecret = friendServer.getConsumerSecret();
			url = friendServer.getFriendURL();
			rootServicesUrl = friendServer.getJazzRootServicesURL();
			OAuthServiceProvider urls = friendServer.consumer.serviceProvider;
			// An entry may have no service provider, in which case the three OAuth URL fields stay
			// null.
			if (urls != null) {
				oauthRequestUrl = urls.requestTokenURL;
				oauthAuthUrl = urls.userAuthorizationURL;
				oauthAccessUrl = urls.accessTokenURL;
			}
			selectedServerType = friendServer.getServerType().ordinal();

			trusted = friendServer.isJazzTrusted();
			authUrl = friendServer.getJazzTrustedAuthorizationURL();
			username = friendServer.getJazzTrustedUser();
			password = friendServer.getJazzTrustedPassword();
			
			cc = friendServer.cc;
		} else {
			create = true;
			selectedServerType = FriendServerType.jazzServer.ordinal();
		}

	}

	public boolean isCreate() {
		return create;
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

	public int getCc() {
		return cc;
	}

	public void setCc(int cc) {
		this.cc = cc;
	}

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
	
	public String getFriendKey() {
		return friendKey;
	}

	public void setFriendKey(String friendKey) {
		this.friendKey = friendKey;
	}
	
	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// make sure the ending of the server always ends with a trailing '/' character
		if (isEmptyString(url) || url.charAt(url.length() - 1) == '/') {
			this.url = url;
		} else {
			this.url = url + '/';
		}
	}

	public String getRootServicesUrl() {
		return rootServicesUrl;
	}

	public void setRootServicesUrl(String rootServicesUrl) {
		this.rootServicesUrl = rootServicesUrl;
	}

	public String getOauthRequestUrl() {
		return oauthRequestUrl;
	}

	public void setOauthRequestUrl(String oauthRequestUrl) {
		this.oauthRequestUrl = oauthRequestUrl;
	}

	public String getOauthAuthUrl() {
		return oauthAuthUrl;
	}

	public void setOauthAuthUrl(String oauthAuthUrl) {
		this.oauthAuthUrl = oauthAuthUrl;
	}

	public String getOauthAccessUrl() {
		return oauthAccessUrl;
	}

	public void setOauthAccessUrl(String oauthAccessUrl) {
		this.oauthAccessUrl = oauthAccessUrl;
	}

	/**
	 * Built lazily on first call and then reused; each option's value is the type's ordinal
	 * wrapped as an Integer, which matches the int held in selectedServerType.
	 */
	public List<SelectItem> getServerTypes() {
		if (serverTypes == null) {
			serverTypes = new ArrayList<SelectItem>();

			serverTypes.add(new SelectItem(Integer.valueOf(FriendServerType.jazzServer.ordinal()), WebMessages
					.getString("option_jazz_server")));
			serverTypes.add(new SelectItem(Integer.valueOf(FriendServerType.defaultOAuthServer.ordinal()), WebMessages
					.getString("option_non_jazz_server")));
		}
		return serverTypes;
	}

	public void setServerTypes(List<SelectItem> serverTypes) {
		this.serverTypes = serverTypes;
	}

	public int getSelectedServerType() {
		return selectedServerType;
	}

	/**
	 * Maps the stored ordinal back to the enum constant.
	 */
	protected FriendServerType getRealSelectedServerType() {
		return FriendServerType.values()[selectedServerType];
	}

	public void setSelectedServerType(int selectedServerType) {
		this.selectedServerType = selectedServerType;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Validation errors are gathered rather than returned at once, so one submit reports every
	 * missing field. Network or parse failures, however, return null immediately without saving
	 * anything.
	 */
	public String doUpdate() {
		boolean valid = true;

		if (isEmpty(name)) {
			error(WebMessages.getString("common_required_field"), "createForm:nameInput");
			valid = false;
		}

		if (isEmpty(consumerSecret)) {
			error(WebMessages.getString("common_required_field"), "createForm:consumerSecretInput");
			valid = false;
		}

		// Stays null for non-Jazz servers or when no supported provider URL is found; it is later
		// compared against and written to the entry's Jazz server type.
		JazzServerType eJazzServerType = null;
		if (getRealSelectedServerType() == FriendServerType.jazzServer) {
			if (!isEmpty(rootServicesUrl)) {
				try {
					XmlBindingHelper helper = new XmlBindingHelper();
					// Fetches the document at rootServicesUrl and binds it. A null result aborts
					// at once, while OAuthRequestException or IllegalArgumentException mark the
					// form invalid below.
					RootServices rootServices = (RootServices) helper.createBinding(RootServices.class, rootServicesUrl);

					if (rootServices == null) {
						error(WebMessages.getString("error_message_friend_server_root_services_invalid"),
								"createForm:friendServerRootServicesUrlInput");
						return null;
					} else {
						rootServicesUrl = rootServices.getAboutUrl();
						// Edit mode only: proves that the stored key and the entered secret work
						// by asking the provider for a request token. Any failure is logged, and
						// the page stays without saving.
						if (valid && !create) {
							// These URLs come straight from the document, without the xml base
							// prefix applied further down.
							OAuthProviderProperties provider = new OAuthProviderProperties(rootServices
									.getOAuthRequestTokenUrl(), rootServices.getOAuthUserAuthorizationUrl(),
									rootServices.getOAuthAccessTokenUrl());
							OAuthConsumerProperties consumer = new OAuthConsumerProperties(friendKey, consumerSecret);

							OAuthRequestToken newToken = null;
							try {
								newToken = OAuthHelper.getNewRequestTokenFromProvider(provider, consumer);
							} catch (IOException e) {
								logger.error(WebMessages.getString("admin_repository_config_jazz_failure"), e);
							} catch (URISyntaxException e) {
								logger.error(WebMessages.getString("admin_repository_config_jazz_failure"), e);
							} catch (JfsHttpException e) {
								logger.error(WebMessages.getString("admin_repository_config_jazz_failure"), e);
							}
							if (newToken == null) {
								error(WebMessages.getString("admin_repository_config_jazz_failure"), null);
								return null;
							}
						}
						// Create mode only: the key is obtained from the remote server rather than
						// typed in, when the document offers a consumer-key URL.
						if( valid && create )
						{
							String consumerKeyUrl = rootServices.getOAuthConsumerKeyUrl();
							//
							// Fetch the consumer key.  If this is not successful, then fail creation of the consumer.
							//
							if( consumerKeyUrl != null && consumerKeyUrl.length() > 0 )
							{         
								ConsumerKeyRequest consumerKeyRequest = new ConsumerKeyRequest();

								consumerKeyRequest.setName(name);
								consumerKeyRequest.setSecretType("string");
								consumerKeyRequest.setSecret(consumerSecret);
								consumerKeyRequest.setTrusted(trusted);

								PostMethod consumerKeyPost = null; 
								try
								{
									// The request is serialized with Gson and posted as a
									// text/plain UTF-8 body.
									String data = JsonUtil.getGson().toJson(consumerKeyRequest);	
									HttpClient httpclient = new HttpClient();
									// The socket read timeout is REQUEST_CONSUMER_KEY_TIMEOUT,
									// which is 30 seconds.
									httpclient.getHttpConnectionManager().getParams().setSoTimeout(REQUEST_CONSUMER_KEY_TIMEOUT);

									// Register HTTPS protocol with specialized socket factory.
									Protocol.registerProtocol(new String( HttpsURL.DEFAULT_SCHEME ), 
											new Protocol(new String( HttpsURL.DEFAULT_SCHEME ), new HttpclientSecureProtocolSocketFactory(), 443));	

									consumerKeyPost = new PostMethod(consumerKeyUrl);

									RequestEntity requestEntity = new StringRequestEntity(data, "text/plain", "UTF-8");
									consumerKeyPost.setRequestEntity(requestEntity);

									httpclient.executeMethod(consumerKeyPost);
									String responseJson = consumerKeyPost.getResponseBodyAsString();

									ConsumerKeyResponse consumerKeyResponse = JsonUtil.getGson().fromJson(responseJson, ConsumerKeyResponse.class);

									// Overwrites whatever key the user typed. A missing key in the
									// response leaves consumerKey empty, which the required check
									// further down reports.
									consumerKey = consumerKeyResponse.getKey();
								}
								catch( Throwable t )
								{
									// Any failure, including an unreachable host, a timeout or
									// unparsable JSON, aborts the save. The finally block still
									// frees the connection.
									logger.error("Error fetching consumer key", t);
									error( WebMessages.getString("admin_repository_config_jazz_failure_root_services"), null );
									return null;
								}

								finally
								{
									if( consumerKeyPost != null )
									{
										consumerKeyPost.releaseConnection();
									}
								}
							}				 
						}

						// An absent xml:base gives an empty prefix, so relative URLs are then left
						// as they are.
						String baseURL = rootServices.getXmlBase() != null ? rootServices.getXmlBase() : "";
						
						// new URL rejects a string without a protocol. For example,
						// "/oauth-request-token" throws MalformedURLException and becomes the xml
						// base concatenated with it, with no slash handling.
						try {
							// Is the url complete?
							new URL(rootServices.getOAuthRequestTokenUrl());
							oauthRequestUrl = rootServices.getOAuthRequestTokenUrl();
						} catch (MalformedURLException e) {
							// It isn't complete.  Need to add the base URL
							oauthRequestUrl = baseURL + rootServices.getOAuthRequestTokenUrl();
						}						
						try {
							// Is the url complete?
							new URL(rootServices.getOAuthUserAuthorizationUrl());
							oauthAuthUrl = rootServices.getOAuthUserAuthorizationUrl();
						} catch (MalformedURLException e) {
							// It isn't complete.  Need to add the base URL
							oauthAuthUrl = baseURL + rootServices.getOAuthUserAuthorizationUrl();
						}
						try {
							// Is the url complete?
							new URL(rootServices.getOAuthAccessTokenUrl());
							oauthAccessUrl = rootServices.getOAuthAccessTokenUrl();
						} catch (MalformedURLException e) {
							// It isn't complete.  Need to add the base URL
							oauthAccessUrl = baseURL + rootServices.getOAuthAccessTokenUrl();
						}
						url = rootServicesUrl.substring(0, rootServicesUrl.indexOf("/rootservices") + 1);

						// The first non-null provider URL, in the order cm, qm, rm, am, asset,
						// decides the kind. With none of them present the server is rejected, and
						// the derived url appears in the message.
						if (rootServices.getCmServiceProvidersUrl() != null) {
							eJazzServerType = JazzServerType.cm;
						} else if (rootServices.getQmServiceProvidersUrl() != null) {
							eJazzServerType = JazzServerType.qm;
						} else if (rootServices.getRmServiceProvidersUrl() != null) {
							eJazzServerType = JazzServerType.rm;
						} else if (rootServices.getAmServiceProvidersUrl() != null) {
							eJazzServerType = JazzServerType.am;
						} else if (rootServices.getAssetServiceProvidersUrl() != null) {
							eJazzServerType = JazzServerType.asset;
						}
						else
						{
							valid = false;
							error(MessageFormat.format(CoreMessages.getString("JazzConnection.ServerNotSupported"), url), "createForm:friendServerRootServicesUrlInput");
						}
					}
				} catch (OAuthRequestException e) {
					valid = false;
					error(WebMessages.getString("error_message_friend_server_root_services_invalid"),
							"createForm:friendServerRootServicesUrlInput");
				} catch (IllegalArgumentException e) {
					valid = false;
					error(WebMessages.getString("error_message_friend_server_root_services_invalid"),
							"createForm:friendServerRootServicesUrlInput");
				}
			} else {
				error(WebMessages.getString("common_required_field"), "createForm:friendServerRootServicesUrlInput");
				valid = false;
			}
			
			// The flag, authorization URL, user and password are required together only when the
			// trusted checkbox is set.
			if (isTrusted()) {
				if (isEmpty(authUrl)) {
					error(WebMessages.getString("common_required_field"), "createForm:friendServerAuthUrlInput");
					valid = false;
				}
				if (isEmpty(username)) {
					error(WebMessages.getString("common_required_field"), "createForm:friendServerUsernameInput");
					valid = false;
				}
				if (isEmpty(password)) {
					error(WebMessages.getString("common_required_field"), "createForm:friendServerPasswordInput");
					valid = false;
				}
			}
			
		} else {
			// Non-Jazz servers have no discovery document, so the server URL and all three OAuth
			// URLs must be entered by hand.
			if (isEmpty(url)) {
				error(WebMessages.getString("common_required_field"), "createForm:urlInput");
				valid = false;
			}

			if (isEmpty(oauthRequestUrl)) {
				error(WebMessages.getString("common_required_field"), "createForm:oauthRequestUrlInput");
				valid = false;
			}
			if (isEmpty(oauthAuthUrl)) {
				error(WebMessages.getString("common_required_field"), "createForm:oauthAuthUrlInput");
				valid = false;
			}
			if (isEmpty(oauthAccessUrl)) {
				error(WebMessages.getString("common_required_field"), "createForm:oauthAccessUrlInput");
				valid = false;
			}
		}

		// Only create mode needs a key, because edit mode works from friendKey.
		if (create && isEmpty(consumerKey)) {
			error(WebMessages.getString("common_required_field"), "createForm:consumerKeyInput");
			valid = false;
		}
		if (valid) {
			try {
				OAuthFriendServerInfo friend;
				boolean changed = false;
				if (create) {
					// Builds a new entry from the form values; the server type is set afterwards,
					// because generateFriendInfo does not take it.
					friend = OAuthProvider.getInstance().generateFriendInfo(consumerKey, name, description,
							consumerSecret, false, url, new OAuthServiceProvider(oauthRequestUrl, oauthAuthUrl, oauthAccessUrl));
					friend.setServerType(getRealSelectedServerType());
				} else {
					// Load current data
					friend = OAuthProvider.getInstance().getFriend(friendKey);
					friend.cc = cc;

					// apply any updates
					if (!objectsEqual(getName(), friend.getName())) {
						changed = true;
						friend.setName(getName());
					}
					if (!objectsEqual(getDescription(), friend.getDescription())) {
						changed = true;
						friend.setDescription(getDescription());
					}
					if (!objectsEqual(getUrl(), friend.getFriendURL())) {
						changed = true;
						friend.setFriendURL(getUrl());
					}
					if (!objectsEqual(getRealSelectedServerType(), friend.getServerType())) {
						changed = true;
						friend.setServerType(getRealSelectedServerType());
						// Leaving the Jazz type clears every Jazz-specific value, so none carries
						// over to the non-Jazz entry.
						if (getRealSelectedServerType() != FriendServerType.jazzServer) {
							// Clear everything if it went away from jazz
							friend.setJazzRootServicesURL(null);
							friend.setJazzTrusted(false);
							friend.setJazzTrustedAuthoriztionURL(null);
							friend.setJazzTrustedPassword(null);
							friend.setJazzTrustedUser(null);
						}
					}

					OAuthServiceProvider serviceProvider = friend.consumer.serviceProvider;
					boolean providerChanged = false;
					providerChanged = !objectsEqual(serviceProvider.accessTokenURL, getOauthAccessUrl());
					providerChanged |= !objectsEqual(serviceProvider.requestTokenURL, getOauthRequestUrl());
					providerChanged |= !objectsEqual(serviceProvider.userAuthorizationURL, getOauthAuthUrl());
					// A change in any of the three OAuth URLs replaces friend with a new instance
					// built from the new provider and the old entry; every later step reads and
					// writes that replacement.
					if (providerChanged) {
						changed = true;
						// Use the methods that populate all for the update
						friend = new OAuthFriendServerInfo(new OAuthServiceProvider(getOauthRequestUrl(), getOauthAuthUrl(),
								getOauthAccessUrl()), friend);
					}

					// A new secret likewise produces a replacement instance, built after any
					// provider replacement so that it wraps the newest copy.
					if (!objectsEqual(friend.getConsumerSecret(), getConsumerSecret()) ) {
						// Use the methods that populate all for the update
						friend = new OAuthFriendServerInfo(consumerSecret, friend);					
						changed = true;
					}
				}

				// Runs for both create and edit, because the created entry was given the selected
				// type above. It writes the discovered root services URL and Jazz kind.
				if (friend.getServerType() == FriendServerType.jazzServer) {
					if (!objectsEqual(friend.getJazzRootServicesURL(), getRootServicesUrl())) {
						changed = true;
						friend.setJazzRootServicesURL(getRootServicesUrl());
					}
					if (!objectsEqual(friend.getJazzServerType(), eJazzServerType)) {
						changed = true;
						friend.setJazzServerType(eJazzServerType);
					}
					// Turning trust off clears the stored credentials, and the block below then
					// skips them because the entry is no longer trusted.
					if (friend.isJazzTrusted() != isTrusted()) {
						changed = true;
						friend.setJazzTrusted(isTrusted());
						if (!isTrusted()) {
							friend.setJazzTrustedAuthoriztionURL(null);
							friend.setJazzTrustedPassword(null);
							friend.setJazzTrustedUser(null);
						}
					}
					if( friend.isJazzTrusted() )
					{
						if (!objectsEqual(friend.getJazzTrustedAuthorizationURL(), getAuthUrl())) {
							changed = true;
							friend.setJazzTrustedAuthoriztionURL(getAuthUrl());
						}
						if (!objectsEqual(friend.getJazzTrustedUser(), getUsername())) {
							changed = true;
							friend.setJazzTrustedUser(getUsername());
						}
						if (!objectsEqual(friend.getJazzTrustedPassword(), getPassword())) {
							changed = true;
							friend.setJazzTrustedPassword(getPassword());
						}
					}
					
					// Only a newly created Jazz entry puts its name and URL in the session map,
					// under "friendServerName" and "friendServerUrl".
					if (create) {
						facesContext.getExternalContext().getSessionMap().put("friendServerName",name);
						facesContext.getExternalContext().getSessionMap().put("friendServerUrl", url);
					}
				}

				// Create always stores the entry with the current user. Edit calls updateConsumer
				// only when some comparison found a difference, and first refreshes consumerKey
				// from the entry, which may be a replacement instance.
				if( create )
				{
					OAuthProvider.getInstance().storeConsumer(getRAMUser(), friend);
				}
				else if (changed ) {
					setConsumerKey(friend.getConsumerKey());
					OAuthProvider.getInstance().updateConsumer(friend);					
				}
			} catch (EntryAlreadyExistsException e) {
				error(e.getLocalizedMessage(), "validateConnection");
				return null;
			} catch (CollisionDetectedException e) {
				logger.error("Error updating or creating OAuth friend.  "
						+ "Friend " + url + ", " + name + ", " + description , e);
				error(e.getLocalizedMessage(), "validateConnection");
				return null;
			} catch (OAuthNotFoundException e) {
				logger.error("Error updating or creating OAuth friend.  "
						+ "Friend " + url + ", " + name + ", " + description , e);
				error(e.getLocalizedMessage(), "validateConnection");
			}

			// Navigation outcome back to the friend server list.
			return "friendServers";
		} else {
			return null;
		}
	}

	/**
	 * Returns to the list without validating or saving anything.
	 */
	public String doCancel() {
		return "friendServers";
	}

	private boolean isEmpty(String string) {
		return isEmptyString(string);
	}

	/**
	 * A null componentId makes JSF record the message as a global message, not one tied to a form
	 * field.
	 */
	private void error(String message, String componentId) {
		FacesMessage facesMessage = new FacesMessage();
		facesMessage.setSummary(message);
		facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);

		facesContext.addMessage(componentId, facesMessage);
	}
}
