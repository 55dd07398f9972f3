package com.ibm.ram.extension;

/**
 * A custom review process is the class an administrator registers as a custom extension (a jar and
 * the class name): a review run by another system, whose states the review process's user groups
 * and policies are restricted to. The server makes it with the no-argument constructor.
 */
public abstract class CustomReviewProcess {

	/**
	 * @return the name shown for the process, or null to show its class's name
	 */
	public String getName() {
		// Null is the default, so a process that does not override this is shown by its class's
		// name.
		return null;
	}

	/**
	 * @return the names of the process's states in which an asset is still under review, or null
	 */
	public abstract String[] getNonFinalStateNames();

	/**
	 * @return the settings the administrator fills in for a review process that uses this one; one
	 *         that is connection information names the connection the process uses
	 */
	public abstract ConfigurationDetails[] getConfigurationDetails();
}
