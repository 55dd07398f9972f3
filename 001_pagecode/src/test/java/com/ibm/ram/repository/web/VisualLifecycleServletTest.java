/*
 * Drives the lifecycle servlet through call, which sends a POST when a body is given and a GET
 * otherwise, URL-decodes the reply and parses it as VisualLifecycle. The single test checks
 * refusals by status: 403 for a save by a non-administrator, 400 for a body that is not a
 * lifecycle, 409 for a save with an outdated etag, and 404 for an unknown id. It also checks that
 * a save assigns an identifier and an etag, that another user's read returns both unchanged, and
 * that a re-save keeps the identifier but changes the etag.
 */
package com.ibm.ram.repository.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The lifecycle applet's save and read of a lifecycle, as the administrator (admin in
 * ram.properties) and as another user.
 */
public class VisualLifecycleServletTest {

	/**
	 * Holds the latest call's response mock, so the status can be checked after call returns.
	 */
	private ServletMocks response;

	/**
	 * @return the reply of a POST (body not null) or a GET, URL-decoded and parsed
	 */
	private VisualLifecycle call(String user, String id, String body) throws Exception {
		// For a GET, body is null and String.valueOf turns it into the text null for the reader.
		ServletMocks request = new ServletMocks("getRemoteUser", user, "getParameter:id", id, //$NON-NLS-1$ //$NON-NLS-2$
				"getReader", new BufferedReader(new StringReader(String.valueOf(body)))); //$NON-NLS-1$
		StringWriter reply = new StringWriter();
		response = new ServletMocks("getWriter", new PrintWriter(reply)); //$NON-NLS-1$
		if (body != null) {
			new VisualLifecycleServlet().doPost(request.as(HttpServletRequest.class), response.as(HttpServletResponse.class));
		} else {
			new VisualLifecycleServlet().doGet(request.as(HttpServletRequest.class), response.as(HttpServletResponse.class));
		}
		// The reply is URL-decoded first, then parsed as JSON.
		return JsonUtil.getGson().fromJson(URLDecoder.decode(reply.toString(), "UTF-8"), VisualLifecycle.class); //$NON-NLS-1$
	}

	private VisualLifecycle save(String user, VisualLifecycle visualLifecycle) throws Exception {
		// A save sends no id parameter; the id travels inside the lifecycle.
		return call(user, null, JsonUtil.getGson().toJson(visualLifecycle));
	}

	@Test
	public void savedLifecycleIsReadBackAndStaleSaveRefused() throws Exception {
		VisualLifecycle visualLifecycle = new VisualLifecycle();
		visualLifecycle.setLifecycle(new Lifecycle());
		visualLifecycle.getLifecycle().setName("Review"); //$NON-NLS-1$
		visualLifecycle.setCurrentStateIdentifier("draft"); //$NON-NLS-1$

		save("alice", visualLifecycle); //$NON-NLS-1$
		// Alice is not the administrator, so her save is refused.
		assertEquals(403, response.status());
		call("admin", null, "not a lifecycle"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(400, response.status());

		VisualLifecycle saved = save("admin", visualLifecycle); //$NON-NLS-1$
		// 0 means no status was set for a successful save.
		assertEquals(0, response.status());
		assertEquals("draft", saved.getCurrentStateIdentifier()); //$NON-NLS-1$
		String id = saved.getLifecycle().getIdentifier();
		assertNotNull(id);
		assertNotNull(saved.getLifecycle().getEtag());

		// Bob may read by id; the etag equals the one the save returned.
		VisualLifecycle read = call("bob", id, null); //$NON-NLS-1$
		assertEquals("Review", read.getLifecycle().getName()); //$NON-NLS-1$
		assertEquals(saved.getLifecycle().getEtag(), read.getLifecycle().getEtag());

		read.getLifecycle().setDescription("moved"); //$NON-NLS-1$
		// The read carries the current etag, so this save is accepted and a new etag is issued.
		VisualLifecycle resaved = save("admin", read); //$NON-NLS-1$
		assertEquals(id, resaved.getLifecycle().getIdentifier());
		assertFalse(saved.getLifecycle().getEtag().equals(resaved.getLifecycle().getEtag()));
		assertEquals("moved", call("bob", id, null).getLifecycle().getDescription()); //$NON-NLS-1$ //$NON-NLS-2$

		// saved still has the first etag
		save("admin", saved); //$NON-NLS-1$
		// The first etag is outdated after the re-save, so the save is refused with 409.
		assertEquals(409, response.status());
		call("bob", "unknown", null); //$NON-NLS-1$ //$NON-NLS-2$
		// An id that names no lifecycle gets 404.
		assertEquals(404, response.status());
	}
}
