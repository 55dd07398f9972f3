package com.ibm.ram.repository.policy;

import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.Policy;
import com.ibm.ram.policy.PolicyContext;
import com.ibm.ram.policy.Result;
import com.ibm.ram.repository.extension.ExtensionManager;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The policy governors of the custom extensions (see {@link ExtensionManager}), and the running of
 * their policies. A governor is made once for each jar of its extension; its policies are named in
 * the review processes by a reference: the number of the extension and the policy's id.
 */
public class PolicyManager {

	private static final Logger LOGGER = Logger.getLogger(PolicyManager.class);

	/**
	 * The sole instance; the constructor is private.
	 */
	public static final PolicyManager SOLE_INSTANCE = new PolicyManager();

	/**
	 * A governor made from an extension's jar.
	 */
	private static class Made {
		final Integer jarAssetId;
		final PolicyGovernor governor;

		Made(Integer jarAssetId, PolicyGovernor governor) {
			this.jarAssetId = jarAssetId;
			this.governor = governor;
		}
	}

	/**
	 * The governors made, by the number of their extension.
	 */
	private final Map<Integer, Made> governors = new HashMap<Integer, Made>();

	private PolicyManager() {
	}

	/**
	 * @return the governor of the extension, made if its jar changed since it was last made; null if
	 *         it cannot be made (the reason is logged)
	 */
	private synchronized PolicyGovernor getGovernor(ExtensionPoint extensionPoint) {
		// The governor is made again when the extension's jar asset id changes. Two null ids count
		// as the same, while null and 5 count as changed.
		Made made = governors.get(Integer.valueOf(extensionPoint.getId()));
		if (made == null
				|| (made.jarAssetId == null ? extensionPoint.getExtAssetID() != null : !made.jarAssetId.equals(extensionPoint
						.getExtAssetID()))) {
			try {
				made = new Made(extensionPoint.getExtAssetID(), ExtensionManager.getInstance().createInstance(extensionPoint,
						PolicyGovernor.class));
			} catch (Throwable e) {
				LOGGER.error("The policy governor " + extensionPoint.getConfiguration() + " could not be made", e); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			governors.put(Integer.valueOf(extensionPoint.getId()), made);
		}
		return made.governor;
	}

	/**
	 * @return the governors of the policy-governor extensions, in the order the extensions were
	 *         added; those that cannot be made are left out
	 */
	public PolicyGovernor[] createExternalPolicyGovernors() {
		// This method holds no lock itself; each getGovernor call takes the lock on its own.
		List<PolicyGovernor> found = new ArrayList<PolicyGovernor>();
		for (ExtensionPoint extensionPoint : ExtensionManager.getInstance().getExtensionPoints(
				ExtensionPointKind.POLICY_GOVERNOR_LITERAL)) {
			PolicyGovernor governor = getGovernor(extensionPoint);
			if (governor != null) {
				found.add(governor);
			}
		}
		return found.toArray(new PolicyGovernor[found.size()]);
	}

	/**
	 * @return what names the policy in a review process: the number of its governor's extension and
	 *         its id
	 * @throws IllegalArgumentException if the policy's governor is not one of the extensions'
	 */
	public synchronized String getReference(Policy policy) {
		for (Map.Entry<Integer, Made> entry : governors.entrySet()) {
			// The governor is compared by identity. Once a jar change makes the governor again,
			// policies of the old governor are no longer found here and throw.
			if (entry.getValue().governor == policy.getPolicyGovernor()) {
				// For example, "12:checkName" names the policy checkName of extension 12.
				return entry.getKey() + ":" + policy.getID(); //$NON-NLS-1$
			}
		}
		throw new IllegalArgumentException("The policy " + policy.getID() + " is not one of an extension's governors"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param reference what {@link #getReference(Policy)} gave
	 * @return the policy, or null if its extension or the policy is no longer there
	 */
	public Policy getPolicy(String reference) {
		// The split is at the first colon, so "12:a:b" gives extension 12 and policy "a:b". A
		// reference without a colon or number throws instead of returning null.
		int colon = reference.indexOf(':');
		int extensionId = Integer.parseInt(reference.substring(0, colon));
		String policyId = reference.substring(colon + 1);
		for (ExtensionPoint extensionPoint : ExtensionManager.getInstance().getExtensionPoints(
				ExtensionPointKind.POLICY_GOVERNOR_LITERAL)) {
			if (extensionPoint.getId() == extensionId) {
				PolicyGovernor governor = getGovernor(extensionPoint);
				if (governor != null) {
					for (AssetPolicy policy : governor.getAssetPolicies()) {
						if (policy.getID().equals(policyId)) {
							return policy;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs a policy on an asset. A policy that throws fails (return code 2, with the exception's
	 * message).
	 * 
	 * @param parameters the values configured for the policy, by the keys of its configuration
	 *            details
	 * @param asset the asset, as the REST API shows it
	 */
	public Result runPolicy(AssetPolicy policy, Map<String, String> parameters, Asset asset) {
		// The parameters and context are set on the shared policy object before test runs. The
		// lock keeps two runs of one policy from mixing them.
		synchronized (policy) {
			Result result;
			try {
				policy.setParameters(parameters);
				policy.setPolicyContext(new PolicyContext(asset));
				result = policy.test();
			} catch (Throwable e) {
				LOGGER.error("The policy " + policy.getID() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
				result = new Result(policy);
				// Return code 2 marks the failure, with the exception's message.
				result.setReturnCode(2);
				result.setMessage(e.getLocalizedMessage());
			}
			return result;
		}
	}
}
