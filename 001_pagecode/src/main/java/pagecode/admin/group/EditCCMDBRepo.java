package pagecode.admin.group;

import com.ibm.ram.ccmdb.CCMDBTeamConfig;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.wsrr.TestWebServiceConnection;

/**
 * Makes or changes a configuration database (CCMDB) connection (pc_EditCCMDBRepo, see
 * {@link EditRepoBase}).
 */
public class EditCCMDBRepo extends EditRepoBase {

	/**
	 * This makes a new object on each call. getConfig also calls it, only to compare a stored
	 * connection's type.
	 */
	protected ProblemTrackingRepoConfig createConfig() {
		return new CCMDBTeamConfig();
	}

	/**
	 * Reads the database's address as the connection's user.
	 */
	protected void testConnection(ProblemTrackingRepoConfig config) throws Exception {
		// The test uses the URL, login and password as they stand in the working copy.
		TestWebServiceConnection.testConnection(config.getURL(), config.getLogin(), config.getPassword());
	}
}
