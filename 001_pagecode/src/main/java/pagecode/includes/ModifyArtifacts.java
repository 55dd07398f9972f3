/*
 * Backing bean for the page that edits the artifact tree of an asset being submitted or updated.
 * It removes artifacts, adds folders, uploaded files and URL artifacts, and can turn a URL into a
 * cached copy by downloading it with a saved user credential. It also creates, edits and deletes
 * those credentials. Each change goes through the submit asset file of the SubmitAssetHandler, and
 * the current tree node then refreshes its children. The current path lives in the session and in
 * the submit asset file, both kept in step by setCurrentPath. Errors become FacesMessages, and
 * every action returns "" so the same view is shown again.
 */
package pagecode.includes;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.common.util.ArtifactCacheUtil;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.defaultprofile.Solution;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.bidi.util.BidiCEUtils;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.util.RemoteFileUtilities;
import com.ibm.ram.repository.util.UserCredentialsUtil;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.upload.FileNode;
import com.ibm.ram.repository.web.upload.FolderNode;
import com.ibm.ram.repository.web.upload.Node;
import com.ibm.ram.repository.web.upload.RootNode;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

public class ModifyArtifacts extends BrowseArtifacts {
	
	/**
	 * The logger category is SubmitAssetHandler's class, so debug output from this bean appears
	 * under that handler's logger name.
	 */
	private Logger logger = Logger.getLogger(SubmitAssetHandler.class);
	
	/**
	 * Section id that getCurrentOpenSection falls back to when no section is stored or when the
	 * applet was used last.
	 */
	private static final String SECTION_FILE = "fileSectionContent";
	private static final String KEY_OPEN_SECTION = "openSection";
	private static final String KEY_FILE_UPLOAD = "fileUpload";
	private static final String KEY_ARTIFACT_NAME = "artifactName";
	/**
	 * Session key read once by getCurrentPath and removed right after, so a path handed over this
	 * way applies to a single lookup.
	 */
	private static final String KEY_APPLET_CURRENT_PATH = "applet_currentPath";

	/**
	 * Pattern used to check if a url has a protocol
	 */
	private static final Pattern URL_PROTOCOL_PATTERN = Pattern.compile(".*://.*"); //$NON-NLS-1$
	
	/**
	 * Resolved lazily by getSubmitAssetHandler. doAddArtifactCache and getRemoteFileName read this
	 * field directly, so one of the earlier calls must already have resolved it.
	 */
	private SubmitAssetHandler handler;
	private HtmlFileupload fileUpload;
	private String newUrlArtifact;
	private String newUrlName;
	private String newFolderArtifact;
	private String uploadedFilename;
	
	/**
	 * Looks the bean up through its EL expression on the first call and reuses the cached instance
	 * after that.
	 */
	public SubmitAssetHandler getSubmitAssetHandler(){
		if(handler == null){
			handler = (SubmitAssetHandler)getManagedBean("#{submitAssetHandler}");
		}
		return handler;
	}

	/**
	 * Always returns null, so the bound input renders empty; the setter below does the work when
	 * the page submits a value.
	 */
	public String getDoRemoveArtifact() {
		return null;
	}

