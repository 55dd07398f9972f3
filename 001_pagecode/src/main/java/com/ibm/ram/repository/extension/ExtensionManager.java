package com.ibm.ram.repository.extension;

import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.extension.CustomReviewProcess;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The custom extensions an administrator uploads: custom review processes and policy governors.
 * An extension is a class of a jar; the jar is kept as an asset that only its uploader (and the
 * repository administrator) may find, and its classes are loaded with the web program's classes as
 * their parent. A class loader is kept open for each extension while its jar stays the same. No lock
 * of this manager is held while assets are stored or removed (the asset manager, which runs the
 * policies, may call here meanwhile).
 */
public class ExtensionManager {

	private static final Logger LOGGER = Logger.getLogger(ExtensionManager.class);

	private static final ExtensionManager instance = new ExtensionManager();

	/**
	 * The class loaders of the extensions' jars, by the number of the asset that holds the jar.
	 */
	private final Map<Integer, ClassLoader> loaders = new HashMap<Integer, ClassLoader>();

	private ExtensionManager() {
	}

	public static ExtensionManager getInstance() {
		return instance;
	}

	/**
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user is not the
	 *             repository administrator
	 */
	private static void assertAdministrator(IUser user) {
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * @return the class extensions of the kind must extend
	 */
	private static Class<?> getExtensionClass(ExtensionPointKind kind) {
		// Every kind but CUSTOM_REVIEW is taken as a policy governor.
		return kind.getValue() == ExtensionPointKind.CUSTOM_REVIEW ? CustomReviewProcess.class : PolicyGovernor.class;
	}

	/**
	 * Adds a custom extension: the class, from the jar given, else from the web program. The class
	 * is made once (no-argument constructor) to check it.
	 * 
	 * @param name the name shown for the extension, or null for the governor's name (a policy
	 *            governor) or the class name
	 * @param fileName the jar's file name, or null if no jar is given
	 * @param content the jar, or null
	 * @return the extension added
	 * @throws ClassNotFoundException if the jar (or the web program) has no such class
	 * @throws ClassCastException if the class is not an extension of the kind
	 * @throws IRepositoryAccess.CollisionDetectedException if an extension of the kind with the same
	 *             class is there already
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user is not the
	 *             repository administrator
	 */
	public ExtensionPoint createExtensionPoint(IUser user, Locale locale, String name, String className,
			ExtensionPointKind kind, String fileName, InputStream content) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, IRepositoryAccess.CollisionDetectedException, IOException,
			IRepositoryAccess.AssetAlreadyExistsException, AssetManager.ValidationException,
			IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.ExtensionPointNotFoundException {
		assertAdministrator(user);
		IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
		// Class names are compared within the kind only, so the same class may be added under
		// another kind.
		for (ExtensionPoint other : repository.getExtensionPoints(kind).getExtensionPoints()) {
			if (other.getConfiguration().equals(className)) {
				throw new IRepositoryAccess.CollisionDetectedException("An extension with the class " + className //$NON-NLS-1$
						+ " is there already"); //$NON-NLS-1$
			}
		}
		ExtensionPoint extensionPoint = new ExtensionPoint();
		extensionPoint.setTypeId(kind.getValue());
		extensionPoint.setConfiguration(className);
		File jar = null;
		try {
			// Without a jar, the class must come from the web program and nothing is stored.
			ClassLoader loader = ExtensionManager.class.getClassLoader();
			if (content != null) {
				jar = copyToTempFile(content);
				// The parent loader gives the extension the same PolicyGovernor and
				// CustomReviewProcess classes; a copy of them loaded from the jar would be another
				// class, and asSubclass would throw ClassCastException.
				loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PolicyGovernor.class.getClassLoader());
			}
			// The class is loaded and made before the jar is stored, so a class that fails leaves
			// no asset behind.
			Object extension = loader.loadClass(className).asSubclass(getExtensionClass(kind)).newInstance();
			if (name == null) {
				name = extension instanceof PolicyGovernor ? ((PolicyGovernor) extension).getName(locale) : className;
			}
			extensionPoint.setName(name);
			if (jar != null) {
				// The asset must be stored first, as its number is what ties the extension to its
				// jar.
				IAsset asset = storeJar(user, fileName, jar);
				Integer assetId = Integer.valueOf(getAssetDbId(asset));
				extensionPoint.setExtAssetID(assetId);
				synchronized (this) {
					// Cached under the asset's number, so getClassLoader reuses this loader rather
					// than downloading the jar again.
					loaders.put(assetId, loader);
				}
			}
		} finally {
			if (jar != null) {
				// kept while its loader is in use, as getClassLoader keeps its jar
				jar.deleteOnExit();
			}
		}
		repository.updateExtensionPoint(extensionPoint);
		LOGGER.info("User " + user.getUid() + " added the extension " + className); //$NON-NLS-1$ //$NON-NLS-2$
		return extensionPoint;
	}

