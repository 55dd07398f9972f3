/*
 * JSF page bean that lists an asset's dependency and aggregation relations and streams an asset to
 * the browser as a zip file. The page asset is shared with other request-scoped code through
 * RequestScopeData, and getRelatedAssets and getDownloadURL both go through getAsset to load it
 * lazily. doDownloadAction downloads that asset. doDownloadRelatedAction first loads a related
 * asset from context parameters. Both end in downloadAction, which marks the session busy, writes
 * headers, copies the stream at minimum thread priority, completes the response and always
 * releases the stream and the session mark.
 */
package pagecode.assetDetail;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.web.DownloadArtifact;
import com.ibm.ram.repository.web.DownloadUtilities;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.RAMServletFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;
import pagecode.RequestScopeData;

public class DownloadRelated extends PageCodeBase {
	
	/**
	 * Given to entitlement exceptions as their origin page.
	 */
	private static final String DOWNLOAD_RELATED_FACES = "assetDetail/downloadRelated.faces";


	/**
	 * Row for the related-assets table. Id, version and name are copied from the RelatedAsset when
	 * the row is built, and relationship holds the display name, not the raw type.
	 */
	public static class RelatedAssetTableEntry {
		
		private RelatedAsset ra;
		private String relationship;
		private String assetId;
		private String assetVersion;
		private String assetName;
		
		public RelatedAssetTableEntry(RelatedAsset ra, String relationship) {
			this.ra = ra;
			this.assetId = ra.getAssetId();
			this.assetVersion = ra.getAssetVersion();
			this.assetName =  ra.getName();
			this.relationship = relationship;
		}
		
		public RelatedAsset getAsset() {
			return ra;
		}
		
		public String getRelationship() {
			return relationship;
		}
		
		public String getAssetId() {
			return assetId;
		}
		
		public String getAssetVersion() {
			return assetVersion;
		}
		
		public String getAssetName() {
			return assetName;
		}
	}
	
	private static Logger LOGGER = Logger.getLogger(DownloadRelated.class);
	
	private List<RelatedAssetTableEntry> relatedAssets;
	
	private IAsset asset;
	
	private String downloadURL;
	
	/**
	 * Loaded on first use by getRelationshipLookup and kept for the life of this bean.
	 */
	private AssetRelationshipManager.AssetRelationTypesLookup  relLookup;
	
	
	
	private AssetRelationshipManager.AssetRelationTypesLookup getRelationshipLookup(){
		 if (relLookup == null)
			 relLookup = AssetRelationshipManager.getInstance().getLookupTables();
		return relLookup;
	}

	public DownloadRelated() {
		// Added on every construction, so the "downloading" info message is queued before any
		// action runs.
		getFacesContext().addMessage("downloadForm:downloadRelatedMessages", 
                new FacesMessage(FacesMessage.SEVERITY_INFO, 
                		WebMessages.getString("message_downloading_asset"), null));
	}
	
	public List<RelatedAssetTableEntry> getRelatedAssets() {
		// Built once per bean. If getAsset returns null this returns null and tries again on the
		// next call. An asset with no matching relations caches an empty list.
		if (relatedAssets == null && getAsset() != null) {
			relatedAssets = new ArrayList<RelatedAssetTableEntry>();
			if (asset.getManifestAccessor().getRelatedAssets().isEmpty() == false) {
				for( RelatedAsset ra : asset.getManifestAccessor().getRelatedAssets()) {
					// Exact, case-sensitive match: only "dependency" and "aggregation" relations
					// are listed and all other types are left out.
					if (ra.getRelationshipType().equals("dependency") || ra.getRelationshipType().equals("aggregation")) {
						relatedAssets.add( new RelatedAssetTableEntry(ra, getRelationshipLookup().getDisplayNameFromName(ra.getRelationshipType())));
					}
				}
			}
		}
		return relatedAssets;
	}
	
	
	public IAsset getAsset(){
		if (asset == null) {
			// Reuses an asset already loaded in this request. Otherwise it loads the asset and
			// publishes it, so later beans in the same request skip the lookup.
			if (RequestScopeData.getAsset() != null)
				this.asset = RequestScopeData.getAsset();
			else{
				this.asset = this.getRAMAsset();
				RequestScopeData.setAsset(this.asset);
			}
		}
		return this.asset;
	}
	
	
	
