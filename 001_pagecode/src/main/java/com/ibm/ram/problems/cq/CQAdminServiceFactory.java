package com.ibm.ram.problems.cq;

/**
 * Makes the service that reads ClearQuest for the administration of connections.
 */
public class CQAdminServiceFactory {

	public static final CQAdminServiceFactory SOLE_INSTANCE = new CQAdminServiceFactory();

	private CQAdminServiceFactory() {
	}

	public CQAdminService createCQAdminService() {
		// Each call gives a new service. CQAdminServiceImpl holds only a constant, so one per use
		// costs little.
		return new CQAdminServiceImpl();
	}
}
