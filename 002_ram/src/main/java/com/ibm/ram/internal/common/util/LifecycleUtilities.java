/*
 * Resolves states, actions and state configurations of a workflow or lifecycle by identifier,
 * display name or link, and evaluates lifecycle rules against an asset. checkRule dispatches on
 * the rule type to a private checker for that type. Compound rules recurse back through checkRule,
 * and the policy and vote checkers read the asset's first state history as the current one.
 * createRuleDisplayString follows a similar dispatch to build readable text for a rule. The
 * link-based lookups store the resolved object in the link, so later calls on the same link skip
 * the scan, and the remaining helpers judge whether policy results permit deletion, split stored
 * workflow/state ids and map legacy state names to icon paths.
 */
package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.PolicyConfiguration;
import com.ibm.ram.internal.jaxb.PolicyResult;
import com.ibm.ram.internal.jaxb.PolicyReturnCode;
import com.ibm.ram.internal.jaxb.Rule;
import com.ibm.ram.internal.jaxb.RuleOperator;
import com.ibm.ram.internal.jaxb.RuleType;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.UserGroup;
import com.ibm.ram.internal.jaxb.Vote;
import com.ibm.ram.internal.jaxb.VoteChoice;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Helpers for resolving workflow states and actions and for evaluating lifecycle rules.
 */
public class LifecycleUtilities {
	
	/**
	 * Returned by createRuleDisplayString whenever the type-specific builder yields null, which
	 * covers rule types it has no branch for and operators a builder does not handle.
	 */
	public static final String RULE_IS_INVALID_MESSAGE = "Rule is invalid";

	
	/**
	 * Prefers the state already held in the link; otherwise it extracts the identifier from the
	 * link, scans the workflow and stores the result back into the link so the next call returns
	 * it directly. A failed lookup stores null, so the scan is repeated on later calls.
	 */
	public static State getState (Workflow workFlow, Link<State> stateRef) {		
		State ret = null;
		if (stateRef.getValue() != null) {
			ret = stateRef.getValue();
		}else {
			String identifier = JAXBLinksUtil.getStateIdentifier(stateRef);
			ret = LifecycleUtilities.getState(workFlow, identifier);
			stateRef.setValue(ret);
		}
		return ret;
	}

	/**
	 * Resolves the workflow's initial state through its identifier and returns null when no state
	 * carries that identifier.
	 */
	public static State getInitialState(Workflow workFlow) {
		return LifecycleUtilities.getState(workFlow, workFlow.getInitialState());
	}
	
	/**
	 * Linear scan that returns the first state whose identifier equals the given one, or null if
	 * none does; each state's identifier must be non-null because equals is called on it.
	 */
	public static State getState (Workflow workFlow,  String identifier) {		
		State ret = null;
	
		for (int i=0;i<workFlow.getStates().size(); i++) {
			if (workFlow.getStates().get(i).getIdentifier().equals(identifier)) {
				ret = workFlow.getStates().get(i);
				break;
			}
		}
		return ret;
	}	

	/**
	 * Same scan as the identifier lookup but compares display names, so duplicate names resolve to
	 * the earliest state in the list.
	 */
	public static State getStateByName (Workflow workFlow, String name) {
		State ret = null;
	
		for (int i=0;i<workFlow.getStates().size(); i++) {
			if (workFlow.getStates().get(i).getName().equals(name)) {
				ret = (State)workFlow.getStates().get(i);
				break;
			}
		}		
		return ret;
	}
	
	/**
	 * Action counterpart of the state-link resolver: uses the value cached in the link when
	 * present, otherwise resolves by identifier and writes the result, possibly null, back into
	 * the link.
	 */
	public static Action getAction (Workflow workFlow, Link<Action> actionRef) {
		Action ret = null;
		if (actionRef.getValue() != null) {
			ret = actionRef.getValue();
		}else {
			String identifier = JAXBLinksUtil.getActionIdentifier(actionRef);
			ret = LifecycleUtilities.getAction(workFlow, identifier);
			actionRef.setValue(ret);			
		}
		
		return ret;
	}	

	/**
	 * Returns the first action whose identifier equals the given one, or null; each action's
	 * identifier must be non-null.
	 */
	public static Action getAction (Workflow workFlow,  String identifier) {		
		Action ret = null;
	
		for (int i=0;i<workFlow.getActions().size(); i++) {
			if (workFlow.getActions().get(i).getIdentifier().equals(identifier)) {
				ret = (Action)workFlow.getActions().get(i);
				break;
			}
		}
		
		return ret;
	}	

