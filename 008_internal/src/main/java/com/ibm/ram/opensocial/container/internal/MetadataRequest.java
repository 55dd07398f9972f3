package com.ibm.ram.opensocial.container.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON a container page posts to {@link MetadataServlet}: {"gadgets":[{"url":..., "moduleId":...}]}.
 */
public class MetadataRequest {

	/**
	 * A gadget the page shows.
	 */
	public static class Gadget {
		/**
		 * The field names are the JSON keys shown above.
		 */
		String url;
		String moduleId;

		public String getUrl() {
			return url;
		}

		public String getModuleId() {
			return moduleId;
		}
	}

	List<Gadget> gadgets = new ArrayList<Gadget>();

	public List<Gadget> getGadgets() {
		return gadgets;
	}
}
