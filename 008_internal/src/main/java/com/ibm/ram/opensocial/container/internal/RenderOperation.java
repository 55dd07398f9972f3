/*
 * Serves the HTML page for one view of a gadget. The constructor reads the request into Input,
 * loads the gadget for its URL and locale, picks the view and takes a fresh copy of the master
 * template. run then fills the template's features, messages, defaults and contents parameters and
 * writes the result as UTF-8 HTML. If the view is null, it instead sends the gadget's status as a
 * plain-text 404. The template holds all output until writeResponse.
 */
package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.opensocial.base.SecureToken;
import com.ibm.ram.opensocial.base.SecureTokenService;
import com.ibm.ram.opensocial.internal.MasterTemplate;
import com.ibm.ram.opensocial.internal.OpenSocial;
import com.ibm.ram.opensocial.internal.ParameterizedTemplate;
import com.ibm.ram.opensocial.internal.ServletUtil;
import com.ibm.ram.opensocial.internal.Util;
import com.ibm.ram.opensocial.stubs.IStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenderOperation {
	/**
	 * Loaded once per class; each operation takes its own instance through newInstance.
	 */
	static final MasterTemplate TEMPLATE = new MasterTemplate(RenderOperation.class.getResourceAsStream("RenderOperation.html"));
	Gadget gadget;
	Input input;
	HttpServletResponse response;
	ParameterizedTemplate template;
	View view;

	public RenderOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.response = response;
		input = new Input(request);
		gadget = Gadget.at(input.getGadgetUrl(), input.locale);
		// May be null when the gadget lacks the requested view, which run checks before any
		// rendering.
		view = gadget.getView(input.getView());
		template = TEMPLATE.newInstance();
	}
	
	void renderContents() throws IOException {
		template.getParameter("base").append(view.getBaseURL().toString());
		view.generateOutput(template.getParameter("contents"), input.locale);
		StringBuilder html = template.getParameter("contents");
		int index = 0;
		String MODULE_ID = "__MODULE_ID__";
		/* all gadgets are module ID 0 */
		while ((index = html.indexOf(MODULE_ID, index)) >= 0) {
			html.replace(index, index + MODULE_ID.length(), "0");
		}
	}
	
	void renderDefaults() {
		Map<String,String> defaults= new HashMap<String, String>();
		// Maps each preference name to its default string and serialises the map as a JSON object;
		// for a repeated name the later preference wins.
		for (UserPref pref: gadget.getUserPrefs()) {
			String value = pref.getDefaultValueString();
			defaults.put(pref.getName(), value);
		}
		template.getParameter("defaults").append(JsonUtil.getGson().toJson(defaults));
	}
	
	void renderFeatures() {
		StringBuilder features = template.getParameter("features");
		// Builds a single script URL such as domain + context + "/social/gadgetJavascript/a:b",
		// with "?debug=true" appended in debug mode.
		features.append(ServletUtil.externalDomain(input.request));
		features.append(input.request.getContextPath());
		features.append("/social/gadgetJavascript/");
		Util.join(features, ":", gadget.getRequiredFeatureLeaves());
		if (input.debug){
			features.append("?debug=true");
		}
	}
	
	void renderMessages() {
		Map<String, String> messages = gadget.getMessages();
		template.getParameter("messages").append(JsonUtil.getGson().toJson(messages));
	}
		
	public void run() throws IOException {
		if (view == null) {
			writeStatus();
			return;
		}
		gatherRequirements();
		renderFeatures();
		renderMessages();
		renderDefaults();
		renderContents();
		writeResponse();
	}
	
	void gatherRequirements() {
		
	}
	
	void writeResponse() throws IOException {
		response.setContentType("text/html; charset=utf-8");
		// The length is the UTF-8 byte count, not the character count, so multibyte characters are
		// counted correctly.
		byte[] bytes = template.getResult().getBytes("UTF-8");
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
		response.flushBuffer();	
	}
	
	/**
	 * Answers a gadget whose spec could not be read, or that has neither the view asked for nor a
	 * default one, with its status message.
	 */
	void writeStatus() throws IOException {
		// An existing error status is kept as is; otherwise a missing-view error is added so the
		// body explains the 404.
		if (!IStatus.ERROR.equals(gadget.getStatus().getSeverity())) {
			gadget.getStatus().add(OpenSocial.error("The gadget has no view " + input.getView()));
		}
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType("text/plain; charset=utf-8");
		response.getOutputStream().write(MetadataServlet.getStatusMessage(gadget).getBytes("UTF-8"));
		response.flushBuffer();
	}

	/**
	 * Used for Security Token and various request params to minimize parameter lookups
	 *
	 */
	class Input {
		final HttpServletRequest request;
		final Locale locale;
		final boolean debug;
		final SecureToken token;
		
		Input(HttpServletRequest request) {
			this.request = request;
			locale = request.getLocale();
			// Debug is on only when the parameter is exactly "true".
			debug = "true".equals(request.getParameter("debug"));
			String st = request.getParameter("st");
			if ("undefined".equals(st)) {
				/* an "undefined" security token is treated as no security token */
				token = null;
			} else {
				token = SecureTokenService.instance().tokenForString(st);
			}
		}
		
		String getGadgetUrl() {
			return request.getParameter("url");
		}

		String getView() {
			return request.getParameter("view");
		}
	}
}
