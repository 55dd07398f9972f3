/*
 * Serves gadget metadata. A POST carries a JSON MetadataRequest listing gadgets, and the reply is
 * {"gadgets": [...]} with one MetadataResponse per entry, in request order. Each entry loads the
 * spec through Gadget.at and copies the title, description, thumbnail, scrolling flag and per-view
 * sizes. It also adds a secure token for the caller and, when the gadget's status is an error, a
 * message listing the errors. Requests without a signed-in user are handled as "anonymous".
 */
package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.opensocial.base.SecureToken;
import com.ibm.ram.opensocial.base.SecureTokenService;
import com.ibm.ram.opensocial.internal.ServletUtil;
import com.ibm.ram.opensocial.stubs.IStatus;
import com.ibm.ram.opensocial.stubs.MultiStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetadataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The body is decoded with the request's declared charset, or UTF-8 when none is declared.
		String charset = req.getCharacterEncoding();
		if (charset == null) {
			charset = "UTF-8";
		}
		InputStreamReader input = new InputStreamReader(req.getInputStream(), charset); 
		MetadataRequest request = JsonUtil.getGson().fromJson(input, MetadataRequest.class);
		List<MetadataRequest.Gadget> gadgets = request.getGadgets();
		List<MetadataResponse> result = new ArrayList<MetadataResponse>();
		String user = req.getRemoteUser();
		if (user == null) {
			user = "anonymous";
		}
		// Gadgets are loaded one after another, and an IOException from any of them aborts the
		// whole response.
		for (MetadataRequest.Gadget gadget : gadgets) {
			result.add(metadataFor(gadget, req.getLocale(), user));
		}
		resp.setContentType("application/json"); 
		Writer writer = ServletUtil.negotiateWriter(req, resp);
		try {
			writer.write(JsonUtil.getGson().toJson(Collections.singletonMap("gadgets", result)));
		} finally {
			writer.close();
		}
	}

	/**
	 * Calculates the "secure token" for this gadget.
	 */

	String getSecureToken(String userID, MetadataRequest.Gadget jGadget) {
		// The token combines the user, the literal string "null" and the module id sent by the
		// client; its string form comes from the shared SecureTokenService.
		String moduleId = jGadget.getModuleId();
		SecureToken token = new SecureToken(userID, "null", moduleId);
		return SecureTokenService.instance().stringForToken(token);
	}

	MetadataResponse metadataFor(MetadataRequest.Gadget jGadget, Locale locale, String userID) throws IOException {
		String gadgetUrl = jGadget.getUrl();
		Gadget gadget = Gadget.at(gadgetUrl, locale);
		MetadataResponse response = new MetadataResponse();
		response.setTitle(gadget.getTitle());
		response.setDescription(gadget.getDescription());
		response.setThumbnail(gadget.getThumbnail());
		response.setSecureToken(getSecureToken(userID, jGadget));
		response.setScrolling(gadget.isScrolling());
		// severities are compared with equals: == on strings holds only for the same (interned) object
		if ("error".equals(gadget.getStatus().getSeverity())) {		
			response.setStatus(getStatusMessage(gadget));			
		}
		// Each view in the gadget's view map is listed with its preferred height and width.
		for (String viewId : gadget.getViews().keySet()) {
			View view = gadget.getViews().get(viewId);
			MetadataResponse.View v = new MetadataResponse.View();
			v.setPreferredHeight(view.getHeight());
			v.setPreferredWidth(view.getWidth());
			response.getViews().put(viewId, v);
		}
		return response;
	}

	/**
	 * @return the messages of the errors of the gadget's status
	 */
	static String getStatusMessage(Gadget gadget) {
		// The cast holds because Gadget creates its final status field as a MultiStatus. Only
		// error children are listed, each on its own line after the heading.
		StringBuilder buffer = new StringBuilder("The gadget may not be rendered due to one or more errors:");
		for (IStatus child : ((MultiStatus)gadget.getStatus()).getChildren()) {
			if ("error".equals(child.getSeverity())) {
				buffer.append("\n" + child.getMessage());
			}
		}
		return buffer.toString();
	}
}
