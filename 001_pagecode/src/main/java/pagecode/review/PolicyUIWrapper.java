package pagecode.review;

import com.ibm.ram.policy.Policy;

import java.util.Locale;

/**
 * A policy as the review pages show it, with its names in the page's locale.
 */
public class PolicyUIWrapper {

	private final Policy policy;
	private final Locale locale;

	/**
	 * The locale is fixed here, and names are looked up in it on each call rather than kept.
	 */
	public PolicyUIWrapper(Policy policy, Locale locale) {
		this.policy = policy;
		this.locale = locale;
	}

	public Policy getPolicy() {
		return policy;
	}

	public String getID() {
		return policy.getID();
	}

	public String getName() {
		return policy.getName(locale);
	}

	/**
	 * @return the name of the policy's governor
	 */
	public String getGovernorName() {
		return policy.getPolicyGovernor().getName(locale);
	}
}
