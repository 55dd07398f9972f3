package com.ibm.ram.repository.web.upload.community;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetManager.ValidationException;
import com.ibm.ram.repository.assets.CommunityAssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetAlreadyExistsException;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetNotFoundException;
import com.ibm.ram.repository.core.IRepositoryAccess.CollisionDetectedException;
import com.ibm.ram.repository.core.IRepositoryAccess.RepositoryException;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import pagecode.community.CommunityHomePageWidget;
import pagecode.community.WidgetFactory;

/**
 * This class supports upload of community files
 */
public class CommunityResourcesManager {

	/**
	 * Value handed back by uploadAsset; no other result is ever produced, because failures surface
	 * as exceptions instead.
	 */
	private final String RESULT_SUCCESS = "success"; //$NON-NLS-1$
	
	private SubmitAssetHandler submitAssetHandler;
	private IUser updater;
	private IAsset communityAsset;
	private ManifestBuilder manifestBuilder;
	private DeltaAssetFileBuilder deltaAssetBuilder;
	private File delta;
	/**
	 * Raw set of artifacts to delete; getDeltaFile passes it to updateDeleteFile once, just before
	 * the delta file is first built, so additions after that point are not included.
	 */
	private Set artifactsToRemove = new HashSet();
	
	private static Logger logger = Logger.getLogger(CommunityResourcesManager.class);
	
	/**
	 * @param asset
	 * @param updater
	 */
	public CommunityResourcesManager(IAsset asset, IUser updater) {
		this.communityAsset = asset;
		this.updater = updater;
		// Checked before any handler is set up, so a user who may not update the asset gets no
		// manifest or delta builders.
		AssetManager.getInstance().assertUpdate(updater, communityAsset);
		// The handler updates for the updater, in the thread's locale, also without a faces request
		// (REST); a new handler has no wizard pages' state to reset.
		submitAssetHandler = new SubmitAssetHandler() {
			protected IUser getUser() {
				return CommunityResourcesManager.this.updater;
			}

			protected Locale getLocale() {
				return RepositorySessionHandler.getRepositorySessionHandler().getLocale();
			}

			public void reset() {
			}
		};
		submitAssetHandler.initializeForUpdate(asset);
		manifestBuilder = submitAssetHandler.getManifestBuilder();
		deltaAssetBuilder = submitAssetHandler.getDeltaAssetBuilder();
	}
	
	
	/**
	 * @return SubmitAssetHandler
	 */
	public SubmitAssetHandler getSubmitAssetHandler() {
		return submitAssetHandler;
	}
	
	/**
	 * @param pageName
	 * @return the widgets found in the page
	 */
	public CommunityHomePageWidget[][] getUpdateableWidgets(String pageName) {
		// Pages are looked up at the asset root by page name plus ".xml", so the page "home" maps
		// to the artifact "home.xml".
		IArtifact artifact = getArtifact("", pageName +".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (artifact != null) {
			// Try to get artifact from delta file builder first						
			InputStream stream = getDeltaAssetBuilder().getArtifactStream(artifact.getPath(), artifact.getName());
			if (stream == null) {
				// if not in update spot, try to download from repository
				try {
					// Only reached when the working area has no copy yet, so the first read of a
					// page seeds the delta with the repository version.
					stream = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
					// Need to get a second copy of the stream so it can be written to update delta file as well as used to create widgets
					InputStream second = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
					// The second stream is written into the delta, so later working-area edits
					// start from this copy instead of downloading again.
					File artifactFile = getDeltaAssetBuilder().createArtifactFile(artifact.getPath(), artifact.getName());
					// The first stream is left unread here because WidgetFactory consumes it
					// below; a single stream could not serve both uses.
					UtilitiesCommon.copyStreams(second, new FileOutputStream(artifactFile), null, true, true);
					getDeltaAssetBuilder().addFileToDelta(artifactFile);
				} catch (FileNotFoundException e) {
					logger.warn("Missing file", e); //$NON-NLS-1$
					// Any failure yields an empty widget array rather than null, so callers can
					// iterate without a null check.
					return new CommunityHomePageWidget[0][];
				} catch (IOException e){
					logger.warn("IO Exception", e); //$NON-NLS-1$
					return new CommunityHomePageWidget[0][];
				} catch (AssetNotFoundException e) {
					logger.warn("Missing asset", e); //$NON-NLS-1$
					return new CommunityHomePageWidget[0][];
				}
			}
			
			return WidgetFactory.createWidgets(updater, getCommunityAsset(), stream, getSubmitAssetHandler());
		}
		else {
			return new CommunityHomePageWidget[0][];
		}
	}
	
	/**
	 * Widget creation
	 * @param widget Widget that is getting added.
	 */
	public void createWidget(String filePage, CommunityHomePageWidget widget, int sourceColumn) {
		createOrUpdateWidget(filePage, widget, sourceColumn);
	}
	
