package com.ibm.ram.policy;

import com.ibm.ram.extension.ConfigurationDetails;
import com.ibm.ram.extension.PolicyGovernor;

import java.util.Locale;

/**
 * A policy provided by a policy governor; its id is unique among the governor's policies.
 */
public abstract class Policy {

	/**
	 * The id is unique only within one governor, so a policy is identified by its governor and id
	 * together.
	 */
	public abstract String getID();

	public abstract String getName(Locale locale);

	public abstract PolicyGovernor getPolicyGovernor();

	/**
	 * @return the settings the administrator fills in when attaching this policy; their values
	 *         come back to an asset policy through its parameters
	 */
	public abstract ConfigurationDetails[] getConfigurationDetails(Locale locale);
}