	/**
	 * Setter used as an action. A null or empty name does nothing. The special marker value
	 * removes every child artifact at the current path. Any other value is URL-decoded and removed
	 * by name. The current node is refreshed afterwards in both cases.
	 */
	public void setDoRemoveArtifact(String artifactName){
		if(artifactName != null && artifactName.length() > 0){
			String path = getCurrentPath();
						
			if("_com.ibm.ram.deleteAll_".equals(artifactName)) {
				// At the root, the children are the Solution's top-level artifacts, and a missing
				// Solution leaves the list null so nothing is removed. Below the root, the
				// children come from the folder artifact's own list.
				Node currentNode = getRootNode().getChildNode(path);
				List artifacts = null;
				if(currentNode.isRoot()){
					Solution solution = ((RootNode)currentNode).getManifestAccessor().getSolution();
					if(solution != null)
						artifacts = solution.getArtifact();
				}
				else {
					Artifact artifact = currentNode.getArtifact();
					artifacts = artifact.getArtifact();
				}
				
				if(artifacts != null){
					// Iterates over a copy, so the loop walks a fixed snapshot even if
					// removeArtifact shrinks the manifest's own list.
					List children = new ArrayList(artifacts.size());
					children.addAll(artifacts);				
					for(int i=0; i<children.size(); i++){
						Artifact child = (Artifact)children.get(i);
						getSubmitAssetHandler().getSubmitAssetFile().removeArtifact(child, path);
					}
				}					
			} else {
				try {
					// UTF-8 is a standard charset, so the catch is not reached in practice; if it
					// were, the name would be used undecoded.
					artifactName = URLDecoder.decode(artifactName, "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e){			
				}
				getSubmitAssetHandler().getSubmitAssetFile().removeArtifact(artifactName, path);
			}
			
			// Refresh tree nodes
			getCurrentNode().refreshChildren();
		}
	}
	
	/**
	 * When the field is unset, the applet's session key wins over the plain "currentPath" key. The
	 * plain key is read only outside the render phase.
	 */
	@Override
	public String getCurrentPath(){
		if(currentPath == null){
			// Grab the current path from session
			if(getSessionScope().containsKey(KEY_APPLET_CURRENT_PATH)){
				// setCurrentPath also writes the value to the "currentPath" session key, so a path
				// handed over by the applet becomes the ordinary session path.
				setCurrentPath((String) getSessionScope().get(KEY_APPLET_CURRENT_PATH));
				getSessionScope().remove(KEY_APPLET_CURRENT_PATH);
				return super.getCurrentPath();
			} else if(!isRenderPhase() && getSessionScope().containsKey("currentPath")){
				setCurrentPath((String) getSessionScope().get("currentPath"));
				// setCurrentPath has just written this key again, so removing it here drops the
				// session copy once the field holds the value.
				getSessionScope().remove("currentPath");
			}
		}	
		return super.getCurrentPath();
	}
	
	/**
	 * Cached for the life of the bean, so a later change of the current path is not reflected
	 * here.
	 */
	private String jsEscapedPath = null;
	
	/**
	 * Escapes the current path for javascript and caches the escaped string.
	 * 
	 * @return the escaped path
	 */
	public String getJavascriptEscapedCurrentPath(){
		// Computed on the first call only. For example, "a b/c" decodes to itself and then encodes
		// to "a+b%2Fc", because URLEncoder turns a space into '+' and '/' into "%2F".
		if(jsEscapedPath == null){
			jsEscapedPath = this.getCurrentPath();
		} else {
			return jsEscapedPath;
		}
		
		try {
			// decode first so an already encoded path is not encoded twice
			jsEscapedPath = URLDecoder.decode(jsEscapedPath, "UTF-8"); //$NON-NLS-1$
			jsEscapedPath = URLEncoder.encode(jsEscapedPath, "UTF-8");	 //$NON-NLS-1$
		} catch(UnsupportedEncodingException e){}
		return jsEscapedPath;
	}

	/**
	 * Unlike setDoRemoveArtifact, this takes both the name and the path from getRAMContext instead
	 * of the bean's current path. Only the name is URL-decoded.
	 */
	public String doRemoveAction() {
		String name = getRAMContext(KEY_ARTIFACT_NAME);
		try {
			name = URLDecoder.decode(name, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e){			
		}
		String path = getRAMContext("currentPath");
		getSubmitAssetHandler().getSubmitAssetFile().removeArtifact(name, path);
		// Refresh tree nodes
		getCurrentNode().refreshChildren();
		return ""; //$NON-NLS-1$
	}

	/*
	 * Remove the cached artifact
	 */
	public String doRemoveCacheAction(){
		String name = getRAMContext(KEY_ARTIFACT_NAME);
		String path = getRAMContext("currentPath");
		getSubmitAssetHandler().getSubmitAssetFile().removeCacheArtifact(name, path);
		getCurrentNode().refreshChildren();		
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Same removal as the delete-all branch of setDoRemoveArtifact, but the path comes from
	 * getRAMContext.
	 */
	public String doRemoveAllAction() {
		String path = getRAMContext("currentPath");
		
		Node currentNode = getRootNode().getChildNode(path);
		List artifacts = null;
		if(currentNode.isRoot()){
			Solution solution = ((RootNode)currentNode).getManifestAccessor().getSolution();
			if(solution != null)
				artifacts = solution.getArtifact();
		}
		else {
			Artifact artifact = currentNode.getArtifact();
			artifacts = artifact.getArtifact();
		}
		
		if(artifacts != null){
			List children = new ArrayList(artifacts.size());
			children.addAll(artifacts);				
			for(int i=0; i<children.size(); i++){
				Artifact child = (Artifact)children.get(i);
				getSubmitAssetHandler().getSubmitAssetFile().removeArtifact(child, path);
			}
		}		
		
		// Refresh tree nodes
		getCurrentNode().refreshChildren();	
		return ""; //$NON-NLS-1$
	}
	
	public String doAddArtifactFolder(){
		currentNodes = null;
		
		String name = getNewFolderArtifact();
		// The setter has already trimmed the name, so a name made only of whitespace arrives empty
		// and is rejected. Every error path clears the input so the field is blank on redisplay.
		if(name == null || name.length() == 0){			
			FacesMessage msg = new FacesMessage(
					FacesMessage.SEVERITY_ERROR, 
					WebMessages.getString("error_empty_folder_name"), //$NON-NLS-1$
					null); 
			this.getFacesContext().addMessage(null, msg);
			setNewFolderArtifact(null);
			return ""; //$NON-NLS-1$
		}

		// check for duplicate artifact name in this dir
		
		Iterator artifacts = getCurrentNode().getChildren().iterator();
		Node artifact;
		while(artifacts.hasNext()){
			artifact = (Node)artifacts.next();
			
			// Only folders count as duplicates, and the check is case-sensitive: a file or URL
			// named "docs" does not block a folder "docs", and neither does a folder "Docs".
			if(artifact.isFolder() && artifact.getName().equals(name)){
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_duplicate_artifact"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				setNewFolderArtifact(null);
				return ""; //$NON-NLS-1$
			}
		}
		String path = getCurrentPath();
		// clear newFolderArtifact after add		
		
		try {
			// An IllegalArgumentException from the submit asset file is reported as an invalid
			// folder name rather than propagated.
			getSubmitAssetHandler().getSubmitAssetFile().addArtifactFolder(name, path);
		} catch (IllegalArgumentException e){
			FacesMessage msg = new FacesMessage(
					FacesMessage.SEVERITY_ERROR, 
					WebMessages.getString("error_invalid_folder_name"), //$NON-NLS-1$
					null); 
			this.getFacesContext().addMessage(null, msg);
			setNewFolderArtifact(null);
			return ""; //$NON-NLS-1$
		}
		
		// Refresh tree nodes
		getCurrentNode().refreshChildren();
		setNewFolderArtifact(null);		
		return ""; //$NON-NLS-1$
	}

	/**
	 * Normalizes the entered URL and parses it, falling back to an unopened URL for protocols Java
	 * does not know. It rejects a duplicate URL name, then adds the URL either as a plain
	 * reference or as a cached artifact. The URL fields are reset on every outcome.
	 */
	public String doAddArtifactUrl(){
		currentNodes = null;
		
		URL url;
		boolean urlSupportsCaching = false;    	
		String urlString = getNewUrlArtifact();
		
		//attempt to decode, then re-encode the string
		try{
			String decodedValue = URIUtil.decode(urlString,"UTF-8");
	  		if(UtilitiesCommon.objectsEqual(urlString, decodedValue)) {
	  			try {
	  				// split off the fragment before encoding and append it again afterwards
	  				String fragment = null;
	  				
	  				int fragmentIndex;
	  				if((fragmentIndex = urlString.indexOf("#")) != -1){
	  					fragment = urlString.substring(fragmentIndex+1);
	  					urlString = urlString.substring(0, fragmentIndex);
	  				}
	  
	  				urlString = URIUtil.encodePathQuery(urlString, "UTF-8");
	  				
	  				if(fragment != null)
	  					urlString+="#"+fragment;
	  				
	  			} catch (Exception e){
				  	logger.debug("Error encoding the url: " + urlString);
	  			}
	  		}
		} catch (Exception e){
		  	logger.debug("Error decoding the url: " + urlString);
		}
		
		// Only a URL that the JDK parses directly is marked as cacheable. Anything that needs the
		// fallback below can be added as a reference but not cached.
		try {
			url = new URL(urlString);						
			urlSupportsCaching = true;
		} catch (MalformedURLException e){
			// check if URL is relative			
			try {
				if(UtilitiesCommon.isEmptyStringTrimmed(urlString)){
					throw new MalformedURLException();
				} 

				Matcher m = URL_PROTOCOL_PATTERN.matcher(urlString);
				if(!m.matches()){
					throw new MalformedURLException();
				}
				
				// The stream handler lets a URL with an unknown protocol be built against the
				// server path. Its openConnection returns null, and this branch never reaches the
				// download because caching stays disallowed.
				url = new URL(new URL(getServerPath()), urlString, new URLStreamHandler(){

					protected URLConnection openConnection(URL u)
							throws IOException {							
						return null;
					}});
			} catch (MalformedURLException e1) {
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_malformed_url"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				resetUrlArtifactValues();
				return ""; //$NON-NLS-1$
			}			
		}
		
		String name = getNewUrlName();
		// With no display name, the name becomes the URL string itself, after any re-encoding
		// above.
		if(UtilitiesCommon.isEmptyString(name)){
			name = urlString;
		}

		Iterator artifacts = getCurrentNode().getChildren().iterator();
		Node artifact;
		while(artifacts.hasNext()){
			artifact = (Node)artifacts.next();
			
			// Only URL nodes count as duplicates, and names are compared case-sensitively.
			if(artifact.isUrl() && artifact.getName().equals(name)){			
				FacesMessage msg = new FacesMessage(
					FacesMessage.SEVERITY_ERROR, 
					WebMessages.getString("error_duplicate_artifact"), //$NON-NLS-1$
					null); 
				this.getFacesContext().addMessage(null, msg);
				resetUrlArtifactValues();
				return ""; //$NON-NLS-1$
			}
		}

		// Caching needs a natively parsed URL. The download itself is optional, but a cache
		// description is built either way, with a null file when nothing was downloaded.
		if(isCacheURL()) {
			if(!urlSupportsCaching){

				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_caching_unsupported_protocol"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				resetUrlArtifactValues();
				return ""; //$NON-NLS-1$
			}
			
			File remoteFile = null;
			if(isAllowCacheDownload()){
				// A failed download posts its own error and returns null here; the cache artifact
				// is still added below, with that null file in its description.
				remoteFile = addCacheArtifact(getCurrentPath(), name, url, getCredentials());
			}
			
			Description desc = ArtifactCacheUtil.createCachedArtifactDescription(getRAMUser().getUid(), getCredentials(), remoteFile, isAllowCacheDownload());			
			getSubmitAssetHandler().getSubmitAssetFile().addArtifactUrlCache(name, urlString, getCurrentPath(), desc.getValue());
			// Uses the handler field, which getSubmitAssetHandler resolved on the line above.
			// Review options and lifecycle are cleared once a cached URL is added.
			handler.setReviewOptions(null);
			handler.setLifecycle(null);
		} else {
			getSubmitAssetHandler().getSubmitAssetFile().addArtifactUrl(name, urlString, getCurrentPath());
		}
		
		// Refresh tree nodes
		getCurrentNode().refreshChildren();
		resetUrlArtifactValues();
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Complete caching on a url
	 * @return
	 */
	public String doAddArtifactCache(){
		// Turns an existing URL artifact, identified by the hidden name and path fields, into a
		// cached one. Only the path is URL-decoded. If no artifact matches, nothing happens.
		String name = getHiddenCacheArtifactName();		
		String path = getHiddenCacheArtifactPath();
		try {
			path = URLDecoder.decode(path, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e){			
		}			
		ManifestBuilder bldr = handler.getManifestBuilder();
		
		// get the artifact from the manifest
		Artifact artifact = bldr.getArtifact(path, name);
		if(artifact != null){
			// The stored reference goes through the plain URL constructor, so a reference that
			// only the fallback in doAddArtifactUrl accepted fails here and is reported as an
			// unsupported protocol.
			String urlString = artifact.getReference().getValue();
			try {
				URL url = new URL(urlString);
				
				// Runs before the dialog credential is read: when all three dialog fields are
				// filled, createCredential saves the new credential and selects its id, so the
				// download below uses it.
				createCredential(getNewCredentialNameDialog(), getNewCredentialUsernameDialog(), getNewCredentialPasswordDialog());
				
				File remoteFile = null;
				if(isAllowCacheDownloadDialog()){
					remoteFile = addCacheArtifact(path, artifact.getName(), url, getCredentialsDialog());
				}
				
				Description desc = ArtifactCacheUtil.createCachedArtifactDescription(getRAMUser().getUid(), getCredentialsDialog(), remoteFile, isAllowCacheDownloadDialog());
				artifact.setDescription(desc);
				// Changing the type and description in place is what marks the manifest entry as
				// cached.
				artifact.setType("url_cache");
				
				// Refresh tree nodes
				getCurrentNode().refreshChildren();
			} catch (MalformedURLException e){
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_caching_unsupported_protocol"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				resetUrlArtifactValues();
				return ""; //$NON-NLS-1$
			}
		}
		
		return ""; //$NON-NLS-1$
	}	

	/**
	 * Add the new cache artifact. This can be done when the artifact has been added
	 * or when the artifact has been cached. The remote file is downloaded into an
	 * artifact file created by the delta asset builder.
	 * @param path
	 * @param name
	 * @param url
	 * @param credentials
	 * @return
	 */
	private File addCacheArtifact(String path, String name, URL url, String credentials){
		// A null result or a zero-length file counts as a failed download and yields null with an
		// error message. Only the IllegalArgumentException path also resets the URL form fields.
		File file;
		try {
			file = getRemoteFile(path, name, url, credentials);
			if(file == null || file.length() == 0){
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_invalid_remote_file"), //$NON-NLS-1$
						null);
				this.getFacesContext().addMessage(null, msg);
				return null;
			}
		} catch (IllegalArgumentException e){
			FacesMessage msg = new FacesMessage(
					FacesMessage.SEVERITY_ERROR, 
					WebMessages.getString("error_invalid_url"), //$NON-NLS-1$
					null); 
			this.getFacesContext().addMessage(null, msg);
			resetUrlArtifactValues();
			return null;
		}
		
		// On success, the downloaded file is registered under the artifact's name and path
		// together with the URL's text, and the view is flagged as not searchable.
		getSubmitAssetHandler().getSubmitAssetFile().addArtifactUrlCacheFile(
				name,
				path,
				file,
				url.toString());
		FacesContext.getCurrentInstance().getViewRoot().getAttributes().put("searchableContents", "false");
		return file;
	}
	
	private void resetUrlArtifactValues(){
		setNewUrlArtifact(null);
		setNewUrlName(null);
		setCacheURL(false);
		setAllowCacheDownload(false);
		setAllowCacheDownloadDialog(false);
	}

	/**
	 * Do not overwrite remote file
	 * @param path
	 * @param name
	 * @param remoteArtifact
	 * @param credentials
	 * @return
	 */
	private File getRemoteFile(String path, String name, URL remoteArtifact, String credentials){		
		// A null URL yields null. Otherwise a target file is created through the delta asset
		// builder under a name that no artifact at the path uses yet, and RemoteFileUtilities
		// fills it.
		if(remoteArtifact != null){
			String fileName = getRemoteFileName(path, name, remoteArtifact);

			File file = getSubmitAssetHandler().getDeltaAssetBuilder().createArtifactFile(path, fileName);

			return RemoteFileUtilities.getRemoteFile(file, remoteArtifact, getRAMUser(), credentials);
		}
		return null;
	}
	
	private String getRemoteFileName(String path, String name, URL remoteArtifact){
		// Removes the characters ? : / * " < > | from the name. If nothing remains, the file name
		// comes from the URL; otherwise the name is kept and the URL's extension is appended.
		String fileName = name.replaceAll("[?:\\/*\"<>|]","");
		if(UtilitiesCommon.isEmptyString(fileName)){
			fileName = remoteArtifact.getFile();
			if(!UtilitiesCommon.isEmptyString(fileName)){
				if(!UtilitiesCommon.isEmptyString(remoteArtifact.getQuery()) && fileName.length() > remoteArtifact.getQuery().length()){	//remove query params					
					fileName = fileName.substring(0, fileName.indexOf(remoteArtifact.getQuery()) - 1);
					fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
				} else {
					fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
				}
			}
			
			if(UtilitiesCommon.isEmptyString(fileName)){
				fileName = "index.html";
			}
		} else {
			String remoteFileName = remoteArtifact.getFile();
			if(!UtilitiesCommon.isEmptyString(remoteFileName)){
				if(!UtilitiesCommon.isEmptyString(remoteArtifact.getQuery()) && remoteFileName.length() > remoteArtifact.getQuery().length()){	//remove query params					
					remoteFileName = remoteFileName.substring(0, remoteFileName.indexOf(remoteArtifact.getQuery()) - 1);
					remoteFileName = remoteFileName.substring(remoteFileName.lastIndexOf('/') + 1);
				} else {
					remoteFileName = remoteFileName.substring(remoteFileName.lastIndexOf('/') + 1);
				}
			} 
			
			if(UtilitiesCommon.isEmptyString(remoteFileName)){
				remoteFileName = "index.html";
			}
			String remoteFileExtension;
			if(remoteFileName.indexOf('.') > -1){
				remoteFileExtension = remoteFileName.substring(remoteFileName.lastIndexOf('.'));
			} else {
				remoteFileExtension = ".html";
			}
			fileName = fileName.concat(remoteFileExtension);
		}
			
		ManifestBuilder bldr = handler.getManifestBuilder();				
		
		int count = 0;
		// Tries count 0, 1, 2 and so on, and returns the first derived cache file name that no
		// artifact at this path already uses.
		while(bldr.getArtifact(path, ArtifactCacheUtil.getCacheFileName(fileName, count)) != null){
			count++;
		}
		return ArtifactCacheUtil.getCacheFileName(fileName, count);
	}
	
	
	/**
	 * Recursively maps each folder path to its non-folder children, joining names with "/". A
	 * folder holding only subfolders gets no entry of its own.
	 */
	private void addChildArtifacts(Artifact parent, Map map, String path){
		Iterator iter = parent.getArtifact().iterator();
		List list = new ArrayList();
		while( iter.hasNext() ){
			Artifact child = (Artifact)iter.next();
			if( ManifestAccessor.isFolder(child) ){
				addChildArtifacts(child, map, path+"/"+child.getName());
			}else{
				list.add(child);
			}
		}
		
		if( !list.isEmpty() ){
			map.put(path, list);
		}
	}
	
	/**
	 * Root-level files go under the key "/", and top-level folders start their keys with their
	 * bare name, such as "src" and "src/lib". With no Solution, the map is empty.
	 */
	protected Map getAllArtifacts(){
		
		Map map = new HashMap();
		ManifestAccessor accessor = getRootNode().getManifestAccessor();
		Solution solution = accessor.getSolution();
		if (solution == null){
			return map;
		}
		
		Iterator iter = solution.getArtifact().iterator();
		List list = new ArrayList();
		while( iter.hasNext() ){
			Artifact artifact = (Artifact)iter.next();
			if( ManifestAccessor.isFolder(artifact) ){
				addChildArtifacts( artifact, map, artifact.getName() );
			}else{
				list.add(artifact);
			}
		}
		
		if( !list.isEmpty() ){
			map.put("/", list);
		}
		
		return map;
	}
	
	public IAsset getAsset() {
		return getSubmitAssetHandler().getAssetForUpdate();
	}

	protected boolean isBrowse() {
		return false;
	}
	
	public Node[] getFilteredNodes(){
		// In update or submit-like-another mode, the inherited filtering is used; otherwise
		// matches are built from the manifest held in memory.
		if( isSearchable() ){
			return super.getFilteredNodes();
		}else{
			String filter = getNameFilter().toLowerCase();
			
			// remove all leading * and . characters, so these do not take away from the filter
			int index = 0;
			// Leading '*' and '.' are dropped, so "*.PDF" filters on "pdf". A filter made only of
			// these characters, such as "**", becomes empty, and an empty string is found in every
			// name.
			while(index < filter.length() && (filter.charAt(index) == '*' || filter.charAt(index) == '.'))
					index++;
			if(index < filter.length())
				filter = filter.substring(index);
			else
				filter = ""; //$NON-NLS-1$
			
			Map map = getAllArtifacts();
			
			List list = new ArrayList(map.size());
			
			Iterator keys = map.keySet().iterator();
		
			RootNode root = getRootNode();
			
			while(keys.hasNext()){
				String key = (String)keys.next();
				List temp = (List)map.get(key);
				Iterator artifacts = temp.iterator();
				
				while(artifacts.hasNext()){
					Artifact artifact = (Artifact)artifacts.next();;
					// Case-insensitive substring match. The results follow HashMap key order, so
					// they are not sorted by path.
					if(artifact.getName().toLowerCase().indexOf(filter)>=0) {
						Node parent = root.getChildNode(key);
						// A match is kept only when its map key resolves to a FolderNode; any
						// other match is dropped.
						if ((parent != null) && (parent instanceof FolderNode)) {
							Node node = new FileNode(artifact, (FolderNode) parent, ((IInternalUser) getRAMUser()).getDBUserId());
							list.add(node);
						}
					}
				}				
			}
			
			return (Node[])list.toArray(new Node[list.size()]);
		}
	}
	
	public String doAddArtifactFile() {
		// With no upload component nothing is added, but the view is still flagged as not
		// searchable.
		currentNodes = null;
		
		HtmlFileupload tempFileUpload = (HtmlFileupload) getNewFileArtifact();
			
		if (tempFileUpload != null) {
			ContentElement fileElement = (ContentElement) tempFileUpload.getLocalValue();
		
			if (fileElement == null) {
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_empty_file_name"),  //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			}

			// Clearing the cached name makes getUploadedFilename derive it again from the current
			// upload.
			uploadedFilename = null;	
			File file = getUploadedFile(fileElement);
			if (file.length() == 0) {
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("error_invalid_file_name"),  //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			}
			
			getSubmitAssetHandler().getSubmitAssetFile().addArtifactFile(file);
			// Refresh tree nodes
			getCurrentNode().refreshChildren();
			
			// The handler field was resolved by the getSubmitAssetHandler call above. Review
			// options and lifecycle are cleared after a file is added.
			handler.setReviewOptions(null);
			handler.setLifecycle(null);
		}
		FacesContext.getCurrentInstance().getViewRoot().getAttributes().put("searchableContents", "false");
		return ""; //$NON-NLS-1$

	}
	
	private boolean isZipFile(File file){
		// A file counts as a zip exactly when the submit asset file's getZipFile returns a
		// non-null value for it.
		if(getSubmitAssetHandler().getSubmitAssetFile().getZipFile(file) != null){
			return true;
		}
		return false;
	}
	
	private File getUploadedFile(ContentElement element) {		
		// The content value is the path of the uploaded temporary file. A zip gets a zip target
		// for the current path; any other file gets an artifact file named after the normalized
		// upload name.
		String path = element.getContentValueAsString();
		File uploadedTmpFile = new File(path);
		File file;
		if(isZipFile(uploadedTmpFile)) {
			file = getSubmitAssetHandler().getDeltaAssetBuilder().createZipFile(getCurrentPath());
		} else {
			file = getSubmitAssetHandler().getDeltaAssetBuilder().createArtifactFile(getCurrentPath(), getUploadedFilename());
		}
		
		if(uploadedTmpFile.exists()) {
			try {
				UtilitiesCommon.copyStreams(new FileInputStream(uploadedTmpFile), new FileOutputStream(file), null, true, true);
				return file;
			} catch (IOException e) {
				logger.debug("Error copying temp file", e); //$NON-NLS-1$
			} finally {
				// The temporary file is deleted whether or not the copy succeeded. The method
				// returns null when that file is missing or the copy fails.
				uploadedTmpFile.delete();
			}
		}
		
		return null;
	}

	public String getUploadedFilename() {
		// Computed once per upload and cached until doAddArtifactFile clears it.
		if(uploadedFilename == null) {
			if(getNewFileArtifact() != null) {
				uploadedFilename = Utilities.normalizeFilename(getNewFileArtifact().getFilename());
			}
		}
		return uploadedFilename;
	}
	
	protected boolean isSearchable(){
		// Update mode and submit-like-another mode both count as searchable; any other mode does
		// not.
		if(getSubmitAssetHandler().isUpdateMode() || getSubmitAssetHandler().isSubmitLikeAnotherMode()){
			return true;
		}		
		return false;
	}
	
	public void setCurrentPath(String path){
		super.setCurrentPath(path);
		// Copies the inherited field, as left by the superclass setter, into the session and into
		// the submit asset file, so all three hold the same path.
		getSessionScope().put("currentPath", currentPath);
		getSubmitAssetHandler().getSubmitAssetFile().setCurrentPath(currentPath);
	}
	
	public HtmlFileupload getNewFileArtifact() {
		return fileUpload;
	}

	public void setNewFileArtifact(HtmlFileupload upload) {
		fileUpload = upload;
	}
	
	public String getNewUrlArtifact() {
		if (newUrlArtifact == null) {
			newUrlArtifact = "http://"; //$NON-NLS-1$
		}
		
		return newUrlArtifact;
	} 
	
	public void setNewUrlArtifact(String url) {
		if(url != null){
			url = BidiCEUtils.stripSpecialCharacters(url);
			
			//remove any whitespace from the beginning and end of the string
			url = url.trim();
			
			//find any backslashes and replace with forwards slash
			url = url.replace('\\', '/');		
		}
		
		newUrlArtifact = url;
		
	}

	public String getNewUrlName() {
		return newUrlName;
	}

	public void setNewUrlName(String name) {
		// Same trim and slash cleanup as the URL setter, without stripping bidi characters.
		if (name != null) {
			//remove any whitespace from the beginning and end of the string
			name = name.trim();
			
			//find any backslashes and replace with forwards slash
			name = name.replace('\\', '/');		
		}
		
		newUrlName = name;
	}
	
	/* 
	 * Returns wheter or not to cache the url at import
	 */
	public boolean isCacheURL(){
		return cacheURL;
	}
	
	/*
	 * Saves whether or not to cache the artifact
	 */
	public void setCacheURL(boolean cacheURL){
		this.cacheURL = cacheURL;
	}

	/**
	 * The main add-URL form uses cacheURL and allowCacheDownload; doAddArtifactCache reads
	 * allowCacheDownloadDialog instead.
	 */
	private boolean cacheURL;
	private boolean allowCacheDownload;
	private boolean allowCacheDownloadDialog;
	
	/*
	 * Returns whether or not to download when caching.
	 */
	public boolean isAllowCacheDownload(){
		return allowCacheDownload;
	}
	
	/*
	 * Saves whether or not to download when caching.
	 */
	public void setAllowCacheDownload(boolean allowCacheDownload){
		this.allowCacheDownload = allowCacheDownload;
	}	
		
	/*
	 * Returns whether or not to download when caching.
	 */
	public boolean isAllowCacheDownloadDialog(){
		return allowCacheDownloadDialog;
	}
	
	/*
	 * Saves whether or not to download when caching.
	 */
	public void setAllowCacheDownloadDialog(boolean allowCacheDownloadDialog){
		this.allowCacheDownloadDialog = allowCacheDownloadDialog;
	}	
	
	/**
	 * Built lazily by getCredentialsList and set back to null whenever a credential is created,
	 * edited or deleted, so it is rebuilt.
	 */
	private List<SelectItem> credentialsList;
	private String credentials;
	private String newCredentialName;
	private String newCredentialUsername;
	private String newCredentialPassword;
	
	/**
	 * The dialog fields mirror the main form's fields for the dialog that caches an existing URL
	 * artifact.
	 */
	private String credentialsDialog;
	private String newCredentialNameDialog;
	private String newCredentialUsernameDialog;
	private String newCredentialPasswordDialog;
	private String editCredentialName;
	private String editCredentialUsername;
	private String editCredentialPassword;

	/**
	 * Identify the artifact that doAddArtifactCache converts. The path is URL-decoded there; the
	 * name is not.
	 */
	private String hiddenCacheArtifactName;
	private String hiddenCacheArtifactPath;

	/**
	 * Retrieves the credentials selected
	 * 
	 * @return the credentials
	 */
	public String getCredentials(){		
		return credentials;
	}
	
	/**
	 * Saves the selected credentials
	 * 
	 * @param credentials
	 *            The credential id
	 */
	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}
	
	public String getCredentialsDialog(){		
		return credentialsDialog;
	}

	public void setCredentialsDialog(String credentialsDialog) {
		this.credentialsDialog = credentialsDialog;
	}

	/**
	 * Returns the list of credentials
	 * 
	 * @return the list
	 */
	public List getCredentialsList(){
		
		// The first two entries are "NONE" with an empty label and "NEW"; the user's saved
		// credentials follow, keyed by id.
		if(credentialsList == null){
			credentialsList = new ArrayList<SelectItem>();
			credentialsList.add(new SelectItem("NONE",""));
			credentialsList.add(new SelectItem("NEW", WebMessages.getString("label_credential_new")));
			List<UserCredentialsUtil.UserCredential> userCredentials = UserCredentialsUtil.INSTANCE.getCredentials(getRAMUser());
			for(int i=0; i<userCredentials.size(); i++){
				credentialsList.add(new SelectItem(userCredentials.get(i).getId(), userCredentials.get(i).getCredentialName()));
			}
		}
		return credentialsList;
	}

	
	public String getNewCredentialName() {
		return newCredentialName;
	}

	public void setNewCredentialName(String newCredentialName) {
		this.newCredentialName = newCredentialName;
	}

	public String getNewCredentialUsername() {
		return newCredentialUsername;
	}

	public void setNewCredentialUsername(String newCredentialUsername) {
		this.newCredentialUsername = newCredentialUsername;
	}

	public String getNewCredentialPassword() {
		return newCredentialPassword;
	}

	public void setNewCredentialPassword(String newCredentialPassword) {
		this.newCredentialPassword = newCredentialPassword;
	}

	public String getNewCredentialNameDialog() {
		return newCredentialNameDialog;
	}

	public void setNewCredentialNameDialog(String newCredentialNameDialog) {
		this.newCredentialNameDialog = newCredentialNameDialog;
	}

	public String getNewCredentialUsernameDialog() {
		return newCredentialUsernameDialog;
	}

	public void setNewCredentialUsernameDialog(String newCredentialUsernameDialog) {
		this.newCredentialUsernameDialog = newCredentialUsernameDialog;
	}

	public String getNewCredentialPasswordDialog() {
		return newCredentialPasswordDialog;
	}

	public void setNewCredentialPasswordDialog(String newCredentialPasswordDialog) {
		this.newCredentialPasswordDialog = newCredentialPasswordDialog;
	}

	public String getHiddenCacheArtifactName() {
		return hiddenCacheArtifactName;
	}

	public void setHiddenCacheArtifactName(String hiddenCacheArtifactName) {
		this.hiddenCacheArtifactName = hiddenCacheArtifactName;
	}

	public String getHiddenCacheArtifactPath() {
		return hiddenCacheArtifactPath;
	}

	public void setHiddenCacheArtifactPath(String hiddenCacheArtifactPath) {
		this.hiddenCacheArtifactPath = hiddenCacheArtifactPath;
	}

	public String getEditCredentialName() {
		return editCredentialName;
	}

	public void setEditCredentialName(String editCredentialName) {
		this.editCredentialName = editCredentialName;
	}

	public String getEditCredentialUsername() {
		return editCredentialUsername;
	}

	public void setEditCredentialUsername(String editCredentialUsername) {
		this.editCredentialUsername = editCredentialUsername;
	}

	public String getEditCredentialPassword() {
		return editCredentialPassword;
	}

	public void setEditCredentialPassword(String editCredentialPassword) {
		this.editCredentialPassword = editCredentialPassword;
	}
	
	public boolean isShowDialog(){
		return false;
	}
	
	public String doCreateNewCredential(){		
		// Uses the main form's fields; doAddArtifactCache calls createCredential with the dialog's
		// fields instead.
		return createCredential(getNewCredentialName(), getNewCredentialUsername(), getNewCredentialPassword());
	}
	
	private String createCredential(String name, String username, String password){
		// Does nothing unless the name, username and password are all non-empty. The new
		// credential's id is the current time in milliseconds as a string.
		if(!UtilitiesCommon.isEmptyString(name) &&
				!UtilitiesCommon.isEmptyString(username) && 
				!UtilitiesCommon.isEmptyString(password)){
			
			UserCredentialsUtil.UserCredential userCredential = null;
			try {
				userCredential = UserCredentialsUtil.INSTANCE.saveCredentials(
						getRAMUser(), 
						Long.toString(System.currentTimeMillis()), 
						name, 
						username, 
						password);
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				logger.debug("Error creating user credentials: ", e); //$NON-NLS-1$
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("msg_UserPreferences.collision"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			} catch (UserSynchronizeWarningException e) {
				logger.debug("Error creating user credentials: ", e); //$NON-NLS-1$
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						e.getMessage(),
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			}
			
			// On success the list is rebuilt, the new id is selected in both the main form and the
			// dialog, and both sets of new-credential inputs are cleared.
			if(userCredential != null){
				credentialsList = null;
				getCredentialsList();		//causes list to repopulate
				setCredentials(userCredential.getId());
				setCredentialsDialog(userCredential.getId());
				setNewCredentialName("");
				setNewCredentialUsername("");
				setNewCredentialPassword("");
				setNewCredentialNameDialog("");
				setNewCredentialUsernameDialog("");
				setNewCredentialPasswordDialog("");
			}
		}
		
		return ""; //$NON-NLS-1$
	}	
	
	public String doEditCredential(){
		// Edits the credential selected in the main form by saving under its existing id. All four
		// values must be non-empty.
		String credential = getCredentials();
		String name = getEditCredentialName();
		String username = getEditCredentialUsername();
		String password = getEditCredentialPassword();
		if(!UtilitiesCommon.isEmptyString(credential) && 
				!UtilitiesCommon.isEmptyString(name) &&
				!UtilitiesCommon.isEmptyString(username) && 
				!UtilitiesCommon.isEmptyString(password)){
			
			UserCredentialsUtil.UserCredential userCredential = null;
			try {
				userCredential = UserCredentialsUtil.INSTANCE.saveCredentials(getRAMUser(), credential, name, username, password);
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				logger.debug("Error editing user credentials: ", e); //$NON-NLS-1$
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("msg_UserPreferences.collision"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			} catch (UserSynchronizeWarningException e) {
				logger.debug("Error editing user credentials: ", e); //$NON-NLS-1$
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						e.getMessage(),
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			}
			
			if(userCredential != null){ 
				credentialsList = null;
				getCredentialsList();		//causes list to repopulate
				setCredentials(userCredential.getId());
				setCredentialsDialog(userCredential.getId());
				setNewCredentialName("");
				setNewCredentialUsername("");
				setNewCredentialPassword("");
				setNewCredentialNameDialog("");
				setNewCredentialUsernameDialog("");
				setNewCredentialPasswordDialog("");
				setEditCredentialName("");
				setEditCredentialUsername("");
				setEditCredentialPassword("");		
			}					
		}
		
		return ""; //$NON-NLS-1$
	}
	
	public String doDeleteCredential(){
		// Removes the credential selected in the main form, rebuilds the list and selects "NONE".
		// A failure keeps the current selection.
		String credential = getCredentials();
		if(!UtilitiesCommon.isEmptyString(credential)){
			try {
				UserCredentialsUtil.INSTANCE.removeCredentials(getRAMUser(), credential);
				credentialsList = null;
				getCredentialsList();		//causes list to repopulate
				setCredentials("NONE");
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				logger.debug("Error creating user credentials: ", e); //$NON-NLS-1$
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						WebMessages.getString("msg_UserPreferences.collision"), //$NON-NLS-1$
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			} catch (UserSynchronizeWarningException e) {
				logger.debug("Error creating user credentials: ", e); //$NON-NLS-1$
				FacesMessage msg = new FacesMessage(
						FacesMessage.SEVERITY_ERROR, 
						e.getMessage(),
						null); 
				this.getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			}
			
		}
		
		return ""; //$NON-NLS-1$
	}
	
	public String getDeleteCredentialStyle(){
		// The delete control is hidden when nothing or "NONE" is selected and shown for any other
		// value, including "NEW".
		if(UtilitiesCommon.isEmptyString(getCredentials())|| "NONE".equals(getCredentials())){
			return "display: none; position: relative; margin-right:5px;";		
		}
		return "display: inline; position: relative; margin-right:5px;";		
	}

	/**
	 * Returns the new folder artifact name. 
	 * 
	 * @return the folder name
	 */
	public String getNewFolderArtifact(){
		return newFolderArtifact;
	}

	/**
	 * Saves the new folder artifact name.
	 * 
	 * @param name The name to save
	 */
	public void setNewFolderArtifact(String name){
		// remove any whitespace from the beginning and end of the string
		if(name != null){
			name = name.trim();
		}
		
		newFolderArtifact = name;
	}	
	
	protected RootNode getRootNode() {
		// Built once from the handler, its management style and the user's database id, then
		// cached in the inherited root field.
		if(root == null){
			SubmitAssetHandler submitAssetHandler = (SubmitAssetHandler)getSubmitAssetHandler();
			root = new RootNode("#{submitAssetHandler}", submitAssetHandler, submitAssetHandler.getManagementStyle(), ((IInternalUser) getRAMUser()).getDBUserId()); //$NON-NLS-1$ 
		}
		return root;
	}	
	
	private String fileUploadSection;
	private String currentOpenSection;
	
	public String getFileUploadSection() {
		// Reads the field first and falls back to the session; the result is null when neither
		// holds a value.
		if(fileUploadSection == null) {
			if(getSessionScope().containsKey(KEY_FILE_UPLOAD)) {
				fileUploadSection = (String)getSessionScope().get(KEY_FILE_UPLOAD);
			}
		}
		return fileUploadSection;
	}
	
	public void setFileUploadSection(String value) {
		// Written to both the field and the session, so a later bean instance can restore it.
		fileUploadSection = value;
		getSessionScope().put(KEY_FILE_UPLOAD, value);
	}
	
	public String getCurrentOpenSection() {
		if(currentOpenSection == null) {
			if(getSessionScope().containsKey(KEY_OPEN_SECTION)) {
				// When the applet was used last, the file section opens once and the flag is
				// cleared, so the stored section applies again on the next new bean instance. With
				// nothing stored, the file section opens.
				if(getSubmitAssetHandler().getSubmitAssetFile().getUsedAppletLast()) {
					currentOpenSection = SECTION_FILE;
					getSubmitAssetHandler().getSubmitAssetFile().setUsedAppletLast(false);
				} else {
					currentOpenSection = (String)getSessionScope().get(KEY_OPEN_SECTION);
				}
			} else {
				currentOpenSection = SECTION_FILE;
			}
		}
		return currentOpenSection;
	}
	
	public void setCurrentOpenSection(String sectionId) {	
		// A null or empty id is ignored, so the section already open stays open.
		if(sectionId == null || sectionId.length() == 0) {
			return;
		}
		
		currentOpenSection = sectionId;
		getSessionScope().put(KEY_OPEN_SECTION, sectionId);
	}
}
