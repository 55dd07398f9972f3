package com.ibm.ram.policy;

import java.util.Map;

/**
 * A policy that is run on one asset. Before calling test the server hands it the values the
 * administrator configured and the context naming the asset.
 */
public abstract class AssetPolicy extends Policy {

	private Map<String, String> parameters;
	private PolicyContext policyContext;

	/**
	 * @return the configured values, keyed by the keys of getConfigurationDetails
	 */
	public Map<String, String> getParameters() {
		// This is null until setParameters is called; test relies on the server calling both
		// setters first.
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public PolicyContext getPolicyContext() {
		return policyContext;
	}

	public void setPolicyContext(PolicyContext policyContext) {
		this.policyContext = policyContext;
	}

	/**
	 * Runs the policy on the asset of the policy context.
	 */
	public abstract Result test();
}
