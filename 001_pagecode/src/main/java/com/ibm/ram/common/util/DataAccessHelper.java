package com.ibm.ram.common.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts data to be stored (such as passwords) with a key given as characters, and decrypts it.
 * The data is encrypted with AES under a key derived from the characters (PBKDF2) and a random salt;
 * the text sent holds the salt, the initialization vector and the encrypted data, in Base64 (so it
 * holds neither ':' nor ',').
 */
public class DataAccessHelper {

	/**
	 * Thrown when data cannot be encrypted or decrypted.
	 */
	public static class EncryptionException extends Exception {
		private static final long serialVersionUID = 1L;

		public EncryptionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	private static final int SALT_LENGTH = 16;

	private static final int IV_LENGTH = 16;

	private static final int ITERATIONS = 10000;

	private final char[] key;

	private final SecureRandom random = new SecureRandom();

	public DataAccessHelper(char[] key) {
		// A copy is kept, so the caller may clear its own array once the helper is made.
		this.key = key.clone();
	}

	/**
	 * @return the data encrypted, as text
	 */
	public String sendData(String data) throws EncryptionException {
		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			// A fresh salt and IV on each call make the same data encrypt to different text every
			// time, so encrypted texts cannot be compared for equality.
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(data.getBytes(UTF8));
			// The layout is 16 bytes of salt, 16 of IV, then the cipher text, which recvData
			// splits at the same offsets. Five bytes of data pad to one 16-byte block: 48 bytes,
			// or 64 Base64 characters.
			byte[] sent = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
			System.arraycopy(salt, 0, sent, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, sent, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(encrypted, 0, sent, SALT_LENGTH + IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(sent);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("The data could not be encrypted", e); //$NON-NLS-1$
		}
	}

	/**
	 * @param data text that {@link #sendData(String)} made with the same key
	 * @return the data decrypted
	 */
	public String recvData(String data) throws EncryptionException {
		byte[] received;
		try {
			received = Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new EncryptionException("The data is not encrypted data", e); //$NON-NLS-1$
		}
		// At least one cipher block must follow the salt and IV, so 32 bytes or fewer are refused
		// before any key is derived.
		if (received.length <= SALT_LENGTH + IV_LENGTH) {
			throw new EncryptionException("The data is not encrypted data", null); //$NON-NLS-1$
		}
		try {
			byte[] salt = Arrays.copyOfRange(received, 0, SALT_LENGTH);
			byte[] iv = Arrays.copyOfRange(received, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(received, SALT_LENGTH + IV_LENGTH,
					received.length - SALT_LENGTH - IV_LENGTH);
			return new String(decrypted, UTF8);
		} catch (GeneralSecurityException e) {
			// A wrong key or altered text usually surfaces here as a padding error from the
			// cipher.
			throw new EncryptionException("The data could not be decrypted", e); //$NON-NLS-1$
		}
	}

	private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
		// The key is derived anew on every call at 10000 iterations, so each call pays that cost.
		// A length of 128 bits gives an AES-128 key.
		PBEKeySpec spec = new PBEKeySpec(key, salt, ITERATIONS, 128);
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(); //$NON-NLS-1$
		// This clears only the spec's copy; the helper keeps its own characters for later calls.
		spec.clearPassword();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
		cipher.init(mode, new SecretKeySpec(derived, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
		return cipher;
	}
}
