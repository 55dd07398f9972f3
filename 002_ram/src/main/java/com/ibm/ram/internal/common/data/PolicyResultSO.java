package com.ibm.ram.internal.common.data;

/**
 * The result of running a policy on an asset.
 */
public class PolicyResultSO {
}
