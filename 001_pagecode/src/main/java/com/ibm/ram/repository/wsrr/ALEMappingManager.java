package com.ibm.ram.repository.wsrr;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;
import com.ibm.ram.wsrr.mapping.jaxb.Mapping;
import com.ibm.ram.wsrr.mapping.jaxb.SourceType;
import com.ibm.ram.wsrr.mapping.jaxb.Trigger;

import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * The mapping between the repository and a service registry (the asset lifecycle triggers), as the
 * connection's configuration asset holds it (see {@link ALEConfigurationAssetManager}).
 */
public class ALEMappingManager {

	private final Mapping mapping;

	private ALEMappingManager(Mapping mapping) {
		this.mapping = mapping;
	}

	/**
	 * @param user the user who reads the configuration asset
	 * @return the connection's mapping, or null if the connection has no configuration asset or it
	 *         has no mapping
	 * @throws JAXBException if the mapping cannot be read
	 */
	public static ALEMappingManager getMappingManager(WSRRAdminTeamConfig config, IUser user) throws IOException,
			IRepositoryAccess.AssetNotFoundException, JAXBException {
		IAsset asset = ALEConfigurationAssetManager.getInstance().getConfigurationAsset(config);
		if (asset == null) {
			return null;
		}
		IArtifact[] artifacts = asset.getArtifacts();
		for (int i = 0; i < artifacts.length; i++) {
			// The first artifact named exactly mapping.xml wins, whatever its path.
			if (ALEConfigurationAssetManager.MAPPING_ARTIFACT.equals(artifacts[i].getName())) {
				InputStreamInformation content = AssetManager.getInstance().downloadArtifact(user, asset,
						artifacts[i].getPath(), artifacts[i].getName(), RequestStatus.ALWAYS_RETURN_STATUS, false);
				try {
					// The cast throws if the document's root is not a Mapping.
					return new ALEMappingManager((Mapping) JAXBContext.newInstance(Mapping.class).createUnmarshaller()
							.unmarshal(content.getIs()));
				} finally {
					// The stream is closed even when unmarshalling fails.
					content.closeIs();
				}
			}
		}
		return null;
	}

	/**
	 * @param state the state the asset reached, as its manifest names it
	 * @param type the name of the asset's type
	 * @return the first trigger for the event, or null if none
	 */
	public Trigger getTrigger(String state, String type, SourceType source) {
		for (Trigger trigger : mapping.getTrigger()) {
			// A trigger with no state or no type matches any. The first match in the mapping's
			// order wins, so specific triggers must come before general ones.
			if (trigger.getSource() == source && (trigger.getState() == null || trigger.getState().equals(state))
					&& (trigger.getType() == null || trigger.getType().equals(type))) {
				return trigger;
			}
		}
		return null;
	}
}
