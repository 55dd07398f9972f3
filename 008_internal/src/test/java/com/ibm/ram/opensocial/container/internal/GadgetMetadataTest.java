/*
 * Serves a set of gadget specs from a loopback TestWeb, then checks what
 * MetadataServlet.metadataFor and RenderOperation make of them. The specs cover localized titles,
 * default and named views, a relative thumbnail, a missing spec, a missing view, an unclosed
 * message name and an unknown feature. The server starts once for the class, and every test reads
 * from it.
 */
package com.ibm.ram.opensocial.container.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.opensocial.base.SecureToken;
import com.ibm.ram.opensocial.base.SecureTokenService;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gadget metadata and rendering for specs served by a local HTTP server.
 */
public class GadgetMetadataTest {

	/**
	 * The status line and headers that TestWeb writes after "HTTP/1.1", with the Content-Length
	 * added by the server.
	 */
	static final String XML = "200 OK\r\nContent-Type: text/xml; charset=utf-8";

	static TestWeb web;

	@BeforeClass
	public static void serve() throws Exception {
		web = new TestWeb();
		// The title is a message reference resolved from the inline default Locale. The thumbnail
		// is relative to the spec URL. The second Content lists two views in one attribute.
		web.page("/gadgets/hello.xml", XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Module>\n"
				+ " <ModulePrefs title=\"__MSG_title__\" description=\"Says hello\" thumbnail=\"images/thumb.png\""
				+ " height=\"200\" scrolling=\"true\">\n"
				+ "  <Require feature=\"dynamic-height\"/>\n"
				+ "  <Locale><msg name=\"title\">Hello gadget</msg></Locale>\n"
				+ "  <Locale lang=\"de\" messages=\"de.xml\"/>\n"
				+ " </ModulePrefs>\n"
				+ " <UserPref name=\"color\" display_name=\"Color\" default_value=\"blue\"/>\n"
				+ " <Content type=\"html\"><![CDATA[<p id=\"m\">__MODULE_ID__ default</p>]]></Content>\n"
				+ " <Content type=\"html\" view=\"home, canvas\" preferred_height=\"300\"><![CDATA[<p>home</p>]]></Content>\n"
				+ "</Module>\n");
		web.page("/gadgets/home.xml", XML, "<Module><ModulePrefs title=\"Home only\"/><Content type=\"html\" view=\"home\">x</Content></Module>");
		// The German bundle that hello.xml names with messages="de.xml", which resolves against
		// the spec's own URL.
		web.page("/gadgets/de.xml", XML, "<messagebundle><msg name=\"title\">Hallo Gadget</msg></messagebundle>");
		// Holds two faults at once: a __MSG_ reference with no closing underscores, and a required
		// feature the container does not know.
		web.page("/gadgets/broken.xml", XML, "<Module><ModulePrefs title=\"Price __MSG_price\">"
				+ "<Require feature=\"nosuch\"/></ModulePrefs><Content type=\"html\">x</Content></Module>");
		web.page("/gadgets/nomsg.xml", XML, "<Module><ModulePrefs title=\"Hi __MSG_nosuch__\"/><Content type=\"html\">x</Content></Module>");
	}

	/**
	 * Module id "3" and the viewer name passed here come back out of the secure token that the
	 * metadata test decodes.
	 */
	static MetadataResponse metadata(String path, Locale locale) throws Exception {
		MetadataRequest.Gadget gadget = new MetadataRequest.Gadget();
		gadget.url = web.url(path);
		gadget.moduleId = "3";
		return new MetadataServlet().metadataFor(gadget, locale, "alice");
	}

