package com.ibm.ram.repository.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import stubservers.HelpServer;

/**
 * The context help: the help of an item is fetched from the help server (the stand-in, reached
 * through the setting docPath), with links to its topics; an item without help gets the not-found
 * text, and when the help server is down the default the page gives is shown.
 */
public class InfopopServletTest {

	private static File help;

	@BeforeClass
	public static void helpFolder() throws Exception {
		// The storage folder property is set before any servlet runs, so the repository keeps its
		// files under this temporary folder.
		File temp = Files.createTempDirectory("infopop").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		help = new File(temp, "help"); //$NON-NLS-1$
		help.mkdirs();
		// The help server serves this folder. The file holds one context, "search", with a
		// two-line description and one topic.
		FileOutputStream out = new FileOutputStream(new File(help, "com.ibm.ram.web.cshelp.search.xml")); //$NON-NLS-1$
		// The newline in the description is expected back as <br/>. The topic href is expected
		// joined to docPath + "/index.jsp?topic=".
		out.write(("<contexts><context id=\"search\"><description>Find assets by their words.\nOr by facets.</description>" //$NON-NLS-1$
				+ "<topic href=\"topics/search.html\" label=\"Searching\"/></context></contexts>").getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		out.close();
	}

	/**
	 * @return what the servlet answers for the context id and default text
	 */
	private static String get(String contextId, String defaultText) throws Exception {
		StringWriter text = new StringWriter();
		HttpServletRequest request = new ServletMocks("getParameter:contextId", contextId, "getParameter:default", defaultText, //$NON-NLS-1$ //$NON-NLS-2$
				"getCharacterEncoding", "UTF-8").as(HttpServletRequest.class); //$NON-NLS-1$ //$NON-NLS-2$
		HttpServletResponse response = new ServletMocks("getWriter", new PrintWriter(text)).as(HttpServletResponse.class); //$NON-NLS-1$
		new InfopopServlet().doGet(request, response);
		return text.toString();
	}

	@Test
	public void helpFetchedOrDefault() throws Exception {
		// Port 0 lets the system pick a free port, and getPort gives the one taken. docPath is
		// therefore built only after start.
		HelpServer server = new HelpServer(0, help);
		server.start();
		String docPath = "http://localhost:" + server.getPort() + "/help"; //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("docPath", docPath); //$NON-NLS-1$
		try {
			assertEquals("Find assets by their words.<br/>Or by facets.<br/><hr id=\"infopop_hr\"/>" //$NON-NLS-1$
					+ "<a href=\"" + docPath + "/index.jsp?topic=topics/search.html\" target=\"_blank\">Searching</a><br/>", //$NON-NLS-1$ //$NON-NLS-2$
					get("search", null)); //$NON-NLS-1$
			// No context has the id "upload", so the not-found text is the whole reply.
			assertEquals(WebMessages.getString("infopop_not_found"), get("upload", null)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			server.close();
		}
		// the help server is down (nothing listens on port 1)
		System.setProperty("docPath", "http://localhost:1/help"); //$NON-NLS-1$
		// With the help server unreachable, a default text given with the request is returned
		// unchanged. Without one, the reply starts with the error text.
		assertEquals("Search for assets", get("search", "Search for assets")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(get("search", null).startsWith(WebMessages.getString("infopop_error"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
