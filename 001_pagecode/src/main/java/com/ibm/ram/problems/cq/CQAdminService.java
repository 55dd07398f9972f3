package com.ibm.ram.problems.cq;

import com.ibm.ram.defects.cq.CQQueryConfig;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemsConfigFieldDef;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;

/**
 * Reads what the administration of ClearQuest connections needs from ClearQuest: whether a
 * connection reaches its user database, and the queries, charts and reports of the database's
 * workspace.
 */
public interface CQAdminService {

	/**
	 * @throws CQInstallException if this server lacks what it needs to reach ClearQuest
	 */
	void validateCQInstall() throws CQInstallException;

	/**
	 * @throws ProblemException if the connection does not reach its user database
	 */
	void validateDefectRepoConfig(CQAdminTeamConfig config) throws ProblemException;

	/**
	 * @return the paths of the workspace's queries, such as "Public Queries/Defects/All Defects"
	 */
	String[] fetchQueryList(CQAdminTeamConfig config) throws ProblemException;

	/**
	 * @return the paths of the workspace's charts
	 */
	String[] fetchChartList(CQAdminTeamConfig config) throws ProblemException;

	/**
	 * @return the paths of the workspace's reports
	 */
	String[] fetchReportList(CQAdminTeamConfig config) throws ProblemException;

	/**
	 * @return the id ClearQuest knows the configured query by (its path and type name it), in the
	 *         database of the query configuration's connection
	 * @throws ProblemException if the workspace has no such query
	 */
	String fetchCQQueryId(CQQueryConfig config) throws ProblemException;

	/**
	 * @return the names of the record types (entities) of the connection's user database
	 */
	String[] getAllEnityDefNames(CQAdminTeamConfig config) throws ProblemException;

	/**
	 * @return the states of the record type a ClearQuest review uses, in the connection it uses;
	 *         none if no record type is chosen
	 */
	String[] getStateList(ClearQuestReviewConfiguration config) throws ProblemException;

	/**
	 * @return the fields of the record type a ClearQuest review uses; none if no record type is
	 *         chosen
	 */
	ProblemsConfigFieldDef[] getFieldDefs(ClearQuestReviewConfiguration config) throws ProblemException;

	/**
	 * @return a warning if the review's approved or rejected state is not a state of its record type
	 *         (the review would never end), else null
	 */
	String validateConfig(ClearQuestReviewConfiguration config) throws ProblemException;
}
