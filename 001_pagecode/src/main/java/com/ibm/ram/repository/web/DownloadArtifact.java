package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Solution;
import com.ibm.ram.internal.common.util.DownloadArtifactUtil;
import com.ibm.ram.internal.common.util.ImageCompressor;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.ForumAsset;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.faces.context.FacesContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import pagecode.assetDetail.DownloadArtifactWarning;

public class DownloadArtifact extends HttpServlet {

	public static final String DOWNLOAD_ID_PARAM = "downloadId";
	public static final String DOWNLOAD_ID_SESSION_PARAM = "com.ibm.ram.artifact.download.id";

	public static String downloadURI = "/artifact/";
	public static String downloadSchemaURI = "._schema";
	public static String uploadStagingURI = "upload";
	public static String downloadPreviewURI = "/preview/";
	public static String downloadAttachmentURI = "/attachment/";
	public static String submissionURI = "submission";
	public static int downloadImagePreviewWidth = 342;
	public static int downloadImagePreviewHeight = 342;
	private static String FILE_DELIM = "/";
	private static final long serialVersionUID = 1L;

	/**
	 * returns if the mime type given is an image
	 * @param mimetype
	 * @return true if the mime type is an image type
	 */
	public static boolean isImageType(String mimetype) {
		// Any mime type containing "image" anywhere counts as an image. A null mime type is never
		// an image.
		if (mimetype != null && mimetype.indexOf("image") >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * returns if the mime type can be previewed
	 * At the moment this only includes image types
	 * @param mimetype
	 * @return true if the mime type can be previewed
	 */
	public static boolean isPreviewableFileType(String mimetype) {
		return isImageType(mimetype);
	}

	/**
	 * Calculates the content disposition for a POST download, always as an attachment.
	 * @param filename
	 * @param artifactName
	 * @param facesContext
	 * @param isInfo
	 * @param byteoffset
	 * @return the content disposition string
	 */
	public static String getPOSTContentDisposition(String filename, String artifactName,
			FacesContext facesContext, InputStreamInformation isInfo, long byteoffset) {
		String ua = (String) facesContext.getExternalContext().getRequestHeaderMap().get("User-Agent");
		return DownloadArtifactUtil.getContentDisposition(filename,artifactName, ua,isInfo, byteoffset, true);
	}

	/**
	 * Calculates the content disposition for the request's user agent.
	 * @param filename
	 * @param artifactName
	 * @param request
	 * @param isInfo
	 * @param byteoffset
	 * @param asAttachment
	 * @return the content disposition string
	 */
	public static String getContentDisposition(String filename, String artifactName,
			HttpServletRequest request, InputStreamInformation isInfo, long byteoffset, Boolean asAttachment) {
		String ua = request.getHeader("User-Agent");
		return DownloadArtifactUtil.getContentDisposition(filename,artifactName, ua,isInfo, byteoffset, asAttachment);
	}


	/**
	 * Redirects the client to the login page.
	 *
	 * @param user the current user
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws IOException if an error occurred
	 */
	private void doLogin(IUser user, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.sendRedirect(new StringBuilder().append(request.getContextPath())
				.append(Login.getLoginAction(user,request)).toString());
	}

	/*
	 * Get the schema
	 */
	private InputStreamInformation getSchemaStreamFromAsset(IUser user, String assetGuid, String assetVersion,
			boolean submission, RequestStatus requestStatus) throws IRepositoryAccess.AssetNotFoundException, IOException {
		AssetManager am = AssetManager.getInstance();
		IAsset iasset = am.getAsset(user, assetGuid, assetVersion, submission);
		return am.downloadAssetSchema(user, iasset, requestStatus);
	}

	/*
	 * Get an input stream to the artifact
	 */
	private InputStreamInformation getArtifactStreamFromAsset(IUser user, String assetGuid, String assetVersion,
			boolean submission, String artifactName, String path, RequestStatus requestStatus, boolean recordActivity)
															throws IOException,  IRepositoryAccess.AssetNotFoundException  {
		AssetManager assetManager = AssetManager.getInstance();
		IAsset asset = assetManager.getAsset(user, assetGuid, assetVersion, submission);
		// If no artifact matches, the solution tree is checked. A folder with no content is served
		// as a zero-length stream rather than an error.
		IArtifact artifact = asset.getArtifact(path, artifactName);
		if(artifact == null) {
			// check solution
			Solution solution = asset.getManifestAccessor().getSolution();
			Artifact artifactFromSolution = findArtifactInSolution(new StringBuilder(String.valueOf(path)).append(FILE_DELIM).append(artifactName).toString(),
					solution.getArtifact());
			if( artifactFromSolution != null && ManifestAccessor.isFolder(artifactFromSolution) ) {
				// its an empty folder (archive) so simply create an empty input stream
				return new InputStreamInformation( new ByteArrayInputStream(new byte[0]), 0, true );
			} else {
				//no artifact corresponding to specified path and name
				throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidArtifact"),
						new StringBuilder(String.valueOf(path)).append('/').append(artifactName).toString(), asset.getName(), asset.getVersion()));
			}
		}
		return assetManager.downloadArtifact(user, asset, artifact.getPath(), artifact.getName(),requestStatus,recordActivity);
	}

