package com.ibm.ram.repository.web.upload;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.util.ArtifactCacheUtil;
import com.ibm.ram.common.util.ArtifactConstraintValidationError;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.io.zip.ZipEntry;
import com.ibm.ram.io.zip.ZipFile;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifactUpdatable;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.RAMArtifactUpdatable;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.storage.BaseFileSystemPersistenceAdapter;
import com.ibm.ram.repository.web.DownloadArtifact;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import pagecode.includes.Artifacts;

/**
 * Bean to handle submit of asset archive workflow.
 *
 */
public class SubmitAssetFile extends SubmitAssetPageBase {

	private Logger logger = Logger.getLogger(SubmitAssetHandler.class);

	//The filename of the file being processed
	private String uploadedFilename;

	//The full size of the file(s) being processed
	private String uploadedFileSizeString;

	protected HtmlFileupload assetZipUpload;

	protected HtmlFileupload fileUpload;

	//Indicates whether the size = 0 and therefore, the file may have been moved or deleted before it could be uploaded
	private boolean possibleNonExistentFile;

	private boolean displayErrors;

	private String[] units = {WebMessages.getString("file_size_b"),WebMessages.getString("file_size_kb"), WebMessages.getString("file_size_mb"), WebMessages.getString("file_size_gb")};

	//The SubmitAssetHandler
	 private SubmitAssetHandler handler;
	 private Map viewAttributes;

	 //A Parser for helping to get some assets attributes from a set of configuration xml files
	 private WebClientXmlParser xmlParser;

	//Indicates whether the Applet was used for the last upload
	private Boolean usedAppletLast;


	/**
	 * A constructor to perform the initialization of some needed fields.
	 *
	 * @param handler the submit asset handler
	 */
	public SubmitAssetFile(SubmitAssetHandler handler) {
		this.handler = handler;
	}


	/**
	 * Get the size of the file archive that has been uploaded as a string.
	 * @return the size of the files being processed.
	 */
	public String getUploadedFilesSizeString() {
		// The size string is cached; doUpload and doUpload(File...) reset it to null so it is
		// recomputed from the current artifacts.
		if (uploadedFileSizeString == null) {
			IArtifactUpdatable[] artifacts = handler.getSubmitAssetFile().getArtifacts();
			// With no artifacts the cache stays null and null is returned, so the loop runs again
			// on the next call.
			if (artifacts.length > 0) {
				double fileSize = 0.0;
				for (int i = 0; i < artifacts.length; i++) {
					fileSize += artifacts[i].getSize();
				}
				// A summed size below zero means some artifact reported a negative size, which
				// yields a fixed error text instead of a formatted size.
				if (fileSize >= 0) {
					// A total of exactly zero flags the file as possibly moved or deleted before
					// upload, though the size string is still built as "0.0" bytes.
					if (fileSize == 0.0)
						setPossibleNonExistentFile(true);

					int unitCount = 0;
					// Scales by 1024 while the value exceeds 1000 and a larger unit remains, so
					// the result stays under about 1000 in its unit; 1,500,000 bytes gives 1464.8
					// KB, then 1.4 MB.
					while (unitCount < units.length -1 && fileSize > 1000) {
						fileSize /= 1024;
						unitCount++;
					}
					DecimalFormat formatter = new DecimalFormat("0.0"); //$NON-NLS-1$

					uploadedFileSizeString = MessageFormat.format(units[unitCount],
							formatter.format(fileSize));
				} else {
					uploadedFileSizeString = "Error calculating file size"; //$NON-NLS-1$
				}
			}
		}
		return uploadedFileSizeString;
	}

	/**
	 * To indicate if no file size was received for the file archive because it was no longer available.
	 * @param possibleNonExistentFile to indicate that the file was not available
	 */
	public void setPossibleNonExistentFile(boolean possibleNonExistentFile) {
		this.possibleNonExistentFile = possibleNonExistentFile;
	}

	public void doResetPossibleNonExistentFile() {
		possibleNonExistentFile = false;
	}


	public boolean isPossibleNonExistentFile() {
		return possibleNonExistentFile;
	}

	public File getUploadedFile() {
		return handler.getUploadedFile();
	}


