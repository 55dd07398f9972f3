/*
 * Hands out the service that administers community connections, through one shared factory whose
 * method builds a new service object on each call.
 */
package com.ibm.ram.problems.admin;

/**
 * Makes the service that administers the communities' connections.
 */
public class ProblemTrackingAdminServiceFactory {

	public static final ProblemTrackingAdminServiceFactory soleInstance = new ProblemTrackingAdminServiceFactory();

	/**
	 * Private, so soleInstance is the only factory.
	 */
	private ProblemTrackingAdminServiceFactory() {
	}

	public ProblemTrackingAdminService createDefectTackingAdminService() {
		return new ProblemsAdminServiceImpl();
	}
}
