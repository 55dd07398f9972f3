/*
 * Supplies the asset policies this governor offers, built on first use into a map keyed by each
 * policy's ID. The shown code registers one RAFWpolicy, constructed with this governor.
 * getAssetPolicies returns the map's values as an array, and getPolicy looks one up by ID. The
 * name and description come from the message bundle for the given locale.
 */
package com.ibm.ram.buildforge.policy;

import com.ibm.ram.buildforge.policy.bundles.Messages;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.Policy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A BuildGovernor governs Assets with a policy that launches Build Forge projects.
 */
public class BuildGovernor extends PolicyGovernor {

	/**
	 * Stays null until the first getPolicies call, then maps each policy ID to its policy.
	 */
	private Map<String, Policy> policies;
	
	@Override
	public AssetPolicy[] getAssetPolicies() {
		Collection<Policy> policiesCollection = getPolicies().values();
		AssetPolicy[] policies = policiesCollection.toArray(new AssetPolicy[policiesCollection.size()]);
		return policies;
	}

	@Override
	public String getName(Locale locale) {
		return Messages.getString("name_BuildGovernor", locale); //$NON-NLS-1$
	}

	@Override
	public String getDescription(Locale locale) {
		return Messages.getString("desc_BuildGovernor", locale); //$NON-NLS-1$
	}

	public Policy getPolicy(String id) {
		return getPolicies().get(id);
	}

	private Map<String, Policy> getPolicies() {
		if(policies == null) {
			initPolicies();
		}
		return policies;
	}
	
	/**
	 * Each call builds a fresh map and replaces the field.
	 */
	private synchronized void initPolicies() {
		policies = new HashMap<String, Policy>();
		
		Policy policy;
		
		policy = new RAFWpolicy(this);
		policies.put(policy.getID(), policy);
		
	}
	
}
