/*
 * Converts lifecycle objects (state configurations, exit conditions, lifecycles, visual
 * lifecycles, authorizations and rules) to and from JSON using the Gson instance that JsonUtil
 * supplies. Every method is static and keeps no state. The to-JSON methods return an empty string
 * for null input. The from-JSON methods return null for null or empty text without calling the
 * parser. AuthorizationArrayToJSON and JSONToAuthorizationArray form a round trip through a JSON
 * array.
 */
package com.ibm.ram.applet.lifecycle.util;

import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.jaxb.Authorization;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Rule;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.json.JsonUtil;

import java.util.List;

public class JSONUtilities {
	public static String stateConfigurationToJSON(StateConfiguration state){
		String retValue = ""; //$NON-NLS-1$
		if(state != null)
		{
			retValue = JsonUtil.getGson().toJson(state);
		}
		return retValue;
	}
	
	public static String conditionToJSON(ExitCondition condition){
		String retValue = ""; //$NON-NLS-1$
		if(condition != null)
		{
			retValue = JsonUtil.getGson().toJson(condition);
		}
		return retValue;
	}

	public static String visualLifecycleToJSON(
			VisualLifecycle basicObjectToLifecycle) {
		String retValue = ""; //$NON-NLS-1$
		if(basicObjectToLifecycle != null){
			retValue = JsonUtil.getGson().toJson(basicObjectToLifecycle);
		}
		return retValue;
	}

	public static String lifecycleToJSON(Lifecycle lifecycle) {
		String retValue = ""; //$NON-NLS-1$
		if(lifecycle != null)
		{
			retValue = JsonUtil.getGson().toJson(lifecycle);
		}
		return retValue;
	}
	
	public static String AuthorizationArrayToJSON(List<Authorization> authorizationList) {
		String retValue = ""; //$NON-NLS-1$
		if(authorizationList != null)
		{
			// The list is copied into a typed array so Gson writes a plain JSON array, the same
			// shape JSONToAuthorizationArray reads back. An empty list gives an empty JSON array,
			// not the empty string.
			Authorization[] authArray = (Authorization[])(authorizationList.toArray(new Authorization[authorizationList.size()]));
			retValue = JsonUtil.getGson().toJson(authArray);
		}
		return retValue;
	}

    /**
     * Convert the incoming json string to an Authorization Array object.
     * @param input
     * @return Authorization[]
     */
    public static Authorization[] JSONToAuthorizationArray(final String input) {
    	Authorization[] retVal = null;
        // A whitespace-only string passes this check and still reaches Gson.
        if (input != null && input.length() > 0) {
            retVal = JsonUtil.getGson().fromJson(input, Authorization[].class);
        }
        return retVal;
    }
    
    /**
     * Convert the incoming json string to an Rule object.
     * @param input
     * @return Rule
     */
    public static Rule JSONToRule(final String input) {
    	Rule retVal = null;
        if (input != null && input.length() > 0) {
            retVal = JsonUtil.getGson().fromJson(input, Rule.class);
        }
        return retVal;
    }

    /**
     * Convert the incoming Rule object to a json string.
     * @param rule
     * @return String
     */
    public static String RuleToJSON(final Rule rule) {
    	// A null rule yields the empty string, and JSONToRule turns that back into null.
    	String retVal = ""; //$NON-NLS-1$
    	if(rule != null)
    	{
            retVal = JsonUtil.getGson().toJson(rule);
    	}
        return retVal;
    }
}
