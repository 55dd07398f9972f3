package com.ibm.ram.repository.assets;

import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The assets that belong to communities themselves, such as the one that holds a community's home
 * pages. They are stored and read as other assets are ({@link AssetManager}).
 */
public class CommunityAssetManager {

	/**
	 * One manager serves the whole server and is made as the class loads.
	 */
	private static final CommunityAssetManager instance = new CommunityAssetManager();

	private CommunityAssetManager() {
	}

	public static CommunityAssetManager getInstance() {
		return instance;
	}

	/**
	 * Updates a community's asset: its manifest is replaced by a copy of the builder's; the contents
	 * of the artifacts that changed come as one zip (see {@link DeltaAssetFileBuilder#createDeltaFile()}),
	 * the others stay as they were.
	 * 
	 * @param validate true to refuse a manifest that is not valid
	 * @param delta the zip of the changed contents, or null if none changed; it is not closed here
	 * @return the updated asset
	 * @throws IRepositoryAccess.RepositoryException if the asset is locked against changes
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user may not update the
	 *             asset
	 */
	public IAsset updateAsset(IUser user, IAsset asset, ManifestBuilder builder, boolean validate, InputStream delta)
			throws IOException, IRepositoryAccess.RepositoryException, IRepositoryAccess.AssetNotFoundException,
			IRepositoryAccess.AssetAlreadyExistsException, IRepositoryAccess.CollisionDetectedException,
			AssetManager.ValidationException {
		DeltaAssetFileBuilder contents = null;
		try {
			if (delta != null) {
				// The changed contents are written to a zip file in the temporary directory first,
				// since the builder takes them from files.
				contents = new DeltaAssetFileBuilder(StorageAccess.getTempDirectory(), true);
				File zip = contents.createZipFile(""); //$NON-NLS-1$
				// The whole stream is copied into the zip before the zip is added to the delta.
				UtilitiesCommon.copyStreams(delta, new FileOutputStream(zip), null, false, true);
				contents.addZipFileToDelta(zip, false);
			}
			// With no delta, contents stays null and only the manifest is updated.
			return AssetManager.getInstance().updateAsset(user, asset, builder, validate, contents, 0, null, null);
		} catch (IRepositoryAccess.AssetLockedException e) {
			// A locked asset is reported as a plain repository error, which this method declares.
			throw new IRepositoryAccess.RepositoryException(e.getMessage());
		} finally {
			// The builder is closed whether or not the update succeeds; the caller's stream is
			// left open.
			if (contents != null) {
				contents.close();
			}
		}
	}
}
