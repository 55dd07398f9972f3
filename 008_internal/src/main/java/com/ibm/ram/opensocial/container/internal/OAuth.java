package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.opensocial.base.OAuthConsumerService;
import com.ibm.ram.opensocial.base.SecureToken;
import com.ibm.ram.opensocial.base.SecureTokenService;
import com.ibm.ram.repository.internal.jazz.OAuthHelper;
import com.ibm.ram.repository.internal.xml.binding.XmlBindingHelper;
import com.ibm.ram.repository.internal.xml.binding.jfs.RootServices;
import com.ibm.ram.repository.oauth.FriendServers;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Implements OAuth authentication.  Uses the information registered with the OAuthFriendServerInfo for the 
 * request to find the OAuth consumer and provider URLs
 * @see IRepositoryAccess.OAuthFriendServerInfo
 * @see com.ibm.ram.repository.oauth.OAuthProvider
 *
 */
class OAuth extends AuthStrategy {
	/* OAuth consumer is derived from properties of the friend server info related to the OAuth URLs */
	OAuthConsumer consumer;
	/* needed to construct redirectTo url and consumer info, if required */
	HttpServletRequest req;
	/* Security token used as the key for the stored OAuth access */
	SecureToken token;
	/* If we were able to find oauth info and require authentication for this request, this will be
	 * set to the URL for the user to sign in to authorize the request */
	String authUrl;
	/* Error message to be passed back if authorization fails */
	String error;
	
	/* Whether we think we succeeded so far */
	boolean success = true;
	
	OAuth(HttpServletRequest request) {
		req = request;
		// The "st" parameter becomes the key under which accesses are looked up, stored and
		// removed for this instance, so authorize and checkAuthSuccessful must use the same token.
		token = SecureTokenService.instance().tokenForString(req.getParameter("st"));
	}
	
