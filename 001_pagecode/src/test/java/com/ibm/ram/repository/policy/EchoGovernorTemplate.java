package com.ibm.ram.repository.policy;

import com.ibm.ram.extension.ConfigurationDetails;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.Result;

import java.util.Locale;

/**
 * The governor {@link PolicyExtensionTest} uploads: the test puts its classes in a jar under another
 * name (EchoGovernorUploaded), which the class path does not have. Its one policy, ECHO, answers
 * with the return code it is configured with and names the asset's GUID.
 */
public class EchoGovernorTemplate extends PolicyGovernor {

	/**
	 * One Echo for the governor, so getAssetPolicies always returns the same policy object in a
	 * new array.
	 */
	private final AssetPolicy echo = new Echo(this);

	public AssetPolicy[] getAssetPolicies() {
		return new AssetPolicy[] { echo };
	}

	public String getName(Locale locale) {
		return "Echo governor"; //$NON-NLS-1$
	}

	public String getDescription(Locale locale) {
		return "Answers with the code it is configured with"; //$NON-NLS-1$
	}

	public static class Echo extends AssetPolicy {

		private final PolicyGovernor governor;

		public Echo(PolicyGovernor governor) {
			this.governor = governor;
		}

		public String getID() {
			return "ECHO"; //$NON-NLS-1$
		}

		public String getName(Locale locale) {
			return "Echo"; //$NON-NLS-1$
		}

		public PolicyGovernor getPolicyGovernor() {
			return governor;
		}

		public ConfigurationDetails[] getConfigurationDetails(Locale locale) {
			// The one setting, "code", is the value test() parses.
			return new ConfigurationDetails[] { new ConfigurationDetails("code", "Code", "The return code", false, false) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		public Result test() {
			Result result = new Result(this);
			// A missing or non-numeric code makes parseInt throw NumberFormatException.
			result.setReturnCode(Integer.parseInt(getParameters().get("code"))); //$NON-NLS-1$
			// PolicyExtensionTest expects this message to equal "asset " followed by the asset's
			// id.
			result.setMessage("asset " + getPolicyContext().getAsset().getId().getGUID()); //$NON-NLS-1$
			return result;
		}
	}
}