	/**
	 * Gives a custom extension another jar. The extension's class is made from the new jar to check
	 * it before the jar is taken.
	 * 
	 * @param fileName the jar's file name, or null if no jar is given (nothing changes)
	 * @param content the jar, or null
	 * @see #createExtensionPoint(IUser, Locale, String, String, ExtensionPointKind, String, InputStream)
	 */
	public void updateExtensionPoint(IUser user, Locale locale, int id, String fileName, InputStream content)
			throws IRepositoryAccess.ExtensionPointNotFoundException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, IRepositoryAccess.CollisionDetectedException, IOException,
			IRepositoryAccess.AssetAlreadyExistsException, AssetManager.ValidationException,
			IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetBusyException {
		assertAdministrator(user);
		IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
		ExtensionPoint extensionPoint = repository.getExtensionPoint(id).getExtensionPoints().get(0);
		if (content == null) {
			return;
		}
		File jar = copyToTempFile(content);
		try {
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PolicyGovernor.class.getClassLoader());
			// Checked against the kind saved with the extension; if this throws, the old jar and
			// its loader stay in use.
			loader.loadClass(extensionPoint.getConfiguration())
					.asSubclass(getExtensionClass(ExtensionPointKind.get(extensionPoint.getTypeId()))).newInstance();
			IAsset asset = storeJar(user, fileName, jar);
			Integer oldAssetId = extensionPoint.getExtAssetID();
			Integer assetId = Integer.valueOf(getAssetDbId(asset));
			extensionPoint.setExtAssetID(assetId);
			// The new loader is cached before the extension is saved, and the old jar is removed
			// only after the save.
			synchronized (this) {
				loaders.put(assetId, loader);
			}
			repository.updateExtensionPoint(extensionPoint);
			if (oldAssetId != null) {
				// This also drops the old jar's loader from the cache.
				deleteJar(user, oldAssetId.intValue());
			}
		} finally {
			// kept while its loader is in use, as getClassLoader keeps its jar
			jar.deleteOnExit();
		}
		LOGGER.info("User " + user.getUid() + " gave the extension " + extensionPoint.getConfiguration() + " the jar " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ fileName);
	}

	/**
	 * Removes a custom extension with its jar.
	 */
	public void deleteExtensionPoint(IUser user, int id) throws IRepositoryAccess.ExtensionPointNotFoundException,
			IRepositoryAccess.CollisionDetectedException {
		assertAdministrator(user);
		IRepositoryAccess repository = IRepositoryAccess.FACTORY.getInstance();
		ExtensionPoint extensionPoint = repository.getExtensionPoint(id).getExtensionPoints().get(0);
		// The extension goes first; a jar that cannot then be removed is only logged.
		repository.deleteExtensionPoint(id);
		if (extensionPoint.getExtAssetID() != null) {
			deleteJar(user, extensionPoint.getExtAssetID().intValue());
		}
		LOGGER.info("User " + user.getUid() + " removed the extension " + extensionPoint.getConfiguration()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Makes the extension's class (no-argument constructor), loaded from the extension's jar.
	 * 
	 * @param type the class the extension must extend
	 */
	public <T> T createInstance(ExtensionPoint extensionPoint, Class<T> type) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException, IRepositoryAccess.AssetNotFoundException {
		// Each call makes a new instance; the class itself is loaded once per loader.
		return getClassLoader(extensionPoint).loadClass(extensionPoint.getConfiguration()).asSubclass(type).newInstance();
	}

	/**
	 * @return the class loader of the extension's jar, opened once per jar; the web program's own
	 *         for an extension without a jar
	 */
	private synchronized ClassLoader getClassLoader(ExtensionPoint extensionPoint) throws IOException,
			IRepositoryAccess.AssetNotFoundException {
		// The whole method holds the lock, download included, so at most one loader is opened for
		// each jar.
		Integer assetId = extensionPoint.getExtAssetID();
		if (assetId == null) {
			return ExtensionManager.class.getClassLoader();
		}
		ClassLoader loader = loaders.get(assetId);
		if (loader == null) {
			// Read as the asset's owner, since only the uploader and the repository administrator
			// may find the jar.
			IAsset asset = AssetManager.getInstance().getAsset(owner(assetId.intValue()), assetId.intValue());
			// storeJar adds just one artifact, so the first is the jar.
			Artifact artifact = asset.getManifestAccessor().getManifest().getSolution().getArtifact().get(0);
			InputStreamInformation content = AssetManager.getInstance().downloadArtifact(owner(assetId.intValue()), asset,
					"/", artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false); //$NON-NLS-1$
			File jar;
			try {
				jar = copyToTempFile(content.getIs());
			} finally {
				// The stream is closed even if the copy fails.
				content.closeIs();
			}
			// The file must outlast the loader, which reads from it, so it is removed only when
			// the JVM exits.
			jar.deleteOnExit();
			loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PolicyGovernor.class.getClassLoader());
			loaders.put(assetId, loader);
		}
		return loader;
	}

	/**
	 * @return the user who stored the asset, as whom its jar is read
	 */
	private static IUser owner(int assetDbId) throws IRepositoryAccess.AssetNotFoundException {
		return SecurityManager.getManager().getUser(
				IRepositoryAccess.FACTORY.getInstance().getAssetForId(assetDbId).getAssets().get(0).getOwner());
	}

	private static int getAssetDbId(IAsset asset) {
		// Holds only for assets that are IInternalAsset; any other IAsset throws
		// ClassCastException.
		return ((com.ibm.ram.repository.assets.IInternalAsset) asset).getAssetSDO().getId();
	}

	private static File copyToTempFile(InputStream content) throws IOException {
		// Each call makes a new file, named like "extension123.jar".
		File file = File.createTempFile("extension", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
		OutputStream out = new FileOutputStream(file);
		try {
			UtilitiesCommon.copyStreams(content, out, null, false, false);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Stores the jar as an asset (named by the file name) that only the user and the repository
	 * administrator may find.
	 */
	private static IAsset storeJar(IUser user, String fileName, File jar) throws IOException,
			IRepositoryAccess.AssetAlreadyExistsException, AssetManager.ValidationException,
			IRepositoryAccess.AssetNotFoundException {
		if (UtilitiesCommon.isEmptyString(fileName)) {
			// Without a file name, the asset takes the temp file's name, such as
			// "extension123.jar".
			fileName = jar.getName();
		}
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		// A new id for each upload, so every jar is a separate asset; the version is always 1.0.
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(fileName);
		builder.setVersion("1.0"); //$NON-NLS-1$
		File folder = Files.createTempDirectory("extension").toFile(); //$NON-NLS-1$
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(folder, false);
		try {
			File file = delta.createArtifactFile("/", fileName); //$NON-NLS-1$
			Files.copy(jar.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			delta.addFileToDelta(file);
			builder.addArtifact(null, fileName, null, file.length(), new Timestamp(file.lastModified()));
			IAsset asset = AssetManager.getInstance().submitAssetAsDraft(user, builder, ManagementStyle.STANDARD_LITERAL,
					delta, null);
			// Downloading is granted to the uploading user alone; see the class comment for who
			// else may find it.
			return AssetManager.getInstance().changeAssetPermission(user, asset,
					new IUserInformation[] { (IUserInformation) user },
					new AssetRelationshipKind[] { AssetRelationshipKind.DOWNLOAD_LITERAL });
		} finally {
			// Closed even when storing fails.
			delta.close();
		}
	}

	private void deleteJar(IUser user, int assetDbId) {
		// The lock covers the cache only; the asset manager, which runs the policies, may call
		// this manager while the asset is removed.
		synchronized (this) {
			loaders.remove(Integer.valueOf(assetDbId));
		}
		try {
			// Read and removed as the given user, not as the owner.
			AssetManager.getInstance().deleteAsset(user, AssetManager.getInstance().getAsset(user, assetDbId));
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			LOGGER.warn("The jar of an extension was gone already: asset " + assetDbId); //$NON-NLS-1$
		} catch (IRepositoryAccess.AssetBusyException e) {
			LOGGER.warn("The jar of an extension is held by a library: asset " + assetDbId); //$NON-NLS-1$
		}
	}

	/**
	 * @return the extensions of the kind
	 */
	public List<ExtensionPoint> getExtensionPoints(ExtensionPointKind kind) {
		return IRepositoryAccess.FACTORY.getInstance().getExtensionPoints(kind).getExtensionPoints();
	}
}
