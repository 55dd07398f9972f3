package com.ibm.ram.opensocial.container.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What {@link MetadataServlet} answers for one gadget, as JSON.
 */
public class MetadataResponse {

	/**
	 * The preferred size of one view.
	 */
	public static class View {
		int preferredHeight;
		int preferredWidth;

		public void setPreferredHeight(int preferredHeight) {
			this.preferredHeight = preferredHeight;
		}

		public void setPreferredWidth(int preferredWidth) {
			this.preferredWidth = preferredWidth;
		}
	}

	/**
	 * There are setters only; the answer is held in these fields.
	 */
	String title;

	String description;

	String thumbnail;

	String secureToken;

	boolean scrolling;

	/** the errors that keep the gadget from being shown, or null */
	String status;

	/**
	 * Linked, so the views are iterated in the order they are added.
	 */
	Map<String, View> views = new LinkedHashMap<String, View>();

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setSecureToken(String secureToken) {
		this.secureToken = secureToken;
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Map<String, View> getViews() {
		return views;
	}
}
