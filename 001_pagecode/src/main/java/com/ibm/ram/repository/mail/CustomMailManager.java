package com.ibm.ram.repository.mail;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

/**
 * A community's own e-mail texts: a jar holding <code>com/ibm/ram/repository/mail/mailMessages.properties</code>
 * with the texts it gives. The jar is kept as the one artifact of an asset, the custom e-mail asset
 * of the community.
 */
public class CustomMailManager {

	private static final Logger LOGGER = Logger.getLogger(CustomMailManager.class);

	/**
	 * The texts' file in a jar.
	 */
	private static final String MESSAGES_ENTRY = "com/ibm/ram/repository/mail/mailMessages.properties"; //$NON-NLS-1$

	private static final String ASSET_VERSION = "1.0"; //$NON-NLS-1$

	private static final CustomMailManager instance = new CustomMailManager();

	public static CustomMailManager getInstance() {
		return instance;
	}

	/**
	 * @return the GUID of the community's custom e-mail asset
	 */
	private static String getGUID(int groupId) {
		return "custom-email-messages-" + groupId; //$NON-NLS-1$
	}

	/**
	 * @return the community's custom e-mail asset, or null if it has none
	 */
	public IAsset getCustomMailAsset(int groupId) throws IRepositoryAccess.AssetNotFoundException,
			IRepositoryAccess.AssetTypeNotFoundException, IRepositoryAccess.ResourceGroupNotFoundException {
		List<Asset_sdo> stored = IRepositoryAccess.FACTORY.getInstance().getAssetVersions(getGUID(groupId)).getAssets();
		return stored.isEmpty() ? null : new RAMAsset(stored.get(stored.size() - 1));
	}

	/**
	 * Stores a jar as the community's custom e-mail texts, in place of those it had.
	 * 
	 * @param name the name of the custom e-mail asset
	 * @param filename the jar's file name
	 */
	public void manageCustomMailAsset(IUser user, String name, String filename, InputStream jar, int groupId)
			throws Exception {
		try {
			deleteCustomMailAsset(user, groupId);
			File temp = StorageAccess.getTempDirectory();
			temp.mkdirs();
			DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
			try {
				File file = delta.createArtifactFile("/", filename); //$NON-NLS-1$
				UtilitiesCommon.copyStreams(jar, new FileOutputStream(file), null, false, true);
				delta.addFileToDelta(file);
				ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
				builder.getManifest().setId(getGUID(groupId));
				builder.setName(name);
				builder.setVersion(ASSET_VERSION);
				builder.addArtifact(null, filename, null, file.length(), new Timestamp(file.lastModified()));
				AssetManager.getInstance().submitAssetAsDraft(user, builder, ManagementStyle.STANDARD_LITERAL, delta, null);
			} finally {
				delta.close();
			}
		} finally {
			jar.close();
		}
		LOGGER.info("User " + user.getUid() + " stored the custom e-mail texts " + filename + " of community " + groupId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Deletes the community's custom e-mail texts, if it has them: the default texts are used
	 * again.
	 */
	public void deleteCustomMailAsset(IUser user, int groupId) throws IRepositoryAccess.AssetBusyException,
			IRepositoryAccess.AssetTypeNotFoundException, IRepositoryAccess.AssetNotFoundException,
			IRepositoryAccess.ResourceGroupNotFoundException {
		IAsset asset = getCustomMailAsset(groupId);
		if (asset != null) {
			AssetManager.getInstance().deleteAsset(user, asset);
		}
	}

	/**
	 * @return a jar of the default e-mail texts, in the temporary folder; the form a community's own
	 *         texts are given in
	 */
	public File getDefaultEmailJar() throws IOException {
		File file = StorageAccess.createTempFile("defaultEmails", ".jar", true); //$NON-NLS-1$ //$NON-NLS-2$
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		try {
			out.putNextEntry(new ZipEntry(MESSAGES_ENTRY));
			UtilitiesCommon.copyStreams(CustomMailManager.class.getResourceAsStream("/" + MESSAGES_ENTRY), out, null, true, //$NON-NLS-1$
					false);
			out.closeEntry();
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * The class loader over each community's jar, by community, and the asset it was read from (its
	 * number and when it was last changed): a jar is read again only when its asset changes.
	 */
	private final Map<Integer, URLClassLoader> classloaders = new HashMap<Integer, URLClassLoader>();

	private final Map<Integer, String> classloaderAssets = new HashMap<Integer, String>();

	/**
	 * @return a class loader over the community's custom e-mail jar alone, or null if the community
	 *         has none (or it cannot be read)
	 */
	public synchronized ClassLoader getClassloader(int groupId) {
		try {
			IAsset asset = getCustomMailAsset(groupId);
			String stored = asset == null ? null : ((RAMAsset) asset).getAssetSDO().getId() + "@" //$NON-NLS-1$
					+ ((RAMAsset) asset).getAssetSDO().getLastModified();
			if (stored != null && stored.equals(classloaderAssets.get(groupId))) {
				return classloaders.get(groupId);
			}
			release(groupId);
			if (asset == null) {
				return null;
			}
			IArtifact artifact = asset.getArtifacts()[0];
			IUser owner = SecurityManager.getManager().getUser(((RAMAsset) asset).getAssetSDO().getOwner());
			InputStreamInformation content = AssetManager.getInstance().downloadArtifact(owner, asset, artifact.getPath(),
					artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false);
			File file = StorageAccess.createTempFile("customEmails", ".jar", true); //$NON-NLS-1$ //$NON-NLS-2$
			UtilitiesCommon.copyStreams(content.getIs(), new FileOutputStream(file), null, true, true);
			URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, null);
			classloaders.put(groupId, loader);
			classloaderAssets.put(groupId, stored);
			return loader;
		} catch (Exception e) {
			LOGGER.error("Could not read the custom e-mail texts of community " + groupId, e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Closes the class loader over the community's jar, if one was made, and deletes its copy of the jar.
	 */
	private void release(int groupId) throws IOException, URISyntaxException {
		URLClassLoader loader = classloaders.remove(groupId);
		classloaderAssets.remove(groupId);
		if (loader != null) {
			ResourceBundle.clearCache(loader);
			loader.close();
			new File(loader.getURLs()[0].toURI()).delete();
		}
	}
}