	/**
	 * Processes the page changes and navigates to the requested wizard page, if any.
	 * @return the outcome indicating to navigate to the next page
	 */
	public String doNextAction() {
		processPageChanges();
		String wizardPage = handler.getHiddenURL();
		// A hidden URL naming another wizard page navigates there; one naming this AssetFile page
		// returns an empty outcome to stay put; otherwise the normal "next" outcome is used. The
		// hidden URL is cleared on every path so it is used once.
		if (wizardPage != null && wizardPage.length() > 0 &&
				wizardPage.indexOf("AssetFile") == -1) { //$NON-NLS-1$
			handler.setHiddenURL(null);
			return handler.goToPage(wizardPage);
		} else {
			handler.setHiddenURL(null);
			if (wizardPage != null && wizardPage.length() > 0 &&
					wizardPage.indexOf("AssetFile") != -1) { //$NON-NLS-1$
				return "";//$NON-NLS-1$
			} else {
				return "next"; //$NON-NLS-1$
			}
		}

	}

	private void processPageChanges() {
		doUpload();
		// Set after the upload so constraint messages shown from now on carry error severity
		// instead of info.
		displayErrors = true;
	}


	/**
	 * This is done by venturing first down the required path to go to the confirm page in the
	 * submit asset wizard.
	 * @return the link indicator to go to the required confirm page
	 */
	public String goToAssetConfirmPage() {
		handler.setHiddenURL(null);
		//Process page changes by activating doNextAction remaining files and required properties are validated
		doNextAction();
		return handler.goToAssetConfirmPage();
	}

	/**
	 * A method responsible for validating the all of the artifact
	 * constraints of the profile.
	 *
	 * @return the list of constraint validation error messages
	 */
	public List getArtifactConstraintsErrors() {
		ArtifactConstraintValidationError[] errors;
		errors = handler.getValidationManager().
						validateArtifactConstraints();
		List messages = new ArrayList(errors.length);

		for (int j = 0; j < errors.length; j++) {
		   FacesMessage message = new FacesMessage(errors[j].getErrorMessage());
		   // Before the user first leaves the page, constraint failures are shown as information
		   // only.
		   if(displayErrors)
		     message.setSeverity(FacesMessage.SEVERITY_ERROR);
		   else
		     message.setSeverity(FacesMessage.SEVERITY_INFO);

		    messages.add(message);
		}
		return messages;
	}

	public void setUsedAppletLast(boolean value) {
		usedAppletLast = value;
	}

	public boolean getUsedAppletLast() {
		if (usedAppletLast != null)
			return usedAppletLast;

		return Boolean.TRUE;

	}

	private static final String expandedFileExtensions[] = {".zip", ".ras", ".war", ".ear", ".jar"};

	public ZipFile getZipFile(File file) {
		for  (int i = 0; i < expandedFileExtensions.length; i++) {
			// Matches by extension only, case-insensitively; a file such as "A.JAR" is opened as a
			// zip, while a zip without one of these extensions is treated as a single artifact.
			String filename = file.getName().toLowerCase();
			if (filename.endsWith(expandedFileExtensions[i]))
				return BaseFileSystemPersistenceAdapter.getZipFile(file);
		}
		return null;
	}

	/**
	 * Return a WebClientXmlParser object that can be used to parse and manage the current configuration properties set on
	 * the user.  Typically, this would be in an xml file in the zip.
	 *
	 * A new object is only created if none was previously created for this Asset.
	 *
	 * @param context ServletContext
	 * @param user IUser
	 * @return WebClientXmlParser
	 */
	public WebClientXmlParser getXmlParser(ServletContext context, IUser user) {
		// The parser is created once and reused for later calls, so the context and user passed on
		// later calls are ignored.
		if (xmlParser == null) {
			if (context == null) {
				FacesContext fc = handler.getFacesContext();
				if (fc != null)
					context = (ServletContext) fc.getExternalContext().getContext();
			}
			if (user == null)
				user = handler.getUser();
			xmlParser = new WebClientXmlParser(context, user);
		}
		return xmlParser;
	}

	/**
	 * Method to set uploadedFile to provided file.
	 * @param uploadFile
	 */
	public void doUpload(File uploadFile) {
		ServletContext context = null;
		FacesContext fc = handler.getFacesContext();
		if (fc != null)
			context = (ServletContext) fc.getExternalContext().getContext();
		doUpload(uploadFile, context, handler.getUser());
	}

