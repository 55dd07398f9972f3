package com.ibm.ram.repository.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.ServletMocks;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upload applet's zip reaches the asset wizard of the signed-in user's session: its files are the
 * wizard's artifacts, at their paths. A zip leaving the folder, a user not signed in and a session
 * without a wizard are refused.
 */
public class UploadZipServletTest {

	private static UploadZipServlet servlet;

	@BeforeClass
	public static void setUp() throws Exception {
		File temp = Files.createTempDirectory("uploadZip").toFile(); //$NON-NLS-1$
		// The storage folder property is set before the servlet and the session handler are
		// created, so both use the temporary folder.
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		RepositorySessionHandler.getRepositorySessionHandler("ram").startSessionRequest("upload"); //$NON-NLS-1$ //$NON-NLS-2$
		servlet = new UploadZipServlet();
		servlet.init(new ServletMocks("getServletContext", new ServletMocks().as(ServletContext.class)).as(ServletConfig.class)); //$NON-NLS-1$
	}

	/**
	 * @return a zip of the entries: name and content pairs
	 */
	private static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entries come as name and content pairs. An odd count would read past the end at
		// entries[i + 1] and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8")); //$NON-NLS-1$
		}
		// Closing the zip writes its central directory, so the bytes are taken only after close.
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * A session of the user (null: none signed in), with the wizard given (null: none).
	 */
	private static HttpSession session(String uid, SubmitAssetHandler handler) {
		HttpSession session = new ServletMocks().as(HttpSession.class);
		// With a null uid no loginUser attribute is set; the servlet answers such a session with
		// 403.
		if (uid != null) {
			Login login = new Login();
			// the user as RAMServletFilter signs the request's user in
			login.refreshUser(new ServletMocks("getRemoteUser", uid).as(HttpServletRequest.class), false); //$NON-NLS-1$
			session.setAttribute("loginUser", login); //$NON-NLS-1$
		}
		// A null handler is set as well, which leaves the session without a wizard (409).
		session.setAttribute("submitAssetHandler", handler); //$NON-NLS-1$
		return session;
	}

	/**
	 * POSTs the zip as the applet does, in the session.
	 * 
	 * @return the reply's status
	 */
	private static int post(HttpSession session, byte[] zip) throws Exception {
		final ByteArrayInputStream body = new ByteArrayInputStream(zip);
		// Reads never block and isFinished turns true once the body is read through, so no read
		// listener is kept.
		ServletInputStream in = new ServletInputStream() {
			public int read() {
				return body.read();
			}

			public boolean isFinished() {
				return body.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		// One chunk with ID 0, marked final, carries the whole zip in a single request.
		// getSession:false answers with the given session, so the servlet creates none.
		HttpServletRequest request = new ServletMocks("getMethod", "POST", "getSession:false", session, "getInputStream", in, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"getContentType", "ram/chunk", "getHeader:Transfer-Chunk-ID", "0", "getHeader:Transfer-Chunk-Final", "true") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.as(HttpServletRequest.class);
		ServletMocks response = new ServletMocks();
		servlet.service(request, response.as(HttpServletResponse.class));
		return response.status();
	}

	private static String content(InputStreamInformation information) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// The stream is read to its end and then closed through the information object.
		for (int n; (n = information.getIs().read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		information.closeIs();
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	@Test
	public void zipTakenIntoTheWizard() throws Exception {
		SubmitAssetHandler handler = new SubmitAssetHandler();
		assertEquals(200, post(session("alice", handler), zip("notes.txt", "notes", "docs/guide.html", "<p>guide</p>", "docs/img/pic.gif", "GIF"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

		// Artifacts are looked up by folder and name. A root entry is at "/", and
		// "docs/img/pic.gif" is at "/docs/img".
		assertNotNull(handler.getManifestBuilder().getArtifact("/", "notes.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(handler.getManifestBuilder().getArtifact("/docs", "guide.html")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(handler.getManifestBuilder().getArtifact("/docs/img", "pic.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		// the wizard's artifact list (SubmitAssetFile.getArtifacts) shows the files with details
		assertEquals(3, handler.getManifestBuilder().getArtifactDetails().getArtifactDetails().size());
		assertEquals("<p>guide</p>", content(handler.getDeltaAssetBuilder().getArtifactStreamInformation("/docs", "guide.html"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void refused() throws Exception {
		SubmitAssetHandler handler = new SubmitAssetHandler();
		// A zip with an entry leaving the folder is refused as a whole. a.txt, though it comes
		// first, is not added to the wizard.
		assertEquals(400, post(session("bob", handler), zip("a.txt", "a", "../escape.txt", "out"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertNull(handler.getManifestBuilder().getArtifact("/", "a.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// Bytes that are not a zip are refused with 400 as well.
		assertEquals(400, post(session("bob", handler), "no zip".getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(403, post(session(null, handler), zip("a.txt", "a"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(409, post(session("bob", null), zip("a.txt", "a"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
