package com.ibm.ram.repository.internal.jazz;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * OAuth 1.0 consumer steps against a Jazz friend server: getting a request token, sending the user
 * to authorize it, exchanging it for an access token and signing requests with the access token.
 */
public class OAuthHelper {

	/** parameter added to the callback URL so that the callback can hand the request token's secret back */
	public static final String REQUEST_TOKEN_SECRET = "request_token_secret"; //$NON-NLS-1$

	/**
	 * One client is shared by all token requests. createSystem takes its proxy and TLS settings
	 * from the system properties.
	 */
	private static final HttpClient CLIENT = HttpClients.createSystem();

	/**
	 * Asks the provider for a new, unauthorized request token.
	 * 
	 * @throws JfsHttpException if the provider answers with an error status
	 */
	public static OAuthRequestToken getNewRequestTokenFromProvider(OAuthProviderProperties provider,
			OAuthConsumerProperties consumer) throws IOException, URISyntaxException, JfsHttpException {
		// There is no token yet, so this request is signed with the consumer key and secret only.
		OAuthAccessor accessor = new OAuthAccessor(newConsumer(provider, consumer));
		Map<String, String> answer = tokenRequest(provider.getRequestTokenURL(), accessor);
		return new OAuthRequestToken(answer.get(OAuth.OAUTH_TOKEN), answer.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	/**
	 * @return the provider's page where the user authorizes the request token; the provider then sends
	 *         the user to the callback URL, to which the request token's secret is added as the
	 *         request_token_secret parameter.
	 */
	public static String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String callbackURL,
			OAuthRequestToken requestToken) throws IOException {
		// The secret travels in the callback URL, so nothing has to be kept between the redirect
		// and the callback. getAuthorizedRequestTokenFromRequest reads it back.
		String callback = OAuth.addParameters(callbackURL, REQUEST_TOKEN_SECRET, requestToken.getSecret());
		// addParameters encodes the whole callback as one value, so its request_token_secret is
		// not read as a parameter of the authorization URL.
		return OAuth.addParameters(provider.getUserAuthorizationURL(), OAuth.OAUTH_TOKEN, requestToken.getKey(),
				OAuth.OAUTH_CALLBACK, callback);
	}

	/**
	 * @return true if the request is the provider's callback for an authorized request token: its URL
	 *         has the request token (oauth_token) and, as {@link #buildAuthorizationRedirectURL} added it,
	 *         the request token's secret
	 */
	public static boolean hasAuthorizedRequestToken(HttpRequest request) {
		Map<String, String> parameters = queryParameters(request);
		return parameters.get(OAuth.OAUTH_TOKEN) != null && parameters.get(REQUEST_TOKEN_SECRET) != null;
	}

	/**
	 * @return the authorized request token of the provider's callback (see
	 *         {@link #hasAuthorizedRequestToken(HttpRequest)})
	 */
	public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(HttpRequest request) {
		Map<String, String> parameters = queryParameters(request);
		return new OAuthRequestToken(parameters.get(OAuth.OAUTH_TOKEN), parameters.get(REQUEST_TOKEN_SECRET));
	}

	static Map<String, String> queryParameters(HttpRequest request) {
		String uri = request.getRequestLine().getUri();
		int question = uri.indexOf('?');
		// Only the query string is read; a URI without '?' gives an empty map.
		return OAuth.newMap(OAuth.decodeForm(question < 0 ? "" : uri.substring(question + 1))); //$NON-NLS-1$
	}

	/**
	 * Exchanges an authorized request token for an access token.
	 * 
	 * @throws JfsHttpException if the provider answers with an error status
	 */
	public static OAuthAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider,
			OAuthConsumerProperties consumer, OAuthRequestToken requestToken) throws IOException,
			URISyntaxException, JfsHttpException {
		OAuthAccessor accessor = new OAuthAccessor(newConsumer(provider, consumer));
		// the request token is the token of this signature
		accessor.accessToken = requestToken.getKey();
		accessor.tokenSecret = requestToken.getSecret();
		// The request token's secret is the token secret of this signature; the provider checks it
		// before it issues the access token.
		Map<String, String> answer = tokenRequest(provider.getAccessTokenURL(), accessor);
		return new OAuthAccessToken(answer.get(OAuth.OAUTH_TOKEN), answer.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	/**
	 * Signs the request with the consumer and the access token and puts the signature in its
	 * Authorization header. A form body is part of the signature.
	 * 
	 * @param timestamp the oauth_timestamp to use, or null for now
	 */
	public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
			OAuthAccessToken token, String timestamp) throws IOException, URISyntaxException {
		// The provider is null because signing needs only the consumer key and secret, not the
		// provider URLs.
		OAuthAccessor accessor = new OAuthAccessor(newConsumer(null, consumer));
		accessor.accessToken = token.token;
		accessor.tokenSecret = token.secret;
		List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>();
		// This is for example the value from getAcceptableTimestamp after a refusal. With null,
		// the library uses the current time.
		if (timestamp != null) {
			parameters.add(new OAuth.Parameter(OAuth.OAUTH_TIMESTAMP, timestamp));
		}
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			// Only a repeatable entity is read, because reading it consumes the body that must
			// still be sent. Form parameters belong in the OAuth 1.0 signature base string.
			if (entity != null && entity.isRepeatable() && entity.getContentType() != null
					&& OAuth.isFormEncoded(entity.getContentType().getValue())) {
				parameters.addAll(OAuth.decodeForm(EntityUtils.toString(entity)));
			}
		}
		// The signature needs the absolute URL; a plain HttpRequest has only the URI of its
		// request line.
		String url = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI().toString()
				: request.getRequestLine().getUri();
		request.setHeader("Authorization", sign(accessor, request.getRequestLine().getMethod(), url, parameters)); //$NON-NLS-1$
	}