	public void doUpload(File uploadFile, ServletContext context, IUser user) {

		handler.setUploadedFile(uploadFile);
		handler.setReviewOptions(null);
		handler.setLifecycle(null);
		// The file is dereferenced here before the null check below, so a null argument fails at
		// this line; the later null check never sees null.
		possibleNonExistentFile = (uploadFile.exists() == false);
		// Artifact attributes are only reset when running inside a Faces request.
		if (FacesContext.getCurrentInstance() != null)
			Artifacts.resetArtifactAttributes();
		
		if (isPossibleNonExistentFile() == false) {
			if (uploadFile != null) {

				//If the file is a zip then expand its artifacts and add them to manifest else the file itself is added
				//to manifest as an artifact and finally the artifacts to remove collection is updated

				String path = getCurrentPath();
				ManifestBuilder bldr = handler.getManifestBuilder();
				bldr.manageDetails();
				ZipFile zipFile = getZipFile(uploadFile);
				if (zipFile != null) {
					try {
						Enumeration entries = zipFile.entries();
						while (entries.hasMoreElements()) {
							ZipEntry entry = (ZipEntry) entries.nextElement();
							//Directory entries are skipped; only file entries are added
							if (entry.isDirectory() ) {
								continue;
							} else {
								// this may have existed from before
								Artifact existing = bldr.getArtifact(entry, path);
								if (existing != null) {
									//remove - it will be added below
									bldr.removeArtifact(existing);
								}
								Artifact newArtifact = bldr.addArtifact(entry, path);
								if (newArtifact != null) {
									updateMimeType(newArtifact, context);
									//parse any data if required on the contents
									getXmlParser(context, user).parse(zipFile, entry, path);
									ArtifactDetail ad = bldr.getArtifactAdapter().getArtifactDetail(newArtifact);
									if (ad != null) {
										// remove this artifact from our map of artifacts to remove
										artifactsToRemove.remove(getArtifactFullPath(ad.getPath(),newArtifact));
									}
								}
							}
						}
					} finally {
						try {
							zipFile.close();
						}
						catch (IOException e) {
							// ignore close exceptions
						}
					}
					// Added to the delta only after all entries went into the manifest and the zip
					// was closed.
					handler.getDeltaAssetBuilder().addZipFileToDelta(uploadFile, false);
				} else {
					// A non-archive file becomes one artifact named after the uploaded filename
					// inside the folder for the current path, replacing any same-named artifact
					// there.
					Artifact artifact = bldr.getArtifact(path, getUploadedFilename());
					if (artifact != null)
						bldr.removeArtifact(artifact);

					Artifact newArtifact = bldr.addArtifact(getArtifactFolder(path), getUploadedFilename(),
									null, uploadFile.length(), new Timestamp(uploadFile.lastModified()));
					updateMimeType(newArtifact, context);
					artifactsToRemove.remove(getArtifactFullPath(path, newArtifact));
					getXmlParser(context, user).parse(uploadFile, path);
					handler.getDeltaAssetBuilder().addFileToDelta(uploadFile);

				}
			}
			// Invalidates the cached size so it reflects the new artifact set.
			uploadedFileSizeString = null;
		}

	}

	private void updateMimeType(Artifact artifact, ServletContext context) {
		if (artifact != null && UtilitiesCommon.isEmptyString(artifact.getType()) && context != null) {
			String name = artifact.getName();
			if (name != null && name.trim().length() > 0) {
				String type = context.getMimeType(name.toLowerCase());
				if (type != null)
					artifact.setType(type);
			}
		}
	}

	private Set<String> artifactsToRemove = new HashSet<String>();
	private String currentPath;

	public void removeArtifact(String name, String path) {
		ManifestBuilder bldr = handler.getManifestBuilder();

		Artifact artifact = bldr.getArtifact(path, name);
		if (artifact != null)
			removeArtifact(artifact, path);
	}

	public void removeArtifact(Artifact artifact, String path) {
		ManifestBuilder bldr = handler.getManifestBuilder();
		if (artifact != null) {
			// Removing a URL cache artifact also removes its cached file and turns it back into a
			// plain URL artifact.
			if (ManifestAccessor.isURLCacheArtifact(artifact))
				removeCacheArtifact(artifact.getName(), path);

			ServletContext context = null;
			FacesContext fc = handler.getFacesContext();
			if (fc != null)
				context = (ServletContext) fc.getExternalContext().getContext();
			getXmlParser(context, handler.getUser()).remove(artifact,path);
			bldr.removeArtifact(artifact);
			//Handle any children
			addToArtifactsRemoveCollection(artifact, path);
			// Constraints are re-validated because removal can break required-artifact rules.
			handler.getValidationManager().validateArtifactConstraints();
		}
	}

