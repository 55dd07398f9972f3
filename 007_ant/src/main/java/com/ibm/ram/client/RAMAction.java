package com.ibm.ram.client;

import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.RetireWorkflow;

/**
 * An action to take on an asset when it is put: the built-in ones below (compared with ==) or
 * one of the lifecycle actions the server lists as available.
 */
public class RAMAction {

	/** Save the changes. */
	public static final RAMAction UPDATE = new RAMAction("Update", "update", null); //$NON-NLS-1$ //$NON-NLS-2$
	/** Save the changes of a draft; ModifyTask turns it into UPDATE. */
	public static final RAMAction UPDATE_DRAFT = new RAMAction("Update draft", "updateDraft", null); //$NON-NLS-1$ //$NON-NLS-2$
	/** Remove the asset from the repository. */
	public static final RAMAction DELETE = new RAMAction("Delete", "delete", null); //$NON-NLS-1$ //$NON-NLS-2$
	/** Archive the asset. */
	public static final RAMAction ARCHIVE = new RAMAction("Archive", "archive", //$NON-NLS-1$ //$NON-NLS-2$
			JAXBLinksUtil.ACTIONS_PATH + JAXBLinksUtil.LEGACY_WORKFLOW_ID + "/archive"); //$NON-NLS-1$
	/** Phase the asset out: the first step of the retirement workflow. */
	public static final RAMAction RETIRE = new RAMAction(RetireWorkflow.PhaseOutAction.NAME,
			RetireWorkflow.PhaseOutAction.ID, RetireWorkflow.PhaseOutAction.HREF);

	/**
	 * An action read from the server keeps the server's href.
	 */
	private String name;
	private String identifier;
	private String href;

	/**
	 * @param href the action's resource, relative to the server, for example
	 *            internal/actions/{workflow}/{id}; null for UPDATE, UPDATE_DRAFT and DELETE
	 */
	public RAMAction(String name, String identifier, String href) {
		// A null href means the asset is put with no action link, so only its changes are saved.
		// DELETE is recognized by identity, not by its identifier.
		this.name = name;
		this.identifier = identifier;
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getHref() {
		return href;
	}
}
