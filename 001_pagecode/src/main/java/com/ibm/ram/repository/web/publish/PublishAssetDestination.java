package com.ibm.ram.repository.web.publish;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.web.UserCredentialsHelper;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

/**
 * The step of the publish wizard that chooses the registry to publish to, among the connections of
 * the asset's community that may be published to, and the registry user to publish as. The
 * credentials the user saved for a registry are filled in, and may be saved or forgotten when the
 * asset is published.
 */
public class PublishAssetDestination {

	private final PublishAssetHandler handler;

	private String selectedServerId;

	private String userName;

	private String password;

	private boolean saveCredentials;

	public PublishAssetDestination(PublishAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return the connections of the asset's community that may be published to
	 */
	private List<WSRRAdminTeamConfig> getWsrrServers() {
		List<WSRRAdminTeamConfig> servers = new ArrayList<WSRRAdminTeamConfig>();
		// Fetched anew on each call, from the connections of the asset's community.
		ProblemTrackingRepoConfig[] configs = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService()
				.fetchAllProblemTrackingRepoConfigs(handler.getAsset().getGroup());
		for (int i = 0; i < configs.length; i++) {
			// Only registry connections marked for publishing count; other problem tracking
			// connections are skipped.
			if (configs[i] instanceof WSRRAdminTeamConfig && ((WSRRAdminTeamConfig) configs[i]).isPublishType()) {
				servers.add((WSRRAdminTeamConfig) configs[i]);
			}
		}
		return servers;
	}

	/**
	 * @return the registries to choose among, by connection id
	 */
	public List<SelectItem> getServers() {
		List<SelectItem> items = new ArrayList<SelectItem>();
		for (WSRRAdminTeamConfig server : getWsrrServers()) {
			// The id becomes a String select value, and getSelectedServer matches it back the same
			// way.
			items.add(new SelectItem(String.valueOf(server.getId()), server.getName()));
		}
		return items;
	}

	public String getSelectedServerId() {
		return selectedServerId;
	}

	/**
	 * Chooses a registry; for another one than before, the credentials saved for it are filled in.
	 */
	public void setSelectedServerId(String selectedServerId) {
		// Posting the same id again keeps what the user typed, rather than refilling the saved
		// credentials.
		if (!UtilitiesCommon.objectsEqual(selectedServerId, this.selectedServerId)) {
			this.selectedServerId = selectedServerId;
			readCredentials();
		}
	}

	/**
	 * @return the registry chosen, or null
	 */
	public WSRRAdminTeamConfig getSelectedServer() {
		for (WSRRAdminTeamConfig server : getWsrrServers()) {
			// Compared as strings, so a null choice matches no registry.
			if (String.valueOf(server.getId()).equals(selectedServerId)) {
				return server;
			}
		}
		return null;
	}

	/**
	 * @return the registry to publish to: the one chosen
	 */
	public WSRRAdminTeamConfig getWsrrServer() {
		// Looked up anew on each call, so it is null once the chosen connection is no longer
		// publishable.
		return getSelectedServer();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password; empty to keep the one entered or saved before
	 */
	public void setPassword(String password) {
		// An empty value keeps the password held, so this setter cannot clear it.
		if (!UtilitiesCommon.isEmptyString(password)) {
			this.password = password;
		}
	}

	/**
	 * @return true to save the credentials for the registry when the asset is published, false to
	 *         forget those saved
	 */
	public boolean getSaveCredentials() {
		return saveCredentials;
	}

	public void setSaveCredentials(boolean saveCredentials) {
		this.saveCredentials = saveCredentials;
	}

	/**
	 * Fills in the credentials the user saved for the registry chosen, if any.
	 */
	private void readCredentials() {
		WSRRAdminTeamConfig server = getSelectedServer();
		// With no registry chosen, nothing is looked up; the fields are cleared and saving is off.
		UserCredentialsHelper.UserCredential credential = server == null ? null : UserCredentialsHelper.INSTANCE
				.getUserCredential(server.getId(), handler.getUser());
		userName = credential == null ? null : credential.getUserName();
		password = credential == null ? null : credential.getPassword();
		// Saving starts on only when credentials were saved before, so they are kept unless the
		// user turns it off.
		saveCredentials = credential != null;
	}

	/**
	 * Starts the step for the handler's asset: the first registry is chosen.
	 */
	public void rehydradeAll() {
		List<WSRRAdminTeamConfig> servers = getWsrrServers();
		// With no publishable registry nothing is chosen, and isCompleted() stays false.
		selectedServerId = servers.isEmpty() ? null : String.valueOf(servers.get(0).getId());
		// Called directly, not through the setter, so the credentials are refilled even when the
		// same registry was chosen before.
		readCredentials();
	}

	/**
	 * @return true once a registry is chosen
	 */
	public boolean isCompleted() {
		// Also false when the chosen id is no longer among the publishable connections.
		return getSelectedServer() != null;
	}
}
