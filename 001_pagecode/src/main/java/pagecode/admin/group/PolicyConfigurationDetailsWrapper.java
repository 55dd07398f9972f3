package pagecode.admin.group;

import com.ibm.ram.extension.ConfigurationDetails;

/**
 * One setting of a policy attached to a review process, with the value entered for it (at first
 * the setting's default value, else nothing).
 */
public class PolicyConfigurationDetailsWrapper extends ConfigurationDetails {

	private final String policyID;
	private final int index;
	private String value;

	/**
	 * @param policyID the id of the policy the setting is of
	 * @param index the setting's place among the policy's settings
	 */
	public PolicyConfigurationDetailsWrapper(String policyID, ConfigurationDetails details, int index) {
		super(details.getKey(), details.getLabel(), details.getDescription(), details.getDefaultValue(), details.isPassword(),
				details.isConnectionInformation());
		// Together, the policy id and the index tell apart settings that share a key across
		// policies.
		this.policyID = policyID;
		this.index = index;
		// A null default becomes the empty string, so getValue returns null only after
		// setValue(null).
		value = details.getDefaultValue() != null ? details.getDefaultValue() : ""; //$NON-NLS-1$
	}

	public String getPolicyID() {
		return policyID;
	}

	public int getIndex() {
		return index;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
