package com.ibm.ram.repository.web.oauth.provider;

/**
 * The messages of the consumer key request, in JSON: a server that wants to call an OAuth provider posts
 * a {@link ConsumerKeyRequest} to the provider's consumer key URL and is answered a
 * {@link ConsumerKeyResponse}. This server sends it to its Jazz friend servers (it serves no such request
 * itself), so only the messages are here.
 */
public class RequestConsumerKeyServlet {

	/**
	 * The request: the consumer's name, the secret it will sign with (and the kind of secret), and
	 * whether it asks to be trusted.
	 */
	public static class ConsumerKeyRequest {
		private String name;
		private String secretType;
		private String secret;
		/**
		 * False unless set, so a request does not ask to be trusted by default.
		 */
		private boolean trusted;

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @param secretType "string" for a shared secret
		 */
		public void setSecretType(String secretType) {
			this.secretType = secretType;
		}

		public void setSecret(String secret) {
			this.secret = secret;
		}

		public void setTrusted(boolean trusted) {
			this.trusted = trusted;
		}
	}

	/**
	 * The answer: the consumer key the provider gave.
	 */
	public static class ConsumerKeyResponse {
		/**
		 * Has no setter, so it stays null until filled from the provider's answer.
		 */
		private String key;

		public String getKey() {
			return key;
		}
	}
}