	/**
	 * @throws OAuthRequestException if the server refused the request's OAuth credentials: a 401
	 *         answer with an OAuth challenge, or any answer naming an oauth_problem.
	 */
	public static void checkResponseForOAuthErrors(HttpResponse response) throws OAuthRequestException {
		// Only an OAuth challenge is examined; a response without one, or with another scheme,
		// passes.
		Header challenge = response.getFirstHeader("WWW-Authenticate"); //$NON-NLS-1$
		if (challenge == null || !challenge.getValue().startsWith(OAuthMessage.AUTH_SCHEME)) {
			return;
		}
		String problem = null;
		for (OAuth.Parameter parameter : OAuthMessage.decodeAuthorization(challenge.getValue())) {
			if ("oauth_problem".equals(parameter.getKey())) { //$NON-NLS-1$
				problem = parameter.getValue();
			}
		}
		// A timestamp refusal is checked first and thrown as its own type, so the caller can read
		// the acceptable range and sign again.
		if (TIMESTAMP_REFUSED.equals(problem)) {
			throw new OAuthTimestampRefusedException(problem);
		}
		if (problem != null) {
			throw new OAuthRequestException(problem);
		}
		// An OAuth challenge with no oauth_problem fails only on 401; with any other status it
		// passes.
		if (response.getStatusLine().getStatusCode() == 401) {
			throw new OAuthRequestException(response.getStatusLine().toString());
		}
	}

	/** the oauth_problem of a request refused for its timestamp */
	private static final String TIMESTAMP_REFUSED = "timestamp_refused"; //$NON-NLS-1$

	/**
	 * @return the latest timestamp the server accepts, as its refusal names the range
	 *         (oauth_acceptable_timestamps "from-to"), or null if it names none
	 */
	public static String getAcceptableTimestamp(HttpResponse response) {
		Header challenge = response == null ? null : response.getFirstHeader("WWW-Authenticate"); //$NON-NLS-1$
		if (challenge != null && challenge.getValue().startsWith(OAuthMessage.AUTH_SCHEME)) {
			for (OAuth.Parameter parameter : OAuthMessage.decodeAuthorization(challenge.getValue())) {
				if ("oauth_acceptable_timestamps".equals(parameter.getKey())) { //$NON-NLS-1$
					String range = parameter.getValue();
					// This keeps the part after the first '-', so "100-200" gives "200". With no
					// '-', indexOf is -1 and the whole value is returned.
					return range.substring(range.indexOf('-') + 1);
				}
			}
		}
		return null;
	}

	static OAuthConsumer newConsumer(OAuthProviderProperties provider, OAuthConsumerProperties consumer) {
		OAuthServiceProvider serviceProvider = null;
		if (provider != null) {
			serviceProvider = new OAuthServiceProvider(provider.getRequestTokenURL(),
					provider.getUserAuthorizationURL(), provider.getAccessTokenURL());
		}
		// The callback URL is null here; the callback goes instead in the authorization redirect.
		return new OAuthConsumer(null, consumer.getKey(), consumer.getSecret(), serviceProvider);
	}

	static String sign(OAuthAccessor accessor, String method, String url, List<OAuth.Parameter> parameters)
			throws IOException, URISyntaxException {
		try {
			OAuthMessage message = accessor.newRequestMessage(method, url, parameters);
			// With a null realm, the header carries no realm parameter.
			return message.getAuthorizationHeader(null);
		} catch (OAuthException e) {
			// The library's OAuthException is wrapped, so callers only have to handle IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Posts a signed token request and reads the form-encoded answer.
	 */
	static Map<String, String> tokenRequest(String url, OAuthAccessor accessor) throws IOException,
			URISyntaxException, JfsHttpException {
		HttpPost post = new HttpPost(url);
		// A token request has no body parameters, so the signature covers only the OAuth ones.
		post.setHeader("Authorization", sign(accessor, OAuthMessage.POST, url, new ArrayList<OAuth.Parameter>())); //$NON-NLS-1$
		HttpResponse response = CLIENT.execute(post);
		HttpEntity entity = response.getEntity();
		// The body is read before the status check; reading it also releases the shared client's
		// connection.
		String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new JfsHttpException(response.getStatusLine().toString() + " " + url); //$NON-NLS-1$
		}
		Map<String, String> answer = OAuth.newMap(OAuth.decodeForm(body));
		// A 200 answer without oauth_token is a failure; a missing secret is not checked.
		if (answer.get(OAuth.OAUTH_TOKEN) == null) {
			throw new JfsHttpException("No oauth_token in the answer of " + url); //$NON-NLS-1$
		}
		return answer;
	}
}