	public void removeCacheArtifact(String name, String path) {
		ManifestBuilder bldr = handler.getManifestBuilder();

		Artifact artifact = bldr.getArtifact(path, name);
		if (artifact != null) {
			HashMap urlDescMap = ArtifactCacheUtil.deserialize(artifact.getDescription());
			// The cached file name is read from the serialized description under the key
			// "CACHE_FILE".
			String cacheFileName = (String) urlDescMap.get("CACHE_FILE");  //$NON-NLS-1$

			Artifact cacheArtifact = bldr.getArtifact(path, cacheFileName);
			if (cacheArtifact != null) {
				// Removing the cache file goes back through removeArtifact, so it is also added to
				// the remove collection.
				removeArtifact(cacheArtifact,path);
				//No longer a URL cache - change type back to "url"
				artifact.setType("url"); //$NON-NLS-1$
				artifact.setDescription(null);
			}
		}
	}

	protected void addToArtifactsRemoveCollection(Artifact artifact, String path) {
		if (ManifestAccessor.isFolder(artifact)) {
			path = getArtifactFullPath(path,  artifact);
			List<Artifact> children = artifact.getArtifact();
			for (Artifact childArtifact : children) {
				addToArtifactsRemoveCollection(childArtifact, path);
			}
		} else {
			// now add the file to a collection of files to remove that have not actually be uploaded
			if (!ManifestAccessor.isURLArtifact(artifact) && !ManifestAccessor.isURLCacheArtifact(artifact)) {
				artifactsToRemove.add(getArtifactFullPath(path, artifact));
			}
		}
	}


	/**
	 * @param path the path
	 */
	protected String getArtifactFullPath(String path, Artifact artifact) {
		// Paths are kept relative with no leading slash, so root gives just the name: path "/docs"
		// and name "a.txt" give "docs/a.txt".
		if ("/".equals(path) || UtilitiesCommon.isEmptyString(path)) { //$NON-NLS-1$
			return artifact.getName();
		} else {
			if (path.charAt(0) == '/')
				return path.substring(1) + '/' + artifact.getName();
			else
				return path + '/' + artifact.getName();
		}
	}

	public void addArtifactFile(File file) {
		uploadedFilename = file.getName();
		doUpload(file);
	}



	public void addArtifactUrl(String name, String value, String path) {
		ManifestBuilder bldr = handler.getManifestBuilder();
		Artifact folder = getArtifactFolder(path);
		bldr.addArtifactUrl(folder, name,value);
	}

	public void addArtifactUrlCache(String name, String value, String path, String description) {
		ManifestBuilder bldr = handler.getManifestBuilder();
		Artifact folder = getArtifactFolder(path);
		bldr.addArtifactUrlCache(folder, name,value, description);
	}

	public void addArtifactUrlCacheFile(String name, String path, File file, String url) {
		uploadedFilename = file.getName();
		handler.setUploadedFile(file);

		ManifestBuilder bldr = handler.getManifestBuilder();

		bldr.manageDetails();

		Artifact artifact = bldr.getArtifact(path, getUploadedFilename());
		if (artifact != null)
			bldr.removeArtifact(artifact);

		Artifact folder = getArtifactFolder(path);

		Artifact newArtifact = bldr.addArtifact(folder, getUploadedFilename(),
				ArtifactCacheUtil.createArtifactCacheDescription(name,url).getValue(),
				file.length(), new Timestamp(file.lastModified()));
		artifactsToRemove.remove(getArtifactFullPath(path, newArtifact));
		handler.getDeltaAssetBuilder().addFileToDelta(file);

	}



	public void addArtifactFolder(String name, String path) {
		ManifestBuilder bldr = handler.getManifestBuilder();
		Artifact folder = getArtifactFolder(path);
		bldr.addArtifactFolder(folder, name);
	}


