/*
 * Builds rules of each kind and checks them with LifecycleUtilities.checkRule against an asset
 * that has a type, one category, a chosen action and the parsed state history, then checks the
 * display strings made for rules. Every rule comes from the rule helper, and vote and policy rules
 * read the votes and policy results of that history.
 */
package com.ibm.ram.internal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.Rule;
import com.ibm.ram.internal.jaxb.RuleOperator;
import com.ibm.ram.internal.jaxb.RuleType;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.json.JsonUtil;

import org.junit.Test;

/**
 * Lifecycle rules checked against one asset whose current state history arrives as JSON, as
 * the server and the lifecycle applet receive it.
 */
public class LifecycleUtilitiesTest {

	// alice and carol vote in the reviewers group, bob's vote has withdrawn explicitly false,
	// dave's approval is withdrawn; policy p1 succeeded.
	private static final String HISTORY_JSON = "{\"active\":true,\"vote\":["
			+ "{\"choice\":{\"value\":\"approve\"},\"user\":{\"href\":\"internal/users/alice\"},\"userGroup\":{\"href\":\"internal/userGroups/reviewers\"}},"
			+ "{\"choice\":{\"value\":\"approve\"},\"user\":{\"href\":\"internal/users/bob\"},\"withdrawn\":false},"
			+ "{\"choice\":{\"value\":\"reject\"},\"user\":{\"href\":\"internal/users/carol\"},\"userGroup\":{\"href\":\"internal/userGroups/reviewers\"}},"
			+ "{\"choice\":{\"value\":\"approve\"},\"user\":{\"href\":\"internal/users/dave\"},\"withdrawn\":true}],"
			+ "\"policyResult\":[{\"returnCode\":\"SUCCESS\",\"policyConfiguration\":{\"policy\":{\"href\":\"internal/policies/p1\"}}}]}";

	/**
	 * Each call parses HISTORY_JSON anew and attaches it as the asset's only state history link,
	 * so a test that changes its asset or history leaves the others untouched.
	 */
	private static Asset createAsset() {
		Asset asset = new Asset();
		asset.setType(JAXBLinksUtil.getLink("Component", "internal/types/component"));
		asset.getCategories().add(JAXBLinksUtil.getLink("Domain/Finance", "internal/categories/domain/finance"));
		asset.setAction(JAXBLinksUtil.getLink("Approve", "internal/actions/wf/approve"));
		StateHistory history = JsonUtil.getGson().fromJson(HISTORY_JSON, StateHistory.class);
		asset.getStateHistories().add(JAXBLinksUtil.getLink("history", "internal/assets/g/1.0/stateHistories/h1", history));
		return asset;
	}

	private static Rule rule(RuleType type, RuleOperator operator, String target, String stringValue, Integer integerValue) {
		Rule rule = new Rule();
		rule.setType(type);
		rule.setOperator(operator);
		rule.setTarget(target);
		rule.setStringValue(stringValue);
		// integerValue is set only when given; vote rules pass it as the expected count, and other
		// rules keep Rule's default.
		if (integerValue != null) {
			rule.setIntegerValue(integerValue);
		}
		return rule;
	}

