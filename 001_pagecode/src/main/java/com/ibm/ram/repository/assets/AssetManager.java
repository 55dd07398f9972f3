package com.ibm.ram.repository.assets;

import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.config.IFacetMappingsSet;
import com.ibm.fsearch.search.FacetItem;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The asset manager of the repository, which is held in memory. Hands out the facet mappings and
 * the facet data of the stored assets.
 */
public class AssetManager {

	private static final AssetManager instance = new AssetManager();

	/**
	 * The facet data of the search over the stored assets.
	 */
	public static class FacetData {

		private final Map<String, Set<FacetItem>> categoryFacetItemMap;

		FacetData(Map<String, Set<FacetItem>> categoryFacetItemMap) {
			this.categoryFacetItemMap = categoryFacetItemMap;
		}

		/**
		 * @return the category items of the stored assets, by the display name of the item
		 */
		public Map<String, Set<FacetItem>> getCategoryFacetItemMap() {
			return categoryFacetItemMap;
		}
	}

	private final FacetMappings facetMappings = new FacetMappings();

	private final IFacetMappingsSet facetMappingsSet = new IFacetMappingsSet() {
		public FacetMappings getMappings() {
			return facetMappings;
		}
	};

	private AssetManager() {
	}

	public static AssetManager getInstance() {
		return instance;
	}

	/**
	 * @return the display names of the facets and facet items; never null
	 */
	public IFacetMappingsSet getFacetMappingsSet() {
		return facetMappingsSet;
	}

	/**
	 * The in-memory repository stores no categorized asset yet, so no category item is known.
	 */
	public FacetData getFacetData() {
		return new FacetData(Collections.<String, Set<FacetItem>> emptyMap());
	}
}
