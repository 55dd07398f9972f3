package com.ibm.ram.internal.common.data;

/**
 * Information about an artifact of an asset that matched a search.
 */
public class ArtifactInformationSO {
}
