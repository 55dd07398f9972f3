/*
 * Runs the upload applet in a real JFrame and works it from the test thread as a user would.
 * waitFor and find search all showing windows for a component by class and by localized button
 * text. add drives the file chooser. upload answers each expand question, waits for the
 * uploadComplete call, then lists the entries of the zip that the in-memory connection kept in
 * body. setUp must run before these helpers, because it installs the URL handler behind every
 * connection and the JavaScript uploadComplete function that releases the latch.
 */
package com.ibm.ram.applet.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.ram.io.zip.ZipEntry;
import com.ibm.ram.io.zip.ZipOutputStream;

/**
 * Drives the applet as a user does (Add, the file chooser, Upload, the expand question) against
 * a connection that keeps the request body and answers 200. Needs a display.
 */
public class RAMUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RAMUpload applet;
	private JFrame frame;
	/**
	 * Holds the last connection the applet opened, so tests can check its URL, method and headers.
	 */
	private HttpURLConnection request;
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * Counted down by the page function uploadComplete. Tests wait on it to know an upload ended.
	 */
	private CountDownLatch uploadComplete = new CountDownLatch(1);
	/**
	 * Counts the expand questions answered so far in upload.
	 */
	private int questions;

	@Before
	public void setUp() throws Exception {
		// Any URL built on this handler opens a connection that never connects, always answers
		// 200, and writes its request body into body.
		URLStreamHandler server = new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				request = new HttpURLConnection(u) {
					public void connect() {
					}

					public void disconnect() {
					}

					public boolean usingProxy() {
						return false;
					}

					public OutputStream getOutputStream() {
						return body;
					}

					public int getResponseCode() {
						return HTTP_OK;
					}
				};
				return request;
			}
		};
		final URL codeBase = new URL(null, "http://localhost/ram/applets/", server);
		applet = new RAMUpload();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			// No parameters are given, so the applet runs with its defaults.
			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		// The page function that the applet calls after an upload. Here it only releases the
		// latch.
		JSObject.getWindow(applet).setMember("uploadComplete", new JSObject.Function() {
			public Object call(Object[] args) {
				uploadComplete.countDown();
				return null;
			}
		});
		// The frame is built and shown on the event thread, and only then are init and start
		// called on the test thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame();
				frame.add(applet);
				frame.setSize(500, 250);
				frame.setVisible(true);
			}
		});
		applet.init();
		applet.start();
	}

	@After
	public void tearDown() throws Exception {
		// The applet is destroyed before its frame is disposed.
		applet.destroy();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	@Test
	public void zipOfFilesAndFolderKeepsPaths() throws Exception {
		File notes = file("notes.txt");
		File logo = file("logo.gif");
		file("docs/guide.html");
		file("docs/img/pic.gif");
		add(notes, logo, new File(tmp.getRoot(), "docs"));

		// upload sorts the names, so the order of selection does not matter. Files inside a chosen
		// folder keep their path under that folder, as docs/img/pic.gif shows.
		assertEquals(Arrays.asList("docs/guide.html", "docs/img/pic.gif", "logo.gif", "notes.txt"), upload());
		assertEquals("http://localhost/ram//uploadZip/", request.getURL().toString());
		assertEquals("POST", request.getRequestMethod());
		assertEquals("ram/chunk", request.getRequestProperty("Content-type"));
		// The upload is sent as a single chunk with index 0, marked final.
		assertEquals("0", request.getRequestProperty(RAMUpload.UPLOAD_CHUNK_IDX_HEADER));
		assertEquals("true", request.getRequestProperty(RAMUpload.UPLOAD_CHUNK_FINAL_HEADER));
	}

	@Test
	public void expandAnsweredPerArchive() throws Exception {
		add(archive("a.zip", "x/one.txt"), archive("b.jar", "two.txt"));

		// Answers go in question order. YES for a.zip sends its entry x/one.txt in place of the
		// archive, and NO for b.jar sends b.jar itself.
		assertEquals(Arrays.asList("b.jar", "x/one.txt"), upload("YES", "NO"));
		assertEquals(2, questions);
	}

	@Test
	public void unreadableFileIsAnError() throws Exception {
		File gone = file("gone.txt");
		add(gone, file("kept.txt"));
		// The file is deleted after it was chosen, so the failure only comes when Upload reads it.
		gone.delete();
		click("Upload");
		final JOptionPane error = waitFor(JOptionPane.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				error.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
		// After the error is confirmed, uploadComplete must not be called within 2 seconds.
		assertFalse(uploadComplete.await(2, TimeUnit.SECONDS));
	}

	private File file(String path) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Each file holds its own path as content, so no file is empty.
		out.write(path.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private File archive(String name, String entry) throws IOException {
		File f = new File(tmp.getRoot(), name);
		// Written with the project's zip classes. upload reads the request body back with
		// java.util.zip.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry(entry));
		out.write(entry.getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		return f;
	}

	/** Add, then choose the files in the file chooser. */
	private void add(final File... files) throws Exception {
		click("Add");
		final JFileChooser chooser = waitFor(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setCurrentDirectory(tmp.getRoot());
				// Approving the selection in code closes the chooser just as if the user had
				// picked these files.
				chooser.setSelectedFiles(files);
				chooser.approveSelection();
			}
		});
	}

	/** Upload, answer the expand questions with the given keys, and return the sent entries. */
	private List<String> upload(String... answers) throws Exception {
		click("Upload");
		for (int i = 0; i < answers.length; i++) {
			final JOptionPane question = waitFor(JOptionPane.class, null);
			questions++;
			// JOptionPane.setValue takes the chosen option itself, so the message key is first
			// turned into its localized text.
			final String answer = RAMUpload.messages.getString(answers[i]);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					question.setValue(answer);
				}
			});
			// Waits until this question closes, so the next waitFor does not return the same pane
			// for the next answer.
			while (question.isShowing()) {
				Thread.sleep(50);
			}
		}
		// The body is read only after uploadComplete, once the applet has finished writing it.
		assertTrue(uploadComplete.await(10, TimeUnit.SECONDS));
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body.toByteArray()));
		for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names.add(e.getName());
		}
		Collections.sort(names);
		return names;
	}

	private void click(String key) throws Exception {
		final AbstractButton button = waitFor(AbstractButton.class, RAMUpload.messages.getString(key));
		// invokeLater is used, not invokeAndWait: a click can open a modal dialog that blocks the
		// event thread until it closes, and the test thread must stay free to find and answer it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	private static <T extends Component> T waitFor(Class<T> type, String text) throws InterruptedException {
		// Polls 100 times at 100 ms, about 10 seconds in all, before failing with the type and
		// text it was looking for.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type, text) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// The cast to AbstractButton only happens when text is given, so a lookup by text must
			// ask for a button type.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
