/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * IFacetMappingsSet is the source of the facet mappings a search index uses.
 */
package com.ibm.fsearch.config;

public interface IFacetMappingsSet {

	FacetMappings getMappings();
}