	private Artifact getArtifactFolder(String path) {
		ManifestBuilder bldr = handler.getManifestBuilder();

		Artifact folder = null;

		//Parse the path to find the final folder - the last portion is the name of the folder, all other paths are the parent
		if (path != null && !path.equals("/")) { //$NON-NLS-1$
			int i = path.lastIndexOf('/');
			if (i != -1) {
				String topFolder = path.substring(i+1);
				String subFolders = path.substring(0,i);
				if ("".equals(subFolders)) { //$NON-NLS-1$
					subFolders = "/"; //$NON-NLS-1$
				}
				folder = bldr.getArtifact(subFolders, topFolder);
			}
		}
		return folder;
	}


	public Set<String> getArtifactsToRemove() {
		return artifactsToRemove;
	}


	public String doUpload() {
		String result = null;
		try {
			uploadedFileSizeString = null;
			HtmlFileupload tempFileUpload = getAssetZipUpload();
			if (tempFileUpload != null) {
				ContentElement fileElement = (ContentElement) tempFileUpload.getLocalValue();
				if (fileElement != null) {
					// the name of the file this component posted, not the one getUploadedFilename()
					// derives from the other upload component
					uploadedFilename = Utilities.normalizeFilename(tempFileUpload.getFilename());
					handler.setUploadedFile(uploadFile(fileElement));
					handler.setReviewOptions(null);
					handler.setLifecycle(null);
				}
			}

			// An upload replaces the repository content, so content search is turned off for this
			// view.
			FacesContext.getCurrentInstance().getViewRoot().getAttributes().put("searchableContents", "false"); //$NON-NLS-1$  //$NON-NLS-2$

		} catch (IOException e) {
			logger.error("IO Exception handling asset", e); //$NON-NLS-1$
			result = "java.io.IOException:" + e.getMessage(); //$NON-NLS-1$
		}
		return result;
	}


	public String doBackAction() {
		processPageChanges();
		return "back";
	}

	public void clearArtifactAttributes() {
		if (viewAttributes != null) {
			viewAttributes.put("searchableContents", "false");  //$NON-NLS-1$  //$NON-NLS-2$
			viewAttributes.remove("artifacts");  //$NON-NLS-1$
			viewAttributes.remove("param1");  //$NON-NLS-1$
			viewAttributes.remove("param2");  //$NON-NLS-1$
		}
	}


