package com.ibm.ram.applet.upload;

import com.ibm.ram.applet.common.messages.AppletMessages;
import com.ibm.ram.io.zip.ZipEntry;
import com.ibm.ram.io.zip.ZipFile;
import com.ibm.ram.io.zip.ZipOutputStream;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import netscape.javascript.JSObject;

/**
 * Maintains the upload applet functions
 * 
 * 
 */
public class RAMUpload extends JApplet {

	private static final long serialVersionUID = 1L;

	private static final String UPLOADURI = "/uploadZip/";

	public static final String LOCALE_PARAM = "locale";

	public static final String UPLOAD_CHUNK_IDX_HEADER = "Transfer-Chunk-ID";

	public static final String UPLOAD_CHUNK_FINAL_HEADER = "Transfer-Chunk-Final";
	/**
	 * amount of bytes to be sent as one chunk
	 */
	public static final int UPLOAD_CHUNK_SIZE = 1024 * 4;

	public static final String CURRENT_PATH_COOKIE_NAME = "com.ibm.ram.upload.currentPath";

	public static AppletMessages messages = null;

	private static final String[] expandedFileExtensions = new String[] {
			".zip", //$NON-NLS-1$
			".ras", //$NON-NLS-1$
			".war", //$NON-NLS-1$
			".ear", //$NON-NLS-1$
			".jar" //$NON-NLS-1$
	};
	private JSObject jsWin = null;

	private static File currentPath;

	private final static String DEBUGURI = "http://localhost:8080/ram";

	private ListFileModel fileList = new ListFileModel();

	private static List<File> saveList = new ArrayList<File>();

	Thread uThread = null;

	boolean destroyed = false;

	long uploadTotal = -1;

	long uploadCurrent = -1;

	boolean uploadError = false;

	private boolean expandAll = false;

	private boolean expandNone = false;

	private JPanel jContentPane = null;

	private JScrollPane listScrollPane = null;

	private JList fileListDialog = null;

	private JButton uploadButton = null;

	private JPanel rightPanel = null;

	private JButton addButton = null;

	private JFileChooser fileChooser = null;

	private JButton removeButton = null;

	private JProgressBar uploadProgress = null;

	private JLabel uploadingFileLabel = null;

	private ImageIcon busyIcon;

	private JPanel leftPanel;

	private CardLayout cardLayout;

	private JPanel uploadProgressPanel;

	private XmlParser xmlParser;

	private String currentFilename;

	private class ListFileModel implements ListModel {

		List<ListDataListener> listenerList = new ArrayList<ListDataListener>();

		private List<File> fileList = new ArrayList<File>();
		private List<String> relativePathList = new ArrayList<String>();

		/**
		 * fires an event to the listeners
		 * 
		 * @param e
		 */
		private void fire(ListDataEvent e) {
			for (int i = 0; i < listenerList.size(); i++) {
				ListDataListener l = listenerList.get(i);
				if (e.getType() == ListDataEvent.INTERVAL_ADDED) {
					l.intervalAdded(e);
				} else {
					l.intervalRemoved(e);
				}
			}
			// Besides notifying listeners, this keeps the upload and remove buttons enabled only
			// while the list holds at least one file.
			if (getSize() <= 0) {
				getUploadButton().setEnabled(false);
				getRemoveButton().setEnabled(false);
			} else {
				getUploadButton().setEnabled(true);
				getRemoveButton().setEnabled(true);
			}
		}

		/**
		 * adds a file to the list
		 * 
		 * @param f
		 *            File
		 */
		public void addFile(File f) {
			// The event is built before the add, so its index is the slot the new file will take.
			ListDataEvent e = new ListDataEvent(this,
					ListDataEvent.INTERVAL_ADDED, fileList.size(), fileList
							.size());
			fileList.add(f);
			// The relative path is the part of the file's parent directory below currentPath, with
			// a leading separator stripped; a file outside currentPath gets an empty relative
			// path. currentPath must already be set, which the add button does before calling
			// this.
			String basePath = currentPath.getAbsolutePath();
			String filePath = f.getParent();
			String relPath = ""; //$NON-NLS-1$
			if (filePath.startsWith(basePath)) {
				relPath = filePath.substring(basePath.length());
			}
			if (relPath.startsWith(File.separator)) {
				relPath = relPath.substring(File.separator.length());
			}
			// relativePathList is kept index-aligned with fileList; every add and remove must
			// touch both lists at the same position.
			relativePathList.add(relPath);
			
			getXmlParser().parse(f);
			
			fire(e);
		}

