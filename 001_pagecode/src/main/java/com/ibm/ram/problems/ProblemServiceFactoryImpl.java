package com.ibm.ram.problems;

/**
 * Makes the service of the assets' discussion forums: the one service, which holds the forums in
 * memory.
 */
public class ProblemServiceFactoryImpl extends ProblemServiceFactory {

	/**
	 * Every call returns this same service, so all callers see the same forums.
	 */
	private final ProblemService service = new ProblemServiceImpl();

	ProblemServiceFactoryImpl() {
	}

	public ProblemService createProblemService() {
		return service;
	}
}