	private File uploadFile(ContentElement element) throws IOException {
		possibleNonExistentFile = false;
		File uploadedTmpFile = null;
		Artifacts.resetArtifactAttributes();
		try {
			String path = element.getContentValueAsString();
			uploadedTmpFile = new File(path);

			// When the upload component has not left a readable temp file, the raw bytes are
			// written into a new delta-builder file, a zip file when the uploaded name ends in
			// ".zip".
			if (uploadedTmpFile.exists() == false) {
				byte[] zipContent = element.getContentValue();
				uploadedTmpFile = getUploadedFilename().endsWith(".zip") ? //$NON-NLS-1$
						handler.getDeltaAssetBuilder().createZipFile(getCurrentPath()) :
								handler.getDeltaAssetBuilder().createArtifactFile(getCurrentPath(), getUploadedFilename());
				FileOutputStream fos = new FileOutputStream(uploadedTmpFile);
				try {
					fos.write(zipContent);
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
						logger.debug("Error on close of copy upload file", e); //$NON-NLS-1$
					}
				}
			}
			// possibleNonExistentFile was cleared at the start of this method, so this branch is
			// only taken if it is set again before this point.
			if (isPossibleNonExistentFile()) {
				uploadedTmpFile = null;
			} else {
				if (uploadedTmpFile != null && uploadedTmpFile.exists()) {
					doUpload(uploadedTmpFile);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("Unable to create temporary upload file for writing", e); //$NON-NLS-1$
		}
		return uploadedTmpFile;
	}

	/**
	 * Grabs the artifacts for the given asset and copies the zip to a temporary directory, then
	 * performs processing as if it was user uploaded.
	 * @param asset the existing asset
	 * @param setZipFirstInDeltaBuilder whether the zip is placed first in the delta builder
	 */
	public void copyAssetContentsToTempDir(IAsset asset, boolean setZipFirstInDeltaBuilder) {

		try {
			InputStream is = AssetManager.getInstance().downloadAsset(handler.getUser(), asset, RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
			DeltaAssetFileBuilder deltaBuilder = handler.getDeltaAssetBuilder();
			// An empty path puts the downloaded zip at the root of the delta builder.
			File uploadedFile = deltaBuilder.createZipFile(""); //$NON-NLS-1$

			UtilitiesCommon.copyStreams(is, new FileOutputStream(uploadedFile), null, true, true);

			ZipFile zipFile = BaseFileSystemPersistenceAdapter.getZipFile(uploadedFile);
			try {
				if (zipFile != null) {
					// Only archives with more than one entry are kept as the uploaded file;
					// otherwise the temporary copy is deleted below.
					if (zipFile.size() > 1) {
						handler.setUploadedFile(uploadedFile);
						deltaBuilder.addZipFileToDelta(uploadedFile, setZipFirstInDeltaBuilder);
						// Nulling the reference keeps the finally block from deleting the file now
						// owned by the handler and delta builder.
						uploadedFile = null;
					}
				}
			} finally {
				if (zipFile != null)
					try {
						zipFile.close();
					}
					catch (IOException e) {
						// ignore
					}
				if (uploadedFile != null)
					uploadedFile.delete();
			}
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new RAMmessageException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new RAMmessageException(e.getLocalizedMessage());
		}
	}



	public HtmlFileupload getNewFileArtifact() {
		return fileUpload;
	}

	public void setNewFileArtifact(HtmlFileupload upload) {
		this.fileUpload = upload;
	}


	/**
	 * Fired when the user chooses to upload a new file using the browse component
	 * this can find if the user uploaded a non existant file or if there was problems
	 * @return empty string if everything was successful
	 */
	public String doAddArtifactFile() {
			HtmlFileupload tempFileUpload = getNewFileArtifact();
			if (tempFileUpload != null) {
				ContentElement fileElement = (ContentElement) tempFileUpload.getLocalValue();
				if (fileElement != null) {
					uploadedFilename = null;
					File file = getUploadedFile(fileElement);
					// A missing or zero-length file is rejected before any manifest change.
					if (file == null || file.length() == 0)
						//The file being uploaded is missing or empty
						throw new RAMmessageException(WebMessages.getString("error_invalid_file_name")); //$NON-NLS-1$
					addArtifactFile(file);
					//Clear the review options and lifecycle and validation will be done again when returning to review
					handler.setReviewOptions(null);
					handler.setLifecycle(null);
				}
			}
			FacesContext.getCurrentInstance().getViewRoot().getAttributes().put("searchableContents", "false");  //$NON-NLS-1$ //$NON-NLS-2$
			return "";
	}

	/**
	 * Returns the output file from the local temp file that was uploaded. If the uploaded file is a zip file,
	 * the content is copied into a zip output file in the delta asset builder (getDeltaAssetBuilder().createZipFile(getCurrentPath()))
	 * else the content is copied into a new artifact file (using getDeltaAssetBuilder().createArtifactFile..)
	 */
	private File getUploadedFile(ContentElement element) {
		String path = element.getContentValueAsString();
		File file;
		File uploadedTmpFile = new File(path);
		// The temp file is probed as an archive by extension to decide whether the copy becomes
		// the delta zip or a plain artifact file.
		if (isZipFile(uploadedTmpFile)) {
			file = handler.getDeltaAssetBuilder().createZipFile(getCurrentPath());
		}
		else {
			file =handler.getDeltaAssetBuilder().createArtifactFile(getCurrentPath(), getUploadedFilename());
		}
      if (uploadedTmpFile.exists()) {
			try {
				// copy content from temp file to output file
				UtilitiesCommon.copyStreams(new FileInputStream(uploadedTmpFile), new FileOutputStream(file), null, true, true);
				return file;
			} catch (IOException e) {
				logger.debug("Error copying temp file", e); //$NON-NLS-1$
			}
			finally {
				//Delete unused temp file - the contents of the file have been copied to the zip file, or
				//to an artifact file in the delta builder
				uploadedTmpFile.delete();

			}
		}
		return null;
	}



	private boolean isZipFile(File file) {

		ZipFile zipFile = getZipFile(file);

		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				// ignore close exceptions
			}
			return true;
		}

		return false;
	}

	public String getUploadedFilename() {
		if ((uploadedFilename == null) && (getNewFileArtifact() != null)) {
			// Derived lazily from the browse component and normalized; callers set it to null
			// first to force a fresh name for a new upload.
			uploadedFilename = Utilities.normalizeFilename(getNewFileArtifact().getFilename());
		}
		return uploadedFilename;
	}