		/**
		 * clears the list
		 */
		public void clear() {
			int size = fileList.size();
			for (int i = size - 1; i >= 0; i--) {
				fileList.remove(i);
			}
			getXmlParser().clear();
			relativePathList.clear();
			if (size > 0) {
				ListDataEvent e = new ListDataEvent(this,
						ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
				fire(e);
			}
		}

		/**
		 * removes a specific file from the model
		 * 
		 * @param f
		 *            File
		 */
		public void removeFile(File f) {
			getXmlParser().remove(f);
			// After a match i steps back, so the element that moves into slot i is compared too;
			// files are compared by absolute path.
			for (int i = 0; i < fileList.size(); i++) {
				File lf = fileList.get(i);
				if (lf.getAbsolutePath().equals(f.getAbsolutePath())) {
					fileList.remove(i);
					relativePathList.remove(i);
					ListDataEvent e = new ListDataEvent(this,
							ListDataEvent.INTERVAL_REMOVED, i, i);
					fire(e);
					i--;
				}
			}
		}

		/**
		 * removes a listener
		 * 
		 * @param l
		 */
		public void removeListDataListener(ListDataListener l) {
			listenerList.remove(l);
		}

		/**
		 * returns the size of the current list
		 * 
		 * @return int
		 */
		public int getSize() {
			return fileList.size();
		}

		/**
		 * returns an element at index
		 * 
		 * @param index
		 * @return Object
		 */
		public Object getElementAt(int index) {
			if (index >= 0 && index < fileList.size()) {
				return fileList.get(index);
			}
			return null;
		}

		/**
		 * adds a new listener
		 * 
		 * @param l
		 */
		public void addListDataListener(ListDataListener l) {
			listenerList.add(l);
		}

		/**
		 * returns the file associated with the index
		 * 
		 * @param index
		 * @return File
		 */
		public File getFile(int index) {
			if (index >= 0 && index < fileList.size()) {
				return fileList.get(index);
			}
			return null;
		}

		public String getRelativePath(int index) {
			if (index >= 0 && index < relativePathList.size()) {
				return relativePathList.get(index);
			}
			return null;
		}
	};

	/**
	 * inits this applet
	 */
	public void init() {
		messages = new AppletMessages("com.ibm.ram.applet.upload.bundles.uploadMessages", getParameter(LOCALE_PARAM)); //$NON-NLS-1$
		if (messages==null) {
			messages = new AppletMessages("com.ibm.ram.applet.upload.bundles.uploadMessages", "en"); //$NON-NLS-1$
		}
		// the page's window, so that a finished upload calls its uploadComplete()
		try {
			jsWin = JSObject.getWindow(this);
		} catch (Throwable wt) {
			// no page: the page is reloaded instead
		}
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			// ignore
		} catch (InstantiationException e) {
			// ignore
		} catch (IllegalAccessException e) {
			// ignore
		} catch (UnsupportedLookAndFeelException e) {
			// ignore
		}
		int idx = 0;
		// getGraphics() may still be null, retry a few times
		while (getGraphics() == null && idx++ <= 5) {
			try {
				System.out.println("waiting ..."); //$NON-NLS-1$
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// catch nothing
			}
		}
		setContentPane(getJContentPane());
	}

	private JProgressBar getUploadProgress() {
		if (uploadProgress == null) {
			uploadProgress = new JProgressBar();
			uploadProgress.setValue(0);
			uploadProgress.setStringPainted(true);
		}
		return uploadProgress;
	}

	private long lastCurrent = -1;
	private static int MB = 1024 * 1024;
	private static int KB = 1024;
	private byte[] buffer;

	private void updateProgress(long total, long current, String fileName,
			boolean force) {
		// check if we get a filename
		if (fileName != null) {
			currentFilename = fileName;
		}
		// A negative total means reset: the label, icon and cached filename are cleared and the
		// bar goes back to 0.
		if (total < 0) {
			currentFilename = null;
			getUploadProgress().setValue(0);
			uploadingFileLabel.setText("");
			uploadingFileLabel.setIcon(null);
		} else {
			// do not calculate too often, 
			// as we need only approx % info
			// 	=> < 100kb readed
			if (force || lastCurrent == -1
					|| // did not proceed for more than 100kb
					(current - lastCurrent) >= (100 * KB)) {
				if (current > total) {
					current = total;
				}
				lastCurrent = current;
				int val = 0;
				if (total != 0) {
					// Multiplies before dividing so long arithmetic keeps the fraction; for 3 MB
					// of 12 MB this gives 25. A total of 0 leaves the bar at 0 instead of dividing
					// by zero.
					val = (int)(current * 100 / total);
				}
				getUploadProgress().setValue(val);
				getUploadProgress().setString(getOutOfString(current, total));
				uploadingFileLabel.setText(currentFilename);
				uploadingFileLabel.setToolTipText(currentFilename);
				uploadingFileLabel.setIcon(busyIcon);
			}
		}
	}

