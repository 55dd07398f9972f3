package com.ibm.ram.repository.wsrr.publish;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.policy.ResultDetail;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IArtifact;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.wsrr.ALEMappingManager;
import com.ibm.ram.repository.wsrr.WSRRClient;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;
import com.ibm.ram.wsrr.mapping.jaxb.Action;
import com.ibm.ram.wsrr.mapping.jaxb.ActionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Publishes an asset version to a service registry (see {@link WSRRClient}): each artifact chosen
 * becomes a document of the registry, and the asset an object of type "asset" with the asset's
 * name, version and description, its guid, type and community as properties, the classifications
 * chosen, and relationships to its documents ("artifact") and to the registry's documents chosen
 * ("related").
 */
public class WSRRPublisher {

	private static final Logger logger = Logger.getLogger(WSRRPublisher.class);

	/** the type of the registry objects that hold artifacts */
	public static final String DOCUMENT_TYPE = "document"; //$NON-NLS-1$

	/** the type of the registry objects that stand for assets */
	public static final String ASSET_TYPE = "asset"; //$NON-NLS-1$

	private final IAsset asset;

	private final List classifications;

	private final WSRRAdminTeamConfig server;

	private final String userName;

	private final String password;

	private final List documentIds;

	private final IArtifact[] artifacts;

	private final Map<String, String> properties;

	private final Action action;

	/**
	 * @param classifications the URIs of the classifications to give the asset's object
	 * @param userName the registry user to publish as
	 * @param documentIds the addresses (bsrUri) of the registry's documents to relate the asset to
	 * @param artifacts the artifacts to publish
	 * @param properties more properties to give the asset's object, or null
	 * @param mappingManager the mapping of the connection that gave the action, or null
	 * @param action the mapping's action for the asset's state and type, or null: an UPDATE action
	 *            replaces the object published before for the same asset version, if any; otherwise
	 *            a new object is made
	 */
	public WSRRPublisher(IAsset asset, List classifications, WSRRAdminTeamConfig server, String userName, String password,
			List documentIds, IArtifact[] artifacts, Map<String, String> properties, ALEMappingManager mappingManager,
			Action action) {
		this.asset = asset;
		this.classifications = classifications;
		this.server = server;
		this.userName = userName;
		this.password = password;
		this.documentIds = documentIds;
		this.artifacts = artifacts;
		this.properties = properties;
		this.action = action;
	}

	/**
	 * @return return code 0 with the address (bsrUri) of the asset's object as message, or 2 with the
	 *         registry's refusal as message
	 * @throws java.net.UnknownHostException if the registry's host is not known
	 * @throws java.net.ConnectException if the registry cannot be reached
	 * @throws java.io.FileNotFoundException if the registry has nothing at its address, or an
	 *             artifact has no content
	 */
	public ResultDetail publishAsset() throws IOException, IRepositoryAccess.AssetNotFoundException {
		// Documents are created first because their addresses become the asset's "artifact"
		// relationships. A refusal partway through leaves the documents created so far in the
		// registry.
		WSRRClient client = new WSRRClient(server.getURL(), userName, password);
		try {
			List<String> documents = new ArrayList<String>();
			for (int i = 0; i < artifacts.length; i++) {
				// Each document takes the asset's version and no description.
				WSRRClient.RegistryObject document = new WSRRClient.RegistryObject(DOCUMENT_TYPE, artifacts[i].getName(),
						asset.getVersion(), null);
				document.setContent(read(artifacts[i]));
				documents.add(client.create(document));
			}

			WSRRClient.RegistryObject object = new WSRRClient.RegistryObject(ASSET_TYPE, asset.getName(), asset.getVersion(),
					asset.getDescription());
			// findPublished matches on this "guid" property together with the version, so renaming
			// the key stops UPDATE from finding earlier objects.
			object.getProperties().put("guid", asset.getId()); //$NON-NLS-1$
			object.getProperties().put("assetType", asset.getTypeStr()); //$NON-NLS-1$
			if (asset.getGroup() != null) {
				object.getProperties().put("community", asset.getGroup().getName()); //$NON-NLS-1$
			}
			if (properties != null) {
				// These are added after the asset's own properties, so a key "guid", "assetType"
				// or "community" here replaces the asset's value; for "guid" that also changes
				// what findPublished matches.
				object.getProperties().putAll(properties);
			}
			if (classifications != null) {
				for (Iterator i = classifications.iterator(); i.hasNext();) {
					// The lists are raw; each entry is stored as its String.valueOf, so a null
					// entry becomes "null".
					object.getClassifications().add(String.valueOf(i.next()));
				}
			}
			for (String document : documents) {
				object.addRelationship("artifact", document); //$NON-NLS-1$
			}
			if (documentIds != null) {
				for (Iterator i = documentIds.iterator(); i.hasNext();) {
					object.addRelationship("related", String.valueOf(i.next())); //$NON-NLS-1$
				}
			}

			// The registry is searched only for an UPDATE action. With no match, or for any other
			// action, a new object is created. Documents are created anew either way.
			String published = action != null && action.getAction() == ActionType.UPDATE ? findPublished(client) : null;
			if (published != null) {
				client.update(published, object);
			} else {
				published = client.create(object);
			}
			logger.info("Published the asset " + asset.getId() + ' ' + asset.getVersion() + " to " + server.getURL() //$NON-NLS-1$ //$NON-NLS-2$
					+ " as " + published); //$NON-NLS-1$
			return new ResultDetail(0, published);
		} catch (WSRRClient.RegistryException e) {
			// Only registry refusals become return code 2; I/O failures propagate to the caller.
			return new ResultDetail(2, e.getMessage());
		}
	}

	/**
	 * @return the address of the object published before for the asset version, or null
	 */
	private String findPublished(WSRRClient client) throws IOException, WSRRClient.RegistryException {
		// All asset objects are fetched and the first match in the registry's order wins.
		for (WSRRClient.RegistryObject object : client.getObjects(ASSET_TYPE)) {
			if (asset.getId().equals(object.getProperties().get("guid")) && asset.getVersion().equals(object.getVersion())) { //$NON-NLS-1$
				return object.getBsrUri();
			}
		}
		return null;
	}

	/**
	 * @return the artifact's content, read as the repository administrator
	 */
	private byte[] read(IArtifact artifact) throws IOException, IRepositoryAccess.AssetNotFoundException {
		// The content is read as the repository administrator, so the publishing user's own read
		// rights do not apply. The whole artifact is held in memory.
		IUser reader = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		InputStreamInformation content = AssetManager.getInstance().downloadArtifact(reader, asset, artifact.getPath(),
				artifact.getName(), RequestStatus.ALWAYS_RETURN_STATUS, false);
		try {
			InputStream in = content.getIs();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			// Runs even when reading fails, so the download's stream is always released.
			content.closeIs();
		}
	}
}