	public HtmlFileupload getAssetZipUpload() {
		return assetZipUpload;
	}


	/**
	 * @return Returns the path.
	 */
	public String getCurrentPath() {
		// A null path is treated as the empty root path.
		if (currentPath == null)
			currentPath = ""; //$NON-NLS-1$
		return currentPath;
	}

	public void setCurrentPath(String path) {
		currentPath = path;
	}


	public void setAssetZipUpload(HtmlFileupload fileUpload) {
		this.assetZipUpload = fileUpload;
	}

	public boolean isCompleted() {
		return getArtifactConstraintsErrors().isEmpty();
	}


	@Override
	public boolean isEnabled() {
		return  (handler.isUpdateMode() || handler.isSubmitLikeAnotherMode()|| handler.getSubmitAssetInfo().isEnabled());
	}

	public boolean isSubmitMode() {
		if (!handler.isUpdateMode() && !handler.isSubmitLikeAnotherMode())
			return true;
		return false;
	}


	public IArtifactUpdatable[] getArtifacts() {

		// The view attribute map is re-read when the view root changes, so resets clear the
		// current view's cache.
		if (viewAttributes == null ||
				handler.getFacesContext().getViewRoot().getAttributes() != viewAttributes) {
			viewAttributes = handler.getFacesContext().getViewRoot().getAttributes();
		}

		ManifestBuilder bldr = handler.getManifestBuilder();
		if (bldr.getArtifactDetails()!= null) {
			List details = bldr.getArtifactDetails().getArtifactDetails();
			IArtifactUpdatable[] artifacts = new IArtifactUpdatable[details.size()];
			for (int i = 0; i < artifacts.length; i++) {
				artifacts[i] = new RAMArtifactUpdatable(null, (ArtifactDetail)details.get(i), bldr);
			}
			return artifacts;
		}
		// With no artifact details, cached artifact view attributes are cleared so stale lists are
		// not shown.
		resetArtifactAttributes();
		return new IArtifactUpdatable[0];
	}

	public String getArtifactParam1() {
		// An existing asset with no new upload is addressed by asset id and version; after an
		// upload the staging URI and uploaded file name are used instead.
		if ((handler.isUpdateMode() || handler.isSubmitLikeAnotherMode()) &&
				handler.getUploadedFile() == null)
			  return handler.getAssetForUpdate().getId();
		else if (handler.getUploadedFile() != null)
			return DownloadArtifact.uploadStagingURI;
		else
			return ""; //$NON-NLS-1$
	}

	public String getArtifactParam2() {
		if ((handler.isUpdateMode() || handler.isSubmitLikeAnotherMode()) &&
				handler.getUploadedFile() == null)
			  return handler.getAssetForUpdate().getVersion();
		else if (handler.getUploadedFile() != null)
			return handler.getUploadedFile().getName();
		else
			return ""; //$NON-NLS-1$
	}


	public String getSearchableContents() {
		//Contents are only searchable for an existing asset whose files have not been
		//replaced by an upload, since they can be read directly from the repository.
		if ((handler.isUpdateMode() || handler.isSubmitLikeAnotherMode()) &&
				handler.getUploadedFile() == null)
			  return "true"; //$NON-NLS-1$
		else return "false"; //$NON-NLS-1$
	}

	public boolean isDisplayErrors() {
		return displayErrors;
	}

	public void setDisplayErrors(boolean displayErrors) {
		this.displayErrors = displayErrors;
	}


	public String doFinishAction() {

		//Process page changes
		processPageChanges();
		return handler.doFinishAction();
	}


	protected void resetArtifactAttributes() {
		if (viewAttributes != null) {
			viewAttributes.remove("artifacts");  //$NON-NLS-1$
			viewAttributes.remove("param1");  //$NON-NLS-1$
			viewAttributes.remove("param2");  //$NON-NLS-1$
			viewAttributes.remove("searchableContents");  //$NON-NLS-1$
			viewAttributes.remove("filteredArtifacts");  //$NON-NLS-1$
			viewAttributes.remove("currentArtifacts");  //$NON-NLS-1$
			viewAttributes.remove("currentFilter"); //$NON-NLS-1$
			viewAttributes.remove("currentContentSearch");  //$NON-NLS-1$
		}
	}

	protected void clearModifiedArtifacts() {
		getArtifactsToRemove().clear();
	}

}