	/**
	 * Widget editing
	 * @param widget Widget that is getting edited.
	 */
	public void updateWidget(String filePage, CommunityHomePageWidget widget) {
		// A column of -1 is passed because an existing widget keeps its place; the column is only
		// used when the widget has no id.
		createOrUpdateWidget(filePage, widget, -1);
	}
	
	/**
	 * Widget editing in progress
	 * @param widget Widget that is getting edited.
	 */
	public void updateWidgetInWorkingArea(String filePage, CommunityHomePageWidget widget) {
		// Unlike updateWidget, this reads the working-area copy first, so several pending edits to
		// one page build on each other.
		IArtifact artifact = getArtifact("", filePage +".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (artifact != null) {
			// Try to get artifact from delta builder first
			InputStream stream = getDeltaAssetBuilder().getArtifactStream(artifact.getPath(), artifact.getName());
			try {
				if (stream == null) {
					stream = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
				}			
				// The page is rewritten to a new delta file rather than edited in place; the
				// stream is the source and artifactFile the destination.
				File artifactFile = getDeltaAssetBuilder().createArtifactFile(artifact.getPath(), artifact.getName());
				WidgetFactory.updateWidgetInFile(stream, getCommunityAsset(), widget, artifactFile);
				getDeltaAssetBuilder().addFileToDelta(artifactFile);
			} catch (IOException e) {
				// Errors are only logged, so a failed edit leaves the working area as it was and
				// the caller is not told.
				logger.error(e.getLocalizedMessage(), e);
			} catch (AssetNotFoundException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Widget creation in progress
	 * @param filePage
	 * @param widget Widget that is getting added
	 */
	public void createWidgetInWorkingArea(String filePage, CommunityHomePageWidget widget, int column) {
		IArtifact artifact = getArtifact("", filePage +".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (artifact != null) {
			// Try to get artifact from delta builder first
			InputStream stream = getDeltaAssetBuilder().getArtifactStream(artifact.getPath(), artifact.getName());
			try {
				if (stream == null) {
					stream = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
				}			
				File artifactFile = getDeltaAssetBuilder().createArtifactFile(artifact.getPath(), artifact.getName());
				// The column decides where the new widget goes in the page layout.
				WidgetFactory.addNewWidgetToFile(stream, widget, artifactFile, column);
				getDeltaAssetBuilder().addFileToDelta(artifactFile);
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
			} catch (AssetNotFoundException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Always reads the repository copy, so any earlier working-area changes to this page are
	 * replaced by a file built from the stored version.
	 */
	private void createOrUpdateWidget(String filePage, CommunityHomePageWidget widget, int column) {
		IArtifact artifact = getArtifact("", filePage +".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (artifact != null) {
			try {
				InputStream stream = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
				File artifactFile = deltaAssetBuilder.createArtifactFile(artifact.getPath(), artifact.getName());
				// if id is null then it's a new widget, otherwise it's just an update to an existing one
				if (widget.getId() == null) {
					WidgetFactory.addNewWidgetToFile(stream, widget, artifactFile, column);
				}
				else {
					WidgetFactory.updateWidgetInFile(stream, getCommunityAsset(), widget, artifactFile);
				}
				deltaAssetBuilder.addFileToDelta(artifactFile);
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
			} catch (AssetNotFoundException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Must be called when done.  Either in success or in failure.
	 * 
	 * @return true if the community's asset was updated; the cause of a failure is logged
	 */
	public boolean finish() {
		try {
			uploadAsset(updater, manifestBuilder);
			return true;
		} catch (RepositoryException e) {
			logger.error(e.getLocalizedMessage(), e);
		} catch (AssetAlreadyExistsException e) {
			logger.error(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e);
		} catch (IllegalAccessException e) {
			logger.error(e.getLocalizedMessage(), e);
		} catch (AssetNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e);
		} catch (CollisionDetectedException e) {
			logger.error(e.getLocalizedMessage(), e);
		} catch (ValidationException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		return false;
	}
	
	/**
	 * @return IAsset
	 */
	public IAsset getCommunityAsset() {
		return communityAsset;
	}
	
	/**
	 * @return DeltaAssetFileBuilder
	 */
	public DeltaAssetFileBuilder getDeltaAssetBuilder() {
		return deltaAssetBuilder;
	}

	/**
	 * @return Special Community entry type
	 */
	public ManagementStyle getManagementStyle() {
		return ManagementStyle.COMMUNITY_LITERAL;
	}	

	/**
	 * @return the delta file
	 * @throws IOException
	 */
	private File getDeltaFile() throws IOException {
		// Built only once per manager; a second call reuses the same file even if more changes
		// were queued after it.
		if (delta == null) {
			Collection c = getArtifactsToRemove();
			// The delete list is written into the builder before the delta is created, so removals
			// go into the same file.
			if (!c.isEmpty()) {
				getDeltaAssetBuilder().updateDeleteFile(c);
			}
			
			delta = getDeltaAssetBuilder().createDeltaFile();
		}
		
		return delta;
		
	}
	
	/**
	 * Returns the list of artifacts to be removed by this update.
	 * 
	 * @return the list of artifacts to be removed.
	 */
	public Set getArtifactsToRemove() {
		return artifactsToRemove;
	}

	/**
	 * @param user
	 * @param manifest
	 * @return the result of the action
	 * @throws AssetAlreadyExistsException
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws RepositoryException
	 * @throws AssetNotFoundException
	 * @throws CollisionDetectedException
	 * @throws ValidationException 
	 */
	private String uploadAsset(IUser user, ManifestBuilder manifest)
			throws AssetAlreadyExistsException, IOException,
			IllegalAccessException, RepositoryException,
			AssetNotFoundException, CollisionDetectedException, ValidationException {
		String result = RESULT_SUCCESS;

		FileInputStream fis = null;
		File rasFile = null;

		FacesContext facesContext = getFacesContext();
		logger.info("uploadAsset(): Request to upload asset on faces context: " + facesContext); //$NON-NLS-1$
		// Each step of the faces context, external context and session lookup may be missing, so
		// every step is null-checked and used only for logging.
		if (facesContext != null) {
			ExternalContext extContext = facesContext.getExternalContext();
			logger.info("uploadAsset(): External context: " + extContext); //$NON-NLS-1$
			if (extContext != null) {
				// false keeps this lookup from creating a new session.
				Object sessionObj = extContext.getSession(false);
				logger.info("uploadAsset(): External context session: " + sessionObj); //$NON-NLS-1$
				if (sessionObj instanceof HttpSession) {
					HttpSession session = (HttpSession) sessionObj;
					logger.info("uploadAsset(): External context session ID: " + session.getId()); //$NON-NLS-1$
				}
			}
		}

		try {
			File deltaFile = getDeltaFile();
			// A null delta file means fis stays null, and the update is still sent with the
			// manifest alone.
			if (deltaFile != null) {
				fis = new FileInputStream(deltaFile);
			}

			// Perform the operation
			try {
				// The stream must stay open until this call returns; it is closed right after, in
				// the finally block.
				CommunityAssetManager.getInstance().updateAsset(user, communityAsset, manifest, true, fis);
			}
			finally {
				// even if update failed, make sure that the file stream is closed
				if (fis != null) {
					fis.close();
				}
			}
		}
		finally {
			// The builder is closed even when the update throws, which releases its working files;
			// the manager cannot stage more changes after this.
			getDeltaAssetBuilder().close();
			// rasFile is never assigned in this method, so this block is never reached.
			if (rasFile != null) {
				if (!rasFile.delete()) {
					 // Just trace if we couldn't delete the file
					logger.warn("Unable to remove RAS asset file :" + rasFile.getPath()); //$NON-NLS-1$
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return FacesContext
	 */
	protected FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}
	
	/**
	 * Widget removal
	 * @param widgetId Ids of the widgets that are getting removed.
	 */
	public void removeWidget(String filePage, String[] widgetId) {
		IArtifact artifact = getArtifact("", filePage +".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (artifact != null) {
			try {
				// Like createOrUpdateWidget, this starts from the repository version and ignores
				// earlier staged edits to the page.
				InputStream stream = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
				File artifactFile = deltaAssetBuilder.createArtifactFile(artifact.getPath(), artifact.getName());
				WidgetFactory.removeWidget(stream, widgetId, artifactFile);
				deltaAssetBuilder.addFileToDelta(artifactFile);
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
			} catch (AssetNotFoundException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}	
	
	/**
	 * Widget removal in progress
	 * @param filePage
	 * @param widgetIds Widgets that are getting removed
	 */
	public void removeWidgetFromWorkingArea(String filePage, String[] widgetIds) {
		// A null or empty id list does nothing, so no delta entry is created for the page.
		if ((widgetIds != null) && (widgetIds.length != 0)) {
			IArtifact artifact = getArtifact("", filePage +".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			if (artifact != null) {
				try {
					// Try to get artifact from delta file builder first
					InputStream stream = getDeltaAssetBuilder().getArtifactStream(artifact.getPath(), artifact.getName());
					if (stream == null) {
						stream = AssetManager.getInstance().downloadArtifact(updater, getCommunityAsset(), artifact.getPath(), artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
					}			
					File artifactFile = deltaAssetBuilder.createArtifactFile(artifact.getPath(), artifact.getName());
					WidgetFactory.removeWidget(stream, widgetIds, artifactFile);
					deltaAssetBuilder.addFileToDelta(artifactFile);
				} catch (IOException e) {
					logger.error(e.getLocalizedMessage(), e);
				} catch (AssetNotFoundException e) {
					logger.error(e.getLocalizedMessage(), e);
				}
			}
		}
	}
	
	/**
	 * @return the list of artifacts
	 */
	public IArtifact[] getArtifacts() {
		return getCommunityAsset().getArtifacts();
	}

	/**
	 * @param parentPath
	 * @param artifactName
	 * @return the artifact
	 */
	public IArtifact getArtifact(String parentPath, String artifactName) {
		return getCommunityAsset().getArtifact(parentPath, artifactName);
	}

}
