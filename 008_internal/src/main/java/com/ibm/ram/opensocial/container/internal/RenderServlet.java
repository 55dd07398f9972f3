package com.ibm.ram.opensocial.container.internal;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows a gadget as an HTML page (for the frame the container puts it in): GET with the request
 * parameters url (of the spec), view, st (the secure token) and debug. See {@link RenderOperation}.
 */
public class RenderServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Checked before RenderOperation starts, so a request without url gets a plain 400 instead
		// of a page.
		if (req.getParameter("url") == null) { //$NON-NLS-1$
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "url is missing"); //$NON-NLS-1$
			return;
		}
		new RenderOperation(req, resp).run();
	}
}
