/*
 * Ant task that fetches assets and artifacts from a repository session and writes them under a
 * destination directory. execute runs three passes in order: entries from an Eclipse project's
 * builder control file, then assets named directly, in asset lists or found by searches, then
 * individually declared artifacts. Assets are saved as .ras files or unpacked in place, artifacts
 * are written file by file with folders recursed, and each target path is checked to stay within
 * the destination directory. The shared fields destdir, preservePath and relativePath decide where
 * each file lands, so the control-file pass swaps and restores them around every entry. Each
 * downloaded asset is recorded in a map keyed by GUID and version, which is published as a project
 * property when downloadlist is set.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMArtifact;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMFolderArtifact;
import com.ibm.ram.client.RAMURLArtifact;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.activities.AssetBuildActivity;
import com.ibm.ram.internal.client.IRAMArtifact;
import com.ibm.ram.internal.client.ant.ArtifactEntry;
import com.ibm.ram.internal.client.ant.DownloadUtil;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Asset;
import com.ibm.ram.internal.client.ant.types.AssetList;
import com.ibm.ram.internal.client.ant.types.BuildInfo;
import com.ibm.ram.internal.client.ant.types.Search;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.NullProgressMonitor;

public class DownloadTask extends RAMTask {

	/**
	 * Joins the download-list keys in the published property, e.g. "g1/1.0;g2/2.0".
	 */
	public static final String DOWNLOAD_LIST_ASSET_SEPARATOR = ";";
	/**
	 * Joins GUID and version into one key, e.g. GUID "abc" and version "1.0" give "abc/1.0".
	 */
	public static final String DOWNLOAD_LIST_GUIDVER_SEPARATOR = "/";
	
	private List assets = new ArrayList();
	private List assetLists = new ArrayList();
	private List artifacts = new ArrayList();
	private List searches = new ArrayList();
	/**
	 * Maps each "guid/version" key to the artifact paths fetched from that asset; created lazily
	 * by getDownloadList, and while still null updateDownloadedListProperty sets no property.
	 */
	private Map<String, HashSet<String>> downloadList = null;
	/**
	 * Only the first nested build info is kept; when present, an activity is recorded on each
	 * downloaded asset and for each artifact written through the control-file or artifact passes.
	 */
	private BuildInfo buildInfo;

	private File destdir;
	private File eclipseproject;
	private boolean overwrite = false;
	private boolean extract = false;
	private boolean preservePath = false;
	/**
	 * Folder prefix ending in "/" that downloadArtifact puts before file names while recursing
	 * into folder artifacts; reset to "" after each top-level artifact.
	 */
	private String relativePath = "";
	private String downloadlist;
	
	/**
	 * Set only after content has been copied to a file; if it stays false, execute warns that
	 * there was nothing to download.
	 */
	boolean downloadedSomething = false;
	
	/**
	 * Each nested element gets this task and, if one is already set, the current session, and is
	 * queued for downloadAssets or downloadArtifacts.
	 */
	public void add(Search search) {
		if (getSession() != null) {
			search.setSession(getSession());
		}
		search.setTask(this);
		searches.add(search);
	}
	
	public void add(Asset asset) {
		if (getSession() != null) {
			asset.setSession(getSession());
		}
		asset.setTask(this);
		assets.add(asset);
	}
	
	public void add(com.ibm.ram.internal.client.ant.types.Artifact artifact) {
		if (getSession() != null) {
			artifact.setSession(getSession());
		}
		artifact.setTask(this);
		artifacts.add(artifact);
	}
	
	public void add(AssetList assetList) {
		if (getSession() != null) {
			assetList.setSession(getSession());
		}
		assetList.setTask(this);
		assetLists.add(assetList);
	}
	
	/**
	 * A second build info is rejected with a warning and does not replace the first.
	 */
	public void add(BuildInfo buildInfo) {
		if (this.buildInfo != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, buildInfo);
		}
		else {
			buildInfo.setTask(this);
			this.buildInfo = buildInfo;
		}
	}
	
	/**
	 * Close failures are ignored since extraction has already finished or failed when this runs.
	 */
	protected void close(ZipFile zip) {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}
	
	/**
	 * Compares canonical paths so ".." segments and symbolic links are resolved first. Appending
	 * the separator stops a sibling like "/out2" from matching base "/out"; the directory itself
	 * counts as inside.
	 */
	private boolean isWithinDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		if (path.equals(base)) {
			return true;
		}
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return path.startsWith(base);
	}
	
	/**
	 * Unpacks each zip entry into the destination directory. An entry that resolves outside it or
	 * already exists without overwrite is skipped, and one that cannot be opened for writing is
	 * logged; any other I/O error ends the whole extraction, and the zip is closed in every case.
	 */
	protected void extractZip(File file) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			Enumeration entries = zip.getEntries();
			// One buffer is reused for all entries.
			byte[] buffer = new byte[4096];
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				InputStream in = zip.getInputStream(entry);
				// resolveFile normalises the entry name against destdir, so an entry such as
				// "../x" resolves above it and the check below rejects it.
				File f = FileUtils.getFileUtils().resolveFile(getDestdir(), entry.getName());
				if (!isWithinDir(getDestdir(), f)) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.Extracting"), new Object[] {entry.getName()}));
					continue;
				}
				if (!isOverwrite() && f.exists()) {
					LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.ArtifactExists"), new Object[] {entry.getName(), f.getAbsolutePath()}));
					// only this entry is skipped; the other entries are still extracted
					continue;
				}
				try {
					LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.Extracting"), new Object[] {entry.getName(), f.getAbsolutePath()}));
					// ensure that the parent dir exists
					File dir = f.getParentFile();
					if (dir != null) {
						dir.mkdirs();
					}
					if (entry.isDirectory()) {
						// directory entries only need to be created
						f.mkdirs();
					}
					else {
						UtilitiesCommon.copyStreams(in, new FileOutputStream(f), buffer, true, true);
					}
					// Gives the extracted file the timestamp stored in the zip entry.
					FileUtils.getFileUtils().setFileLastModified(f, entry.getTime());
				} catch (FileNotFoundException e) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.Extracting"), new Object[] {f.getAbsolutePath()}), e);
				}
			}
		} catch (IOException e) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.Extracting"), new Object[] {file.getAbsolutePath()}), e);
		}
		finally {
			close(zip);
		}
	}
	
	/**
	 * Download an asset.
	 * @param asset  The RAMAsset to download
	 */
	protected void downloadAsset(RAMAsset asset) {
		// Null assets are skipped without any message.
		if (asset == null) {
			return;
		}
		
		// determine the filename to download to
		File file = null;
		// Base name is the asset name plus bracketed version, e.g. "Util" version "1.2" gives
		// "Util [1.2]", or "Util [1.2].ras" when not extracting.
		String filename = asset.getName() + " [" + asset.getIdentification().getVersion() + "]";
		if (isExtract()) {
			try {
				// In extract mode the archive goes to a temporary file that is deleted after
				// unpacking; the bracketed version keeps the prefix at the three characters
				// createTempFile requires.
				file = File.createTempFile(filename, null);
			} catch (IOException e) {
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.CreatingTempFile"), new Object[] {filename}), e);
			}
		}
		else {
			filename += ".ras";
			file = new File(getDestdir(), filename);
			try {
				// The asset name comes from the repository and could contain separators or "..",
				// so the resolved file must still lie under destdir.
				if (!isWithinDir(getDestdir(), file)) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingAsset"), new Object[] {filename}));
					return;
				}
			} catch (IOException e) {
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingAsset"), new Object[] {filename}), e);
				return;
			}
			file.getParentFile().mkdirs();
		}
		LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadingAsset"), new Object[] {asset.getName() + " ["+asset.getIdentification().getVersion()+"]", file.getAbsolutePath()}));
		// Overwrite protection for whole archives applies only to .ras files; in extract mode
		// extractZip applies it per entry.
		if (!isExtract()) {
			if (file.exists() && !isOverwrite()) {
				LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.AssetExists"), new Object[] {asset.getName() + " ["+asset.getIdentification().getVersion()+"]", file.getAbsolutePath()}));
				return;
			}
		}
		
		// download it
		try {
			UtilitiesCommon.copyStreams(asset.getContents(), new FileOutputStream(file), null, true, true);
			downloadedSomething = true;
			// asset build activity
			if (buildInfo != null) {
				AssetBuildActivity buildActivity = buildInfo.getActivity();
				buildActivity.setAssetGUID(asset.getIdentification().getGUID());
				buildActivity.setAssetName(asset.getName());
				buildActivity.setAssetVersion(asset.getIdentification().getVersion());
				asset.recordActivity(buildActivity);
				getSession().put(asset, new NullProgressMonitor());
			}
		} catch (RAMRuntimeException e) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingAsset"), new Object[] {asset.getName()+" ["+asset.getIdentification().getVersion()+"]"}), e);
		} catch (IOException e) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingAsset"), new Object[] {asset.getName()+" ["+asset.getIdentification().getVersion()+"]"}), e);
		}
		LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadSuccessful"), new Object[] {asset.getName() + " ["+asset.getIdentification().getVersion()+"]"}));
		
		if (isExtract()) {
			LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.ExtractingAsset"), new Object[] {asset.getName() + " ["+asset.getIdentification().getVersion()+"]", getDestdir().getAbsolutePath()}));
			extractZip(file);
			file.delete();
		}
		// A null artifact path still creates the key with an empty set, so the asset appears in
		// the published list.
		appendDownloadList(asset.getIdentification().getGUID(), asset.getIdentification().getVersion(), null);
	}
	
	/**
	 * Downloads the artifacts listed in the project's builder control file. With no eclipseproject
	 * the pass is skipped silently; a missing or non-directory project is an error, a missing
	 * control file only a warning.
	 */
	protected void downloadFromControlFile() {
		if (eclipseproject == null) {
			return;
		}
		if (!eclipseproject.exists()) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.FileDoesNotExist"), new Object []
			                                                                { eclipseproject }));
			return;
		}
		if (!eclipseproject.isDirectory()) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.FileIsNotADirectory"), new Object []
			                                                                { eclipseproject }));
			return;
		}
		File controlFile = new File(eclipseproject, ".settings/rambuildercontrol.xml");
		if (!controlFile.exists()) {
			LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.ControlFileDoesNotExist"), new Object []
			    { eclipseproject }));
			return;
		}
		List <ArtifactEntry> entries = DownloadUtil.getArtifactsFromControlFile(controlFile);
		for (ArtifactEntry entry : entries) {
			// Entries from another repository are warned about and skipped, since the session can
			// only fetch from its own server.
			if ( isSameRepository( entry.getRepositoryId(), entry.getHost()) ) {
				// get the asset
				RAMAsset asset = null;
				try {
					asset = getSession().getAsset(new AssetIdentification(entry.getGuid(), entry.getVersion()));
				} catch (RAMRuntimeException e) {
					e.printStackTrace();
				}
				if (asset == null) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadTask.AssetDoesNotExist"), new Object[] {entry.getGuid(), entry.getVersion()}));
					continue;
				}
				// set the dest dir for this asset
				File tempDestdir = destdir;
				if (entry.getDestination() != null) {
					// Destination is relative to the project, e.g. "lib" gives <project>/lib;
					// without one, files go to the project root.
					setDestdir(new File(eclipseproject, entry.getDestination()));
				}
				else {
					setDestdir(eclipseproject);
				}
				// set the preserve path
				boolean tempPreservePath = isPreservePath();
				setPreservePath(entry.isPreservePath());
				// get the artifact(s)
				if (!entry.getArtifactPaths().isEmpty()) {
					RAMFolderArtifact root = (RAMFolderArtifact)asset.getArtifactsRoot();
					List <String> paths = entry.getArtifactPaths();
					for (String path : paths) {
						// Looks up the artifact by its path below the asset's root folder.
						RAMArtifact artifact = (RAMArtifact)root.getChild(path);
						if (artifact == null) {
							LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingArtifact"), new Object[]{path}));
						}
						else {
							// download it
							downloadArtifact(artifact);
							// The recorded path is the artifact path and name concatenated with no
							// separator added here.
							appendDownloadList(asset.getIdentification().getGUID(), asset.getIdentification().getVersion(), artifact.getPath() + artifact.getName());
							// Clears any folder prefix left from this artifact before the next
							// one.
							setRelativePath("");
							// create a build activity for the artifact
							createBuildActivity(artifact);
						}
					}
				}
				// reset the dest dir and preserve path
				setDestdir(tempDestdir);
				setPreservePath(tempPreservePath);
			}
			else {
				LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.WrongRepository"), new Object[]{entry.getKey(), entry.getHost(), getSession().getIdentification().getServerURL() }));
			}
		}
	}
	
	/**
	 * Repository IDs decide when both are known and equal. Otherwise the host of the session's
	 * server URL is compared with hostName, then only the first dotted label of each, so
	 * "build01.corp" matches "build01".
	 */
	protected boolean isSameRepository(String repositoryID, String hostName) {
		String thisID = getSession().getIdentification().getId();
		if ( (repositoryID != null) && (thisID != null) && (thisID.equals(repositoryID)) ) {
			return true;
		}
		String thisHost = getSession().getIdentification().getServerURL();
		try {
			URL url = new URL(thisHost);
			thisHost = url.getHost();
		} catch (MalformedURLException e) {
			// An unparseable server URL is treated as a different repository.
			return false;
		}
		boolean same = thisHost.equals(hostName);
		if (same) {
			return true;
		}
		thisHost = thisHost.split("\\.")[0]; //$NON-NLS-1$
		hostName = hostName.split("\\.")[0]; //$NON-NLS-1$
		return thisHost.equals(hostName);	
	}
	
	/**
	 * Assets from the three sources are downloaded in this order with no de-duplication, so one
	 * asset named twice is fetched twice and the overwrite setting decides whether the second
	 * write happens.
	 */
	protected void downloadAssets() {
		// directly specified assets
		Iterator iter = assets.iterator();
		while (iter.hasNext()) {
			Asset asset = (Asset)iter.next();
			RAMAsset ramAsset = asset.getAsset();
			if (ramAsset == null) {
				// something went wrong
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadTask.AssetDoesNotExist"), new Object[] {asset.getGuid(), asset.getVersion()}));
				// with failOnError false the missing asset is passed over and the rest downloaded
				continue;
			}
			downloadAsset(ramAsset);
		}
		
		// assetlists
		iter = assetLists.iterator();
		while (iter.hasNext()) {
			AssetList list = (AssetList)iter.next();
			// Each list's assets are downloaded as returned, with no existence check at this
			// level; null entries are dropped by downloadAsset.
			RAMAsset[] assetArray = list.getAssets();
			for (int i=0; i<assetArray.length; i++) {
				downloadAsset(assetArray[i]);
			}
		}
		
		// searches
		iter = searches.iterator();
		while (iter.hasNext()) {
			Search search = (Search)iter.next();
			RAMAsset[] assetArray = search.getAssets();
			for (int i=0; i<assetArray.length; i++) {
				downloadAsset(assetArray[i]);
			}
		}
	}
	
	/**
	 * Each declared artifact is written, recorded under its parent asset's key, and given a build
	 * activity; the folder prefix is cleared between artifacts.
	 */
	protected void downloadArtifacts() {
		Iterator iter = artifacts.iterator();
		while (iter.hasNext()) {
			com.ibm.ram.internal.client.ant.types.Artifact artifact = (com.ibm.ram.internal.client.ant.types.Artifact)iter.next();
			com.ibm.ram.common.data.Artifact model = (com.ibm.ram.common.data.Artifact)artifact.getModel();
			downloadArtifact(model);
			appendDownloadList(artifact.getAsset().getIdentification().getGUID(), artifact.getAsset().getIdentification().getVersion(), artifact.getPath() + artifact.getName());
			setRelativePath("");
			// create a build activity for the artifact
			createBuildActivity(model);
		}
	}

	/**
	 * A null prefix is treated as empty so string concatenation never yields "null".
	 */
	protected String getRelativePath() {
		if (relativePath == null) {
			relativePath = "";
		}
		return relativePath;
	}

	protected void setRelativePath(String path) {
		relativePath = path;
	}
	
	/**
	 * The target is destdir plus prefix plus name. With preservePath the artifact's own path
	 * replaces the prefix, normalised to no leading and one trailing slash, e.g. "/docs/api"
	 * becomes "docs/api/". File, URL and folder artifacts are handled; any other type writes
	 * nothing but still logs the success message.
	 */
	protected void downloadArtifact(com.ibm.ram.common.data.Artifact artifact) {
		try {
			if (artifact == null || artifact.getName() == null) {
				LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingArtifact"), new Object[] {"NULL"}));
				return;
			}
			
			String filename = artifact.getName();
			String filepath = getRelativePath();
			if (isPreservePath()) {
				String path = artifact.getPath();
				if (path != null && path.length() > 0) {
					if (!path.endsWith("/")) {
						path += "/";
					}
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					filepath = path;
				}
			}
			
			// Both the type string and the runtime class must match before the cast.
			if ("file".equals(artifact.getType()) && artifact instanceof RAMArtifact) { //$NON-NLS-1$
				RAMArtifact ramArtifact = (RAMArtifact)artifact;
				File file = new File(getDestdir(), filepath + filename);
				if (!isWithinDir(getDestdir(), file)) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingArtifact"), new Object[] {artifact.getName()}));
					return;
				}
				file.getParentFile().mkdirs();
				
				LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadingArtifact"), new Object[] {artifact.getName(), file.getAbsolutePath()}));
				if (file.exists() && !isOverwrite()) {
					LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.ArtifactExists"), new Object[] {artifact.getName(), file.getAbsolutePath()}));
					return;
				}
				
				UtilitiesCommon.copyStreams(ramArtifact.downloadContents(), new FileOutputStream(file), null, true, true);
				// Only a non-negative creation date is applied as the file's modification time.
				long creationDate = ramArtifact.getCreationDate();
				if (creationDate > -1)
					file.setLastModified(creationDate);
				downloadedSomething = true;
				
			} else if ("url".equals(artifact.getType()) && artifact instanceof RAMURLArtifact) { //$NON-NLS-1$
				RAMURLArtifact urlArtifact = (RAMURLArtifact)artifact;
				String url = urlArtifact.getURL();
				if (url.equals(filename)) {
					// try to determine the filename from the url
					if (url.endsWith("/")) {
						// strip the trailing slash
						url = url.substring(0, url.length()-1);
					}
					int i = url.lastIndexOf('/');
					if (i > -1 && i < url.length()-2) {
						filename = url.substring(i+1);
					}
				}
				File file = new File(getDestdir(), filepath + filename);
				if (!isWithinDir(getDestdir(), file)) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingArtifact"), new Object[] {artifact.getName()}));
					return;
				}
				file.getParentFile().mkdirs();

				LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadingArtifact"), new Object[] {artifact.getName(), file.getAbsolutePath()}));
				if (file.exists() && !isOverwrite()) {
					LoggingUtil.warn(this, MessageFormat.format(ClientMessages.getString("Ant.ArtifactExists"), new Object[] {artifact.getName(), file.getAbsolutePath()}));
					return;
				}
				
				// URL content is fetched directly through URLConnection, not through the
				// repository session.
				URLConnection conn = new URL(url).openConnection();
				UtilitiesCommon.copyStreams(conn.getInputStream(), new FileOutputStream(file), null, true, true);
				downloadedSomething = true;

			} else if ("folder".equals(artifact.getType()) && artifact instanceof RAMFolderArtifact) { //$NON-NLS-1$
				RAMFolderArtifact folderArtifact = (RAMFolderArtifact)artifact;
				// Children are downloaded under a prefix extended with the folder's name, e.g.
				// folder "conf" under "" gives "conf/"; with preservePath, children with a
				// non-empty path use their own path instead.
				com.ibm.ram.common.data.Artifact[] artifacts = folderArtifact.getChildren();
				String parentPath = getRelativePath();
				setRelativePath(parentPath + folderArtifact.getName() + "/");
				
				for (com.ibm.ram.common.data.Artifact child : artifacts) {
					downloadArtifact(child);
				}
				// restored, so that the folder's later siblings land beside it and not in it
				setRelativePath(parentPath);
			}
		} catch (RAMRuntimeException e) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingAsset"), new Object[] {artifact.getName()}), e);
		} catch (IOException e) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.Error.DownloadingAsset"), new Object[] {artifact.getName()}), e);
		}
		LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.DownloadSuccessful"), new Object[] {artifact.getName()}));
	}
	
	/**
	 * Reuses the same activity object, overwriting its asset and artifact fields each time, then
	 * saves the owning asset through the session.
	 */
	protected void createBuildActivity(com.ibm.ram.common.data.Artifact artifact) {
		if (buildInfo != null && artifact instanceof IRAMArtifact) {
			AssetBuildActivity buildActivity = buildInfo.getActivity();
			RAMAsset asset = ((IRAMArtifact)artifact).getAsset();
			buildActivity.setAssetGUID(asset.getIdentification().getGUID());
			buildActivity.setAssetName(asset.getName());
			buildActivity.setAssetVersion(asset.getIdentification().getVersion());
			buildActivity.setArtifact(artifact.getPath() + artifact.getName());
			asset.recordActivity(buildActivity);
			getSession().put(asset, new NullProgressMonitor());
		}
	}
	
	/**
	 * super.execute runs first; without a session nothing is downloaded. The download passes run
	 * in a fixed order, then the download-list property is set, and any exception is handed to
	 * LoggingUtil.error.
	 */
	public void execute() throws BuildException {
		try {
			super.execute();
			
			if (getSession() == null) {
				LoggingUtil.error(this, ClientMessages.getString("Ant.ServerNotSpecified"));
				return;
			}
			
			// check and download the assets from the control file
			downloadFromControlFile();

			downloadAssets();
	
			downloadArtifacts();
			
			if (!downloadedSomething) {
				LoggingUtil.warn(this, ClientMessages.getString("Ant.NothingToDownload"));
			}
			
			// update the property
			updateDownloadedListProperty();
		} catch (Exception e) {
			LoggingUtil.error(this, e);
		}
	}

	/**
	 * Returns a new list with artifacts, asset lists, assets and searches, in that order.
	 */
	public List getChildren() {
		List children = new ArrayList();
		children.addAll(artifacts);
		children.addAll(assetLists);
		children.addAll(assets);
		children.addAll(searches);
		return children;
	}

	/**
	 * Falls back to the project base directory and caches it in the field.
	 */
	protected File getDestdir() {
		if (destdir == null) {
			destdir = getProject().getBaseDir();
		}
		return destdir;
	}

	public void setDestdir(File destdir) {
		this.destdir = destdir;
	}

	protected boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	protected boolean isPreservePath() {
		return preservePath;
	}

	public void setPreservePath(boolean preservePath) {
		this.preservePath = preservePath;
	}

	protected boolean isExtract() {
		return extract;
	}

	public void setExtract(boolean extract) {
		this.extract = extract;
	}

	public File getEclipseproject() {
		return eclipseproject;
	}

	public void setEclipseproject(File eclipseproject) {
		this.eclipseproject = eclipseproject;
	}

	
	/**
	 * The value names a project reference; if it is missing or not a Server, an error is logged
	 * and the session is left unchanged.
	 */
	public void setServer(String serverId) {
		Object ref = getProject().getReference(serverId);
		if (ref == null || !(ref instanceof Server)) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ServerNotDefined"), new Object[] {serverId}));
			return;
		}
		setSession(((Server)ref).getSession());
	}
	
	public String getDownloadlist() {
		return downloadlist;
	}

	public void setDownloadlist(String val) {
		downloadlist = val;
	}

	/**
	 * The set de-duplicates paths, so recording the same artifact twice adds it once.
	 */
	protected void appendDownloadList(String guid, String ver, String artifactPath) {
		
		String key = guid + DOWNLOAD_LIST_GUIDVER_SEPARATOR + ver;
		HashSet aSet = (HashSet<String>)getDownloadList().get(key);
		
		if (aSet == null)  {
	   		 aSet = new HashSet();
	   		 getDownloadList().put(key, aSet);
	   	 }
	   	 if (artifactPath != null) {
	   		aSet.add(artifactPath);
	   	 }
	}
		
	/**
	 * Publishes the keys joined by ";" under the property named by downloadlist, e.g.
	 * "g1/1.0;g2/3"; the order follows HashMap iteration, not download order.
	 */
	protected void updateDownloadedListProperty() {
		if (getDownloadlist() == null || downloadList == null) {
			return;
		}
		
		StringBuffer prop = new StringBuffer();
		
		for (String asset : downloadList.keySet()){
			if (prop.length() > 0) prop.append(DOWNLOAD_LIST_ASSET_SEPARATOR);
			prop.append(asset);
		}
		
		getProject().setProperty(getDownloadlist(), prop.toString());
		
	}

	protected Map<String, HashSet<String>> getDownloadList () {
		if (downloadList == null) {
			downloadList = new HashMap();
		}
		return downloadList;
	}
}