	public boolean authorize(HttpRequest request) {
		OAuthConsumerService service = OAuthConsumerService.instance();
		
		consumer = this.consumerForRequest(request);
		if (null == consumer) {
			/* no consumer info means the friend server isn't set up right for this operation */
			error = "No consumer info available for the requested service URL.";
			success = false;
			return false;
		}
		OAuthAccessor accessor = service.getAccess(token, consumer);
		try {
			// This will be true if they are authorized and we need to update the
			// token to an access token, or if we already have the access token
			if (null == accessor) {
				String received = req.getParameter("OAUTH_RECEIVED_CALLBACK");
				// The callback parameter comes only on the request that follows the user approving
				// access; only then is the request token exchanged, and the access is stored so
				// later calls find the accessor directly.
				if (null != received) {
					received = URLDecoder.decode(received, "UTF-8");
					accessor = new OAuthAccessor(consumer);
					received = received.substring(received.indexOf('?') + 1);
					Map<String, String[]> params = UriUtil.parseQueryParameters(received);
					// Both parameters must be present; a missing one makes get return null, and
					// indexing it throws into the catch below.
					String requestTokenKey = params.get("oauth_token")[0];
					String requestSecret = params.get("request_token_secret")[0];
					
					OAuthAccessToken accessToken = OAuthHelper.
							exchangeRequestTokenForAccessToken(jazzProvider(consumer),
									jazzConsumer(consumer), new OAuthRequestToken(requestTokenKey, requestSecret));
					accessor.accessToken = accessToken.token;
					accessor.tokenSecret = accessToken.secret;
					// This is stored under the same token that getAccess read, so the exchange
					// happens once per approval.
					service.storeAccess(token, accessor);
				}
			}
			// No stored access and no callback: a new approval URL is built, and recordFailedAuth
			// passes it to the gadget as oauthApprovalUrl.
			if (null == accessor) {
				authUrl = buildAuthUrl(consumer);
				success = false;
				return false;
			}
			OAuthHelper.addAuthorizationHeader(request, jazzConsumer(consumer), jazzAccessToken(accessor), null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// the failure is reported to the gadget: recordFailedAuth reports only when success is false
			success = false;
			error = e.toString();
			return false;
		} 
	}

	/**
	 * This asks the provider for a new request token on every call, so each approval URL carries
	 * its own token. Any provider failure is thrown to the caller.
	 */
	String buildAuthUrl(OAuthConsumer consumer) throws Exception {
		OAuthProviderProperties jazzProvider = jazzProvider(consumer);
		OAuthConsumerProperties jazzConsumer = jazzConsumer(consumer);
		OAuthRequestToken reqToken = OAuthHelper.getNewRequestTokenFromProvider(jazzProvider, jazzConsumer);
		String callBackURL = OAuthConsumerService.instance().callbackURL(req);
		return OAuthHelper.buildAuthorizationRedirectURL(jazzProvider, callBackURL, reqToken);
	}
	
	/**
	 * Any OAuth error in the response drops the stored access, so the next authorize starts
	 * approval again. If building the new URL fails, authUrl keeps its earlier value and only the
	 * error class name is reported.
	 */
	public boolean checkAuthSuccessful(HttpResponse response) {
		try {
			OAuthHelper.checkResponseForOAuthErrors(response);
			return true;
		} catch (OAuthRequestException e) {
			success = false;
			error = e.getClass().getName();
			OAuthConsumerService.instance().removeAccess(token, consumer);
			try {
				authUrl = buildAuthUrl(consumer);
			} catch (Exception e1) {
			}
		}
		return false;
	}

	/**
	 * Get the OAuthConsumer, which is contingent on finding the friend server info
	 * for the request URL
	 * @param request
	 * @return
	 */
	OAuthConsumer consumerForRequest(HttpRequest request) {
		String requestUrl = request.getRequestLine().getUri();
		// the friend servers are the web program's (OAuthProvider, part 001, which 008 cannot use): they
		// are looked up through the lookup it registers (FriendServers, part 002)
		FriendServers.FriendServer friendServer;
		/* Find the friend server this request is destined for based on its URL */
		try {
			friendServer = FriendServers.registered().getFriendByURL(requestUrl);
		} catch (FriendServers.NotFoundException e) {
			/* no info or bad info in the repository */
			OAuth.LOGGER.warn("Unable to find friend server for request  URL " + requestUrl);
			return null;
		}
		// The friend server's own URLs are used only when all three are non-empty; otherwise all
		// three are taken from the root services document.
		OAuthServiceProvider oauthServices = friendServer.consumer.serviceProvider;
		/* if we don't get the OAuth URLs from the repository, 
		 * try to derive them from the root services document */
		if (null == oauthServices || UtilitiesCommon.isEmptyString(oauthServices.requestTokenURL)
				|| UtilitiesCommon.isEmptyString(oauthServices.userAuthorizationURL)
				|| UtilitiesCommon.isEmptyString(oauthServices.accessTokenURL)) {
			try {

				// If any one of the OAuth URLs is missing, then use the RootServices
				// document to lookup correct data
				XmlBindingHelper helper = new XmlBindingHelper();

				RootServices rootServices = (RootServices) helper.createBinding(RootServices.class,
						friendServer.getJazzRootServicesURL());
				// With no document, oauthServices keeps the friend server's value, which may be
				// null or incomplete.
				if (rootServices == null) {
					OAuth.LOGGER.error("Unable to find root services document for friend server");
				} else {
					// Use the base URL of the RootServices document for any relative OAuth URL's
					String baseURL = "";
					// With no xml:base the prefix is an empty string, so a relative URL passes
					// through unchanged.
					if (rootServices.getXmlBase() != null) {
						baseURL = rootServices.getXmlBase();
					}

					String oauthRequestUrl = null;
					String oauthAuthUrl = null;
					String oauthAccessUrl = null;
					try {
						// The getOAuthRequestTokenUrl may be a relative URL if no xml:base attribute is found so just do the new URL() to make sure it fails if it is a relative URL
						new URL(rootServices.getOAuthRequestTokenUrl());
						oauthRequestUrl = rootServices.getOAuthRequestTokenUrl();
					} catch (MalformedURLException e) {
						oauthRequestUrl = baseURL + rootServices.getOAuthRequestTokenUrl();
					}
					try {
						// The getOAuthUserAuthorizationUrl may be a relative URL if no xml:base attribute is found so just do the new URL() to make sure it fails if it is a relative URL
						new URL(rootServices.getOAuthUserAuthorizationUrl());
						oauthAuthUrl = rootServices.getOAuthUserAuthorizationUrl();
					} catch (MalformedURLException e) {
						oauthAuthUrl = baseURL + rootServices.getOAuthUserAuthorizationUrl();
					}
					try {
						// The getOAuthAccessTokenUrl may be a relative URL if no xml:base attribute is found so just do the new URL() to make sure it fails if it is a relative URL
						new URL(rootServices.getOAuthAccessTokenUrl());
						oauthAccessUrl = rootServices.getOAuthAccessTokenUrl();
					} catch (MalformedURLException e) {
						oauthAccessUrl = baseURL + rootServices.getOAuthAccessTokenUrl();
					}

					// Make sure that all OAuth URL's are set before replacing the unusable oauthServices with these new ones
					if (!UtilitiesCommon.isEmptyString(oauthRequestUrl) && !UtilitiesCommon.isEmptyString(oauthAuthUrl)
							&& !UtilitiesCommon.isEmptyString(oauthAccessUrl)) {

						oauthServices = new OAuthServiceProvider(oauthRequestUrl, oauthAuthUrl, oauthAccessUrl);
					}
				}
			} catch (OAuthRequestException e) {
				OAuth.LOGGER.error("OAuthRequestException exception while determining friend server OAuth URLs", e);
				// Null the oauthServices so no consumer is returned
				oauthServices = null;

			} catch (IllegalArgumentException e) {
				OAuth.LOGGER.error("Illegal argument exception while determining friend server OAuth URLs", e);
				// Null the oauthServices so no consumer is returned
				oauthServices = null;
			}
		}
		if (null == oauthServices)
			return null;
		// The callback URL comes from the current servlet request, so the consumer is built per
		// request.
		return new OAuthConsumer(OAuthConsumerService.instance().callbackURL(req), friendServer.getConsumerKey(), friendServer.getConsumerSecret(), oauthServices);
	}

	public String getAuthUrl() {
		return authUrl;
	}

	/**
	 * This returns true only after a failure, and adds whichever of the approval URL and the error
	 * text are set.
	 */
	public boolean recordFailedAuth(Map<String, Object> json) {
		if (success)
			return false;
		if (null != authUrl)
			json.put("oauthApprovalUrl", authUrl);
		if (null != error)
			json.put("oauthErrorText", error);
		return true;
	}
	
	static OAuthAccessToken jazzAccessToken(OAuthAccessor accessor) {
		return new OAuthAccessToken(accessor.accessToken, accessor.tokenSecret);
	}

	static OAuthConsumerProperties jazzConsumer(OAuthConsumer consumer) {
		return new OAuthConsumerProperties(consumer.consumerKey, consumer.consumerSecret);
	}
	
	/**
	 * It requires a non-null serviceProvider; consumerForRequest never returns a consumer without
	 * one.
	 */
	static OAuthProviderProperties jazzProvider(OAuthConsumer consumer) {
		return new OAuthProviderProperties(consumer.serviceProvider.requestTokenURL,
				consumer.serviceProvider.userAuthorizationURL,
				consumer.serviceProvider.accessTokenURL);
	}
}