	private String getOutOfString(long current, long total) {
		// Switches to MB once current passes 1 MB; below that, a total over 1 MB is shown as KB of
		// MB, otherwise both sides in KB.
		if (current > MB) {//display as MB
			return MessageFormat.format(messages.getString("MB_MB"), new Object[]{new Double(((double)current) / MB), new Double(((double)total) / MB)}); //$NON-NLS-1$			
		}
		if (total > MB) {//display as KB and MB
			return MessageFormat.format(messages.getString("KB_MB"), new Object[]{new Double(((double)current) / KB), new Double(((double)total) / MB)}); //$NON-NLS-1$			
		}
		// display as KB / KB
		return MessageFormat.format(messages.getString("KB_KB"), new Object[]{new Double(((double)current) / KB), new Double(((double)total) / KB)}); //$NON-NLS-1$
	}

	/**
	 * returns the page URI
	 * 
	 * @return URL
	 */
	private URL getPageURL() {
		URL url = null;
		try {
			url = getDocumentBase();
			// Any page not served over http or https falls back to the fixed local address.
			if (!url.getProtocol().startsWith("http")) {
				url = new URL(DEBUGURI);
			}
		} catch (MalformedURLException e) {
			return null;
		}
		System.out.println(url.toString());
		return url;
	}

	/**
	 * returns the URL for uploading
	 * 
	 * @return URL
	 */
	private URL getUploadURL() {
		URL url = null;
		try {
			// The upload address is resolved one level above the code base, so the servlet path
			// sits beside the applet directory rather than inside it.
			url = new URL(getCodeBase(), "../" + UPLOADURI);
			if (!url.getProtocol().startsWith("http")) {
				//debug
				url = new URL(DEBUGURI + UPLOADURI);
			}
		} catch (MalformedURLException e) {
			return null;
		}
		System.out.println(url.toString());
		return url;
	}

	/**
	 * gets the filesize of a given file or directory
	 * 
	 * @param f
	 *            File
	 * @return sizes of the file or, in case of a directory, sum of size of all
	 *         contained files
	 */
	private long getFileSizes(File f) {
		long sizes = 0;
		// Sums file lengths recursively; a directory's own entry adds nothing.
		if (f.isDirectory()) {
			String[] fl = f.list();
			for (int i = 0; fl != null && i < fl.length; i++) {
				sizes += getFileSizes(new File(f, fl[i]));
			}
			return sizes;
		} else {
			sizes = f.length();
		}
		return sizes;
	}

	/**
	 * returns the total size of a selected list
	 * 
	 * @return long
	 */
	private long getTotalSize() {
		long totalSize = 0;
		for (int i = 0; i < fileList.getSize(); i++) {
			totalSize += getFileSizes(fileList.getFile(i));
		}
		return totalSize;
	}

	private boolean isExpandable(String fileName) {
		if (fileName != null) {
			fileName = fileName.toLowerCase();
			for (int i = 0; i < expandedFileExtensions.length; i++) {
				if (fileName.endsWith(expandedFileExtensions[i])) {
					// Once the user picks Yes to all or No to all, the answer holds for every
					// later archive in this applet instance without asking again. Closing the
					// dialog or any other answer falls through and means do not expand.
					if (expandAll) {
						// don't need to ask
						return true;
					}
					if (expandNone) {
						// don't need to ask
						return false;
					}
					// ask user
					String[] options = {
							messages.getString("YES"), messages.getString("YES_ALL"), //$NON-NLS-1$ //$NON-NLS-2$
							messages.getString("NO"), messages.getString("NO_ALL") //$NON-NLS-1$ //$NON-NLS-2$
					};
					int answer = JOptionPane.showOptionDialog(this,
							MessageFormat
									.format(
											messages
													.getString("Expand_File"), //$NON-NLS-1$
											new Object[]{fileName}),
							messages.getString("Expand_File_Title"), //$NON-NLS-1$
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options,
							options[0]);
					// Answer indexes follow the options array: 0 Yes, 1 Yes to all, 2 No, 3 No to
					// all.
					if (answer == 1) {
						expandAll = true;
						return true;
					}
					if (answer == 0) {
						return true;
					}
					if (answer == 3) {
						expandNone = true;
						return false;
					}
				}
			}
		}
		return false;
	}
	
