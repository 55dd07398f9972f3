package com.ibm.ram.internal.rest;

/**
 * The conditions of a request for a resource (the HTTP conditional headers), checked against the
 * resource's etag and last modification time before its content is sent.
 */
public abstract class RequestStatus {

	/**
	 * The HTTP methods.
	 */
	public enum HTTPMethod {
		GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE
	}

	/**
	 * A request without conditions: the content is always sent.
	 */
	public static final RequestStatus ALWAYS_RETURN_STATUS = new RequestStatus() {
		// Holds no state, so this one instance serves every unconditional request.
		public boolean checkConditions(String etag, long lastModified) {
			return true;
		}

		public void throwStatus(String uri) {
		}
	};

	/**
	 * Checks the request's conditions against the resource.
	 * 
	 * @param etag the resource's etag, or null if it has none
	 * @param lastModified when the resource was last changed in milliseconds, or -1 if unknown
	 * @return true if the content is to be sent; false if the request is answered by
	 *         {@link #throwStatus(String)} instead
	 */
	public abstract boolean checkConditions(String etag, long lastModified);

	/**
	 * Throws the answer a failed condition calls for; does nothing if every condition held.
	 * 
	 * @param uri the requested URI, for the message
	 * @throws NotModifiedException if the client's copy is current
	 * @throws PreconditionFailedException if a precondition does not hold
	 */
	public abstract void throwStatus(String uri);

	/**
	 * The conditions of an HTTP request, checked in the order of RFC 7232: If-Match,
	 * If-Unmodified-Since, If-None-Match, If-Modified-Since. Times are compared in whole seconds,
	 * as HTTP dates carry them.
	 */
	public abstract static class BasicRequestStatus extends RequestStatus {

		/** 0 while every condition holds, else 304 or 412 */
		private int status;

		/** @return the If-Modified-Since time in milliseconds, 0 if none */
		protected abstract long getIfModifiedSince();

		/** @return the etags of If-None-Match, or null if none */
		protected abstract String[] getIfNoneMatch();

		/** @return the etags of If-Match, or null if none */
		protected abstract String[] getIfMatch();

		/** @return the If-Unmodified-Since time in milliseconds, 0 if none */
		protected abstract long getIfUnmodifiedSince();

		public abstract HTTPMethod getMethod();

		public abstract boolean isGetOrHead();

		/**
		 * @param header the value of an If-Match or If-None-Match header
		 * @return the etags it lists (with their quotes), or "*"
		 */
		protected String[] parseIfETAG(String header) {
			// Split on commas and trimmed: "\"a\", \"b\"" gives "\"a\"" and "\"b\"". Quotes and
			// any W/ prefix stay, so they are compared with the resource's etag as written. An
			// empty header gives one empty string.
			String[] etags = header.split(","); //$NON-NLS-1$
			for (int i = 0; i < etags.length; i++) {
				etags[i] = etags[i].trim();
			}
			return etags;
		}

		public boolean checkConditions(String etag, long lastModified) {
			String[] ifMatch = getIfMatch();
			// If-Match fails when no listed etag equals the resource's. "*" matches any resource,
			// even one with no etag.
			if (ifMatch != null && !matches(ifMatch, etag)) {
				status = 412;
			} else if (ifMatch == null && getIfUnmodifiedSince() > 0 && lastModified != -1
					&& lastModified / 1000 > getIfUnmodifiedSince() / 1000) {
				status = 412;
			} else if (getIfNoneMatch() != null) {
				// When If-None-Match is sent, If-Modified-Since is never looked at. A match
				// answers GET and HEAD with 304 and other methods with 412.
				if (matches(getIfNoneMatch(), etag)) {
					status = isGetOrHead() ? 304 : 412;
				}
			} else if (isGetOrHead() && getIfModifiedSince() > 0 && lastModified != -1
					&& lastModified / 1000 <= getIfModifiedSince() / 1000) {
				// Reached only without If-None-Match, and only for GET or HEAD. A resource
				// unchanged since that second is answered with 304.
				status = 304;
			}
			// The status stays on the request. Once a check fails, later checks of the same
			// request also return false.
			return status == 0;
		}

		private static boolean matches(String[] etags, String etag) {
			for (int i = 0; i < etags.length; i++) {
				if ("*".equals(etags[i]) || (etag != null && etags[i].equals(etag))) { //$NON-NLS-1$
					return true;
				}
			}
			return false;
		}

		public void throwStatus(String uri) {
			// Status 0 throws nothing, so this may be called even after a check that passed.
			if (status == 304) {
				throw new NotModifiedException(uri);
			} else if (status == 412) {
				throw new PreconditionFailedException(uri);
			}
		}
	}
}
