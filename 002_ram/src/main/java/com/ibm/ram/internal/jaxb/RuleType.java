package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of check a lifecycle Rule performs; the constant names are the XML values.
 */
@XmlEnum
public enum RuleType {

	/**
	 * Renaming a constant changes which XML value maps to it.
	 */
	ASSET_TYPE, CATEGORIZATION, COMPOUND, MANUAL_ACTION, POLICY_RESULT, VOTE_RESULT, INDIVIDUAL_VOTES, GROUP_VOTES;

}
