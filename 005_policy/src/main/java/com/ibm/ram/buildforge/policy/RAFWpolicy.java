package com.ibm.ram.buildforge.policy;

import com.ibm.ram.buildforge.policy.bundles.Messages;
import com.ibm.ram.extension.ConfigurationDetails;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.Result;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This policy is responsible for launching a Build Forge Project to be built.
 * A reference to the asset's GUID and version is set into an Environment Level
 * Property of the specified Build Forge Project.
 *
 */
public class RAFWpolicy extends AssetPolicy {

	private static final Logger logger = Logger.getLogger(RAFWpolicy.class.getCanonicalName());

	public static final String POLICY_ID = "BFPOLICY"; //$NON-NLS-1$
	/**
	 * Keys into getParameters(); they must match the ids declared in getConfigurationDetails.
	 */
	public static final String ATTR_BF_HOST = "POL_ATTR_BF_SERVER"; //$NON-NLS-1$
	public static final String ATTR_BF_UID = "POL_ATTR_BF_UID"; //$NON-NLS-1$
	public static final String ATTR_BF_PASSWD = "POL_ATTR_BF_PASSWD"; //$NON-NLS-1$
	public static final String ATTR_BF_PROJECT = "POL_ATTR_BF_PROJECT"; //$NON-NLS-1$
	/**
	 * Names of environment entries the target project must define to receive the asset GUID and
	 * version.
	 */
	public static final String ATTR_BF_ATTR_GUID = "RAM_GUID"; //$NON-NLS-1$
	public static final String ATTR_BF_ATTR_VERSION = "RAM_VERSION"; //$NON-NLS-1$

	private PolicyGovernor governor;

	/**
	 * 
	 * @param governor
	 *            The Governor.
	 */
	public RAFWpolicy(PolicyGovernor governor) {
		this.governor = governor;
	}

	@Override
	public String getID() {
		return POLICY_ID;
	}

	public PolicyGovernor getPolicyGovernor() {
		return this.governor;
	}

	/**
	 * Runs the launcher for the current asset: return code 0 on success with a message holding the
	 * project, job URL and build tag, and 2 on any throwable.
	 */
	public Result test() {
		Result result = new Result(this);

		// Actually run the test and get the results
		ProjectLauncher bfLauncher = new ProjectLauncher();

		Asset asset = getPolicyContext().getAsset();
		try {
			bfLauncher.setLaunchProject(getParameters().get(ATTR_BF_PROJECT));
			// The environment entries are written before run, so they are set before the build is
			// fired; getEnv opens the connection itself when needed.
			bfLauncher.setHostUrl(new URL(getParameters().get(ATTR_BF_HOST)));
			bfLauncher.setUid(getParameters().get(ATTR_BF_UID));
			bfLauncher.setPwd(getParameters().get(ATTR_BF_PASSWD));
			bfLauncher.setEnvValue(ATTR_BF_ATTR_GUID, asset.getId().getGUID());
			bfLauncher.setEnvValue(ATTR_BF_ATTR_VERSION, asset.getId().getVersion());
			bfLauncher.run();
		} catch (Throwable e) {
			result.setMessage(e.getLocalizedMessage());
			result.setReturnCode(2);
			handleException(e);
			return result;
		}

		
		// Compose our message
		String message = MessageFormat.format(Messages.getString("RAFWpolicy.1"), //$NON-NLS-1$
				new Object[] { bfLauncher.getLaunchProject(), bfLauncher.getJobURL(), bfLauncher.getBuildTag() });

		// Set the data on the result
		result.setMessage(message);
		result.setReturnCode(0);

		return result;
	}

	public String getName(Locale locale) {
		return Messages.getString("RAFWpolicy.2", locale); //$NON-NLS-1$
	}

	public String getDescription(Locale locale) {
		return Messages.getString("RAFWpolicy.6", locale); //$NON-NLS-1$
	}

	public com.ibm.ram.extension.ConfigurationDetails[] getConfigurationDetails(Locale locale) {
		ConfigurationDetails[] config = {
				// Build Forge Server
				new ConfigurationDetails(ATTR_BF_HOST, Messages.getString("RAFWpolicy.7", locale), //$NON-NLS-1$
						Messages.getString("RAFWpolicy.8", locale), false, //$NON-NLS-1$
						false),
				// Build Forge Project
				new ConfigurationDetails(ATTR_BF_PROJECT, Messages.getString("RAFWpolicy.9", locale), //$NON-NLS-1$
						Messages.getString("RAFWpolicy.10", locale), false, //$NON-NLS-1$
						false),
				// Build Forge UID
				new ConfigurationDetails(ATTR_BF_UID, Messages.getString("RAFWpolicy.11", locale), //$NON-NLS-1$
						Messages.getString("RAFWpolicy.12", locale), false, //$NON-NLS-1$
						false),
				// Build Forge Password
				new ConfigurationDetails(ATTR_BF_PASSWD, Messages.getString("RAFWpolicy.13", locale), //$NON-NLS-1$
						Messages.getString("RAFWpolicy.14", locale), true, //$NON-NLS-1$
						false)

		};

		return config;
	}

	
	private static void handleException(Throwable e) {
		logger.log(Level.SEVERE, Messages.getString("ProjectLauncher.1"), e); //$NON-NLS-1$
	}
	
}
