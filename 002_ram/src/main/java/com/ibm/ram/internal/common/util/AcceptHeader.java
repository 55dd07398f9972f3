package com.ibm.ram.internal.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The class represent an Accept header found in REST requests
 */
public class AcceptHeader {

	private List<MediaType> mediaTypes = new ArrayList<MediaType>();
	private String value;

	/**
	 * Creates a new accept header from the specified string.
	 * @param value The string value of the accept header.
	 */
	public AcceptHeader(String value) {
		this.value = value;
		mediaTypes = new ArrayList<MediaType>();
		
		// Entries are split only at commas. Any entry that MediaType rejects is dropped silently,
		// so an empty or entirely invalid header gives an empty list.
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			try {
				mediaTypes.add(new MediaType(token));
			}
			catch (IllegalArgumentException e) {
				// not a valid media type
			}
		}
		Collections.sort(mediaTypes, new Comparator<MediaType>() {
			@Override
            public int compare(MediaType o1, MediaType o2) {
				// Higher q sorts first. Where two entries share a type, a concrete subtype sorts
				// ahead of a "*" subtype; all other ties return 0, and the stable sort keeps
				// header order among them.
				float f = o2.getQuality() - o1.getQuality();
				if (f < 0) {
					return -1;
				}
				else if (f > 0) {
					return 1;
				}

				// q values are the same so check types and subtypes
				if (o2.getType().equals(o1.getType()) && !o2.getSubtype().equals(o1.getSubtype())) {
					if ("*".equals(o2.getSubtype())) {
						return -1;
					}
					else if ("*".equals(o1.getSubtype())) {
						return 1;
					}
				}

				return 0;
            }
		});
	}
	
	/**
	 * Returns the list of media types within this accept header. The media types are ordered from
	 * most specific (highest q values) to least specific (lowest q values). Where the type matches but subtypes are different,
	 * the specific subtypes are listed first followed by the wildcard subtypes.
	 * @return Ordered list of media types
	 */
	public List<MediaType> getMediaTypes() {
		return mediaTypes;
	}
		
	/**
	 * Returns the string value of this accept header.
	 * @return The string value of this accept header.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Returns the first media type from the specified list of types that matches this header.
	 * The list of types is compared first against the most specific media types in this header.
	 * @param types The list of media types to compare this header to.
	 * @return The best match found in the specified list of media types.
	 */
	public MediaType getBestMatch(List<MediaType> types) {
		// Header order wins over the order of the candidates: the first header entry with any
		// match decides, and within it the earliest matching candidate is returned.
		for (MediaType type : mediaTypes) {
			for (MediaType t : types) {
				if (type.matches(t)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first media type from the specified list of types that matches this header.
	 * The list of types is compared first against the most specific media types in this header.
	 * @param types The list of media types to compare this header to. (must not be null)
	 * @return The best match found in the specified list of media types or null if a match was not found.
	 */
	public MediaType getBestMatch(String[] types) {
		for (MediaType type : mediaTypes) {
			for (String t : types) {
				if (type.matches(t)) {
					try {
						// The candidate string is parsed only after it matches; if it is not a
						// valid media type, the search moves on instead of failing.
						return new MediaType(t);
					}
					catch (IllegalArgumentException e) {
						// not a valid media type
					}
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return value;
	}

}
