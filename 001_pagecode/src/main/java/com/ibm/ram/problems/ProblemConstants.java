package com.ibm.ram.problems;

/**
 * Constants of the problem-tracking connections and the reviews run by other systems.
 */
public interface ProblemConstants {

	/**
	 * The variables an administrator may use in the values of a custom review process's settings,
	 * each standing for a value of the asset under review.
	 */
	String[] RAM_CUSTOM_REVIEW_VARIABLES = new String[] { "${asset.name}", "${asset.version}", "${asset.guid}", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"${asset.url}", "${asset.community}", "${submitter}" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
}