	public String doDownloadRelatedAction() {
		IAsset asset = null;
		try {
			
			// The related asset is named by the context values "relatedGuid" and "relatedV".
			asset =  AssetManager.getInstance().getAsset(getRAMUser(),
					getRAMContext("relatedGuid"), 
					getRAMContext("relatedV"), 
					false);
		}
		catch (IRepositoryAccess.AssetNotFoundException e) {
			// The error page reads the exception from the session under "_error_exception".
			getSessionScope().put("_error_exception", 
					new RAMmessageException(e.getLocalizedMessage(), true, Level.WARNING));
			return "error";
		}
		catch( RAMEntitlementException e ) {
			e.setOrigin( DOWNLOAD_RELATED_FACES );
			
			return handleEntitlementException( e, false );
		}
		
		// Passing null as the file name makes downloadAction use the related asset's own name.
		return downloadAction( asset, null );
	}
	
	
	public String doDownloadAction() {
		return downloadAction( getAsset(), null );
	}
	
	
	/**
	 * Returns null after a download or an I/O error so that JSF does not navigate. It returns
	 * "error" or the entitlement handler's outcome when the asset cannot be fetched.
	 */
	public String downloadAction( IAsset asset, String suggestedFileName ) {
		HttpSession session = (HttpSession)((HttpServletRequest)getFacesContext().getExternalContext().getRequest()).getSession();
		// Begins before the try so that the finally block always pairs it with
		// endLongRunningOperation, even on an early return.
		RAMServletFilter.startLongRunningOperation(session);
		try{
			InputStreamInformation isInfo = null;
	
			FacesContext facesContext = getFacesContext();
			// Fall back to the current instance when no usable faces context is available.
			if (facesContext == null || facesContext.getExternalContext() == null) {
				facesContext = FacesContext.getCurrentInstance();
			}
	
			// If the response is not an HttpServletResponse, nothing is fetched or written and the
			// method returns null.
			if (facesContext!= null && 
					facesContext.getExternalContext().getResponse() instanceof HttpServletResponse) 
			{
				IUser user = getRAMUser();
				try {
					isInfo = AssetManager.getInstance().downloadAsset( user, asset, RequestStatus.ALWAYS_RETURN_STATUS, true);
				}
				catch (IRepositoryAccess.AssetNotFoundException e) {
					getSessionScope().put("_error_exception", 
							new RAMmessageException(e.getLocalizedMessage(), true, Level.WARNING));
					return "error";
				}
				catch( RAMEntitlementException e ) {
					e.setOrigin( DOWNLOAD_RELATED_FACES );
					
					return handleEntitlementException( e, false );
				}
				
				try {
					Object response = facesContext.getExternalContext().getResponse();		
					HttpServletResponse servletResponse = (HttpServletResponse)response;
					servletResponse.setCharacterEncoding("UTF-8");
					servletResponse.setContentType("application/zip");
		
					// A null or blank name falls back to the asset name, with ".zip" supplied as
					// the extension.
					if (suggestedFileName == null || suggestedFileName.trim().length() < 1) {
						suggestedFileName = asset.getName();
					}
					servletResponse.setHeader("Content-Disposition", 
							DownloadArtifact.getPOSTContentDisposition(suggestedFileName, ".zip", facesContext, isInfo, 0L));
					
					// Content-Length is sent only when the size is exact. Otherwise it is left out
					// and the length is not announced.
					if ( isInfo.isExactSize() ) {
						servletResponse.setHeader( "Content-Length", Long.toString( isInfo.getSize() ) );
					}
					
					// Drop the thread priority to the minimum while copying.
					int previousThreadPriority = Thread.currentThread().getPriority();
					try {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						UtilitiesCommon.copyStreams( isInfo.getIs(), 
								                     servletResponse.getOutputStream(), 
								                     null, true, true );
					}
					finally {
						// Restored in finally so that the pooled request thread does not keep the
						// minimum priority after an error.
						Thread.currentThread().setPriority(previousThreadPriority);
						// Marks the response done so JSF skips rendering a page over the streamed
						// zip.
						getFacesContext().responseComplete();
					}
				}
				finally {
					// Closes the asset stream whether the copy succeeded or failed.
					isInfo.getIs().close();
				}
			}
			return null;
		}
		catch( IOException e ) {
			// The error goes to the same message component as the constructor's info message.
			this.facesContext.addMessage("downloadForm:downloadRelatedMessages", 
		            new FacesMessage(FacesMessage.SEVERITY_ERROR, "Cannot retrieve asset from repository", null));
			LOGGER.error("IOError downloading asset", e);
			return null;
		}
		finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}
	
	
	public String getDownloadURL() {
		if (downloadURL == null){
			// Called for its side effect of filling the asset field, which the next line reads
			// directly.
			getAsset();
			downloadURL = (String)DownloadUtilities.getAssetURL(asset.getId(), asset.getVersion(), asset.isSubmissionAsset());
		}
		return downloadURL;
	}

}