	@Test
	public void metadata() throws Exception {
		MetadataResponse response = metadata("/gadgets/hello.xml", Locale.US);
		assertEquals("Hello gadget", response.title);
		assertEquals("Says hello", response.description);
		// The relative thumbnail path comes back resolved against the spec URL, under /gadgets/.
		assertEquals(web.url("/gadgets/images/thumb.png"), response.thumbnail);
		assertTrue(response.scrolling);
		assertNull(response.status);
		// The default view has no preferred_height, so it takes height="200" from ModulePrefs.
		// Home and canvas both take 300 from the Content that lists them.
		assertEquals(200, response.views.get("default").preferredHeight);
		assertEquals(300, response.views.get("home").preferredHeight);
		assertEquals(300, response.views.get("canvas").preferredHeight);
		SecureToken token = SecureTokenService.instance().tokenForString(response.secureToken);
		assertEquals("alice", token.getViewer());
		assertEquals("3", token.getModuleId());
		// Replacing the dots breaks the token's format, so tokenForString must give null rather
		// than a token.
		assertNull(SecureTokenService.instance().tokenForString(response.secureToken.replace('.', 'x')));
	}

	@Test
	public void bundleOfTheLocale() throws Exception {
		// The German locale picks the Locale lang="de" entry, so the title comes from de.xml
		// instead of the inline messages.
		assertEquals("Hallo Gadget", metadata("/gadgets/hello.xml", Locale.GERMANY).title);
	}

	@Test
	public void errors() throws Exception {
		MetadataResponse response = metadata("/gadgets/broken.xml", Locale.US);
		/* a __MSG_ that is not closed stays as it is */
		assertEquals("Price __MSG_price", response.title);
		assertTrue(response.status, response.status.contains("Unsupported/Unknown required feature: nosuch"));
		// No page is registered for missing.xml, so TestWeb answers 404 and the response carries a
		// status instead of metadata.
		response = metadata("/gadgets/missing.xml", Locale.US);
		assertTrue(response.status, response.status.contains("Could not retrieve gadget"));
	}

	@Test
	public void messageMissingFromTheBundles() throws Exception {
		MetadataResponse response = metadata("/gadgets/nomsg.xml", Locale.US);
		// A closed reference that no bundle defines becomes an empty string, and the status stays
		// null.
		assertEquals("Hi ", response.title);
		assertNull(response.status);
	}

	static String render(String path, String view) throws Exception {
		HttpServletRequest request = TestWeb.mock(HttpServletRequest.class, "getParameter:url", web.url(path),
				"getParameter:view", view, "getLocale", Locale.US);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new RenderOperation(request, TestWeb.response(body)).run();
		return body.toString("UTF-8");
	}

	@Test
	public void render() throws Exception {
		// Scheme, server name, port and context path are mocked because the feature script URLs
		// are built from them, as the next assertions check.
		HttpServletRequest request = TestWeb.mock(HttpServletRequest.class, "getParameter:url", web.url("/gadgets/hello.xml"),
				"getParameter:view", "profile", "getLocale", Locale.US, "getContextPath", "/ram", "getScheme", "http",
				"getServerName", "localhost", "getServerPort", Integer.valueOf(8080));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new RenderOperation(request, TestWeb.response(body)).run();
		String html = body.toString("UTF-8");
		assertTrue(html, html.contains("<base href=\"" + web.url("/gadgets/hello.xml") + "\">"));
		assertTrue(html, html.contains("src=\"http://localhost:8080/ram/social/gadgetJavascript/dynamic-height\""));
		assertTrue(html, html.contains("setMessages_({\"title\":\"Hello gadget\"})"));
		assertTrue(html, html.contains("setDefaultPrefs_({\"color\":\"blue\"})"));
		/* an unknown view shows the default one, as module 0 */
		assertTrue(html, html.contains("<p id=\"m\">0 default</p>"));

		/* a spec that cannot be read, or a view it lacks: the status message, not a NullPointerException */
		assertTrue(render("/gadgets/missing.xml", "home").contains("Could not retrieve gadget"));
		// home.xml has only a home view, so asking for profile cannot fall back and must report
		// the missing view.
		assertTrue(render("/gadgets/home.xml", "profile").contains("The gadget has no view profile"));

		StringBuilder script = new StringBuilder();
		// Starts with an empty set of features already added. The base script that defines gadgets
		// must appear before the dynamic-height code that uses it.
		GadgetJavascriptServlet.add("dynamic-height", new HashSet<String>(), script);
		assertTrue(script.indexOf("var gadgets") >= 0);
		assertTrue(script.indexOf("var gadgets") < script.indexOf("gadgets.window.adjustHeight"));
	}
}
