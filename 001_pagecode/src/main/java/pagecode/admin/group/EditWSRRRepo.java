package pagecode.admin.group;

import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.wsrr.TestWebServiceConnection;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

/**
 * Makes or changes a service registry (WSRR) connection (pc_EditWSRRRepo, see
 * {@link EditRepoBase}): also whether the community's assets may be published to it.
 */
public class EditWSRRRepo extends EditRepoBase {

	protected ProblemTrackingRepoConfig createConfig() {
		return new WSRRAdminTeamConfig();
	}

	/**
	 * Reads the registry's address as the connection's user.
	 */
	protected void testConnection(ProblemTrackingRepoConfig config) throws Exception {
		// This is the same test as for a configuration database connection, with the URL, login
		// and password as entered.
		TestWebServiceConnection.testConnection(config.getURL(), config.getLogin(), config.getPassword());
	}

	public boolean isPublishType() throws ProblemException {
		// The cast expects the registry connection that createConfig makes, or a stored one whose
		// type getConfig has checked.
		return ((WSRRAdminTeamConfig) getConfig()).isPublishType();
	}

	public void setPublishType(boolean publishType) throws ProblemException {
		((WSRRAdminTeamConfig) getConfig()).setPublishType(publishType);
	}
}
