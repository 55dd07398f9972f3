package com.ibm.ram.repository.assets;

import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.config.IFacetMappingsSet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.common.util.ValidationError;
import com.ibm.ram.common.util.ValidationManager;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositoryValidationManager;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.sdo.UserRelationship;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The asset manager of the repository, which is held in memory. Hands out the facet mappings and
 * the facet data of the stored assets. It submits, updates, reads and downloads assets: an asset's
 * manifest is kept by the repository ({@link IRepositoryAccess}), the contents of its artifacts are
 * files of the storage ({@link StorageAccess}), under <code>assets/&lt;number&gt;/&lt;revision&gt;/</code>
 * followed by the artifact's folder path and name.
 * <p>
 * Permissions: a signed-in user may submit; the asset's owner (who submitted it) and the
 * repository administrator may update it, make a new version of it and change its permissions;
 * every signed-in user may read and download it, unless its permissions name users, in which case
 * only those users may, each as far as the permission given (search, read, download).
 */
public class AssetManager {

	private static final Logger LOGGER = Logger.getLogger(AssetManager.class);

	private static final AssetManager instance = new AssetManager();

	/**
	 * The name of the manifest in the zip of a whole asset.
	 */
	private static final String MANIFEST_NAME = "rmd.xml"; //$NON-NLS-1$

