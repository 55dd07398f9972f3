package com.ibm.ram.opensocial.base;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns secure tokens into strings and back. A string carries the token's fields and a signature
 * made with a key that this server draws when it starts, so the browser cannot change it; strings
 * made before a restart are no longer accepted.
 */
public class SecureTokenService {

	private static final String ALGORITHM = "HmacSHA256"; //$NON-NLS-1$

	private static final SecureTokenService INSTANCE = new SecureTokenService();

	private final SecretKeySpec key;

	SecureTokenService() {
		// This is a 32-byte key drawn once per process, so strings made by another process or
		// before a restart fail the signature check.
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		key = new SecretKeySpec(bytes, ALGORITHM);
	}

	public static SecureTokenService instance() {
		return INSTANCE;
	}

	/**
	 * @return the token as a URL-safe string
	 */
	public String stringForToken(SecureToken token) {
		// Each field is URL-encoded, so a ':' inside a field becomes %3A and the split on ':'
		// stays exact.
		String fields = encode(token.getViewer()) + ":" + encode(token.getOwner()) + ":" + encode(token.getModuleId()); //$NON-NLS-1$ //$NON-NLS-2$
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		// The layout is base64url(fields) "." base64url(HMAC), both unpadded. The base64url
		// alphabet has no '.', so the first dot is the separator.
		return encoder.encodeToString(utf8(fields)) + "." + encoder.encodeToString(sign(fields)); //$NON-NLS-1$
	}

	/**
	 * @return the token the string stands for, or null if the string is null or not one this server
	 *         made
	 */
	public SecureToken tokenForString(String string) {
		if (string == null) {
			return null;
		}
		int dot = string.indexOf('.');
		if (dot < 0) {
			return null;
		}
		String fields;
		byte[] signature;
		try {
			fields = new String(Base64.getUrlDecoder().decode(string.substring(0, dot)), "UTF-8"); //$NON-NLS-1$
			signature = Base64.getUrlDecoder().decode(string.substring(dot + 1));
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// The signature is compared in constant time, and it is checked before the fields are
		// parsed.
		if (!MessageDigest.isEqual(sign(fields), signature)) {
			return null;
		}
		// A limit of -1 keeps trailing empty fields: "v::" gives three parts, not one.
		String[] parts = fields.split(":", -1); //$NON-NLS-1$
		if (parts.length != 3) {
			return null;
		}
		return new SecureToken(decode(parts[0]), decode(parts[1]), decode(parts[2]));
	}

	byte[] sign(String fields) {
		try {
			// A new Mac is made per call because a Mac instance holds state between init and
			// doFinal.
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(key);
			return mac.doFinal(utf8(fields));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/* a null field is written as the empty string */
	static String encode(String field) {
		try {
			return field == null ? "" : URLEncoder.encode(field, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decode(String field) {
		try {
			return URLDecoder.decode(field, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
