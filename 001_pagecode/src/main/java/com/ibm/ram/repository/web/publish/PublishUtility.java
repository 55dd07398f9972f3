package com.ibm.ram.repository.web.publish;

import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.XMLSerializer;
import com.ibm.ram.problems.admin.ProblemTrackingAdminService;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class PublishUtility {

	private static Logger logger = Logger.getLogger(PublishUtility.class); 
	
	/**
	 * A list of interesting extensions to publishing.
	 */
	public static final String[] INTERESTING_EXTENSIONS = {"xml", "wsdl", "xsd", "policy", "import", "export"};
	
	/**
	 * Answer if the asset is publishable
	 * @param asset
	 * @param problemTrackingAdminService
	 * @return true if publishing is allowed, false otherwise.
	 */
	public static boolean getPublishAllowed(IAsset asset, ProblemTrackingAdminService problemTrackingAdminService, IUser user, ServletContext context) {
		// A null asset is never publishable; every other path also needs publishing rights, a
		// workflow state and a WSRR publish registry.
		if (asset != null) {
			// make sure the asset is in the final state, and that the user has publishing rights
			
			// be sure the user has this right
			boolean hasPublishingRights = AssetManager.getInstance().canAdministerPublishing(user, asset);
			if (!hasPublishingRights) {
				return false;				
			}
			// if no workflow state or the asset is not the last state, then return false
			if (asset.getState() == null) {
				return false;
			}
		
			// A state other than 5 blocks publishing only under the legacy workflow; assets on any
			// other workflow pass this check whatever their state id.
			if (5 != asset.getState().getId() && Utilities.LEGACY_WFID.equals(asset.getState().getJazzWorkflowId())) {
				return false;
			}
			
			// now, look to see if any of the problems data registery are aimed at publishing
			ResourceGroup group = asset.getGroup();
			ProblemTrackingRepoConfig[] configs = problemTrackingAdminService.fetchAllProblemTrackingRepoConfigs(group);
			// A group with no problem-tracking registries at all has nowhere to publish, so this
			// returns before the scan.
			if (configs == null || configs.length == 0) {				
				// no registry configured, so nothing to publish to
				return false;
			}
		
			boolean found = false;
			// publishing is allowed only if a WSRR registry is configured for publishing
			if (configs != null) {
				for (int y = 0; y < configs.length; y++) {
					// Only a WSRR registry flagged as a publish type enables publishing; the cast
					// relies on every "WSRR" config being a WSRRAdminTeamConfig.
					if (configs[y].getType().equals("WSRR")) { //$NON-NLS-1$
						WSRRAdminTeamConfig config = (WSRRAdminTeamConfig)configs[y];
						if (config.isPublishType()) {
							found = true;
							break;
						}
					}
				}
			}
			
			if (!found) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Answer if the artifact can potentially be published
	 * @param artifact
	 * @param context 
	 * @return true if publishing this artifact is allowed
	 */
	public static boolean canPublish(IArtifact artifact, ServletContext context) {
					
		return true;
	}
	
	/**
	 * Answer if the given extension is on a known list of interested extensions
	 * to WSRR. 
	 * @param name
	 * @return true if the name is in the list
	 */
	public static boolean hasInterestedExtension(String name) {
		// Only the text after the last dot counts, so "a.tar.xml" matches "xml" and "Service.WSDL"
		// matches ignoring case; a name without a dot is never interesting.
		int index = name.lastIndexOf("."); //$NON-NLS-1$
		if (index != -1) {
			String extension = name.substring(index+1);
			for (int x=0; x<INTERESTING_EXTENSIONS.length; x++) {
				if (INTERESTING_EXTENSIONS[x].equalsIgnoreCase(extension)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}		
	}
	
	/**
	 * publish an asset 
	 * @param asset
	 * @param facesContext
	 */
	public static void doPublishAsset(IAsset asset, FacesContext facesContext, PublishAssetHandler handler) {
		try {
			String contextPath =  facesContext.getExternalContext().getRequestContextPath();			
			// With no handler nothing is initialized and no redirect is sent.
			if (handler != null) {
				handler.initialize(asset);
				StringBuffer url = new StringBuffer(contextPath);
				url.append("/publish/index.faces"); //$NON-NLS-1$
				// The guid parameter is appended first so it gets the leading separator; the
				// version follows it.
				com.ibm.ram.defaultprofile.util.Utilities.appendQueryParm("guid", asset.getId(), true, url); //$NON-NLS-1$
				com.ibm.ram.defaultprofile.util.Utilities.appendQueryParm("v", asset.getVersion(), false, url); //$NON-NLS-1$
				facesContext.getExternalContext().redirect(url.toString());
			}
		} catch (IOException e) {
			// A failed redirect is only logged, so the caller gets no error.
			logger.error("Redirection failed getting to publish/index.faces"); //$NON-NLS-1$
		}
	}

	public static Object postWebServiceRequest( String parameters ) throws UnsupportedEncodingException, MalformedURLException,
			IOException, ProtocolException {

		StringBuffer buffer = new StringBuffer();

		String urlString = getWSRRURLString();
		URL url = new URL( urlString );

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod( "POST" );
		conn.setAllowUserInteraction( false );
		conn.setDoOutput( true );
		conn.setDoInput( true );

		conn.setRequestProperty( "Content-type", "application/x-www-form-urlencoded" );
		// The length is the character count, which equals the byte count only because writeBytes
		// sends one byte per char, dropping the high byte of any non-Latin-1 character.
		conn.setRequestProperty( "Content-length", Integer.toString( parameters.length() ) );
		conn.setUseCaches( false );
		conn.setDefaultUseCaches( false );

		OutputStream outputStream = conn.getOutputStream();

		DataOutputStream printout = new DataOutputStream( outputStream );
		// The request body must be fully written and closed before getInputStream, which sends the
		// request and reads the response.
		printout.writeBytes( parameters );
		printout.flush();
		printout.close();

		InputStream stream = null;

		InputStreamReader reader = null;
		BufferedReader stringReader = null;

		try {
			stream = conn.getInputStream();

			reader = new InputStreamReader( stream );
			stringReader = new BufferedReader( reader );

			String line;
			while( (line = stringReader.readLine()) != null ) {
				// Line breaks are dropped while joining, so the XML handed to decodeXML arrives as
				// one line.
				buffer.append( line );
			}
		}
		finally {
			if( stringReader != null )
				stringReader.close();
			if( reader != null )
				reader.close();
			if( stream != null )
				stream.close();
		}
		conn.disconnect();

		return XMLSerializer.decodeXML( buffer.toString() );
	}

	public static String getWSRRURLString() throws UnsupportedEncodingException {
		// With no configured path, String.valueOf turns null into the text "null", giving
		// "null/AssetPublisher", which then fails as a URL.
		String urlString = new StringBuilder( String.valueOf( getWebServicesPath() ) ).append( "/AssetPublisher" ).toString(); //$NON-NLS-1$
		return urlString;
	}

	public static String getWebServicesPath() {
		String webServicesPath = ConfigurationManager.getInstance().getProperty(
				"com.ibm.ram.ws.path" ); //$NON-NLS-1$
		// A single trailing slash is removed so appending "/AssetPublisher" does not produce a
		// double slash; an empty configured value would throw here.
		if( webServicesPath != null && webServicesPath.charAt( webServicesPath.length() - 1 ) == '/' )
			webServicesPath = webServicesPath.substring( 0, webServicesPath.length() - 1 );
		return webServicesPath;
	}
}
