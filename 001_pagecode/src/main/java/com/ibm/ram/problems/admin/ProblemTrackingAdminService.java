package com.ibm.ram.problems.admin;

import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.repository.sdo.ResourceGroup;

import java.io.IOException;

/**
 * Administers the communities' connections to other servers and the queries kept for them. What it
 * hands out are copies: a change is kept only when it is stored.
 */
public interface ProblemTrackingAdminService {

	/**
	 * @return the community's connections, of every kind, in the order they were made
	 */
	ProblemTrackingRepoConfig[] fetchAllProblemTrackingRepoConfigs(ResourceGroup group);

	/**
	 * @throws ProblemException if there is no connection with the id
	 */
	ProblemTrackingRepoConfig fetchProblemTrackingRepoConfigById(int id) throws ProblemException;

	/**
	 * Deletes the community's connection with the config's id, and the queries kept for it.
	 * Nothing is done if the community has no such connection.
	 */
	void deleteRepo(ResourceGroup group, ProblemTrackingRepoConfig config);

	/**
	 * @param id the id of the problems configuration: the id of its connection
	 * @return the problems configuration, or null if there is no connection with the id
	 */
	ProblemsConfig fetchProblemsConfigById(int id) throws IOException, ClassNotFoundException;

	/**
	 * @return the query configuration of the problems configuration with the id, or null
	 */
	ProblemTrackingQueryConfig fetchProblemTrackingQueryConfigById(ProblemsConfig config, int id) throws IOException,
			ClassNotFoundException;

	/**
	 * Stores a query configuration: a new one (id -1) gets an id, an existing one is replaced.
	 * 
	 * @throws ProblemException if its problems configuration or the query configuration to replace
	 *             is not there
	 */
	void storeProblemQueryConfigChanges(ProblemTrackingQueryConfig config) throws ProblemException;
}
