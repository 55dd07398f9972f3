package com.ibm.ram.license;

/**
 * A licence key: the features, and how many licences of each, that the repository may use. No
 * licence key is installed, so only the exceptions of this class are used.
 */
public final class LicenseKey {

	/**
	 * Never instantiated. The class only groups its exceptions.
	 */
	private LicenseKey() {
	}

	/**
	 * Thrown when a feature is not one the server's edition licenses.
	 */
	public static class FeatureNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public FeatureNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when something needs a licence that is not available.
	 */
	public static class LicenseException extends RuntimeException {
		/**
		 * Unchecked, unlike FeatureNotFoundException, so it can leave methods that declare no
		 * exceptions.
		 */
		private static final long serialVersionUID = 1L;

		public LicenseException(String message) {
			super(message);
		}
	}
}
