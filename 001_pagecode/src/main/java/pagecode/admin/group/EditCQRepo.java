package pagecode.admin.group;

import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingQueryConfig;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.problems.admin.ProblemsConfig;
import com.ibm.ram.problems.cq.CQAdminServiceFactory;
import com.ibm.ram.problems.cq.CQAdminTeamConfig;

/**
 * Makes or changes a ClearQuest connection (pc_EditCQRepo, see {@link EditRepoBase}): also the user
 * database, and the queries the community keeps for the connection (each edited on the problem
 * query page).
 */
public class EditCQRepo extends EditRepoBase {

	protected ProblemTrackingRepoConfig createConfig() {
		return new CQAdminTeamConfig();
	}

	/**
	 * Reaches the connection's user database.
	 */
	protected void testConnection(ProblemTrackingRepoConfig config) throws Exception {
		// The cast expects the ClearQuest connection that createConfig makes, or a stored one that
		// getConfig has checked against this page's type.
		CQAdminServiceFactory.SOLE_INSTANCE.createCQAdminService().validateDefectRepoConfig((CQAdminTeamConfig) config);
	}

	public String getDatabase() throws ProblemException {
		return ((CQAdminTeamConfig) getConfig()).getDatabase();
	}

	public void setDatabase(String database) throws ProblemException {
		((CQAdminTeamConfig) getConfig()).setDatabase(database);
	}

	/**
	 * @return the queries kept for the stored connection; none for a new one
	 */
	public ProblemTrackingQueryConfig[] getQueries() throws Exception {
		// A new connection has no id to look up, so it has no queries.
		if (isNewRepo()) {
			return new ProblemTrackingQueryConfig[0];
		}
		// The dtid must be a number; anything else makes Integer.parseInt throw
		// NumberFormatException.
		ProblemsConfig problemsConfig = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService()
				.fetchProblemsConfigById(Integer.parseInt(getSelectedRepoId()));
		// If no problems configuration is found, the page shows an empty list.
		return problemsConfig == null ? new ProblemTrackingQueryConfig[0] : problemsConfig.getQueryConfigs();
	}
}
