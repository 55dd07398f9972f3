package com.ibm.ram.internal.common.data;

/**
 * A discussion of an asset that matched a search.
 */
public class SearchDiscussionInformationSO {
}