	private boolean isSuggestedFileAlreadyIncluded(File suggestedFile) {
		for (int i = 0; i < fileList.getSize(); i++) {
			File file = fileList.getFile(i);
			// check if file exactly equals a suggested file
			if (file.equals(suggestedFile)) {
				return true;
			}
			// check if suggested file is in a directory that is already included in the upload
			if (file.isDirectory() && suggestedFile.getAbsolutePath().startsWith(file.getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}
	
	private File[] filterSuggestedFiles(File parent) {
		// filter out already included files
		List<File> filteredList = new ArrayList<File>();
		Iterator<File> files = getXmlParser().getSuggestedFileSet().iterator();
		while (files.hasNext()) {
			File file = (File)files.next();
			if (!isSuggestedFileAlreadyIncluded(file))
				filteredList.add(file);
		}
		
		// Returns null when nothing new is suggested or the dialog is not confirmed with OK;
		// addFiles ignores null.
		if (!filteredList.isEmpty()) {
			SuggestedFilesDialog dialog = new SuggestedFilesDialog(filteredList, parent);
			dialog.setVisible(true);
			if (dialog.getResult() == SuggestedFilesDialog.Result.OK) {
				List<File> userFilteredList = dialog.getSuggestions();
				return (File[])userFilteredList.toArray(new File[userFilteredList.size()]);
			}
		}
		
		return null;
	}

	/**
	 * Uploads an entry of a given zip file
	 * 
	 * @param out
	 *            Zipoutputstream
	 * @param in
	 *            inputstream
	 * @param entry
	 *            zipentry
	 * @throws IOException
	 */
	private void primUploadEntry(ZipOutputStream out, InputStream in,
			ZipEntry entry) throws IOException {

		try {
			out.putNextEntry(entry);

			int read, start = 0;

			try {
				// Fills the buffer fully before writing, so each write is whole buffer-sized
				// blocks; a short read only advances start and the loop keeps reading until EOF
				// returns -1.
				while ((read = in.read(buffer, start, buffer.length - start)) > -1) {
					start += read;
					if (start >= buffer.length) {
						out.write(buffer);
						uploadCurrent += buffer.length;
						updateProgress(uploadTotal, uploadCurrent, null, false);
						start = 0;
					}
				}
				// Flushes the partial tail left after EOF; without this the last up to
				// buffer.length-1 bytes of every entry would be lost.
				if (start > 0) {
					out.write(buffer, 0, start);
					uploadCurrent += start;
					updateProgress(uploadTotal, uploadCurrent, null, false);
				}
			} finally {
				// Closes the entry and the input even when reading fails, so the zip stream can
				// take the next entry.
				out.closeEntry();
				in.close();
			}
		} finally {
			// The flush error is swallowed so that it does not hide an exception already thrown by
			// the copy.
			try { 
				out.flush();
			} catch (IOException e) {
				// catch nothing
			}
		}
	}

	/**
	 * uploads a file, adds the relative path to the entry as somebody may have
	 * selected more than one file from different paths; please note: a
	 * directory is not entitled to upload recursive - in this case you may loop
	 * through the directory-entries and call this function again
	 * 
	 * @param out
	 *            ZipoutputStream
	 * 
	 * @param f
	 *            File
	 * @param path
	 *            relative path relative to upload directory
	 * @throws IOException
	 */
	private void primUploadFile(ZipOutputStream out, File f, String path)
			throws IOException {
		ZipEntry entry = new ZipEntry(path + f.getName());
		long lastModified = f.lastModified();
		long now = new Date().getTime();
		// A negative or future modification time is replaced by the current time before it is
		// stored in the entry.
		if (lastModified < 0 || lastModified > now) {
			lastModified = now;

		}
		entry.setTime(lastModified);
		FileInputStream in = new FileInputStream(f);
		primUploadEntry(out, in, entry);
	}

	/**
	 * adds a zipfile to the zipstream, adds a relative path to it
	 * 
	 * @param out
	 *            ZipOutputStream
	 * @param f
	 *            File
	 * @param path
	 *            relative path to f
	 * @throws ZipException
	 * @throws IOException
	 */
	private void primUploadZip(ZipOutputStream out, File f, String path)
			throws ZipException, IOException {

		ZipFile zip = new ZipFile(f);
		try {
			// The outer loop runs exactly once: entries is set to null at the end of the body, so
			// the size pass and the upload pass each walk a fresh enumeration.
			for (Enumeration<?> entries = zip.entries(); entries != null;) {
				// calculate total size of this zip
				uploadTotal -= f.length();
				while (entries.hasMoreElements()) {
					ZipEntry src = (ZipEntry) entries.nextElement();
					// Entries with an unknown size report -1 and add nothing to the total, so
					// progress can run past it; updateProgress clamps current to total for that
					// case.
					if (src.getSize() != -1) {
						uploadTotal += src.getSize();
					}
				}
				// upload all entries
				for (entries = zip.entries(); entries.hasMoreElements(); ) {
					ZipEntry src = (ZipEntry) entries.nextElement();
					if (!src.isDirectory()) {
						// clean up path
						String entryName = normalize(src.getName(), true);
						ZipEntry entry = ZipEntry.createZipEntry(path + entryName, src);
						primUploadEntry(out, zip.getInputStream(src), entry);
					}
				}
				entries = null;
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * cleans up a path
	 * 
	 * @param path
	 * @param isFile
	 * @return
	 */
	private String normalize(String path, boolean isFile) {
		if (path != null && path.length() != 0) {
			path = path.replace('\\', '/');
			if (path.startsWith("/"))
				path = path.substring(1);
			if (isFile==false && path.endsWith("/")==false) {
				path += '/';
			}
		} else {
			path = "";
		}
		return path;
	}

	/**
	 * uploads a given file or if zip expands the file and uploads all files
	 * 
	 * @param out
	 *            ZipOutputStream
	 * @param f
	 *            File
	 * @param rPath
	 *            relative name f will take inside zipfile
	 */
	private void uploadFile(ZipOutputStream out, File f, String rPath) {
		// Directory paths are normalized to end with a slash so that the child name appends
		// cleanly.
		String path = normalize(rPath, false);
		if (f.isDirectory()) {
			String[] fl = f.list();
			for (int i = 0; i < fl.length; i++) {
				// stop (eg for error, user has stopped)
				if (destroyed)
					return;

				// Recursion adds the directory's own name to the path, so the tree keeps its
				// structure inside the uploaded zip.
				uploadFile(out, new File(f, fl[i]), path
						+ f.getName());
			}
		} else {
			// update progressbar
			updateProgress(uploadTotal, uploadCurrent, f.getAbsolutePath(), true);
			try {
				if (!isExpandable(f.getName())) {
					primUploadFile(out, f, path);
				} else {
					primUploadZip(out, f, path);
				}
			} catch (IOException e) {
				System.out.println("Error adding: " + f.getAbsolutePath()); //$NON-NLS-1$
				if (!uploadError) {
					setUploadError(e.getMessage() != null ? e.getMessage() : e.toString());
				}
			} finally {
				try {
					out.flush();
				} catch (IOException e) {
					// catch nothing
				}
			}
		}
	}

	/**
	 * this method uploads all selected files and builds a valid zipfile, if a
	 * zip is selected it is expanded, so the overall result is always a zipfile
	 * - even if you select only one zipfile!
	 * 
	 */
	private void uploadZip(ZipOutputStream out) throws IOException {
		// calc the progress bar
		if (out == null) {
			return;
		}
		uploadTotal = getTotalSize();
		uploadCurrent = 0;
		try {
			// A 100 KB copy buffer is shared by all entries for one upload and released in the
			// finally block.
			buffer = new byte[1024 * 100];
			for (int i = 0; i < fileList.getSize(); i++) {
				// stop (eg for error, user has stopped)
				if (destroyed)
					return;
				uploadFile(out, fileList.getFile(i), fileList.getRelativePath(i));
				out.flush();
			}
		} finally {
			buffer = null;
			// Passing -1 resets the progress display after the upload, including after an early
			// return on destroy.
			updateProgress(-1, 0, "", true);
		}
	}

	/**
	 * flag buttons
	 * 
	 * @param enable
	 *            true to enable the buttons, false to disable them
	 */
	private void flagButtons(boolean enable) {
		getAddButton().setEnabled(enable);
		getRemoveButton().setEnabled(enable);
		getUploadButton().setEnabled(enable);
	}

	/**
	 * upload thread
	 */
	private synchronized void upload() {
		// Only one upload thread runs at a time; the field is cleared under the same lock when the
		// thread ends.
		if (uThread == null) {
			uThread = new Thread() {
				public void run() {
					try {
						flagButtons(false);
						primUpload();
						if (!uploadError) {
							if (jsWin != null) {
								jsWin
										.call("uploadComplete", //$NON-NLS-1$
												null);
							} else {
								getAppletContext().showDocument(getPageURL());
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
						setUploadError(e.toString());
					} finally {
						synchronized (RAMUpload.this) {
							uThread = null;
						}
						// After success the list is cleared and Add comes back (Remove and Upload
						// stay off with the list empty); after an error the files stay so the user
						// can retry.
						if (!uploadError) {
							fileList.clear();
							getAddButton().setEnabled(true);
						} else {
							getUploadButton().setEnabled(true);
						}
					}
				}
			};
			uThread.start();
		} else {
			System.out.println("upload is already running");
		}
	}

	/**
	 * sets uploadError
	 * 
	 * @param msg
	 *            String
	 */
	private void setUploadError(String msg) {
		if (msg != null) {
			JOptionPane.showMessageDialog(jContentPane, msg, messages.getString("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			getCardLayout().first(getLeftPanel());
			flagButtons(true);
			uploadError = true;
		} else {
			uploadingFileLabel.setText("");
			uploadingFileLabel.setIcon(null);
			uploadError = false;
		}
	}

	private void primUpload() {
		setUploadError(null);
		uploadingFileLabel.setText("");
		uploadingFileLabel.setIcon(null);
		ZipOutputStream zip = null;
		HttpURLConnection connection = null;
		try {
			URL url = getUploadURL();
			connection = createConnection(url);
			// Opening the output stream starts the chunked POST; the body is the zip written as
			// the files are read.
			zip = new ZipOutputStream(connection.getOutputStream());
			uploadZip(zip);
		} catch (IOException e) {
			String msg = null;
			if (connection != null) {
				try {
					msg = connection.getResponseMessage();
				} catch (IOException e1) {
					msg = e.getMessage();
				}
			} else {
				msg = e.getMessage();
			}
			// a null message would clear the error instead of setting it
			setUploadError(msg != null ? msg : e.toString());
			System.err.print(msg);
		} finally {
			getUploadProgress().setValue(0);
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					setUploadError(e.getMessage());
					System.err.print(e.getMessage());
				}
			}
			getCardLayout().first(getLeftPanel());
			try {
				// The response code is read only after the zip is closed, so the whole body has
				// been sent; a non-OK status is reported as an upload error, by its code when it
				// comes without a reason.
				if (connection != null
						&& connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = connection.getResponseMessage();
					setUploadError(msg != null ? msg : "HTTP " + connection.getResponseCode()); //$NON-NLS-1$
					System.err.print(connection.getResponseMessage());
				}
			} catch (IOException e) {
				System.err.print(e.getMessage());
			}
		}
	}

	private HttpURLConnection createConnection(URL url) throws IOException {
		URLConnection c = url.openConnection();
		if (c instanceof HttpURLConnection) {
			HttpURLConnection hc = (HttpURLConnection) c;
			// Chunked streaming sends the body in 4 KB chunks instead of buffering the whole zip
			// in memory to learn its length.
			hc.setChunkedStreamingMode(UPLOAD_CHUNK_SIZE);
			hc.setDoOutput(true);
			hc.setDoInput(true);
			hc.setUseCaches(false);
			hc.setDefaultUseCaches(false);
			hc.setRequestMethod("POST");
			hc.setRequestProperty(UPLOAD_CHUNK_IDX_HEADER, Integer
					.toString(0));
			hc.setRequestProperty(UPLOAD_CHUNK_FINAL_HEADER, Boolean.TRUE
							.toString());
			hc.setRequestProperty("Content-type", "ram/chunk");
			return hc;
		}
		// A non-HTTP connection yields null, which makes primUpload fail when it asks for the
		// output stream.
		return null;
	}

	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fileChooser.setMultiSelectionEnabled(true);
			if (currentPath != null) {
				fileChooser.setCurrentDirectory(currentPath); // restore persisted
			} else {
				String currentPathCooke = getCurrentPathCookie();
				if (currentPathCooke != null && currentPathCooke.length() > 0) {
					fileChooser.setCurrentDirectory(new File(currentPathCooke));
				}
			}
		}
		return fileChooser;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBackground(Color.WHITE);
			jContentPane.add(getLeftPanel(), constraints);

			constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.VERTICAL;
			constraints.anchor = GridBagConstraints.NORTH;
			constraints.insets = new Insets(0, 5, 0, 5);
			jContentPane.add(getRightPanel(), constraints);
		}
		return jContentPane;
	}

	private CardLayout getCardLayout() {
		if (cardLayout == null) {
			cardLayout = new CardLayout();
		}
		return cardLayout;
	}

	/**
	 * This method initializes uploadProgressPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getUploadProgressPanel() {
		if (uploadProgressPanel == null) {
			uploadProgressPanel = new JPanel();
			uploadProgressPanel.setBackground(Color.WHITE);
			uploadProgressPanel.setBorder(new LineBorder(new Color(155, 176,
					185)));
			uploadProgressPanel.setLayout(new BorderLayout());

			JPanel tempPanel = new JPanel();
			tempPanel.setBackground(Color.WHITE);
			tempPanel.setLayout(new GridLayout(2, 1));
			uploadingFileLabel = new JLabel();
			busyIcon = new javax.swing.ImageIcon(getClass().getResource("/com/ibm/ram/applet/upload/busy.gif"));
			tempPanel.add(uploadingFileLabel);
			tempPanel.add(getUploadProgress());
			uploadProgressPanel.add(tempPanel, BorderLayout.SOUTH);
		}
		return uploadProgressPanel;
	}

	/**
	 * This method initializes leftPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getLeftPanel() {
		if (leftPanel == null) {
			leftPanel = new JPanel();
			leftPanel.setLayout(getCardLayout());
			leftPanel.add(getListScrollPane(), "FILES");
			leftPanel.add(getUploadProgressPanel(), "PROGRESS");
		}
		return leftPanel;
	}

	/**
	 * This method initializes listScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getListScrollPane() {
		if (listScrollPane == null) {
			listScrollPane = new JScrollPane();
			listScrollPane.setBorder(new LineBorder(new Color(155, 176, 185)));
			listScrollPane.setViewportView(getFileList());
		}
		return listScrollPane;
	}

	/**
	 * retrieves an icon for a supplied File
	 * 
	 * @param file
	 *            File
	 * @return String the icon path
	 */
	private String getIconPath(File file) {
		String name = file.getName();
		int lastDot = name.lastIndexOf('.');
		if (lastDot != -1) {
			name = name.substring(lastDot + 1);
		}
		return getFileImagePath(name);
	}

	/**
	 * is the supplied extension that of an image format
	 * 
	 * @param ext
	 *            The supplied extension
	 * @return boolean true if it is an image extension
	 */
	private boolean isImage(String ext) {
		if ("gif".equalsIgnoreCase(ext) || "jpg".equalsIgnoreCase(ext)
				|| "png".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)
				|| "tiff".equalsIgnoreCase(ext)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is the supplied extension that of an xml format
	 * 
	 * @param ext
	 *            The supplied extension
	 * @return boolean true if it is an xml extension
	 */
	private boolean isXml(String ext) {
		if ("xml".equalsIgnoreCase(ext) || "wsdl".equalsIgnoreCase(ext)
				|| "xmi".equalsIgnoreCase(ext)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is the supplied extension that of an javascript format
	 * 
	 * @param ext
	 *            The supplied extension
	 * @return boolean true if it is a javascript extension
	 */
	private boolean isJavascript(String ext) {
		if ("js".equalsIgnoreCase(ext)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is the supplied extension that of an html format
	 * 
	 * @param ext
	 *            The supplied extension
	 * @return boolean true if it is an html extension
	 */
	private boolean isHtml(String ext) {
		if ("html".equalsIgnoreCase(ext) || "htm".equalsIgnoreCase(ext)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is the supplied extension that of an zip format (just simple archive
	 * file)
	 * 
	 * @param ext
	 *            The supplied extension
	 * @return boolean true if it is an zip extension
	 */
	private boolean isZip(String ext) {
		if ("zip".equalsIgnoreCase(ext) || "jar".equalsIgnoreCase(ext)
				|| "gz".equalsIgnoreCase(ext) || "tar".equalsIgnoreCase(ext)
				|| "tgz".equalsIgnoreCase(ext)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is the supplied extension that of an xhtml format
	 * 
	 * @param ext
	 *            The supplied extension
	 * @return boolean true if it is an xhtml extension
	 */
	private boolean isXhtml(String ext) {
		if ("xhtml".equalsIgnoreCase(ext)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * retrieves an icon path for a supplied extension
	 * 
	 * @param ext
	 *            String
	 * @return String path of the icon
	 */
	private String getFileImagePath(String ext) {
		if (ext != null) {
			if (isImage(ext)) {
				return "/com/ibm/ram/applet/upload/image.gif";
			} else if (isXml(ext)) {
				return "/com/ibm/ram/applet/upload/xml.gif";
			} else if (isJavascript(ext)) {
				return "/com/ibm/ram/applet/upload/javascript.gif";
			} else if (isHtml(ext)) {
				return "/com/ibm/ram/applet/upload/html.gif";
			} else if (isZip(ext)) {
				return "/com/ibm/ram/applet/upload/zip_file.gif";
			} else if (isXhtml(ext)) {
				return "/com/ibm/ram/applet/upload/xhtml.gif";
			}
		}
		return "/com/ibm/ram/applet/upload/genericFile.gif";
	}

	/**
	 * This method initializes fileList
	 * 
	 * @return javax.swing.JList
	 */
	private JList getFileList() {
		if (fileListDialog == null) {
			fileListDialog = new JList();
			fileListDialog.setModel(fileList);
			fileListDialog.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					JLabel lbl = (JLabel) super.getListCellRendererComponent(
							list, value, index, isSelected, cellHasFocus);
					File f = fileList.getFile(index);
					if (f != null) {
						String text = f.getName();
						String relPath = fileList.getRelativePath(index);
						if (relPath != null && relPath.length() > 0) {
							text = relPath + File.separator + text;
						}
						lbl.setText(text);
						if (f.isDirectory()) {
							lbl.setIcon(new ImageIcon(getClass().getResource("/com/ibm/ram/applet/upload/folder.gif")));
						} else {
							lbl.setIcon(new ImageIcon(getClass().getResource(getIconPath(f))));
						}
					}
					return lbl;
				}
			});
		}
		return fileListDialog;
	}

	/**
	 * This method initializes uploadButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getUploadButton() {
		if (uploadButton == null) {
			uploadButton = new JButton();
			uploadButton.setBackground(Color.WHITE);
			uploadButton.setText(messages.getString("Upload")); //$NON-NLS-1$
			uploadButton.setEnabled(false);
			uploadButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getCardLayout().last(getLeftPanel());
					upload();
				}
			});
		}
		return uploadButton;
	}

	/**
	 * This method initializes rightPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getRightPanel() {
		if (rightPanel == null) {
			rightPanel = new JPanel();
			rightPanel.setLayout(new BorderLayout());
			rightPanel.setBackground(Color.WHITE);
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BorderLayout());
			topPanel.setBackground(Color.WHITE);
			topPanel.add(getAddButton(), BorderLayout.NORTH);
			topPanel.add(getRemoveButton(), BorderLayout.SOUTH);
			JPanel bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			bottomPanel.setBackground(Color.WHITE);
			bottomPanel.add(getUploadButton(), BorderLayout.CENTER);
			rightPanel.add(topPanel, BorderLayout.NORTH);
			rightPanel.add(bottomPanel, BorderLayout.SOUTH);
		}
		return rightPanel;
	}

	/**
	 * This method initializes addButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton();
			addButton.setBackground(Color.WHITE);
			addButton.setText(messages.getString("Add")); //$NON-NLS-1$
			addButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					int returnVal = getFileChooser().showOpenDialog(getParent());
					// The returned URL is not used; the call only prints it.
					getPageURL();
					currentPath = getFileChooser().getCurrentDirectory();
					setCurrentPathCookie(currentPath.getAbsolutePath());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File[] selectedFiles = getFileChooser().getSelectedFiles();
						if (selectedFiles.length > 0) {
							addFiles(selectedFiles);
							// Suggestions from the XML parser are offered after the chosen files
							// are added, using the parent of the first chosen file.
							File parent = selectedFiles[0].getParentFile();
							addFiles(filterSuggestedFiles(parent));
						}
					}
				}
			});
		}
		return addButton;
	}

	/**
	 * Write a "current path" cookie back to the document.
	 * 
	 * @param currentPath the absolute path of the currently active path
	 */
	private void setCurrentPathCookie(String currentPath) {
		JSObject browser = jsWin;
		if (browser != null) {
			JSObject document = (JSObject) browser.getMember("document"); //$NON-NLS-1$
			if (document != null) {
				// prepare cookie; expires in one year
				StringBuilder currentPathCookie = new StringBuilder();
				currentPathCookie.append(CURRENT_PATH_COOKIE_NAME);
				currentPathCookie.append("="); //$NON-NLS-1$
				currentPathCookie.append(currentPath);
				currentPathCookie.append("; expires="); //$NON-NLS-1$
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.YEAR, 1);
				// The expiry is written with Date.toString, one year from now.
				currentPathCookie.append(calendar.getTime().toString());
				
		        // write the cookie to the page
				document.setMember("cookie", currentPathCookie.toString()); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Get the "current path" cookie from the document.
	 * 
	 * @return The last used "current path", or <code>null</code> if no such
	 *         cookie could be found.
	 */
	public String getCurrentPathCookie() {
		String currentPath = null;

		// get the cookie from the page
		JSObject browser = jsWin;
		if (browser == null) {
			return null;
		}
		JSObject document = (JSObject) browser.getMember("document"); //$NON-NLS-1$
		String cookies = (String) document.getMember("cookie"); //$NON-NLS-1$

		if (cookies != null && cookies.length() > 0) {
			String cookieName = CURRENT_PATH_COOKIE_NAME + "="; //$NON-NLS-1$
			// Finds the value after name= up to the next semicolon, or to the end of the cookie
			// string when it is the last cookie.
			int cookieOffset = cookies.indexOf(cookieName);
			if (cookieOffset != -1) {
				cookieOffset += cookieName.length();
				int end = cookies.indexOf(";", cookieOffset); //$NON-NLS-1$
				if (end == -1) {
					currentPath = cookies.substring(cookieOffset);
				} else {
					currentPath = cookies.substring(cookieOffset, end);
				}
			}
		}
		return currentPath;
	}

	private XmlParser getXmlParser() {
		if (xmlParser == null) {
		 xmlParser = new XmlParser();
		}
		return xmlParser;		
	}

	private void addFiles(File[] files) {
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				fileList.addFile(files[i]);
			}
		}
	}

	/**
	 * This method initializes removeButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton();
			removeButton.setBackground(Color.WHITE);
			removeButton.setText(messages.getString("Remove")); //$NON-NLS-1$
			removeButton.setEnabled(false);
			removeButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {
							Object[] selected = getFileList().getSelectedValues();
							for (int i = 0; i < selected.length; i++) {
								fileList.removeFile((File) selected[i]);
							}
						}
					});
		}
		return removeButton;
	}

	/**
	 * end the applet
	 */
	public void destroy() {
		super.destroy();
		synchronized (this) {
			if (uThread != null) {
				// Only sets a flag; the upload loops check it between files and stop, while the
				// file in progress finishes.
				destroyed = true;

			}
		}
	}

	/**
	 * overrides getParameter
	 */
    public String getParameter(String name) {
		String par = super.getParameter(name);
		// if we get a parameter return it, otherwise fall back to the name
		if (par != null) {
			return par;
		}
		return name;
	}

	/**
	 * called after init and before the first paintcall
	 */
	public void start() {
		super.start();
		// restore files
		if (fileList.getSize() == 0) {
			restoreFiles();
		}
	}

	/**
	 * saves all files added up until the call to the static <tt>saveList</tt>
	 */
	private void saveFiles() {
		// saveList is static, so the files survive a stop and start of the applet even if the
		// instance fields are rebuilt.
		saveList.clear();
		for (int i = 0; i < fileList.getSize(); i++) {
			saveList.add(fileList.getFile(i));
		}
		fileList.clear();
	}

	/**
	 * restores files saved in saveFiles
	 */
	private void restoreFiles() {
		// first clear the list
		fileList.clear();

		for (int i = 0; i < saveList.size(); i++) {
			fileList.addFile(saveList.get(i));
		}
		saveList.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#stop()
	 */
	public void stop() {
		super.stop();

		// keep the file references so start() can restore them
		saveFiles();
	}
}