	/**
	 * Thrown when a manifest is not valid enough to be stored.
	 */
	public static class ValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ValidationException(String message) {
			super(message);
		}
	}

	/**
	 * The facet data of the search over the stored assets.
	 */
	public static class FacetData {

		private final Map<String, Set<FacetItem>> categoryFacetItemMap;

		FacetData(Map<String, Set<FacetItem>> categoryFacetItemMap) {
			this.categoryFacetItemMap = categoryFacetItemMap;
		}

		/**
		 * @return the category items of the stored assets, by the display name of the item
		 */
		public Map<String, Set<FacetItem>> getCategoryFacetItemMap() {
			return categoryFacetItemMap;
		}
	}

	private final FacetMappings facetMappings = new FacetMappings();

	private final IFacetMappingsSet facetMappingsSet = new IFacetMappingsSet() {
		public FacetMappings getMappings() {
			return facetMappings;
		}
	};

	private AssetManager() {
	}

	public static AssetManager getInstance() {
		return instance;
	}

	/**
	 * @return the display names of the facets and facet items; never null
	 */
	public IFacetMappingsSet getFacetMappingsSet() {
		return facetMappingsSet;
	}

	/**
	 * The in-memory repository stores no categorized asset yet, so no category item is known.
	 */
	public FacetData getFacetData() {
		return new FacetData(Collections.<String, Set<FacetItem>> emptyMap());
	}

	// --- reading

	/**
	 * @param guid the asset's GUID
	 * @param version the version; null or "" for the latest stored version
	 * @param submission true for the pending submission of an asset under review
	 * @return the asset version
	 * @throws IRepositoryAccess.AssetNotFoundException if no such version is stored (or a pending
	 *             submission is asked for: the repository keeps none)
	 * @throws RAMEntitlementException if the user may not read it
	 */
	public IAsset getAsset(IUser user, String guid, String version, boolean submission)
			throws IRepositoryAccess.AssetNotFoundException {
		Asset_sdo found = null;
		if (!submission) {
			for (Asset_sdo stored : IRepositoryAccess.FACTORY.getInstance().getAssetVersions(guid).getAssets()) {
				if (UtilitiesCommon.isEmptyString(version) || version.equals(stored.getManifest().getVersion())) {
					found = stored;
				}
			}
		}
		if (found == null) {
			throw new IRepositoryAccess.AssetNotFoundException("No asset " + guid + " is stored in version " + version); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IAsset asset = new RAMAsset(found);
		check(isPermitted(user, found, AssetRelationshipKind.READ_LITERAL), user, "read", asset); //$NON-NLS-1$
		return asset;
	}

	/**
	 * @see #getAsset(IUser, String, String, boolean)
	 */
	public IAsset getAsset(IUser user, IAssetInformation information) throws IRepositoryAccess.AssetNotFoundException {
		return getAsset(user, information.getId(), information.getVersion(), information.isSubmissionAsset());
	}

	/**
	 * @see #getAsset(IUser, String, String, boolean)
	 */
	public IAssetInformation getAssetInformation(IUser user, String guid, String version, boolean submission)
			throws IRepositoryAccess.AssetNotFoundException {
		return getAsset(user, guid, version, submission);
	}

	/**
	 * @return the versions of the asset the user may find, in the order they were stored
	 */
	public AbstractSearchAsset[] getAssetVersions(IAsset asset, IUser user) {
		return getAssetVersions(asset.getId(), user);
	}

	/**
	 * @return the versions of the asset the user may find, in the order they were stored; none if
	 *         the asset is unknown
	 */
	public AbstractSearchAsset[] getAssetVersions(String guid, IUser user) {
		List<Asset_sdo> stored = IRepositoryAccess.FACTORY.getInstance().getAssetVersions(guid).getAssets();
		for (Iterator<Asset_sdo> i = stored.iterator(); i.hasNext();) {
			if (!isPermitted(user, i.next(), AssetRelationshipKind.SEARCH_LITERAL)) {
				i.remove();
			}
		}
		AbstractSearchAsset[] versions = new AbstractSearchAsset[stored.size()];
		for (int i = 0; i < versions.length; i++) {
			versions[i] = new RAMAsset(stored.get(i));
		}
		return versions;
	}

	// --- submitting and updating

	/**
	 * Stores a new asset as a draft, owned by the user.
	 * 
	 * @param builder the manifest; a copy of it is stored
	 * @param style how the asset is managed: every asset is kept in the standard style
	 * @param delta the contents of the file artifacts, or null if they have none
	 * @param content not taken here (the contents come from the delta): must be null
	 * @return the stored asset
	 */
	public synchronized IAsset submitAssetAsDraft(IUser user, ManifestBuilder builder, ManagementStyle style,
			DeltaAssetFileBuilder delta, InputStream content) throws IRepositoryAccess.AssetAlreadyExistsException,
			ValidationException, IOException {
		check(canSubmit(user), user, "submit", null); //$NON-NLS-1$
		return store(user, builder, delta, content, null);
	}

	/**
	 * Stores a new version of an asset as a draft. Its owner and permissions are those of the version
	 * it is made from; the contents the delta does not hold are taken from that version.
	 * 
	 * @param builder the manifest, with the asset's GUID and a new version
	 * @param fromAsset the version the new one is made from
	 * @see #submitAssetAsDraft(IUser, ManifestBuilder, ManagementStyle, DeltaAssetFileBuilder, InputStream)
	 */
	public synchronized IAsset createNewVersionAssetAsDraft(IUser user, ManifestBuilder builder, ManagementStyle style,
			DeltaAssetFileBuilder delta, InputStream content, IAsset fromAsset)
			throws IRepositoryAccess.AssetAlreadyExistsException, ValidationException, IOException {
		assertCreateNewVersion(user, fromAsset);
		return store(user, builder, delta, content, sdo(fromAsset));
	}

	private IAsset store(IUser user, ManifestBuilder builder, DeltaAssetFileBuilder delta, InputStream content,
			Asset_sdo from) throws IRepositoryAccess.AssetAlreadyExistsException, ValidationException, IOException {
		if (content != null) {
			throw new IllegalArgumentException("The content is taken from the delta only"); //$NON-NLS-1$
		}
		validate(user, null, builder, delta);
		Asset manifest = EcoreUtil.copy(builder.getManifest());
		Asset_sdo stored = new Asset_sdo(manifest, from == null ? user.getUid() : from.getOwner(), State.DRAFT);
		if (from != null) {
			stored.getUserRelationships().addAll(from.getUserRelationships());
		}
		IRepositoryAccess.FACTORY.getInstance().addAsset(stored);
		storeContents(manifest, delta, from, stored.getId(), stored.getRevision());
		LOGGER.info("User " + user.getUid() + " submitted the asset " + manifest.getId() + " version " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ manifest.getVersion());
		return new RAMAsset(stored);
	}

	/**
	 * Updates an asset and makes it a draft.
	 * 
	 * @see #updateAsset(IUser, IAsset, ManifestBuilder, boolean, DeltaAssetFileBuilder, int, String,
	 *      InputStream)
	 */
	public IAsset updateAssetAsDraft(IUser user, IAsset asset, ManifestBuilder builder, boolean validate,
			DeltaAssetFileBuilder delta, InputStream content, String comment) throws IRepositoryAccess.RepositoryException,
			IOException, IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetAlreadyExistsException,
			IRepositoryAccess.CollisionDetectedException, ValidationException, IRepositoryAccess.AssetLockedException {
		return update(user, asset, builder, validate, delta, content, State.DRAFT);
	}

	/**
	 * Updates an asset: its manifest is replaced by a copy of the builder's; the contents the delta
	 * does not hold stay as they were. The asset keeps its state: review processes are not part of
	 * this repository, so the review option is not used; nor is the comment kept.
	 * 
	 * @param validate true to refuse a manifest that is not valid
	 * @param content not taken here (the contents come from the delta): must be null
	 * @return the updated asset
	 * @throws IRepositoryAccess.CollisionDetectedException if the asset was changed since it was
	 *             read
	 * @throws IRepositoryAccess.AssetAlreadyExistsException if the version was changed to one that
	 *             is stored already
	 * @throws RAMEntitlementException if the user may not update the asset
	 */
	public IAsset updateAsset(IUser user, IAsset asset, ManifestBuilder builder, boolean validate,
			DeltaAssetFileBuilder delta, int reviewOption, String comment, InputStream content)
			throws IRepositoryAccess.RepositoryException, IOException, IRepositoryAccess.AssetNotFoundException,
			IRepositoryAccess.AssetAlreadyExistsException, IRepositoryAccess.CollisionDetectedException,
			ValidationException, IRepositoryAccess.AssetLockedException {
		return update(user, asset, builder, validate, delta, content, null);
	}

	/**
	 * @param state the asset's new state, or null to keep it
	 */
	private synchronized IAsset update(IUser user, IAsset asset, ManifestBuilder builder, boolean validate,
			DeltaAssetFileBuilder delta, InputStream content, State state) throws IOException,
			IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetAlreadyExistsException,
			IRepositoryAccess.CollisionDetectedException, ValidationException {
		assertUpdate(user, asset);
		if (content != null) {
			throw new IllegalArgumentException("The content is taken from the delta only"); //$NON-NLS-1$
		}
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		if (asset instanceof RAMAsset && ((RAMAsset) asset).isChangedSinceRead()) {
			throw new IRepositoryAccess.CollisionDetectedException("The asset " + asset.getId() + " was changed since it was read"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (validate) {
			validate(user, asset, builder, delta);
		}
		Asset manifest = EcoreUtil.copy(builder.getManifest());
		if (!manifest.getId().equals(stored.getManifest().getId())) {
			throw new IllegalArgumentException("The manifest is not one of the asset " + stored.getManifest().getId()); //$NON-NLS-1$
		}
		if (!manifest.getVersion().equals(stored.getManifest().getVersion())) {
			for (Asset_sdo version : IRepositoryAccess.FACTORY.getInstance().getAssetVersions(manifest.getId()).getAssets()) {
				if (manifest.getVersion().equals(version.getManifest().getVersion())) {
					throw new IRepositoryAccess.AssetAlreadyExistsException("The asset " + manifest.getId() //$NON-NLS-1$
							+ " is already stored in version " + manifest.getVersion()); //$NON-NLS-1$
				}
			}
		}
		int oldRevision = stored.getRevision();
		storeContents(manifest, delta, stored, stored.getId(), oldRevision + 1);
		stored.update(manifest);
		if (state != null) {
			stored.setState(state);
		}
		new StorageAccess().delete(contentURI(stored.getId(), oldRevision, null, null));
		LOGGER.info("User " + user.getUid() + " updated the asset " + manifest.getId() + " version " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ manifest.getVersion());
		return new RAMAsset(stored);
	}

	/**
	 * Refuses a manifest with blocking errors, as found by its validation manager (a
	 * {@link RepositoryValidationManager} is given to a builder that has none).
	 */
	private static void validate(IUser user, IAsset asset, ManifestBuilder builder, DeltaAssetFileBuilder delta)
			throws ValidationException {
		if (builder.getValidationManager() == null) {
			builder.setValidationManager(new RepositoryValidationManager(user, asset, delta));
		}
		ValidationError[] errors = builder.getValidationManager().validateBlockerOnly();
		if (ValidationManager.isAnyBlockers(errors)) {
			throw new ValidationException(errors[0].getErrorMessage());
		}
	}

	/**
	 * Stores the contents of the manifest's file artifacts: from the delta, else from the version
	 * given.
	 * 
	 * @param from the stored version whose contents are taken when the delta holds none, or null
	 */
	private static void storeContents(Asset manifest, DeltaAssetFileBuilder delta, Asset_sdo from, int dbId, int revision)
			throws IOException {
		if (manifest.getSolution() != null) {
			storeContents(manifest.getSolution().getArtifact(), "/", delta, from, dbId, revision); //$NON-NLS-1$
		}
	}

	private static void storeContents(List<Artifact> artifacts, String path, DeltaAssetFileBuilder delta, Asset_sdo from,
			int dbId, int revision) throws IOException {
		StorageAccess storage = new StorageAccess();
		for (Artifact artifact : artifacts) {
			String name = artifact.getName();
			if (ManifestAccessor.isFolder(artifact)) {
				storeContents(artifact.getArtifact(), path.endsWith("/") ? path + name : path + '/' + name, delta, //$NON-NLS-1$
						from, dbId, revision);
			} else if (!ManifestAccessor.isURLArtifact(artifact) && !ManifestAccessor.isURLCacheArtifact(artifact)) {
				InputStreamInformation content = delta == null ? null : delta.getArtifactStreamInformation(path, name);
				if (content == null && from != null) {
					try {
						content = storage.download(contentURI(from.getId(), from.getRevision(), path, name),
								RequestStatus.ALWAYS_RETURN_STATUS, null);
					} catch (FileNotFoundException e) {
						// the version given holds none either
					}
				}
				if (content != null) {
					storage.store(contentURI(dbId, revision, path, name), content.getIs());
				} else {
					LOGGER.warn("No content was given for the artifact " + path + ' ' + name); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @param path the artifact's folder path, or null for the folder of the whole revision
	 * @return where the content of an artifact is kept in the storage
	 */
	private static URI contentURI(int dbId, int revision, String path, String name) throws IOException {
		StringBuilder uri = new StringBuilder("assets/").append(dbId).append('/').append(revision).append('/'); //$NON-NLS-1$
		if (path != null) {
			for (String folder : path.split("/")) { //$NON-NLS-1$
				if (folder.length() > 0) {
					uri.append(folder).append('/');
				}
			}
			uri.append(name);
		}
		try {
			return new URI(null, null, uri.toString(), null);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	// --- downloading

	/**
	 * @param path the artifact's folder path, "/" or "" for the top level
	 * @param recordActivity whether the download counts as one: downloads are not counted here
	 * @return the artifact's content; null if the request's conditions call for another answer
	 *         (see {@link RequestStatus#throwStatus(String)})
	 * @throws FileNotFoundException if the asset has no such artifact with a content
	 * @throws RAMEntitlementException if the user may not download the asset
	 */
	public InputStreamInformation downloadArtifact(IUser user, IAsset asset, String path, String name,
			RequestStatus requestStatus, boolean recordActivity) throws IOException, IRepositoryAccess.AssetNotFoundException {
		check(isPermitted(user, sdo(asset), AssetRelationshipKind.DOWNLOAD_LITERAL), user, "download", asset); //$NON-NLS-1$
		Artifact artifact = asset.getManifestAccessor().getArtifact(path, name);
		if (artifact == null) {
			throw new FileNotFoundException("The asset " + asset.getName() + " has no artifact " + path + ' ' + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		InputStreamInformation content = new StorageAccess().download(
				contentURI(sdo(asset).getId(), sdo(asset).getRevision(), path, name), requestStatus,
				asset.getManifestAccessor().getFormat(artifact));
		if (content != null) {
			content.setFilename(name);
		}
		return content;
	}

	/**
	 * Downloads the whole asset as a zip: its manifest (rmd.xml) and the contents of its artifacts,
	 * each at its folder path and name.
	 * 
	 * @see #downloadArtifact(IUser, IAsset, String, String, RequestStatus, boolean)
	 */
	public InputStreamInformation downloadAsset(IUser user, IAsset asset, RequestStatus requestStatus,
			boolean recordActivity) throws IOException, IRepositoryAccess.AssetNotFoundException {
		check(isPermitted(user, sdo(asset), AssetRelationshipKind.DOWNLOAD_LITERAL), user, "download", asset); //$NON-NLS-1$
		Asset_sdo stored = sdo(asset);
		if (!requestStatus.checkConditions(etag(stored), stored.getLastModified())) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(MANIFEST_NAME));
		zip.write(getManifestXML(stored.getManifest()));
		if (stored.getManifest().getSolution() != null) {
			zipContents(zip, stored, stored.getManifest().getSolution().getArtifact(), ""); //$NON-NLS-1$
		}
		zip.close();
		InputStreamInformation content = streamInformation(bytes.toByteArray(), stored);
		content.setFilename(asset.getName() + ".zip"); //$NON-NLS-1$
		content.setContentType("application/zip"); //$NON-NLS-1$
		return content;
	}

	private static void zipContents(ZipOutputStream zip, Asset_sdo stored, List<Artifact> artifacts, String folder)
			throws IOException {
		for (Artifact artifact : artifacts) {
			if (ManifestAccessor.isFolder(artifact)) {
				zipContents(zip, stored, artifact.getArtifact(), folder + artifact.getName() + '/');
				continue;
			}
			InputStreamInformation content;
			try {
				content = new StorageAccess().download(contentURI(stored.getId(), stored.getRevision(), folder,
						artifact.getName()), RequestStatus.ALWAYS_RETURN_STATUS, null);
			} catch (FileNotFoundException e) {
				continue; // a URL, or no content was given
			}
			zip.putNextEntry(new ZipEntry(folder + artifact.getName()));
			UtilitiesCommon.copyStreams(content.getIs(), zip, null, true, false);
		}
	}

	/**
	 * Downloads the asset's manifest, as XML.
	 * 
	 * @see #downloadArtifact(IUser, IAsset, String, String, RequestStatus, boolean)
	 */
	public InputStreamInformation downloadAssetSchema(IUser user, IAsset asset, RequestStatus requestStatus)
			throws IOException, IRepositoryAccess.AssetNotFoundException {
		Asset_sdo stored = sdo(asset);
		check(isPermitted(user, stored, AssetRelationshipKind.READ_LITERAL), user, "read", asset); //$NON-NLS-1$
		if (!requestStatus.checkConditions(etag(stored), stored.getLastModified())) {
			return null;
		}
		InputStreamInformation content = streamInformation(getManifestXML(stored.getManifest()), stored);
		content.setFilename(MANIFEST_NAME);
		content.setContentType("text/xml"); //$NON-NLS-1$
		return content;
	}

	private static byte[] getManifestXML(Asset manifest) throws IOException {
		XMIResourceImpl resource = new XMIResourceImpl(org.eclipse.emf.common.util.URI.createURI(MANIFEST_NAME));
		resource.getContents().add(EcoreUtil.copy(manifest));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		resource.save(xml, null);
		return xml.toByteArray();
	}

	private static String etag(Asset_sdo stored) {
		return new StringBuilder("\"").append(stored.getId()).append('-').append(stored.getRevision()).append('-') //$NON-NLS-1$
				.append(Long.toHexString(stored.getLastModified())).append('"').toString();
	}

	private static InputStreamInformation streamInformation(byte[] content, Asset_sdo stored) {
		InputStreamInformation information = new InputStreamInformation(new ByteArrayInputStream(content), content.length, true);
		information.setEtag(etag(stored));
		information.setLastmodifed(stored.getLastModified());
		return information;
	}

	// --- permissions

	private static Asset_sdo sdo(IAsset asset) {
		return ((IInternalAsset) asset).getAssetSDO();
	}

	private static boolean isAdministrator(IUser user) {
		try {
			user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
			return true;
		} catch (RAMEntitlementException e) {
			return false;
		}
	}

	private static boolean isOwnerOrAdministrator(IUser user, IAsset asset) {
		return !user.isAnonymous() && (user.getUid().equals(sdo(asset).getOwner()) || isAdministrator(user));
	}

	/**
	 * @return true if the user may do what the permission allows with the asset
	 */
	private static boolean isPermitted(IUser user, Asset_sdo asset, AssetRelationshipKind permission) {
		if (user.isAnonymous()) {
			return false;
		}
		if (user.getUid().equals(asset.getOwner()) || asset.getUserRelationships().isEmpty() || isAdministrator(user)) {
			return true;
		}
		int dbUserId = ((IInternalUser) user).getDBUserId();
		for (UserRelationship relationship : asset.getUserRelationships()) {
			if (relationship.getUser() == dbUserId && relationship.getKind() >= permission.getValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @throws RAMEntitlementException if the action is not allowed
	 */
	private static void check(boolean allowed, IUser user, String action, IAsset asset) {
		if (!allowed) {
			throw new RAMEntitlementException(user.getUid(), 0, "User " + user.getUid() + " may not " + action //$NON-NLS-1$ //$NON-NLS-2$
					+ (asset == null ? " assets" : " the asset " + asset.getName() + ' ' + asset.getVersion())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return true if the user is signed in
	 */
	public boolean canSubmit(IUser user) {
		return !user.isAnonymous();
	}

	public boolean canUpdate(IUser user, IAsset asset) {
		return isOwnerOrAdministrator(user, asset);
	}

	public void assertUpdate(IUser user, IAsset asset) {
		check(canUpdate(user, asset), user, "update", asset); //$NON-NLS-1$
	}

	/**
	 * @return true if the user may submit and may download the asset, whose contents the new asset
	 *         starts with
	 */
	public boolean canDuplicate(IUser user, IAsset asset) {
		return canSubmit(user) && isPermitted(user, sdo(asset), AssetRelationshipKind.DOWNLOAD_LITERAL);
	}

	public void assertDuplicate(IUser user, IAsset asset) {
		check(canDuplicate(user, asset), user, "duplicate", asset); //$NON-NLS-1$
	}

	public boolean canCreateNewVersion(IUser user, IAsset asset) {
		return isOwnerOrAdministrator(user, asset);
	}

	public void assertCreateNewVersion(IUser user, IAsset asset) {
		check(canCreateNewVersion(user, asset), user, "make a new version of", asset); //$NON-NLS-1$
	}

	/**
	 * @return true if the user may read the asset
	 */
	public boolean canReadDiscussion(IUser user, IAsset asset) {
		return isPermitted(user, sdo(asset), AssetRelationshipKind.READ_LITERAL);
	}

	public void assertReadDiscussion(IUser user, IAsset asset) {
		check(canReadDiscussion(user, asset), user, "read the discussions of", asset); //$NON-NLS-1$
	}

	public boolean canChangePermissions(IUser user, IAsset asset) {
		return isOwnerOrAdministrator(user, asset);
	}

	public void assertChangePermissions(IUser user, IAsset asset) {
		check(canChangePermissions(user, asset), user, "change the permissions of", asset); //$NON-NLS-1$
	}

	/**
	 * Gives users permissions on the asset, or takes them away. Once the asset names a user, only
	 * the users it names (besides its owner and the administrator) may use it.
	 * 
	 * @param users the users
	 * @param permissions for each user, the permission to give, or null to take the user's away
	 * @return the asset as changed
	 * @throws RAMEntitlementException if the user may not change the asset's permissions
	 */
	public synchronized IAsset changeAssetPermission(IUser user, IAsset asset, IUserInformation[] users,
			AssetRelationshipKind[] permissions) throws IRepositoryAccess.AssetNotFoundException {
		assertChangePermissions(user, asset);
		Asset_sdo stored = IRepositoryAccess.FACTORY.getInstance().getAssetForId(sdo(asset).getId()).getAssets().get(0);
		for (int i = 0; i < users.length; i++) {
			int dbUserId = ((IInternalUser) SecurityManager.getManager().getUser(users[i].getUid())).getDBUserId();
			for (Iterator<UserRelationship> j = stored.getUserRelationships().iterator(); j.hasNext();) {
				if (j.next().getUser() == dbUserId) {
					j.remove();
				}
			}
			if (permissions[i] != null) {
				stored.getUserRelationships().add(new UserRelationship(dbUserId, permissions[i]));
			}
		}
		return new RAMAsset(stored);
	}
}
