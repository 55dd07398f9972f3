package com.ibm.ram.repository.web;

import com.google.gson.JsonParseException;
import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.repository.lifecycle.LifecycleManager;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Answers the lifecycle applet at visual/lifecycle. POST saves the lifecycle of the JSON
 * VisualLifecycle in the body (only the repository administrator may); GET with the parameter id
 * reads a saved lifecycle. Both reply the VisualLifecycle as URL-encoded JSON, its lifecycle
 * carrying the identifier and the etag of the saved version.
 */
public class VisualLifecycleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(VisualLifecycleServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String id = request.getParameter("id"); //$NON-NLS-1$
		// A missing id and an unknown id are both answered 404.
		Lifecycle lifecycle = (id == null) ? null : new LifecycleManager().getLifecycle(id);
		if (lifecycle == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		VisualLifecycle visualLifecycle = new VisualLifecycle();
		visualLifecycle.setLifecycle(lifecycle);
		reply(response, visualLifecycle);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Checked before the body is read, so a non-administrator's body is never parsed.
		if (!isAdministrator(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		VisualLifecycle visualLifecycle;
		try {
			visualLifecycle = JsonUtil.getGson().fromJson(request.getReader(), VisualLifecycle.class);
		} catch (JsonParseException e) {
			visualLifecycle = null;
		}
		// An empty body parses to null, and a body without a lifecycle has nothing to save; both
		// give 400.
		if (visualLifecycle == null || visualLifecycle.getLifecycle() == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		try {
			new LifecycleManager().saveLifecycle(visualLifecycle.getLifecycle());
		} catch (LifecycleManager.LifecycleConflictException e) {
			logger.debug(e.getMessage());
			response.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		reply(response, visualLifecycle);
	}

	/**
	 * @return whether the container's user is the repository administrator.
	 */
	private static boolean isAdministrator(HttpServletRequest request) {
		// Only the container's remote user counts here, not a session login.
		String uid = request.getRemoteUser();
		if (uid == null) {
			return false;
		}
		SecurityManager manager = SecurityManager.getManager();
		try {
			// assertEntitled returns normally only for an entitled user. A RAMEntitlementException
			// means no; other exceptions propagate.
			manager.getUser(uid).assertEntitled(manager.getConsoleGroup(), Entitlement.ADMIN_LITERAL);
			return true;
		} catch (RAMEntitlementException e) {
			return false;
		}
	}

	private static void reply(HttpServletResponse response, VisualLifecycle visualLifecycle) throws IOException {
		response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
		// The JSON is URL-encoded, so the applet must decode it. For example, {"a":1} is sent as
		// %7B%22a%22%3A1%7D and a space as "+".
		response.getWriter().write(URLEncoder.encode(JsonUtil.getGson().toJson(visualLifecycle), "UTF-8")); //$NON-NLS-1$
	}
}
