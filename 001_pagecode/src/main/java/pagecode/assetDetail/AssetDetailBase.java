package pagecode.assetDetail;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.problems.Forum;
import com.ibm.ram.problems.ProblemService;
import com.ibm.ram.problems.ProblemServiceFactory;
import com.ibm.ram.problems.Topic;
import com.ibm.ram.problems.TopicImpl;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.util.Arrays;
import java.util.Date;

import javax.faces.application.FacesMessage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import pagecode.PageCodeBase;
import pagecode.RequestScopeData;

/**
 * The base of the asset detail pages: they show the asset version named by the request
 * parameters <code>guid</code> and <code>v</code>, which the beans of one request share.
 */
public class AssetDetailBase extends PageCodeBase {

	/**
	 * The outcome that shows the error page.
	 */
	protected static final String ERROR = "error"; //$NON-NLS-1$

	/**
	 * The ratings given to an asset.
	 */
	public static class AssetRatings {

		private final int ratingCount;

		AssetRatings(int ratingCount) {
			this.ratingCount = ratingCount;
		}

		/**
		 * @return how many users rated the asset
		 */
		public int getRatingCount() {
			return ratingCount;
		}
	}

	/**
	 * The asset shown; read through {@link #getAsset()}.
	 */
	protected IAsset asset;

	private ManifestAccessor manifestAccessor;

	private boolean legacyReviewError;

	private boolean thumbnailArtifactsModified;

	private Topic topic;

