package com.ibm.ram.repository.wsrr;

import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the configuration asset of a service registry connection: the asset of the connection's
 * community named after the connection (its name followed by {@link #NAME_SUFFIX}), whose artifact
 * {@link #MAPPING_ARTIFACT} holds the mapping between the repository and the registry (see
 * {@link ALEMappingManager}).
 */
public class ALEConfigurationAssetManager {

	/** what follows the connection's name in the name of its configuration asset */
	public static final String NAME_SUFFIX = " ALE configuration"; //$NON-NLS-1$

	/** the name of the configuration asset's artifact that holds the mapping */
	public static final String MAPPING_ARTIFACT = "mapping.xml"; //$NON-NLS-1$

	private static final ALEConfigurationAssetManager instance = new ALEConfigurationAssetManager();

	private ALEConfigurationAssetManager() {
	}

	public static ALEConfigurationAssetManager getInstance() {
		return instance;
	}

	/**
	 * @return the versions of the configuration asset of the community's connection, in the order
	 *         they were stored
	 */
	private List<IAsset> getConfigurationAssets(int groupId, WSRRAdminTeamConfig config) {
		List<IAsset> assets = new ArrayList<IAsset>();
		// For the connection "Prod" the name is "Prod ALE configuration", matched exactly and
		// case-sensitively.
		String name = config.getName() + NAME_SUFFIX;
		// Every stored asset is scanned on each call.
		for (Asset_sdo stored : IRepositoryAccess.FACTORY.getInstance().getAllAssets().getAssets()) {
			RAMAsset asset = new RAMAsset(stored);
			// Both must match, so an asset of that name in another community is not found.
			if (asset.getCommunityId() == groupId && name.equals(asset.getName())) {
				assets.add(asset);
			}
		}
		return assets;
	}

	/**
	 * @return the latest version of the connection's configuration asset, or null if it has none
	 */
	public IAsset getConfigurationAsset(WSRRAdminTeamConfig config) {
		List<IAsset> assets = getConfigurationAssets(config.getTeamId(), config);
		// "Latest" means the last one in getAllAssets' order.
		return assets.isEmpty() ? null : assets.get(assets.size() - 1);
	}

	/**
	 * Deletes every version of the configuration asset of the community's connection, if it has one.
	 * 
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user may not delete it
	 */
	public void deleteConfigurationAsset(IUser user, ResourceGroup group, WSRRAdminTeamConfig config)
			throws IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.AssetBusyException {
		// The community here comes from the group, not from config. The first failed delete ends
		// the loop and leaves the later versions stored.
		for (IAsset asset : getConfigurationAssets(group.getId(), config)) {
			AssetManager.getInstance().deleteAsset(user, asset);
		}
	}
}