	/**
	 * Returns the first action with an equal display name, or null; duplicate names resolve to the
	 * earliest action in the list.
	 */
	public static Action getActionByName (Workflow workFlow, String name) {
		Action ret = null;
	
		for (int i=0;i<workFlow.getActions().size(); i++) {
			if (workFlow.getActions().get(i).getName().equals(name)) {
				ret = (Action)workFlow.getActions().get(i);
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Extracts the state identifier from each configuration's state href and compares it with the
	 * argument. This overload does no null checks, so the lifecycle, its configuration list and
	 * every configuration's state link must be present.
	 */
	public static StateConfiguration getStateConfiguration (Lifecycle lifecycle, String stateIdentifier) {
		StateConfiguration ret = null;
		
		for (int i=0;i<lifecycle.getStateConfigurations().size(); i++) {
			String id = JAXBLinksUtil.getStateIdentifier((lifecycle.getStateConfigurations().get(i).getState().getHref()));
			if (id.equals(stateIdentifier)) {
				ret = (StateConfiguration) lifecycle.getStateConfigurations().get(i);
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Compares the given link with each configuration's state link through the link's own equals,
	 * so which configuration matches depends on how Link defines equality. A null link, lifecycle
	 * or configuration list yields null.
	 */
	public static StateConfiguration getStateConfiguration (Lifecycle lifecycle, Link<State> state) {
		if (state == null || lifecycle == null || lifecycle.getStateConfigurations() == null) return null;
		StateConfiguration ret = null;
		
		for (int i=0;i<lifecycle.getStateConfigurations().size(); i++) {
			if (state.equals(lifecycle.getStateConfigurations().get(i).getState())) {
				ret = (StateConfiguration) lifecycle.getStateConfigurations().get(i);
				break;
			}
		}
		
		return ret;
	}
	
	//searches by the state's display name instead of its identifier
	public static StateConfiguration getStateConfigurationByName (Lifecycle lifecycle, String stateName) {
		// The name is taken from each state link's title, converted to text with JAXButil, and
		// compared exactly, with the first match winning; a null name or a missing configuration
		// list yields null.
		StateConfiguration ret = null;
		if (stateName == null || lifecycle.getStateConfigurations() == null) return ret;
		
		for (int i=0;i<lifecycle.getStateConfigurations().size(); i++) {
			Link stateRef = lifecycle.getStateConfigurations().get(i).getState();
			String name = JAXButil.toString(stateRef.getTitle());
			
			if (stateName.equals(name)) {
				ret = (StateConfiguration) lifecycle.getStateConfigurations().get(i);
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Skips withdrawn votes and requires the user identifier taken from the vote's user href to
	 * equal the user's identifier. With no group given, the first such vote is returned; with a
	 * group, the vote must also carry a group link whose identifier equals the group's dbid as
	 * text, so dbid 42 matches identifier "42". A null history yields null.
	 */
	public static Vote getUserVote (User user, UserGroup asUserGroup, StateHistory reviewHistory) {
		Vote ret = null;
		
		if (reviewHistory != null) {
			List<Vote> votes = reviewHistory.getVotes();
			for (int i=0;i<votes.size();i++){
				Vote vote = (Vote) votes.get(i);
				Link userRef = vote.getUser();
				String id = JAXBLinksUtil.getUserIdentifier(userRef.getHref());
				if (vote.isWithdrawn() == false && id.equals(user.getIdentifier())) {
					if (asUserGroup == null) {
						ret = vote;
					}else{
						Link userGroupRef = vote.getUserGroup();
						String groupId = userGroupRef != null ? JAXBLinksUtil.getUserGroupIdentifier(userGroupRef.getHref()) : null;
						if (groupId != null && groupId.equals(String.valueOf(asUserGroup.getDbid()))) {
							ret = vote;
						}
					}
					// Stops at the first accepted vote; a vote by the right user under another
					// group leaves ret null, so the scan moves on to later votes.
					if (ret != null) break;
				}			
			}
		}
		
		return ret;
	}
	
	/**
	 * checks if an asset satisfies the rule
	 *	 
	 * @param asset - the <code>Asset</code> to check against the rule
	 * @param rule - the <code>Rule</code> to check the asset against
	 * @return boolean return true if the asset satisfies the rule or false otherwise
	 */
	public static boolean checkRule (Asset asset, Rule rule) {
		// A missing rule imposes no condition and counts as satisfied, which also makes a null
		// child inside a compound rule evaluate to true.
		if (rule == null) return true;
		// A rule type with no branch below, including a null type, leaves the result false.
		boolean ret = false;
		
		if (RuleType.ASSET_TYPE.equals(rule.getType())) {
			ret = checkAssetTypeRule(asset, rule);
		}else if (RuleType.CATEGORIZATION.equals(rule.getType())) {
			ret = checkCategorizationRule(asset, rule);
		}else if (RuleType.COMPOUND.equals(rule.getType())) {
			ret = checkCompoundRule(asset, rule);
		}else if (RuleType.MANUAL_ACTION.equals(rule.getType())) {
			ret = checkManualActionRule(asset, rule);
		}else if (RuleType.POLICY_RESULT.equals(rule.getType())) {
			ret = checkPolicyRule(asset, rule);
		}else if (RuleType.VOTE_RESULT.equals(rule.getType())) {
			ret = checkVoteResultRule(asset, rule);
		} else if (RuleType.INDIVIDUAL_VOTES.equals(rule.getType())) {
			ret = checkIndividualVoteRule(asset, rule);
		} else if (RuleType.GROUP_VOTES.equals(rule.getType())) {
			ret = checkGroupVotesRule(asset, rule);
		}
		
		return ret;	
	}
	
	/**
	 * creates a display string for this rule
	 *	 
	 * @param rule - the <code>Rule</code> to create a display string for
	 * @return String returns the display string for this rule 
	 */	
	public static String createRuleDisplayString (Rule rule) {
		// There is no VOTE_RESULT branch here, so such rules, like unknown types, end with
		// RULE_IS_INVALID_MESSAGE; the rule itself must be non-null.
		String ret = null;
		if (RuleType.ASSET_TYPE.equals(rule.getType())) {
			ret = createAssetTypeRuleDisplay(rule);
		}else if (RuleType.CATEGORIZATION.equals(rule.getType())) {
			ret = createCategorizationRuleDisplay(rule);
		}else if (RuleType.COMPOUND.equals(rule.getType())) {
			ret = createCompoundRuleDisplay(rule);
		}else if (RuleType.MANUAL_ACTION.equals(rule.getType())) {
			ret = createManualActionRuleDisplay(rule);
		}else if (RuleType.POLICY_RESULT.equals(rule.getType())) {
			ret = createPolicyRuleDisplay(rule);
		} else if (RuleType.INDIVIDUAL_VOTES.equals(rule.getType())) {
			ret = createIndividualVoteRuleDisplay(rule);
		} else if (RuleType.GROUP_VOTES.equals(rule.getType())) {
			ret = createGroupVotesRuleDisplay(rule);
		}

		if (ret == null) ret = RULE_IS_INVALID_MESSAGE; 
		return ret;
	}
	
	/**
	 * Only EQUALS rules with an integer value produce text; the integer reads 3 to 0 as pending,
	 * error, warning and success, matching the numeric mapping in checkPolicyRule, with -1 shown
	 * as a forced success. Any other operator returns null, which the caller turns into the
	 * invalid message.
	 */
	private static String createPolicyRuleDisplay (Rule rule) {
		String ret = null;
		if (RuleOperator.EQUALS.equals(rule.getOperator()) && rule.isSetIntegerValue()) {
			int level = rule.getIntegerValue();
			String levelString = null;
			switch (level) {
			case 3:
				levelString = "Pending";
				break;
			case 2:
				levelString = "Error";
				break;
			case 1:
				levelString = "Warning";
				break;
			case 0:
				levelString = "Success";
				break;
			case -1:
				levelString = "Success force approve";
				break;
			}
			ret = "Policy " + rule.getTarget() + " must result in "+ levelString;		
		}
		return ret;
	}
	
	/**
	 * Reads the asset's first state history as the current one, and no history or no policy
	 * results means false. The target names either a policy, as a path containing "/policies/", or
	 * a policy configuration identifier. The string value holds the expected return code: a number
	 * selects a built-in code, anything else is compared with a custom return code identifier.
	 */
	private static boolean checkPolicyRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		List<Link<StateHistory>> histories = asset.getStateHistories();
		if (histories == null || histories.size() == 0) return false;
		StateHistory history = histories.get(0).getValue();
		
		List<PolicyResult> policyResults = history.getPolicyResults();
		if (policyResults == null || policyResults.size() == 0) return false;
		
		boolean customCode = false;
		int returnCodeInt = -1;
		String customReturnCode = "";
		String policyConfigId = null;
		String policyId = null;
		
		// Both the expected code in the string value and a non-blank target are required before
		// any result is examined.
		if (rule.isSetStringValue() == false || UtilitiesCommon.isEmptyStringTrimmed(rule.getTarget())) return false;
		
		// The text after the "/policies/" marker is the policy identifier; the 10 skipped
		// characters are the marker's length, so a target of "a/policies/p7" yields "p7".
		if (rule.getTarget().indexOf("/policies/") != -1) {
			policyId = rule.getTarget().substring(rule.getTarget().indexOf("/policies/") + 10);
		} else {
			policyConfigId = rule.getTarget();
		}
		
		// A non-numeric value such as "custom1" makes the rule compare custom return codes instead
		// of the numeric scale.
		try {
			returnCodeInt = Integer.parseInt(rule.getStringValue());
		}catch (NumberFormatException ex) {
			customCode = true;
			customReturnCode = rule.getStringValue();
		}
		
		for (PolicyResult result : policyResults) {
			// Obsolete results and results lacking a policy configuration or policy link are
			// ignored.
			if (result.isObsolete() == false && result.getPolicyConfiguration() != null && result.getPolicyConfiguration().getPolicy() != null) {
				boolean resultMatchesRule = false;
				// A policy-path target matches on the policy identifier from the result's policy
				// href; a configuration target matches on the configuration's identifier.
				if (policyId != null && policyId.equals(JAXBLinksUtil.getPolicyIdentifier(result.getPolicyConfiguration().getPolicy().getHref()))) resultMatchesRule = true;
				else if (policyConfigId != null && policyConfigId.equals(result.getPolicyConfiguration().getIdentifier())) resultMatchesRule = true;
				
				if (resultMatchesRule) {
					if (customCode == false) {
						
						PolicyReturnCode returnCode = null;
						// Maps 0 to 3 onto success, warning, error and pending; any other number,
						// such as -1, falls back to success.
						switch (returnCodeInt) {
						case 0:
							returnCode = PolicyReturnCode.SUCCESS;
							break;
						case 1:
							returnCode = PolicyReturnCode.WARNING;
							break;
						case 2:
							returnCode = PolicyReturnCode.ERROR;
							break;
						case 3:
							returnCode = PolicyReturnCode.PENDING;
							break;
						default:
							returnCode = PolicyReturnCode.SUCCESS;
							break;
						}
						
						// An INFO result counts as success here, so a rule expecting success
						// passes on INFO, while a rule expecting any other code needs an exact
						// match.
						if (RuleOperator.EQUALS.equals(rule.getOperator())) {
							if (result != null && result.getReturnCode() == PolicyReturnCode.INFO &&
									returnCode == PolicyReturnCode.SUCCESS) {
								ret = true;
								break;
							}
							ret = result != null && result.getReturnCode() == returnCode;
						}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
							// Under NOT_EQUALS an INFO result is again read as success, so the
							// rule holds unless success was the expected code.
							if (result != null && result.getReturnCode() == PolicyReturnCode.INFO) {
								ret = returnCode != PolicyReturnCode.SUCCESS;
								break;
							}
							ret = result != null && result.getReturnCode() != returnCode;	
						}
					}else {
						// Custom codes compare the identifier of the result's custom return code;
						// under EQUALS a result without one leaves the rule false, while under
						// NOT_EQUALS it makes the rule true.
						if (RuleOperator.EQUALS.equals(rule.getOperator())) {
							if (result != null && result.getCustomReturnCode() != null)
								ret = result.getCustomReturnCode().getIdentifier().equals(customReturnCode);
						}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
							if (result != null && result.getCustomReturnCode() != null)
								ret = !result.getCustomReturnCode().getIdentifier().equals(customReturnCode);
							else if (result.getCustomReturnCode() == null) ret = true;
						}
					}
					// Leaves the loop after the first matching result, so later results for the
					// same policy cannot change the outcome.
					break;
				}
			}			
		}
		
		return ret;
	}
	
	/** 
	 * check to see if a rule has been satisfied before allowing 
	 * the deletion of an asset (instead of transitioning to a new state).
	 * 
	 * @param asset the <code>Asset</code> to check if deletion is allowed
	 * @param stateConfig the <code>StateConfiguration</code> of the state from which the asset is being deleted
	 * @return boolean true if the asset can be deleted
	 */
	public static boolean checkDelete (Asset asset, StateConfiguration stateConfig) {
		// Deletion is allowed unless a delete-triggered policy blocks it, and a missing state
		// configuration imposes no check at all.
		boolean ret = true;
		
		if (stateConfig == null) return true;
		
		for (PolicyConfiguration policyConfig : stateConfig.getPolicyConfigurations()) {
			// Only policies configured to run on delete are examined.
			if (policyConfig.getDeleteEventConfig() == null) continue;
			
			List<Link<StateHistory>> histories = asset.getStateHistories();
			// Once a delete-triggered policy exists, the asset must have a current history with
			// policy results, otherwise deletion is refused.
			if (histories == null || histories.size() == 0) return false;
			StateHistory history = histories.get(0).getValue();
			
			List<PolicyResult> policyResults = history.getPolicyResults();
			if (policyResults == null || policyResults.size() == 0) return false;
			
			// The policy configuration's policy link must be non-null because its href is read.
			String policyId = JAXBLinksUtil.getPolicyIdentifier(policyConfig.getPolicy().getHref());
			
			if (policyId != null) {
				for (PolicyResult result : policyResults) {
					if (result.isObsolete() == false && result.getPolicyConfiguration() != null && result.getPolicyConfiguration().getPolicy() != null && 
							policyId.equals(JAXBLinksUtil.getPolicyIdentifier(result.getPolicyConfiguration().getPolicy().getHref()))) {
						// A matching non-obsolete result that is pending or in error blocks
						// deletion; any other code, or no matching result at all, keeps ret true
						// and moves on to the next policy.
						switch (result.getReturnCode()) {
						case PENDING:
						case ERROR: 
							ret = false; break;
						default: ret = true; break;
						}
					}
					// The first blocking result ends this loop and the outer check below ends the
					// policy loop, so false is returned at once.
					if (ret == false) break;
				}
			}
			if (ret == false) break;
			
		}
			
		return ret; 
	}
	
	/**
	 * An asset with no type link, or a type link without an href, satisfies only a NOT_EQUALS
	 * rule.
	 */
	private static boolean checkAssetTypeRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		if (asset.getType() == null || asset.getType().getHref() == null) {
			ret = RuleOperator.NOT_EQUALS.equals(rule.getOperator());
			return ret;
		}
		
		String id = JAXBLinksUtil.getAssetTypeIdentifier(asset.getType().getHref());
		
		if (RuleOperator.ANY.equals(rule.getOperator())) {
			ret = true;
		}else if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			// The rule value may hold either the full type href or only the identifier extracted
			// from it: EQUALS accepts either match, while NOT_EQUALS requires both to differ.
			ret = asset.getType().getHref().equals(rule.getStringValue()) || id.equals(rule.getStringValue());
		}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
			ret = !asset.getType().getHref().equals(rule.getStringValue()) && !id.equals(rule.getStringValue());
		}
		
		return ret;	
	}	
	
	private static String createAssetTypeRuleDisplay (Rule rule) {
		String ret = null;
		
		if (RuleOperator.ANY.equals(rule.getOperator())) {
			ret = "Any asset type is valid";
		}else if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			ret = "Asset type equals " + rule.getStringValue();
		}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
			ret = "Asset type does not equal " + rule.getStringValue();
		}
		
		return ret;		
	}
	
	/**
	 * The rule value is a category identifier and the value display name, when set, gives a
	 * category path root; an asset category matches when its identifier equals the value or its
	 * title starts with that root.
	 */
	private static boolean checkCategorizationRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		if (rule.getStringValue() == null || rule.getStringValue().contains("#") == false) ret = false;
		
		String ruleRoot = null;
		if (rule.getValueDisplayName() != null) {
	        // Splits the display name on tab, newline, carriage return, form feed, '>' and ':',
	        // trims each piece and joins them with "/", so "Root > Child" becomes "Root/Child";
	        // spaces are not delimiters, so multi-word names stay intact.
	        StringTokenizer toker = new StringTokenizer(rule.getValueDisplayName(), "\t\n\r\f>:");
			StringBuffer buff = new StringBuffer();
	        while (toker.hasMoreTokens()) {
	        	buff.append(toker.nextToken().trim());
	        	if (toker.hasMoreTokens()) buff.append("/");
	        }
	        ruleRoot = buff.toString();
		}
		
		// EQUALS passes as soon as any category matches; an asset without categories fails.
		if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			if (asset.getCategories() == null || asset.getCategories().size() == 0) {
				ret = false;
			}else {
				String uri = rule.getStringValue();
				List<Link<Category>> categories = asset.getCategories();
				if (categories != null) {
					for (int i=0;i<categories.size(); i++) {
						Link<Category> catLink = categories.get(i);
						String id = JAXBLinksUtil.getCategoryIdentifier(catLink.getHref());
						String displayName = JAXButil.toString(catLink.getTitle());
						if (id.equals(uri)) ret = true;
						else if (ruleRoot != null && displayName != null && displayName.startsWith(ruleRoot)) ret = true;
					}					
				}
			}
		}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
			// NOT_EQUALS passes for an uncategorized asset and otherwise only when no category
			// matches by identifier or by title prefix.
			if (asset.getCategories() == null || asset.getCategories().size() == 0) {
				ret = true;
			}else {
				boolean found = false;
				String uri = rule.getStringValue();				
				List<Link<Category>> categories = asset.getCategories();
				if (categories != null) {
					for (int i=0;i<categories.size(); i++) {
						Link<Category> catLink = categories.get(i);
						String id = JAXBLinksUtil.getCategoryIdentifier(catLink.getHref());
						String displayName = JAXButil.toString(catLink.getTitle());
						if (id.equals(uri)){
							found = true;
							break;
						}
						else if (ruleRoot != null && displayName != null && displayName.startsWith(ruleRoot)) found = true;
					}
				}
				ret = !found;
			}
		}
		
		return ret;	
	}
	
	private static String createCategorizationRuleDisplay (Rule rule) {
		String ret = null;
		
		if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			ret = "Asset is categorized as " + rule.getStringValue();
		}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
			ret = "Asset is not categorized as " + rule.getStringValue();
		}
		
		return ret;		
	}
	
	/**
	 * Compares the asset's action link: ANY needs some action, EQUALS needs the action identifier
	 * to equal the rule value, and NOT_EQUALS passes with no action or a different identifier.
	 */
	private static boolean checkManualActionRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		if (RuleOperator.ANY.equals(rule.getOperator())) {
			ret = asset.getAction() != null;
		}else if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			String actionId = JAXBLinksUtil.getActionIdentifier(asset.getAction());
			ret = asset.getAction() != null && actionId != null && actionId.equals(rule.getStringValue());
		}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
			String actionId = JAXBLinksUtil.getActionIdentifier(asset.getAction());
			// Under NOT_EQUALS an action whose identifier cannot be extracted fails the rule,
			// because actionId must be non-null for the second alternative.
			ret = asset.getAction() == null || (actionId != null && actionId.equals(rule.getStringValue()) == false);
		}
		
		return ret;	
	}
	
	private static String createManualActionRuleDisplay (Rule rule) {
		String ret = null;
		
		if (RuleOperator.ANY.equals(rule.getOperator())) {
			ret = "Asset action is not null";
		}else if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			ret = "Asset action equals " + rule.getStringValue();
		}else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) {
			ret = "Asset action does not equal " + rule.getStringValue();
		}
		
		return ret;		
	}
	
	/**
	 * Combines child rules through recursive checkRule calls: AND needs every child true, OR needs
	 * one, NOT needs every child false. A missing or empty child list gives false whatever the
	 * operator, as does an unrecognised operator.
	 */
	private static boolean checkCompoundRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		if (rule.getChildRules() == null || rule.getChildRules().size() == 0) {
			ret = false;
		}
		else if (RuleOperator.AND.equals(rule.getOperator())) {
			ret = true;
			List<Rule> childRules = rule.getChildRules();
			// Stops at the first false child, so later children are not evaluated.
			for (int i=0;i<childRules.size();i++) {				
				boolean test = checkRule(asset, childRules.get(i));
				if (test == false) {
					ret = false;
					break;
				}
			}					
		}else if (RuleOperator.OR.equals(rule.getOperator())) {
			ret = false;
			List<Rule> childRules = rule.getChildRules();
			for (int i=0;i<childRules.size();i++) {
				boolean test = checkRule(asset, childRules.get(i));
				if (test == true) {
					ret = true;
					break;
				}
			}			
		}else if (RuleOperator.NOT.equals(rule.getOperator())) {
			// NOT acts as a none-of test: children evaluating to false then true make it false at
			// the second child.
			ret = true;
			List<Rule> childRules = rule.getChildRules();
			for (int i=0;i<childRules.size();i++) {
				boolean test = checkRule(asset, childRules.get(i));
				if (test == true) {
					ret = false;
					break;
				}
			}		
		}	
		
		return ret;		
	}
	
	/**
	 * Texts match the three operators handled by checkCompoundRule; any other operator returns
	 * null.
	 */
	private static String createCompoundRuleDisplay (Rule rule) {
		String ret = null;
		
		if (RuleOperator.AND.equals(rule.getOperator())) {
			ret = "All child rules are true";
		}else if (RuleOperator.OR.equals(rule.getOperator())) {
			ret = "Any child rule is true";
		}else if (RuleOperator.NOT.equals(rule.getOperator())) {
			ret = "All child rules are false";
		}
		
		return ret;	
	}
	
	/**
	 * Marker for a vote result rule's string value: when equal, the integer value is compared as a
	 * percentage, otherwise as a vote count.
	 */
	public final static String STRING_VALUE_VOTE_RESULT_PERCENTAGE = "Percentage";
	
	/**
	 * Evaluated only while the first state history is active, otherwise false. Non-withdrawn
	 * approve and reject votes are counted, and other choices count toward neither total.
	 */
	private static boolean checkVoteResultRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		List<Link<StateHistory>> votingHistory = asset.getStateHistories();
		if (votingHistory != null && votingHistory.size() != 0
				&& votingHistory.get(0).getValue().isActive()) {
			StateHistory history = votingHistory.get(0).getValue();
			
			int acceptVotes = 0;
			int rejectVotes = 0;
			for (int i=0;i<history.getVotes().size();i++) {
				Vote vote = history.getVotes().get(i);
				// Each vote's choice must be non-null because its value is read.
				if (vote.isWithdrawn() == false && VoteChoice.APPROVE.equals(vote.getChoice().getValue())) acceptVotes++;
				else if (vote.isWithdrawn() == false && VoteChoice.REJECT.equals(vote.getChoice().getValue())) rejectVotes++;
			}
			
			int totalVotes = acceptVotes + rejectVotes;
			int approvePercentage = 0;
			int rejectPercentage = 0;
			
			int numberValue = rule.getIntegerValue();
			
			boolean isPercentage = STRING_VALUE_VOTE_RESULT_PERCENTAGE.equals(rule.getStringValue());
			
			if (isPercentage) {
				// Percentages are truncated over approve plus reject votes: 2 approvals and 1
				// rejection give 66 and 33. A zero count short-circuits before dividing, so no
				// votes cast yields 0 for both.
				approvePercentage = acceptVotes == 0 ? 0 : (int)((acceptVotes * 1.0 / totalVotes) * 100);
				rejectPercentage = rejectVotes == 0 ? 0 : (int)((rejectVotes * 1.0 / totalVotes) * 100);
			}
			
			// A target of REJECT compares the rejection figures; any other target, including null,
			// compares the approval figures.
			if (VoteChoice.REJECT.equals(rule.getTarget())) {
				if (RuleOperator.GREATER_THAN_OR_EQUALS.equals(rule.getOperator())) ret = isPercentage ? (rejectPercentage >= numberValue) : (rejectVotes >= numberValue);
				else if (RuleOperator.GREATER_THAN.equals(rule.getOperator())) ret = isPercentage ? rejectPercentage > numberValue : rejectVotes > numberValue;
				else if (RuleOperator.LESS_THAN.equals(rule.getOperator())) ret = isPercentage ? rejectPercentage < numberValue : rejectVotes < numberValue;
				else if (RuleOperator.LESS_THAN_OR_EQUALS.equals(rule.getOperator())) ret = isPercentage ? (rejectPercentage <= numberValue) : rejectVotes <= numberValue;
				else if (RuleOperator.EQUALS.equals(rule.getOperator())) ret = isPercentage ? rejectPercentage == numberValue : rejectVotes == numberValue;
				else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) ret = isPercentage ? rejectPercentage != numberValue : rejectVotes != numberValue;
			}else {
				if (RuleOperator.GREATER_THAN_OR_EQUALS.equals(rule.getOperator())) ret = isPercentage ? (approvePercentage >= numberValue) : acceptVotes >= numberValue;
				else if (RuleOperator.GREATER_THAN.equals(rule.getOperator())) ret = isPercentage ? approvePercentage > numberValue : acceptVotes > numberValue;
				else if (RuleOperator.LESS_THAN.equals(rule.getOperator())) ret = isPercentage ? approvePercentage < numberValue : acceptVotes < numberValue;
				else if (RuleOperator.LESS_THAN_OR_EQUALS.equals(rule.getOperator())) ret = isPercentage ? (approvePercentage <= numberValue) : acceptVotes <= numberValue;
				else if (RuleOperator.EQUALS.equals(rule.getOperator())) ret = isPercentage ? approvePercentage == numberValue : acceptVotes == numberValue;
				else if (RuleOperator.NOT_EQUALS.equals(rule.getOperator())) ret = isPercentage ? approvePercentage != numberValue : acceptVotes != numberValue;
			}
		}else {
			return false;
		}
		
		return ret;	
	}
	
	/**
	 * Without a target the text describes voter counts; with one it describes that user's vote,
	 * where an unset boolean value means the user has not voted and true or false picks approval
	 * or rejection. Other operators return null.
	 */
	private static String createIndividualVoteRuleDisplay (Rule rule) {
		String ret = null;
		
		if (rule.getTarget() == null) {
			if (RuleOperator.LESS_THAN.equals(rule.getOperator())) {
				ret = "Less than " + rule.getIntegerValue() + " voters have voted";
			}else if (RuleOperator.GREATER_THAN.equals(rule.getOperator())) {
				ret = "More than " + rule.getIntegerValue() + " voters have voted";
			}else if (RuleOperator.EQUALS.equals(rule.getOperator())) {
				ret = rule.getIntegerValue() + " voters have voted";
			}
		}else {
			String userid = rule.getTarget();
			
			if (RuleOperator.EQUALS.equals(rule.getOperator())) {
				if (rule.isSetBooleanValue() == false) ret = "User "+userid+" has not voted";
				else {
					String vote = (rule.isBooleanValue() == true) ? "approval" : "rejection";
					ret = "User "+userid+" voted "+vote;
				}
			}
		}
		
		return ret;	
	}
	
	/**
	 * Requires an active first history. The target is the expected vote choice, defaulting to
	 * APPROVE when null or empty, and the string value is the user identifier; only EQUALS can
	 * pass, when some non-withdrawn vote by that user has the target choice.
	 */
	private static boolean checkIndividualVoteRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		List<Link<StateHistory>> votingHistory = asset.getStateHistories();
		if (votingHistory != null && votingHistory.size() != 0
				&& votingHistory.get(0).getValue().isActive()) {
			StateHistory history = votingHistory.get(0).getValue();
	
			String target = rule.getTarget() == null || rule.getTarget().length() <= 0 ? VoteChoice.APPROVE : rule.getTarget();
			
			if (RuleOperator.EQUALS.equals(rule.getOperator())) {
				for (Vote vote : history.getVotes()) {
					if (vote.isWithdrawn() == false && vote.getChoice().getValue().equals(target) && 
							JAXBLinksUtil.getUserIdentifier(vote.getUser().getHref()).equals(rule.getStringValue())) {
						ret = true;
						break;
					}					
				}
			}
		}else {
			return false;
		}
		
		return ret;	
	}
	
	/**
	 * Requires an active first history. Counts non-withdrawn votes linked to a group whose
	 * identifier equals the rule's string value; a set target counts only votes with that choice,
	 * while a null target counts every such vote.
	 */
	private static boolean checkGroupVotesRule (Asset asset, Rule rule) {
		boolean ret = false;
		
		List<Link<StateHistory>> votingHistory = asset.getStateHistories();
		if (votingHistory != null && votingHistory.size() != 0
				&& votingHistory.get(0).getValue().isActive()) {
			StateHistory history = votingHistory.get(0).getValue();
			
			String groupid = rule.getStringValue();
			int numberValue = rule.getIntegerValue();
			
			int groupVotes = 0;
	
			for (Vote vote : history.getVotes()) {
				if (vote.isWithdrawn() == true || vote.isSetUserGroup() == false) continue;
				String id = JAXBLinksUtil.getUserGroupIdentifier(vote.getUserGroup().getHref());
				// String.valueOf turns a null identifier into the text "null", so the comparison
				// does not throw on it; the group id from the string value must be non-null.
				if (groupid.equals(String.valueOf(id))) {					
					if (rule.getTarget() != null && rule.getTarget().equals(vote.getChoice().getValue())) groupVotes++;
					else if (rule.getTarget() == null) groupVotes++;
				}
			}
			
			// Only these four operators are handled; any other leaves the result false. For
			// example 3 counted votes against GREATER_THAN 2 gives true.
			if (RuleOperator.GREATER_THAN_OR_EQUALS.equals(rule.getOperator())) ret = groupVotes >= numberValue;
			else if (RuleOperator.LESS_THAN.equals(rule.getOperator())) ret = groupVotes < numberValue;
			else if (RuleOperator.GREATER_THAN.equals(rule.getOperator())) ret = groupVotes > numberValue;
			else if (RuleOperator.EQUALS.equals(rule.getOperator())) ret = groupVotes == numberValue;
			
		}else {
			return false;
		}
		
		return ret;	
	}
	
	/**
	 * Uses the rule target as the group shown in the text; operators other than LESS_THAN,
	 * GREATER_THAN and EQUALS return null.
	 */
	private static String createGroupVotesRuleDisplay(Rule rule) {
		String ret = null;
		
		String groupid = rule.getTarget();
		
		if (RuleOperator.LESS_THAN.equals(rule.getOperator())) {
			ret = "Less than " + rule.getIntegerValue() + " voters in "+groupid+" have voted";
		}else if (RuleOperator.GREATER_THAN.equals(rule.getOperator())) {
			ret = "More than " + rule.getIntegerValue() + " voters in "+groupid+" have voted";
		}else if (RuleOperator.EQUALS.equals(rule.getOperator())) {
			ret = rule.getIntegerValue() + " voters in "+groupid+" have voted";
		}
		
		return ret;
	}

	/**
	 * takes the String that is stored in the database telling us the legacy workflow and the 
	 * state in that workflow and splits it. This will return a String array with element 0 being the workflow Id and 
	 * element 1 being the state Id
	 * 
	 * @param datatebaseStateWFId the stored "workflowId/stateId" value
	 * @return a String array with element 0 being the workflow Id and  element 1 being the state Id
	 */
	public static String[] getWorkflowAndStateId(String datatebaseStateWFId){
		
		// Starts from the legacy workflow identifier paired with an empty state id, which a null
		// input gets unchanged.
		String[] retVal = new String[] {JAXBLinksUtil.LEGACY_WORKFLOW_ID,""};
		
		if (datatebaseStateWFId != null) {
			// "wf1/s2" gives wf1 and s2; "/s2" keeps the legacy workflow with state s2; "a/b/c" or
			// "wf1/" split into other than two parts and give the legacy workflow with an empty
			// state id.
			String[] stateWorkflowJazzId = datatebaseStateWFId.split("/");
			if (stateWorkflowJazzId.length ==2) {
				if (stateWorkflowJazzId[0].length() > 0){
					retVal[0] = stateWorkflowJazzId[0];
				}
				retVal[1] = stateWorkflowJazzId[1];
			}
			else {
				
				retVal[1] = "";
			}
			
		}
		
		return retVal;
	}

	/**
	 * gets the icon for certain legacy states
	 * 
	 * @param legacyStateName the name of the legacy state
	 * @return the state icon, or a default icon for unknown states
	 */
	public static String getLegacyStateIcon(String legacyStateName) {
		// Matches names exactly and case-sensitively, falling back to a default icon for any other
		// name; the name must be non-null because equals is called on it.
		String iconUrl = "";
		if(legacyStateName.equals("Draft")) {
			iconUrl = "/theme/images/icons/obj16/draft_state.gif";
		} else if(legacyStateName.equals("Plan review")) {
			iconUrl = "/theme/images/icons/obj16/in_review_state.gif";
		} else if(legacyStateName.equals("Review")) {
			iconUrl = "/theme/images/icons/obj16/review_state.gif";
		} else if(legacyStateName.equals("Evaluate review")) {
			iconUrl = "/theme/images/icons/obj16/evaluate_state.gif";
		} else if(legacyStateName.equals("Approved")) {
			iconUrl = "/theme/images/icons/obj16/approve_state.gif";
		} else if(legacyStateName.equals("Retired")) {
			iconUrl = "/theme/images/icons/obj16/retired_state.gif";
		} else if(legacyStateName.equals("As is")) {
			iconUrl = "/theme/images/icons/obj16/asis_state.gif";
		} else if(legacyStateName.equals("Archived")) {
			iconUrl = "/theme/images/icons/obj16/archive_state.gif";
		} else {
			iconUrl = "/theme/images/icons/obj16/cq_review_state.gif";
		}
		return iconUrl;
	}
	
	
}