	/**
	 * The page is shown only for an asset the user may read (a refusal is thrown by
	 * {@link #getAsset()}).
	 * 
	 * @throws RAMmessageException if the request names no asset, or one that is not there
	 */
	public String checkRender() {
		// The base check runs first. getAsset may then throw the entitlement refusal, and a
		// missing asset becomes a RAMmessageException.
		String result = super.checkRender();
		if (getAsset() == null) {
			throw new RAMmessageException(WebMessages.getString("message_asset_not_found")); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Without an asset to show the page goes to the error page, with the message why.
	 */
	public String doCheckRender() {
		try {
			// Only a RAMmessageException is turned into an error message and the ERROR outcome,
			// with the exception's text as the message summary.
			return super.doCheckRender();
		} catch (RAMmessageException e) {
			getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
			return ERROR;
		}
	}

	/**
	 * @return the asset version the request names, the same for every bean of the request; null if
	 *         there is none
	 * @throws RAMEntitlementException if the user may not read it
	 */
	public IAsset getAsset() {
		// The field caches the asset for this bean and the request data caches it for the request.
		// The first bean reads the asset and stores it, and later beans reuse it. A null result is
		// not cached, so it is read again on every call.
		if (asset == null) {
			asset = RequestScopeData.getAsset();
			if (asset == null) {
				asset = getRAMAsset();
				RequestScopeData.setAsset(asset);
			}
		}
		return asset;
	}

	/**
	 * @return the asset itself: for the pending submission of an asset under review, the stored
	 *         version it would replace; otherwise the asset shown
	 */
	public IAsset getMainAsset() {
		IAsset shown = getAsset();
		if (shown != null && shown.isSubmissionAsset()) {
			try {
				// This looks for the same id and version with the submission flag false. If no
				// stored version exists, the result is null.
				return AssetManager.getInstance().getAsset(getUser(), shown.getId(), shown.getVersion(), false);
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				return null;
			}
		}
		return shown;
	}

	/**
	 * Reads the asset again, after it was changed.
	 */
	protected void refreshAsset() {
		IAsset shown = getAsset();
		if (shown != null) {
			try {
				// The same kind of version (submission or stored) is read again. The cached
				// manifest is dropped so it is rebuilt from the new read, and the request data is
				// updated so the other beans see it.
				asset = AssetManager.getInstance().getAsset(getUser(), shown.getId(), shown.getVersion(),
						shown.isSubmissionAsset());
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				asset = null;
			}
			manifestAccessor = null;
			RequestScopeData.setAsset(asset);
		}
	}

	/**
	 * @return the signed-in user, or the anonymous user
	 */
	public IUser getUser() {
		return getRAMUser();
	}

	/**
	 * @return the number the repository knows the user by
	 */
	public Integer getUserDbId() {
		// The user must be an IInternalUser; any other kind throws ClassCastException.
		return Integer.valueOf(((IInternalUser) getUser()).getDBUserId());
	}

	/**
	 * @return the number the repository knows the asset version by
	 * @throws IRepositoryAccess.AssetNotFoundException if there is no asset
	 */
	public int getAssetDbId() throws IRepositoryAccess.AssetNotFoundException {
		if (getAsset() == null) {
			throw new IRepositoryAccess.AssetNotFoundException("No asset is named by the request"); //$NON-NLS-1$
		}
		return ((IInternalAsset) getAsset()).getAssetSDO().getId();
	}

	/**
	 * @return the number of the community the asset belongs to
	 */
	public int getCommunityId() {
		return getAsset().getCommunityId();
	}

	/**
	 * @return the asset's manifest, read in a resource set of its own that holds the repository's
	 *         attribute definitions, so that its custom attributes resolve against them
	 */
	public ManifestAccessor getManifestAccessor() {
		if (manifestAccessor == null) {
			ResourceSet resourceSet = new ResourceSetImpl();
			// The manifest is copied, so adding it to this resource set does not move the asset's
			// own manifest out of its container.
			Resource manifest = new XMIResourceImpl(URI.createURI("manifest.xmi")); //$NON-NLS-1$
			resourceSet.getResources().add(manifest);
			manifest.getContents().add(EcoreUtil.copy(getAsset().getManifestAccessor().getManifest()));
			Resource attributes = new XMIResourceImpl(URI.createURI("attributes.xmi")); //$NON-NLS-1$
			resourceSet.getResources().add(attributes);
			// The attributes are copied together, so references between them point to the copies
			// rather than to the originals.
			attributes.getContents().addAll(EcoreUtil.copyAll(Arrays.asList(AssetTypeManager.getInstance().getAttributes())));
			// The only content of the manifest resource is the copied asset.
			manifestAccessor = new ManifestAccessor((Asset) manifest.getContents().get(0));
		}
		return manifestAccessor;
	}

	/**
	 * The repository keeps no ratings, so an asset has none.
	 */
	public AssetRatings getAssetRatings() {
		return new AssetRatings(0);
	}

	/**
	 * @return true if the user may update the asset
	 */
	public boolean isUpdateAllowed() {
		return getAsset() != null && AssetManager.getInstance().canUpdate(getUser(), getAsset());
	}

	/**
	 * @return true if the user administers the asset's community
	 */
	public boolean isTeamspaceAdmin() {
		return isEntitled(Entitlement.ADMIN_LITERAL);
	}

	private boolean isEntitled(Entitlement entitlement) {
		// Without an asset or a community, the answer is false without asking the security
		// manager.
		if (getAsset() == null || getAsset().getGroup() == null) {
			return false;
		}
		try {
			// A refusal arrives as an exception and is turned into false.
			getUser().assertEntitled(getAsset().getGroup(), entitlement);
			return true;
		} catch (RAMEntitlementException e) {
			return false;
		}
	}

	/**
	 * @return true if the asset's states are those of a lifecycle (a workflow) rather than of a
	 *         review process; the repository keeps no lifecycles for assets, so it is false
	 */
	public boolean isInLifecycle() {
		return false;
	}

	/**
	 * @param legacyReviewError true if the asset's submission showed an error of its review (its
	 *            policies)
	 */
	public void setLegacyReviewError(boolean legacyReviewError) {
		this.legacyReviewError = legacyReviewError;
	}

	/**
	 * @return true if the artifacts shown as thumbnails were changed in this request, so they are
	 *         read again
	 */
	public boolean isThumbnailArtifactsModified() {
		return thumbnailArtifactsModified;
	}

	public void setThumbnailArtifactsModified(boolean thumbnailArtifactsModified) {
		this.thumbnailArtifactsModified = thumbnailArtifactsModified;
	}

	/**
	 * @return the asset whose forums are shown
	 */
	public IAsset getForumAsset() {
		// Forums belong to the asset itself, so a pending submission shows the forums of the
		// stored version.
		return getMainAsset();
	}

	/**
	 * @return the forum of the topic shown, or null if no topic is shown
	 */
	public Forum getForum() {
		return getTopic() == null ? null : getTopic().getForum();
	}

	/**
	 * @return the discussion topic shown: the one named by the request parameter <code>tid</code>
	 *         (null if there is no such topic); without it, a new topic of the forum asset's forum,
	 *         started by the first post made in it
	 */
	public Topic getTopic() {
		if (topic == null) {
			ProblemService problems = ProblemServiceFactory.soleInstance.createProblemService();
			String tid = getRAMContext("tid"); //$NON-NLS-1$
			if (tid != null && tid.length() > 0) {
				try {
					// A tid that is not a number leaves the topic null, so the lookup is tried
					// again on the next call.
					topic = problems.fetchTopicById(Integer.parseInt(tid));
				} catch (NumberFormatException e) {
					// no such topic
				}
			} else if (getForumAsset() != null) {
				// A new topic is built in the first forum that fetchAllForums returns for the
				// forum asset.
				topic = new TopicImpl(0, null, new Date(), problems.fetchAllForums(getForumAsset())[0]);
			}
		}
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	/**
	 * @return true if the user moderates the discussions of the asset's community
	 */
	public boolean isModerator() {
		return isEntitled(Entitlement.FORUM_ADMIN_LITERAL);
	}
}
