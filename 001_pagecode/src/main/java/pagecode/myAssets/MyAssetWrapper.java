package pagecode.myAssets;

import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetUIWrapper;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMAssetEntitlementException;

/**
 * An asset of the user's, as his or her dashboard lists it: what it is, its state, its type, when
 * it was last changed, and whether the user may update it.
 */
public class MyAssetWrapper extends AssetUIWrapper {

	private final boolean canUpdate;

	/**
	 * @param asset an asset version the user found
	 * @throws RAMAssetEntitlementException if the user may not read it, or it is deleted
	 */
	public MyAssetWrapper(IAssetInformation asset, IUser user) {
		// The asset is read before super runs, since super takes the full asset; read is static so
		// it can be called there.
		super(read(asset, user));
		// This is worked out once, at creation; permission changes after that do not change the
		// row.
		this.canUpdate = AssetManager.getInstance().canUpdate(user, this);
	}

	private static RAMAsset read(IAssetInformation asset, IUser user) {
		try {
			return (RAMAsset) AssetManager.getInstance().getAsset(user, asset);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			// A missing asset is reported as one the user may not read, so callers handle both
			// cases the same way.
			throw new RAMAssetEntitlementException(user.getUid(), 0, e.getMessage(), null);
		}
	}

	/**
	 * @return true if the user may update the asset
	 */
	public boolean isCanUpdate() {
		return canUpdate;
	}
}
