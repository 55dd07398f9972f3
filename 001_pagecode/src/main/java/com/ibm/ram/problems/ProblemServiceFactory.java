package com.ibm.ram.problems;

/**
 * Makes the service of the assets' discussion forums.
 */
public abstract class ProblemServiceFactory {

	/**
	 * This is always the in-memory implementation, which hands out one shared service.
	 */
	public static final ProblemServiceFactory soleInstance = new ProblemServiceFactoryImpl();

	public abstract ProblemService createProblemService();
}