	@Test
	public void checksAssetCategorizationAndActionRules() {
		Asset asset = createAsset();
		// The asset's type link has the title Component and an href ending in component; the value
		// component matches it under EQUALS and therefore fails under NOT_EQUALS.
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.ASSET_TYPE, RuleOperator.EQUALS, null, "component", null)));
		assertFalse(LifecycleUtilities.checkRule(asset, rule(RuleType.ASSET_TYPE, RuleOperator.NOT_EQUALS, null, "component", null)));
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.CATEGORIZATION, RuleOperator.EQUALS, null, "domain/finance", null)));
		assertFalse(LifecycleUtilities.checkRule(asset, rule(RuleType.CATEGORIZATION, RuleOperator.NOT_EQUALS, null, "domain/finance", null)));
		// The asset's action is the approve link, so approve matches and reject does not.
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.MANUAL_ACTION, RuleOperator.EQUALS, null, "approve", null)));
		assertFalse(LifecycleUtilities.checkRule(asset, rule(RuleType.MANUAL_ACTION, RuleOperator.EQUALS, null, "reject", null)));
	}

	@Test
	public void compoundRuleCombinesItsChildren() {
		Asset asset = createAsset();
		// AND of a true child (the type is component) and a false one (the action is reject) gives
		// false.
		Rule and = rule(RuleType.COMPOUND, RuleOperator.AND, null, null, null);
		and.getChildRules().add(rule(RuleType.ASSET_TYPE, RuleOperator.EQUALS, null, "component", null));
		and.getChildRules().add(rule(RuleType.MANUAL_ACTION, RuleOperator.EQUALS, null, "reject", null));
		assertFalse(LifecycleUtilities.checkRule(asset, and));

		Rule or = rule(RuleType.COMPOUND, RuleOperator.OR, null, null, null);
		// The OR rule shares the same two child objects, and one true child is enough.
		or.getChildRules().addAll(and.getChildRules());
		assertTrue(LifecycleUtilities.checkRule(asset, or));
	}

	@Test
	public void policyRuleMatchesTheReturnCodeOfThePolicy() {
		Asset asset = createAsset();
		// The rule's string value is compared with the policy's return code as a number: SUCCESS
		// in the history counts as 0, so "0" matches and "2" does not.
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.POLICY_RESULT, RuleOperator.EQUALS, "internal/policies/p1", "0", null)));
		assertFalse(LifecycleUtilities.checkRule(asset, rule(RuleType.POLICY_RESULT, RuleOperator.EQUALS, "internal/policies/p1", "2", null)));
	}

	@Test
	public void infoPolicyResultCountsAsSuccess() {
		Asset asset = new Asset();
		// This asset has only the history, with p1's return code changed to INFO; NOT_EQUALS "0"
		// failing shows INFO is treated as 0, and NOT_EQUALS "2" holding shows it is not 2.
		StateHistory history = JsonUtil.getGson().fromJson(HISTORY_JSON.replace("SUCCESS", "INFO"), StateHistory.class);
		asset.getStateHistories().add(JAXBLinksUtil.getLink("history", "internal/assets/g/1.0/stateHistories/h1", history));
		assertFalse(LifecycleUtilities.checkRule(asset, rule(RuleType.POLICY_RESULT, RuleOperator.NOT_EQUALS, "internal/policies/p1", "0", null)));
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.POLICY_RESULT, RuleOperator.NOT_EQUALS, "internal/policies/p1", "2", null)));
	}

	@Test
	public void voteRulesCountOnlyVotesNotWithdrawn() {
		Asset asset = createAsset();
		// alice and bob approve; dave's withdrawn approval does not count
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.VOTE_RESULT, RuleOperator.EQUALS, "approve", null, 2)));
		// Carol's reject is the only reject, so the count is 1.
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.VOTE_RESULT, RuleOperator.EQUALS, "reject", null, 1)));
		// a vote whose withdrawn flag is present but false counts
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.INDIVIDUAL_VOTES, RuleOperator.EQUALS, null, "bob", null)));
		assertFalse(LifecycleUtilities.checkRule(asset, rule(RuleType.INDIVIDUAL_VOTES, RuleOperator.EQUALS, null, "dave", null)));
		// With no target, group votes count every counted vote from the reviewers group, alice and
		// carol, giving 2; targeting reject leaves only carol, giving 1.
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.GROUP_VOTES, RuleOperator.EQUALS, null, "reviewers", 2)));
		assertTrue(LifecycleUtilities.checkRule(asset, rule(RuleType.GROUP_VOTES, RuleOperator.EQUALS, "reject", "reviewers", 1)));
	}

	@Test
	public void ruleWithoutTypeIsInvalid() {
		// A rule whose type is null evaluates to false without throwing, and its display string is
		// RULE_IS_INVALID_MESSAGE.
		Rule invalid = rule(null, RuleOperator.EQUALS, null, "component", null);
		assertFalse(LifecycleUtilities.checkRule(createAsset(), invalid));
		assertEquals(LifecycleUtilities.RULE_IS_INVALID_MESSAGE, LifecycleUtilities.createRuleDisplayString(invalid));
	}

	@Test
	public void categorizationRuleHasDisplayText() {
		// A categorization EQUALS rule reads as "Asset is categorized as" followed by its string
		// value.
		assertEquals("Asset is categorized as domain/finance", LifecycleUtilities.createRuleDisplayString(
				rule(RuleType.CATEGORIZATION, RuleOperator.EQUALS, null, "domain/finance", null)));
	}
}