	/**
	 * Recursive method to find artifact in a list of an artifacts
	 * @param path which is the artifact relative path, including the name, separated by a '/'
	 * @param artifacts list of artifacts, all of which are direct children of the parent artifact
	 * @return the matching artifact, or null if none is found
	 */
	private Artifact findArtifactInSolution(String path, List artifacts) {
		Artifact ret = null;
		path = stripFileDelims(path);
		int index = path.indexOf(FILE_DELIM);
		String name = path;
		String remainingPath = null;
		boolean isMyChild = index == -1;
		if( ! isMyChild ) {
			name = path.substring(0, index);
			remainingPath = path.substring(index+1);
		}

		for(int i = 0; i < artifacts.size(); i++ ) {
			Artifact child = (Artifact) artifacts.get(i);
			if( name.equals(child.getName()) ) {
				if( isMyChild ) {
					ret = child;
				} else {
					if( child.getArtifact() != null ) {
						ret = findArtifactInSolution(remainingPath, child.getArtifact());
					}
				}
				break;
			}

		}
		return ret;
	}

	/**
	 * Only one leading and one trailing "/" are removed. "/a/b/" becomes "a/b", and "//a" becomes
	 * "/a".
	 */
	private String stripFileDelims(String path) {
		if( path.startsWith(FILE_DELIM) ) {
			path = path.substring(1);
		}
		if( path.endsWith(FILE_DELIM) ) {
			path = path.substring(0,path.length()-1);
		}
		return path;
	}


