package com.ibm.ram.internal.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This represents the media type in a request.
 */
public class MediaType {
	
	private static Logger logger = Logger.getLogger(MediaType.class);
	
	private String value;
	private String type;
	private String subtype;
	private float quality = 1.0f;
	private Map<String,String> params = new HashMap<String,String>();
	
	/**
	 * Create a media type bean based off of the media type string.
	 * 
	 * @param mt the string of a media type, possibly with parameters.
	 * @throws IllegalArgumentException if the media type is invalid.
	 */
	public MediaType(String mt) throws IllegalArgumentException {
		value = mt;
		// The first ';' part is type/subtype and every later part is a key=value parameter.
		StringTokenizer st = new StringTokenizer(mt, ";");
		if (st.hasMoreTokens()) {
			String token = st.nextToken().trim().toLowerCase();
			int ix = token.indexOf('/');
			// Requires at least one character on each side of '/': "text/" and "/html" are
			// rejected.
			if (ix<1 || token.length() < ix+2) {
				String msg = new StringBuilder().append("Media type \"").append(token).append("\" is invalid").toString();
				IllegalArgumentException e = new IllegalArgumentException(msg);
				logger.debug(msg, e);
				throw e;
			}
			type = token.substring(0, ix);
			subtype = token.substring(ix+1);
		} else {
			String msg = new StringBuilder().append("Media type \"").append(mt).append("\" is invalid").toString();
			IllegalArgumentException e = new IllegalArgumentException(msg);
			logger.debug(msg, e);
			throw e;
		}
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			int ix = token.indexOf('=');
			// Parameters need a non-empty key and value; "q=" or "=1" is rejected.
			if (ix<1 || token.length() < ix+2) {
				String msg = new StringBuilder().append("Media type parameter \"").append(token).append("\" is invalid").toString();
				IllegalArgumentException e = new IllegalArgumentException(msg);
				logger.debug(msg, e);
				throw e;
			}
			String key = token.substring(0, ix).toLowerCase();
			// Parameter values keep their case; only keys are lowercased.
			String value = token.substring(ix+1);
			
			// The quality factor goes into its own field and not into params.
			if ("q".equals(key)) { //$NON-NLS-1$
				// A non-numeric q throws NumberFormatException, which matches(String) does not
				// catch.
				quality = Float.parseFloat(value);
			} else {
				params.put(key, value);
			}
		}
	}
	
	/**
	 * @return the original string value.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @return the parameters of the media type, not including quality.
	 */
	public Map<String, String> getParams() {
		return params;
	}
	
	/**
	 * @return the quality factor of the media type, with 1.0 meaning nothing was specified.
	 */
	public float getQuality() {
		return quality;
	}
	
	/**
	 * @return the media type, before the slash.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return the media sub-type, after the slash.
	 */
	public String getSubtype() {
		return subtype;
	}
	
	/**
	 * Determine if this represents the same media type.
	 * 
	 * @param accept the media type string which it must match.
	 * @return true if the string is a valid media type that matches this one, false otherwise.
	 */
	public boolean matches(String accept) {
		try {
			MediaType mt = new MediaType(accept);
			
			return matches(mt);
			
		} catch (IllegalArgumentException e) {
			// An unparsable string is treated as a non-match, not an error.
			return false;
		}		
	}
	
	/**
	 * Determine if this represents the same media type. Wildcards are taken into account.
	 * 
	 * @param mt the media type which it must match.
	 * @return true if the provided media type matches this one, false if they do not match.
	 */
	public boolean matches(MediaType mt) {
		// A "*" on either side matches any type or subtype; parameters and quality are ignored.
		if ((mt.getType().equals(getType()) || mt.getType().equals("*") || getType().equals("*")) && //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			(mt.getSubtype().equals(getSubtype()) || mt.getSubtype().equals("*") || getSubtype().equals("*"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
		return false;
	}
	
	/**
	 * Converts the media type to a string.
	 * 
	 * @return the media type, including parameters, formated as a string.
	 */
	public String toString() {
		return value;
	}

}
