package com.ibm.ram.extension;

import com.ibm.ram.policy.AssetPolicy;

import java.util.Locale;

/**
 * A policy governor is the class an administrator registers as a custom extension (a jar and the
 * governor's class name). The server makes it with the no-argument constructor and offers the
 * policies it lists for lifecycle and review states.
 */
public abstract class PolicyGovernor {

	/**
	 * @return the asset policies this governor provides
	 */
	public abstract AssetPolicy[] getAssetPolicies();

	/**
	 * The name and description are returned in the given locale.
	 */
	public abstract String getName(Locale locale);

	public abstract String getDescription(Locale locale);
}
