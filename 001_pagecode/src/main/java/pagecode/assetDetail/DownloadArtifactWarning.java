/*
 * Backs the page that warns a user before downloading an artifact and then sends them on to it.
 * The constructor reads the artifact URI and download id from the request and builds the download
 * URL and an HTML-encoded artifact name. The title and message getters build their text lazily
 * from that state. doDownload saves the user's "do not show again" choice, stores the download id
 * in the session and redirects to the URL, while doCancel returns to home.
 */
package pagecode.assetDetail;

import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.util.EncodingUtilities;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import pagecode.PageCodeBase;

/**
 * Page code for the artifact download warning page.
 */
public class DownloadArtifactWarning extends PageCodeBase {

	
		/**
		 * Name of the request parameter holding the artifact path, which is appended after
		 * "artifact" in the download URL.
		 */
		public static final String ARTIFACT_URI_PARAM = "artifactURI";
		
	/**
	 * Session key under which doDownload stores the download id just before redirecting.
	 */
	public static final String ARTIFACT_WARNING_MESSAGE_DOWNLOAD_ID_PARAM = "com.ibm.ram.artifact.download.id.warning";
	
	
	// Anything with a web file extension or web content type is treated as not safe.
	public static final Pattern ARTIFACT_WARNING_EXTENSION_PATTERN = Pattern.compile(".*\\.(html|htm|shtml|xml|xhtml|mhtml|mht)$");
	/**
	 * With Pattern.matcher(...).matches() the whole value must match, so "text/html" matches but
	 * "text/html; charset=UTF-8" does not.
	 */
	public static final Pattern ARTIFACT_WARNING_MIME_TYPE_PATTERN = Pattern.compile("(text|application)/(html|htm|shtml|xml|xhtml|mhtml|mht)");
	
	private String artifactDownloadUrl;
	private String downloadId;
	private String artifactName;
	private String browserTitle;
	private String headerTitle;
	
	/**
	 * Built on first call to getWarningMessage and then reused.
	 */
	private String warningMessage;
	

	
	
	
	/**
	 * Bound to the page's checkbox; doDownload reads it to update the stored preference.
	 */
	private boolean doNotShowWarningAgain;
	
	
	
	/**
	 * Runs on bean creation, so the request parameters must already be present.
	 */
	public DownloadArtifactWarning() {
		// Get the artifactURL from the request parameters and create the artifact URL.
		StringBuilder artifactDownloadUrlBuilder = new StringBuilder();
		String serverRequestPath = getServerRequestPath();
		String artifactUriParam =  (String)getRequestParam().get(ARTIFACT_URI_PARAM);
		// The slash check keeps exactly one separator, so "/ram" and "/ram/" both give
		// "/ram/artifact".
		artifactDownloadUrlBuilder.append(serverRequestPath);
		if (!serverRequestPath.endsWith("/"))
			artifactDownloadUrlBuilder.append("/");
		
		artifactDownloadUrlBuilder.append("artifact");
		
		
		// With no artifactURI parameter the URL stays at ".../artifact", and artifactName and
		// downloadId stay null.
		if (artifactUriParam != null)
		{
			int artifactNameIndex = artifactUriParam.lastIndexOf('/');
			// The name is the text after the last slash: "docs/a/readme.html" gives "readme.html".
			// "readme.html" (no slash) or "docs/" (trailing slash) leave artifactName null.
			if ((artifactNameIndex != -1) && (artifactUriParam.length() > (artifactNameIndex + 1)))
				artifactName = EncodingUtilities.htmlEncodeString((artifactNameIndex == -1) ? "" :
				                                     artifactUriParam.substring(artifactUriParam.lastIndexOf('/') + 1));



			
			// For artifactURI "docs/a.zip" and server path "/ram" the result is
			// "/ram/artifact/docs/a.zip".
			if (!artifactUriParam.startsWith("/"))
				artifactDownloadUrlBuilder.append("/");
			
			artifactDownloadUrlBuilder.append(artifactUriParam);
			
			// HTML-encoded because the id is sent back through the page and the session.
			downloadId = EncodingUtilities.htmlEncodeString((String)getRequestParam().get("downloadId"));
			
		}
		artifactDownloadUrl = artifactDownloadUrlBuilder.toString();
	}
	
	
	public String getArtifactDownloadUrl(){
		return artifactDownloadUrl;
	}
	
	
	public void setArtifactDownloadUrl(String artifactDownloadUrl){
		this.artifactDownloadUrl = artifactDownloadUrl;
	}
	
	public String getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(String downloadId) {
		this.downloadId = downloadId;
	}

	/**
	 * @return the artifactName
	 */
	public String getArtifactName() {
		return artifactName;
	}

	
	
	/**
	 * Cached after the first call, so a later change to artifactName is not reflected.
	 */
	public String getBrowserTitle(){
		if (browserTitle == null)
			browserTitle = MessageFormat.format(WebMessages.getString("downloadArtifactWarningTitle"), getArtifactName());
		return browserTitle;
	}
	
    public String getHeaderTitle(){
    	if (headerTitle == null)
    		headerTitle = MessageFormat.format(WebMessages.getString("navigation_artifact_download_warning"), getArtifactName());
		return headerTitle;
	}
    
	/**
	 * The name is already HTML-encoded by the constructor, and the URL is encoded here before both
	 * go into the message.
	 */
	public String getWarningMessage() {
		if (warningMessage == null)
			warningMessage = MessageFormat.format(WebMessages.getString("download_artifact_warning_1"), getArtifactName(), EncodingUtilities.htmlEncodeString(getArtifactDownloadUrl()));
		return warningMessage;
	}
	
	
	public boolean isDoNotShowWarningAgain() {
		return doNotShowWarningAgain;
	}
	
	 public void setDoNotShowWarningAgain(boolean doNotShowWarningAgain){
		 this.doNotShowWarningAgain = doNotShowWarningAgain;
	 }
	
	/**
	 * Called when the user clicks on the continue with download button or link. 
	 * This will perform a redirect to the artifact download URL.
	 * @return null, since the response is redirected
	 * 
	 * @throws IOException 
	 */
	public String doDownload() throws IOException {
		
		// Writes only when the stored value equals the checkbox. Stored true and box ticked gives
		// a write of false. Stored false and box unticked writes true. Other combinations already
		// agree and are skipped.
		if (PreferenceManager.isShowArtifactDownloadWarning(getRAMUser()).equals(isDoNotShowWarningAgain()))
		{
		     PreferenceManager.setShowArtifactDownloadWarning(getRAMUser(), !isDoNotShowWarningAgain());
		}

       // Stored before the redirect, because the response is committed after it.
       getSessionScope().put(ARTIFACT_WARNING_MESSAGE_DOWNLOAD_ID_PARAM, getDownloadId());
       getFacesContext().getExternalContext().redirect(getArtifactDownloadUrl());
       return null;
	}
	
	
	/**
	 * Navigation outcome "home", with no preference change and no redirect.
	 */
	public String doCancel() {
		return "home";
		
	}
	
}
