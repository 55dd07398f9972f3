/*
 * Tests the download servlet against one asset that is submitted once for the whole class. The
 * setup points the storage folder property into a temporary directory, has alice submit a draft
 * asset whose only artifact is an 11-byte file, and initializes the shared servlet with a mocked
 * config. Each check calls get, which builds a mocked session and GET request for a path under the
 * asset's id and version, hands the servlet a proxied response backed by Response, and returns
 * what was recorded. The asset and servlet are static and shared by both tests, so the permission
 * test resets carol's permission in a finally block.
 */
package com.ibm.ram.repository.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The download servlet sends an artifact whole or from an offset, the whole asset as a zip, and
 * nothing to a user without the right.
 */
public class DownloadArtifactTest {

	/**
	 * Set once by submit; get reads its id to build every request URL, so no test may run before
	 * submit.
	 */
	private static IAsset asset;

	/**
	 * A single instance serves every request; its init in submit must come before any doGet.
	 */
	private static final DownloadArtifact servlet = new DownloadArtifact();

	/**
	 * Alice submits an asset with the file docs/a.txt ("hello world").
	 */
	@BeforeClass
	public static void submit() throws Exception {
		File temp = Files.createTempDirectory("download").toFile(); //$NON-NLS-1$
		// The property is set before anything is submitted, so the asset is stored inside the
		// temporary directory.
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Parser"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		// The artifact file is created through the delta builder and then registered with
		// addFileToDelta, so its bytes travel with the submission.
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		File file = delta.createArtifactFile("/docs", "a.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		FileOutputStream out = new FileOutputStream(file);
		// "hello world" is 11 bytes in UTF-8; that length is the 11 checked in content-length and
		// in the range 6-10/11.
		out.write("hello world".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		out.close();
		delta.addFileToDelta(file);
		Artifact docs = builder.addArtifactFolder(null, "docs"); //$NON-NLS-1$
		// The recorded size, 11, and the timestamp are taken from the written file, so the
		// manifest matches the delta's content.
		builder.addArtifact(docs, "a.txt", null, file.length(), new Timestamp(file.lastModified())); //$NON-NLS-1$
		asset = AssetManager.getInstance().submitAssetAsDraft(SecurityManager.getManager().getUser("alice"), builder, //$NON-NLS-1$
				ManagementStyle.STANDARD_LITERAL, delta, null);
		delta.close();
		// The config's getServletContext returns an empty mocked context.
		servlet.init(new ServletMocks("getServletContext", new ServletMocks().as(ServletContext.class)).as(ServletConfig.class)); //$NON-NLS-1$
	}

	/**
	 * A response that keeps its status (0 if none was set), its headers (by lower-case name) and
	 * what was sent.
	 */
	private static class Response implements InvocationHandler {
		/**
		 * Only setStatus and sendError change it, so a plain full download that sets no status
		 * leaves 0.
		 */
		int status;
		final Map<String, String> headers = new HashMap<String, String>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("addHeader") || name.equals("setHeader")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Names are lower-cased with a fixed locale so lookups such as content-length
				// match whatever casing the servlet uses; a header set twice keeps its last value.
				headers.put(((String) args[0]).toLowerCase(Locale.ENGLISH), (String) args[1]);
			} else if (name.equals("setStatus") || name.equals("sendError")) { //$NON-NLS-1$ //$NON-NLS-2$
				// sendError is recorded like setStatus; its message argument is dropped.
				status = ((Integer) args[0]).intValue();
			} else if (name.equals("getOutputStream")) { //$NON-NLS-1$
				// Each call returns a new stream, but every stream writes into the same body
				// buffer.
				return new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}

					public boolean isReady() {
						return true;
					}

					public void setWriteListener(WriteListener listener) {
					}
				};
			}
			// Every other method answers null; a method with a primitive return type would then
			// throw NullPointerException when the proxy unboxes it.
			return null;
		}

		String text() throws Exception {
			return body.toString("UTF-8"); //$NON-NLS-1$
		}
	}

	/**
	 * The request names uid as remote user, appends path after /1.0 in the URL, and answers range
	 * (null for none) to getHeader("Range"); the session holds a new Login under loginUser.
	 */
	private static Response get(String uid, String path, String range) throws Exception {
		HttpSession session = new ServletMocks().as(HttpSession.class);
		session.setAttribute("loginUser", new Login()); //$NON-NLS-1$
		HttpServletRequest request = new ServletMocks("getSession", session, "getRemoteUser", uid, "getMethod", "GET", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"getContextPath", "/ram", "getRequestURL", new StringBuffer("http://localhost/ram/artifact/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ asset.getId() + "/1.0" + path), "getHeader:Range", range).as(HttpServletRequest.class); //$NON-NLS-1$ //$NON-NLS-2$
		Response response = new Response();
		servlet.doGet(request, (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, response));
		return response;
	}

	@Test
	public void artifactWholeFromAnOffsetAndAsset() throws Exception {
		Response whole = get("bob", "/docs/a.txt", null); //$NON-NLS-1$ //$NON-NLS-2$
		// 0 means the servlet set no status for a whole download.
		assertEquals(0, whole.status);
		assertEquals("hello world", whole.text()); //$NON-NLS-1$
		assertEquals("11", whole.headers.get("content-length")); //$NON-NLS-1$ //$NON-NLS-2$

		// bytes=6- asks from offset 6 to the end: bytes 6 to 10 of 11, which is "world".
		Response part = get("bob", "/docs/a.txt", "bytes=6-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(HttpServletResponse.SC_PARTIAL_CONTENT, part.status);
		assertEquals("world", part.text()); //$NON-NLS-1$
		assertEquals("bytes 6-10/11", part.headers.get("content-range")); //$NON-NLS-1$ //$NON-NLS-2$

		// Offset 11 equals the length, so the range holds no byte and is refused with 416.
		Response outside = get("bob", "/docs/a.txt", "bytes=11-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, outside.status);

		// no artifact named: the whole asset
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("bob", "", null).body.toByteArray())); //$NON-NLS-1$ //$NON-NLS-2$
		// The asset zip holds exactly two entries in this order: the manifest first, then the
		// artifact at its path.
		assertEquals("rmd.xml", zip.getNextEntry().getName()); //$NON-NLS-1$
		assertEquals("docs/a.txt", zip.getNextEntry().getName()); //$NON-NLS-1$
		assertNull(zip.getNextEntry());
	}

	@Test
	public void refusedToAUserWithoutTheRight() throws Exception {
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		IUser carol = SecurityManager.getManager().getUser("carol"); //$NON-NLS-1$
		// Alice grants carol the download right on the shared asset; after this, bob's request is
		// refused.
		AssetManager.getInstance().changeAssetPermission(alice, asset, new IUserInformation[] { (IUserInformation) carol },
				new AssetRelationshipKind[] { AssetRelationshipKind.DOWNLOAD_LITERAL });
		try {
			// The grant lets carol read the artifact.
			assertEquals("hello world", get("carol", "/docs/a.txt", null).text()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				get("bob", "/docs/a.txt", null); //$NON-NLS-1$ //$NON-NLS-2$
				// Reached only if bob's request went through; a refusal surfaces as an exception
				// thrown out of doGet, not as a status.
				fail();
			} catch (RAMEntitlementException e) {
				// only carol is named
			}
		} finally {
			// Runs whether or not the assertions hold, passing carol a kinds array whose only
			// element is null.
			AssetManager.getInstance().changeAssetPermission(alice, asset, new IUserInformation[] { (IUserInformation) carol },
					new AssetRelationshipKind[1]);
		}
	}
}
