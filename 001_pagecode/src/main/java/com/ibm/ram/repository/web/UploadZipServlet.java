package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.upload.SubmitAssetFile;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Answers the upload applet at uploadZip/. The applet POSTs the files the user chose as one zip
 * (content type "ram/chunk", in one chunk: Transfer-Chunk-ID 0, Transfer-Chunk-Final true), whose
 * entries keep the files' paths below the folders chosen. The zip goes to the asset wizard of the
 * request's session (the bean submitAssetHandler), into the folder its artifact page shows, as an
 * upload of that page does. Replies 200 when the files are in the wizard; 403 for a user not
 * signed in, 409 when the session has no wizard under way, 400 for a request that is not one
 * whole zip or has an entry whose path leaves the folder.
 */
public class UploadZipServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(UploadZipServlet.class);

	public static final String CHUNK_ID_HEADER = "Transfer-Chunk-ID"; //$NON-NLS-1$

	public static final String CHUNK_FINAL_HEADER = "Transfer-Chunk-Final"; //$NON-NLS-1$

	/**
	 * The session attribute the wizard's artifact page reads the folder to show from, after the
	 * applet's upload.
	 */
	private static final String APPLET_CURRENT_PATH = "applet_currentPath"; //$NON-NLS-1$

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only a transfer that is chunk 0 and also final is accepted. Any multi-chunk transfer
		// gets 400 before the session is looked at.
		if (!"0".equals(request.getHeader(CHUNK_ID_HEADER)) || !"true".equalsIgnoreCase(request.getHeader(CHUNK_FINAL_HEADER))) { //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The zip must come in one chunk"); //$NON-NLS-1$
			return;
		}
		// false: no session is created, and a request without one is answered 403.
		HttpSession session = request.getSession(false);
		Login login = session == null ? null : (Login) session.getAttribute("loginUser"); //$NON-NLS-1$
		IUser user = login == null ? null : login.getUser();
		if (user == null || user.isAnonymous()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// The session is non-null here, since a user was found in it.
		SubmitAssetHandler handler = (SubmitAssetHandler) session.getAttribute("submitAssetHandler"); //$NON-NLS-1$
		if (handler == null || !handler.isActive()) {
			response.sendError(HttpServletResponse.SC_CONFLICT, "No asset wizard is under way"); //$NON-NLS-1$
			return;
		}
		// Locks the wizard so two uploads in one session do not write into it at once.
		synchronized (handler) {
			handler.getManifestBuilder();
			SubmitAssetFile page = handler.getSubmitAssetFile();
			String path = page.getCurrentPath();
			// The body goes straight into the wizard's zip file for the current folder. A refused
			// upload must therefore delete it.
			File zip = handler.getDeltaAssetBuilder().createZipFile(path);
			UtilitiesCommon.copyStreams(request.getInputStream(), new FileOutputStream(zip), null, false, true);
			// Checked before doUpload, so the wizard never receives an entry that leaves the
			// folder.
			String refused = check(zip);
			if (refused != null) {
				zip.delete();
				logger.info("Upload of user " + user.getUid() + " refused: " + refused); //$NON-NLS-1$ //$NON-NLS-2$
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, refused);
				return;
			}
			page.doUpload(zip, getServletContext(), user);
			page.setUsedAppletLast(true);
			// Set only after a successful upload, so the artifact page shows the folder the files
			// went into.
			session.setAttribute(APPLET_CURRENT_PATH, path);
		}
		response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * @return why the zip is refused, or null if it is one whose entries all stay below the folder
	 */
	private static String check(File file) {
		ZipFile zip;
		try {
			zip = new ZipFile(file);
		} catch (IOException e) {
			return "The body is no zip"; //$NON-NLS-1$
		}
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				String name = entries.nextElement().getName();
				// Refuses absolute names, backslashes and colons, e.g. "/a", "a\b" or "C:x".
				if (name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) { //$NON-NLS-1$
					return "Entry outside the folder: " + name; //$NON-NLS-1$
				}
				// Any ".." segment is refused, even one that would stay inside, such as "a/../b".
				for (String segment : name.split("/")) { //$NON-NLS-1$
					if (segment.equals("..")) { //$NON-NLS-1$
						return "Entry outside the folder: " + name; //$NON-NLS-1$
					}
				}
			}
			return null;
		} finally {
			try {
				zip.close();
			} catch (IOException e) {
				// read already
			}
		}
	}
}
