package com.ibm.ram.repository.web.publish;

import com.ibm.ram.repository.wsrr.WSRRClient;
import com.ibm.ram.repository.wsrr.publish.WSRRPublisher;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The step of the publish wizard that chooses documents of the registry to relate the published
 * asset to, among those the registry chosen has.
 */
public class PublishAssetRelationship {

	private static final Logger logger = Logger.getLogger(PublishAssetRelationship.class);

	/**
	 * A document of the registry, and whether the asset is related to it.
	 */
	public static class DocumentEntry {
		private final WSRRClient.RegistryObject document;
		private boolean selected;

		DocumentEntry(WSRRClient.RegistryObject document) {
			this.document = document;
		}

		public String getBsrUri() {
			return document.getBsrUri();
		}

		public String getName() {
			return document.getName();
		}

		public String getVersion() {
			return document.getVersion();
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	private final PublishAssetHandler handler;

	private List<DocumentEntry> documents;

	/** the registry the documents were read from */
	private int documentsServerId;

	private String error;

	public PublishAssetRelationship(PublishAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * Starts the step anew: the documents are read again and none is chosen.
	 */
	public void rehydrateAll() {
		// Dropping the list makes the next getDocuments() read the registry again, with no
		// document chosen.
		documents = null;
		error = null;
	}

	/**
	 * @return the documents of the registry chosen, as its user; none if no registry is chosen or
	 *         it cannot be read (see {@link #getError()})
	 */
	public List<DocumentEntry> getDocuments() {
		WSRRAdminTeamConfig server = handler.getPublishAssetDestination().getSelectedServer();
		if (server == null) {
			// This empty list is not kept, so choosing a registry later still reads its documents.
			return new ArrayList<DocumentEntry>();
		}
		// The registry is read again only when it changes, which loses the choices made for the
		// one before. A new user name or password alone does not cause a read; rehydrateAll()
		// does.
		if (documents == null || documentsServerId != server.getId()) {
			documents = new ArrayList<DocumentEntry>();
			// Set before the read, so a failed read is not retried on each call. The empty list
			// and the error stay until the registry changes or rehydrateAll().
			documentsServerId = server.getId();
			error = null;
			try {
				// Reads as the registry user entered in the destination step.
				WSRRClient client = new WSRRClient(server.getURL(), handler.getPublishAssetDestination().getUserName(),
						handler.getPublishAssetDestination().getPassword());
				for (WSRRClient.RegistryObject document : client.getObjects(WSRRPublisher.DOCUMENT_TYPE)) {
					documents.add(new DocumentEntry(document));
				}
			} catch (Exception e) {
				logger.info("The documents of " + server.getURL() + " could not be read", e); //$NON-NLS-1$ //$NON-NLS-2$
				// Falls back to the class name, so an exception without a message still gives an
				// error.
				error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			}
		}
		return documents;
	}

	/**
	 * @return why the registry's documents could not be read, or null
	 */
	public String getError() {
		return error;
	}

	/**
	 * @return the addresses (bsrUri) of the documents chosen
	 */
	public List getRelatedDocumentIds() {
		List<String> ids = new ArrayList<String>();
		// Null before the documents are first read, and then no document is related.
		if (documents != null) {
			for (DocumentEntry entry : documents) {
				if (entry.isSelected()) {
					ids.add(entry.getBsrUri());
				}
			}
		}
		return ids;
	}
}