	/*
	 * Get an input stream to the artifact
	 */
	private InputStreamInformation getArtifactStreamFromUploadStaging(IUser user, String submitId, String artifactName, String path,
			RequestStatus requestStatus, HttpSession session, boolean recordActivity) throws IOException,IRepositoryAccess.AssetNotFoundException, FileNotFoundException {
		// The root artifact path is "/" rather than "".
		if (path.equals("")) {
			path = "/";
		}

		SubmitAssetHandler submitAssetHandler = (SubmitAssetHandler) session.getAttribute("submitAssetHandler");

		ManifestBuilder builder = null;
		if (submitAssetHandler != null) {
			if (submitAssetHandler.isActive()) {
				// The artifact is looked up only when the session's submit handler is active and
				// matches this submit id. Otherwise the request ends in an invalid-artifact error.
				if (submitId.equals(submitAssetHandler.getSubmitId())) {
					builder = submitAssetHandler.getManifestBuilder();
					Artifact artifact = builder.getArtifact(path, artifactName);
					if (artifact == null) {
						throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidArtifact"),
								new StringBuilder(String.valueOf(path)).append('/').append(artifactName).toString(), builder.getName(), builder.getVersion()));
					}
					InputStreamInformation isf = submitAssetHandler.getDeltaAssetBuilder().getArtifactStreamInformation(
							path, artifactName);
					// New or changed content in the upload is served first. If the upload holds
					// none for this artifact, it comes from the asset being updated.
					if (isf != null) {
						// set the filename and clear caching information
						isf.setFilename(artifactName);
						// Caching data is cleared, so no Etag or Last-Modified header is sent for
						// staged content.
						isf.setLastmodifed(-1);
						isf.setEtag(null);
						String pt = builder.getFormat(artifact);
						if (!UtilitiesCommon.isEmptyString(pt)) {
							isf.setContentType(pt);
						}
						return isf;
					} else {
						IAsset updateAsset = submitAssetHandler.getAssetForUpdate();
						if (updateAsset != null) {
							return AssetManager.getInstance().downloadArtifact(user, updateAsset, path, artifactName,requestStatus,recordActivity);
						}
					}
				}
			}
		}
		// no artifact corresponding to specified path and name
		throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidArtifact"),
				new StringBuilder(String.valueOf(path)).append('/').append(artifactName).toString(), submitId, ""));
	}

	private InputStreamInformation processPreview(InputStreamInformation isf, String[] mimeType, String artifactName){

		if (isImageType(mimeType[0])) {
			// get the file extension
			// The extension follows the last dot; the first dot made "b.png" the extension of
			// "a.b.png", which the compressor's error message then named.
			int extIndex = artifactName.lastIndexOf(".");
			String FileExt = "";
			if (extIndex > 0) {
				FileExt = artifactName.substring(extIndex + 1);
			}
			ImageCompressor ic = new ImageCompressor(isf.getIs(), FileExt, downloadImagePreviewWidth,
					downloadImagePreviewHeight);
			InputStream is = ic.getImage();

			if (is == null) {
				throw new RAMmessageException(ic.getError().getMessage());
			}
			isf = new InputStreamInformation(is, ic.getImageByteSize(), true);
			// set the content type to be that of the new image's extension
			if (extIndex >= 0) {
				// The name is rebuilt with the compressor's output extension, so the mime type
				// follows the converted image. For "photo.bmp" it becomes "photo." plus that
				// extension.
				artifactName = artifactName.substring(0, extIndex);
			}
			artifactName = new StringBuilder().append(artifactName).append(".").append(ic.getImageFileExtention())
				.toString();
			mimeType[0] = getServletContext().getMimeType(artifactName);
		}

		return isf;
	}
	/**
	 * The doGet method of the servlet. <br>
	 *
	 * Downloads an asset, artifact, preview or attachment.
	 *
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws IOException if an error occurred
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		Login login = (Login) session.getAttribute("loginUser");
		IUser user = login.refreshUser(request,false);

		boolean preView = false;
		boolean attachment = false;
		int reqBaseLength = downloadURI.length();

		// Every path out of the try, including the early returns, reaches the matching
		// endLongRunningOperation in finally.
		RAMServletFilter.startLongRunningOperation(session);
		try{
			String assetGuid = null;
			String assetVersion = null;
			String artifactName = null;
			String artifactPath = null;
			long attachmentId = -1;

			String requestURL = request.getRequestURL().toString();

			boolean uploadStaging = false;
			boolean submission = false;

			// get the base from which the URI is computed
			int reqBase = requestURL.indexOf(downloadURI);
			// The match must sit past index 0, so a URL that begins with the prefix itself is not
			// accepted. The prefixes are tried in order: artifact, then preview, then attachment.
			// Only the last two set a flag and a different prefix length.
			if (reqBase < 1){
				reqBase = requestURL.indexOf(downloadPreviewURI);
				if (reqBase < 1){
					reqBase = requestURL.indexOf(downloadAttachmentURI);
					if (reqBase < 1){
						throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidURI"), requestURL));
					}
					reqBaseLength = downloadAttachmentURI.length();
					attachment = true;
				}else{
					reqBaseLength = downloadPreviewURI.length();
					preView = true;
				}
			}

			// The remainder after the matched prefix is the asset URI. For
			// "/artifact/g1/1.0/docs/a.txt" it is "g1/1.0/docs/a.txt". For "/attachment/42" it is
			// "42".
			String assetURI = requestURL.substring(reqBase + reqBaseLength);			

			if (!attachment){

				// After an optional "upload" or "submission" marker, the layout is guid, then
				// version (skipped for upload staging, which uses ""), then path segments and
				// name.
				StringTokenizer stok = new StringTokenizer(assetURI, "/");

				try {
					assetGuid = stok.nextToken();
					if (uploadStagingURI.equals(assetGuid)) {
						uploadStaging = true;
						assetGuid = stok.nextToken();
						assetVersion = "";
					} else if (submissionURI.equals(assetGuid)) {
						submission = true;
						assetGuid = stok.nextToken();
						assetVersion = stok.nextToken();
					} else {
						assetVersion = stok.nextToken();
					}
					artifactName = stok.nextToken();
					StringBuffer pathBuf = new StringBuffer();
					// Every token before the last is pushed into the path, so the final token is
					// always the artifact name. For tokens "g1","1.0","docs","sub","a.txt" the
					// path is "/docs/sub" and the name is "a.txt". With one trailing token the
					// path is "".
					while (stok.hasMoreElements()) {
						pathBuf.append('/');
						pathBuf.append(artifactName);
						artifactName = stok.nextToken();
					}
					artifactPath = pathBuf.toString();
				} catch (NoSuchElementException nse) {
				}

				if (assetGuid != null) {
					assetGuid = URLDecoder.decode(assetGuid, "UTF-8");
				}

				// note that this can be ""
				if (!UtilitiesCommon.isEmptyString(assetVersion)) {
					assetVersion = URLDecoder.decode(assetVersion, "UTF-8");

					// if the asset version is not " "
					// the line above will convert it to an empty space
					// and empty space will be interpreted as the current version
					if (" ".equals(assetVersion)) {
						assetVersion = "";
					}
				}		
				if (artifactName != null) {
					// keep pluses from being decoded to blanks
					artifactName = artifactName.replace("+", "%2B");
					artifactName = URLDecoder.decode(artifactName, "UTF-8");
				}		
				if (artifactPath != null) {
					// keep pluses from being decoded to blanks
					artifactPath = artifactPath.replace("+", "%2B");
					artifactPath = URLDecoder.decode(artifactPath, "UTF-8");
				}
			}else{
				try {
					// A non-numeric id leaves attachmentId at -1. The validity check then rejects
					// the URL, because no guid or version was parsed.
					attachmentId = Long.valueOf(assetURI);
				} catch ( NumberFormatException e ) {
					// no attachment id
				}
			}

			// Verify the URL is valid.
			// We can have 3 cases with Assets
			// 1) guid with no version
			// 2) guid with version and artifact paths for the artifacts
			// 3) guid with version and an artifact name
			// if either of these has a discrepancy, then error
			if ( ( attachmentId == -1 ) && ((assetGuid == null) || (assetVersion == null)) ||
					( attachmentId == -1 ) && (assetGuid != null) && (assetVersion != null) && ((artifactName != null && artifactPath == null)
							|| (artifactName == null && artifactPath != null))) {
				throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidURI"),
						requestURL));
			}

			ServletOutputStream sos = null;
			boolean rangeResponse = false;			// "pre-flight range response" has been sent
			String [] mimetype = new String[1];
			InputStreamInformation isInfo = null;
			Boolean asAttachment = false;
			RequestStatus requestStatus = DownloadUtilities.createRequestStatus(request);
			try {
				if (attachment){
					try {
						
						RAMDataRoot root = IRepositoryAccess.FACTORY.getInstance().getAttachment(attachmentId);
						if (!root.getAttachments().isEmpty()){
							
							// check entitelement
							{
								List < ForumAsset > forumAssets = root.getForumAssets();
								Iterator < ForumAsset > i = forumAssets.iterator();
								// Access is granted by the first forum asset the user can read
								// discussions on. If the last one is still unreadable,
								// assertReadDiscussion is called so its entitlement exception
								// propagates.
								while (i.hasNext()) {
									ForumAsset forumAsset = i.next();
									// get associated asset
									RAMDataRoot assetRoot = IRepositoryAccess.FACTORY.getInstance().getAssetForId(forumAsset.getAssetId()); 
									Asset_sdo asset = (Asset_sdo) assetRoot.getAssets().get(0); 
									RAMAsset asset2 = new RAMAsset(asset);
									if (AssetManager.getInstance().canReadDiscussion(user, asset2)){
										break;
									}else{
										// last loop
										if (!i.hasNext()){
											// throw exception
											AssetManager.getInstance().assertReadDiscussion(user, asset2);
										}
									}
								}
							}
							
							Attachment attachmentSDO = (Attachment) root.getAttachments().get(0);
							// With no file URI, isInfo stays null here.
							if (attachmentSDO.getFileURI() != null){
								isInfo = new StorageAccess().download(new URI(attachmentSDO.getFileURI()),requestStatus,null);
								isInfo.setFilename(attachmentSDO.getName());
								asAttachment = true;
							}
						}
					} catch ( IRepositoryAccess.AttachmentNotFoundException e ) {
						throw new FileNotFoundException(requestURL);						
					} catch (URISyntaxException e) {
						throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidURI"),
																			requestURL), e);
					}
				} else if (downloadSchemaURI.equals(artifactName)) {
					isInfo = getSchemaStreamFromAsset(user, assetGuid, assetVersion, submission, requestStatus);
				} else if (!uploadStaging) {
					if (artifactName != null || artifactPath != null) { // from asset
						try {
							// Activity is recorded only for a full, non-preview download. Previews
							// and Range requests do not count.
							isInfo = getArtifactStreamFromAsset(user, assetGuid, assetVersion, submission, artifactName, artifactPath,requestStatus,!preView && request.getHeader("Range") == null);
						} catch (RAMmessageException e) {
							String referer = request.getHeader("referer");
							// A missing artifact is an error unless the referer is one of this
							// servlet's own download URLs. In that case an empty stream is sent.
							if (UtilitiesCommon.isEmptyString(referer) || referer.indexOf(request.getContextPath() + downloadURI) == -1) {
								throw e;
							} else {
								// nothing to download, return an empty stream
								isInfo = new InputStreamInformation( new ByteArrayInputStream(new byte[0]), 0, true );
							}
						}
						
						// Warn about executable downloads
						// ---------------------------------------
						if( PreferenceManager.isShowArtifactDownloadWarning(user)) {
							if( isInfo != null ) {
								if( isInfo.getContentType() != null ) {
									mimetype[0] = isInfo.getContentType();
								} else {
									mimetype[0] = getServletContext().getMimeType(isInfo.getFilename());
								}
							}
							// A download is treated as possibly executable if either the mime type
							// or the artifact name matches the warning patterns. The redirect is
							// used only for browser user agents.
							if( (mimetype[0] != null && DownloadArtifactWarning.ARTIFACT_WARNING_MIME_TYPE_PATTERN.matcher(mimetype[0]).matches()) ||
								((artifactName != null && DownloadArtifactWarning.ARTIFACT_WARNING_EXTENSION_PATTERN.matcher(artifactName).matches())) ) {
								// match the pattern, so possibly an executable
								String userAgent = request.getHeader("User-Agent");
								if( userAgent != null && userAgent.length() > 0 &&
										(userAgent.contains("MSIE") || userAgent.contains("Mozilla")) ) {

									boolean displayWarning = true;

									// determine if the download was confirmed on the warning page
									String requestDownloadId = (String) request.getSession().getAttribute("com.ibm.ram.artifact.download.id.warning");
									// The confirmation id is read once and then cleared, so each
									// warning confirmation allows a single download.
									request.getSession().setAttribute("com.ibm.ram.artifact.download.id.warning", null);
									if( requestDownloadId != null && requestDownloadId.length() > 0 ) {
										String sessionDownloadId = (String) request.getSession().getAttribute(DOWNLOAD_ID_SESSION_PARAM);

										// The id must equal the one stored when the warning page
										// was issued. The stored id is then cleared so it cannot
										// be reused.
										if( requestDownloadId.equals(sessionDownloadId)) {
											// came from downloadWarning page
											request.getSession().setAttribute(DOWNLOAD_ID_SESSION_PARAM, null);
											displayWarning = false;
										}
									}

									if( displayWarning ) {
										// Builds
										// "<context>/assetDetail/downloadArtifactWarning.faces?artifactURI=...&downloadId=..."
										// with exactly one slash around the context path. An empty
										// context gives "/assetDetail/...".
										StringBuilder artifactWarningBuilder = new StringBuilder();
										String contextPath = request.getContextPath();
										if(contextPath != null && contextPath.length() > 0) {
											if( !contextPath.startsWith("/")) {
												artifactWarningBuilder.append("/");
											}
											artifactWarningBuilder.append(contextPath);
											if( !contextPath.endsWith("/")) {
												artifactWarningBuilder.append("/");
											}
										} else {
											artifactWarningBuilder.append("/");
										}
										artifactWarningBuilder.append("assetDetail/downloadArtifactWarning.faces");
										artifactWarningBuilder.append("?");
										artifactWarningBuilder.append("artifactURI");
										artifactWarningBuilder.append("=");
										artifactWarningBuilder.append(URLEncoder.encode(assetURI, "UTF-8")); //$NON-NLS-1$

										String downloadId = UniqueIDGenerator.getUniqueID();
										artifactWarningBuilder.append("&");
										artifactWarningBuilder.append(DownloadArtifact.DOWNLOAD_ID_PARAM);
										artifactWarningBuilder.append("=");
										artifactWarningBuilder.append(downloadId);

										request.getSession().setAttribute(DOWNLOAD_ID_SESSION_PARAM, downloadId);
										response.sendRedirect(artifactWarningBuilder.toString() );
										return;
									}
								}
							}
						}
			    	} else {
						// no artifact given, download the whole asset
						IAsset asset = AssetManager.getInstance().getAsset(user, assetGuid, assetVersion, submission);
						// A whole-asset download records activity only when there is no Range
						// header.
						isInfo = AssetManager.getInstance().downloadAsset(user, asset, requestStatus, request.getHeader("Range") == null);
						asAttachment = true;
			    	}
				} else {
					try {
						isInfo = getArtifactStreamFromUploadStaging(user, assetGuid, artifactName, artifactPath, requestStatus, session,!preView && request.getHeader("Range") == null);
					} catch (RAMmessageException e) {
						String referer = request.getHeader("referer");
						if (UtilitiesCommon.isEmptyString(referer) || referer.indexOf(request.getContextPath() + downloadURI) == -1) {
							throw e;
						} else {
							// nothing to download, return an empty stream
							isInfo = new InputStreamInformation( new ByteArrayInputStream(new byte[0]), 0, true );
						}
					}
				}

				//Check for any messages in the request status that we should act on before
				//modifying the response
				requestStatus.throwStatus(requestURL);

				// use the mime type that was stored
				// if its not stored derive it from the file name
				if (mimetype[0] == null) {
					if (isInfo.getContentType() != null) {
						mimetype[0] = isInfo.getContentType();
					} else {
						mimetype[0] = getServletContext().getMimeType(isInfo.getFilename());
					}
				}

				//If this is preview task, adjust the stream
				if (preView){
					// The mime type is passed as a one-element array so the preview can replace it
					// with the compressed image's type.
					isInfo = processPreview(isInfo,mimetype,artifactName);
				}			

				// set the mime type in the response
				if (mimetype[0] != null) {
					response.setContentType(mimetype[0]);
				}
				if (isInfo.getEtag() != null){
					response.addHeader("Etag", isInfo.getEtag());
				}

				if (isInfo.getLastmodified() != -1){
					response.addDateHeader("Last-Modified", isInfo.getLastmodified());
				}

				//checking for range request:
				if (request.getHeader("Range") != null) {
					//if we don't know size, return HTTP not satisfiable
					if (!isInfo.isExactSize()) {
						response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, "File size unknown on server, unable to satisfy range request");
						return;
					}
					// Each session and URI pair may have only a limited number of concurrent range
					// requests. Once the limit is reached, the request is refused with 416.
					// Entries added here are removed in the finally block when rangeResponse is
					// set.
					if (!RAMServletFilter.addRangeRequest(session,assetURI)){
						response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, "Range request limit exceeded.  Only " +ConfigurationManager.getInstance().getProperty("com.ibm.ram.range.request.max") + " range request per session per URI is allowed");
						return;
					}
					
					rangeResponse = true;				
					String range = request.getHeader("Range");
					long bytesToSkip = 0;
					// Only the start offset is used, and any end is ignored. "bytes=100-199" skips
					// 100 bytes. A suffix form such as "bytes=-500" has the dash at index 0,
					// leaves the skip at 0, and is rejected.
					if (range.startsWith("bytes=")) {
						range=range.substring("bytes=".length());
						int minus = range.indexOf('-');
						if (minus > 0) {
							range=range.substring(0,minus);
							try{
								bytesToSkip = Long.parseLong(range);
							} catch (NumberFormatException ex) {
								bytesToSkip = 0;
							}
						}
					}
					// The skip must fall inside the content. For a size of 1000, only skips from 1
					// to 999 are served.
					if ((bytesToSkip <= 0) || (bytesToSkip >= isInfo.getSize())) {
						// The range unit "bytes " is part of the header (RFC 7233).
						response.addHeader("Content-range", "bytes 1-"+(isInfo.getSize()-1)+"/"+isInfo.getSize());
						response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, "Range request of size "+bytesToSkip+" is no valid for " + assetURI);
						return;
					}

					//try skipping bytes
					long skippedBytes = bytesToSkip;
					int failedToSkip = 0;
					// skip may return fewer bytes than asked, so the loop repeats. Three zero-byte
					// skips in a row end the request with 500. Any progress resets the counter.
					while (skippedBytes > 0) {
						long bytes = isInfo.getIs().skip(skippedBytes);
						if (bytes <= 0) {
							//Retry skipping, three times before giving up
							if (++failedToSkip == 3) {
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error reading bytes for range request");
								return;
							}
						} else {
							failedToSkip = 0;
							skippedBytes -= bytes;
						}
					}

					//create range response heading
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
					response.setHeader("Content-Disposition", getContentDisposition(null,null,request,isInfo,bytesToSkip,asAttachment));
					response.addHeader("Content-length", String.valueOf(isInfo.getSize()-bytesToSkip));
					// The range unit "bytes " is part of the header (RFC 7233).
					response.addHeader("Content-range", "bytes "+bytesToSkip+"-"+(isInfo.getSize()-1)+"/"+isInfo.getSize());
				}

				if (!rangeResponse) {
					response.setHeader("Content-Disposition", getContentDisposition(null,null,request,isInfo,0,asAttachment));
					if (isInfo.isExactSize()) {
						// Content-Length is sent only when the size is exact. Otherwise the length
						// is left for the container to handle.
						response.setHeader("Content-Length", Long.toString(isInfo.getSize()));
					}
				}
				if (isInfo.getIs() != null) {
					sos = response.getOutputStream();
					// The priority is lowered only during the copy and is restored in finally,
					// even if the copy throws.
					final int previousThreadPriority = Thread.currentThread().getPriority(); // set the download thread to have a lower priority
					try {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);  // download should not steal CPU if this thread has access            		
						UtilitiesCommon.copyStreams(isInfo.getIs(), sos, null, true,true);
					} finally {
						Thread.currentThread().setPriority(previousThreadPriority); // restore previous priority
					}
				}
				// Clearing both references stops the finally block from closing them a second time
				// after a successful copy.
				isInfo = null; // so it will not be closed again
				sos = null; // so it will not be closed again

			}catch (RAMRestException ex) {
				response.sendError(ex.getStatusCode(), ex.getMessage());
			} catch (IRepositoryAccess.AssetNotFoundException atnf){
				throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidURI"),
														requestURL));			
			} catch (FileNotFoundException e) {
				throw new RAMmessageException(MessageFormat.format(WebMessages.getString("downloadArtifact_invalidURI"),
						requestURL));			
			} finally {
				// Clean up resources ...
				//
				if (isInfo != null){
					isInfo.closeIs();
				}

				if (sos != null){
					try {
						sos.close();
					} catch (IOException ex) {} // Ignore any errors for closing the stream
				}

				//If this was a range request, remove it off the list of request
				if (rangeResponse){
					RAMServletFilter.removeRangeRequest(session,assetURI);
				}
			}
		}catch (RAMEntitlementException e) {
			// An anonymous user lacking entitlement is redirected to log in. A signed-in user gets
			// the exception.
			if (user.isAnonymous()){
				doLogin(user,request,response);
			} else{
				throw e;
			}
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}
}
