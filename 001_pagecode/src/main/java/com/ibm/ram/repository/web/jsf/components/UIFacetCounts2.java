package com.ibm.ram.repository.web.jsf.components;

import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.config.IFacetMappingsSet;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.fsearch.util.FacetComparators;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.fsearch.assets.SearchNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.faces.component.UIComponent;
import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import org.apache.log4j.Logger;

/**
 * Generates the HTML for our facet count page
 */
public class UIFacetCounts2 extends UIOutput {

	private static Logger logger = Logger.getLogger(UIFacetCounts2.class);

	private String facetNameStyle = null;
	private String listStyle = null;
	private String var = null;
	private String mapping = null;
	private int maxItems = 0;

	/**
	 * The id of the more link facet
	 */
	public static final String MORE_LINK_FACET = "moreLink";

	/**
	 * Information about the facets. A list of all facets that can be selected.
	 * A list of currently selected facets.
	 * 
	 */
	public static class FacetResults {

		// The list of facets
		private List<Facet> facets = null;

		// The currently selected facets
		private List<SearchNode.SearchEntry> currentFacets = null;

		public FacetResults(List<Facet> facets, List<SearchNode.SearchEntry> currentFacets) {

			this.facets = facets;
			this.currentFacets = currentFacets;
		}

		/**
		 * @return the facets
		 */
		public List<Facet> getFacets() {
			return facets;
		}

		/**
		 * @param facets
		 *            the facets to set
		 */
		public void setFacets(List<Facet> facets) {
			this.facets = facets;
		}

		/**
		 * @return the currentFacets
		 */
		public List<SearchNode.SearchEntry> getCurrentFacets() {
			return currentFacets;
		}

		/**
		 * @param currentFacets
		 *            the currentFacets to set
		 */
		public void setCurrentFacets(List<SearchNode.SearchEntry> currentFacets) {
			this.currentFacets = currentFacets;
		}
	}

	/**
	 * A node in the category tree. Either item is set, for a selectable facet item, or
	 * displayFacet and displayItem are set, for a label built from the mappings.
	 */
	public static class CategoryTreeFacet {

		private FacetItem item = null;
		private String displayFacet = null;
		private String displayItem = null;
		/**
		 * Created lazily as a TreeMap, so children render in key order, which is case-sensitive
		 * string order.
		 */
		private Map<String, CategoryTreeFacet> subCategorues = null;

		public CategoryTreeFacet(FacetItem item) {
			this.item = item;
		}

		public CategoryTreeFacet(String displayFacet, String displayItem) {
			this.displayFacet = displayFacet;
			this.displayItem = displayItem;
		}

		public Map<String, CategoryTreeFacet> getSubCategories() {

			if (subCategorues == null) {
				subCategorues = new TreeMap<String, CategoryTreeFacet>();
			}
			return subCategorues;
		}

		public FacetItem getItem() {
			return item;
		}

		public String getDisplayFacet() {
			return displayFacet;
		}

		public String getDisplayItem() {
			return displayItem;
		}
	}

	/**
	 * Default Constructor
	 */
	public UIFacetCounts2() {
		super();
		setRendererType(null);
	}

	/*
	 * Handy method to extract the value from this component
	 */
	private List<Facet> getSearchFacets() {

		// Get the underlying value
		Object val = this.getValue();

		// Null is acceptable
		if (val == null) {
			return null;
		}

		// Handles the standard case
		if (val instanceof FacetResults) {
			return ((FacetResults) val).getFacets();
		}

		// We don't know how to handle any other case
		logger.fatal("Component's value must be: " + List.class.getSimpleName());
		throw new IllegalArgumentException("Component's value must be: " + List.class.getSimpleName());
	}

	/*
	 * Handy method to extract the value from this component
	 */
	private List<SearchNode.SearchEntry> getCurrentFacets() {

		// Get the underlying value
		Object val = this.getValue();

		// Null is acceptable
		if (val == null) {
			return null;
		}

		// Handles the standard case
		if (val instanceof FacetResults) {
			return ((FacetResults) val).getCurrentFacets();
		}

		// We don't know how to handle any other case
		logger.fatal("Component's value must be: " + List.class.getSimpleName());
		throw new IllegalArgumentException("Component's value must be: " + List.class.getSimpleName());
	}

	@Override
	public void decode(FacesContext context) {
		// Do nothing
	}

	/**
	 * Only direct children are encoded, once per item. Each child reads the var and mapping
	 * entries set just before the call. An IOException stops the rest of the children for that
	 * item and is logged, not thrown.
	 */
	public void encodeChildren(FacesContext context, UIComponent component) {

		// Go through the list of immediate children
		// and render everything. Note that this code
		// does not render child items further down the
		// tree.
		try {
			Iterator<UIComponent> iter = getChildren().iterator();
			while (iter.hasNext()) {
				UIComponent kid = iter.next();
				kid.encodeBegin(context);
				if (kid.getRendersChildren()) {
					kid.encodeChildren(context);
				}
				kid.encodeEnd(context);
			}
		} catch (IOException e) {
			logger.error("Error while encoding children", e);
			return;
		}
	}

	/**
	 * The children are encoded once per item from encodeBegin, so none are left to encode here.
	 */
	@Override
	public void encodeChildren(FacesContext context) {
	}

	/**
	 * The closing markup is written in encodeBegin, so this method does nothing.
	 */
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
		// Do nothing
	}

	/*
	 * We do everything here
	 */
	@Override
	public void encodeBegin(FacesContext context) throws IOException {

		// Neither display nor process when not rendered.
		if (!isRendered()) {
			return;
		}

		// Get the components we need
		ResponseWriter writer = context.getResponseWriter();
		List<Facet> facets = this.getSearchFacets();

		// Bail if nothing returned
		if (facets == null || facets.isEmpty()) {
			return;
		}

		Set<String> selectedSchemas = new java.util.HashSet<String>();
		List<SearchNode.SearchEntry> currentFacets = this.getCurrentFacets();
		// Each entry's selections named "Classification" give the schemas chosen so far. A
		// non-classification category item is drawn only under a schema in this set. A null
		// current-facet list throws here, so a value whose facets are non-empty must also carry a
		// current-facet list.
		for (Iterator<SearchNode.SearchEntry> iter = currentFacets.iterator(); iter.hasNext();) {
			SearchNode.SearchEntry entry = iter.next();

			if ("Classification".equals(entry.getFacetName())) {
				for (FacetSelection selection : entry.getFacetSelections()) {
					if ("Classification".equals(selection.getFacetName())) {
						selectedSchemas.add(selection.getItem());
					}
				}
			}
		}

		// Grab the hidden facet items
		List<FacetItem> hiddenItems = this.getHiddenFacetItems(facets);

		// Grab the facet mappings
		IFacetMappingsSet mappingsSet = AssetManager.getInstance().getFacetMappingsSet();
		FacetMappings mappings = null;
		if (mappingsSet != null) {
			mappings = mappingsSet.getMappings();
		}

		// Grab the request map...
		Map requestMap = context.getExternalContext().getRequestMap();

		// Render the list
		writer.startElement("div", this);
		if (getId() != null) {
			writer.writeAttribute("id", getId(), null);
		}

		// Go through each of the facets in the search results
		List<Facet> categoryFacets = new java.util.ArrayList<Facet>();
		List<Facet> nonCategoryFacets = new java.util.ArrayList<Facet>();

		// Place each facet entry into category and non category
		for (Facet facet : facets) {

			// Get the name
			String facetName = facet.getFacetName();
			// Both classification names, and any facet not in the title-key map, are treated as
			// categories. Only names found in that map are rendered as plain lists.
			if ("Classification".equals(facetName) || "~Classification".equals(facetName)) {
				categoryFacets.add(facet);
				continue;
			}

			// Determine if this is a known facet. If so, put it in the known
			// list.
			if (FacetConverter.FACET_TITLE_KEY_MAP.containsKey(facetName)) {
				nonCategoryFacets.add(facet);
				continue;
			}

			// Else, it must be a category
			categoryFacets.add(facet);
			continue;
		}

		// Render the category facets
		if (!categoryFacets.isEmpty()) {

			// Grab the category and write it
			writer.startElement("div", this);
			if (facetNameStyle != null) {
				writer.writeAttribute("class", facetNameStyle, null);
				writer.writeAttribute("id", "facetTitleClassification", null);
			}
			// mappings is used here without a null check, so rendering needs a mappings set
			// whenever category or non-category facets exist.
			writer.writeText(mappings.getMapping("Classification", "Classification"), "");
			writer.endElement("div");
		}

		Map<String, CategoryTreeFacet> categoryPathMap = new TreeMap<String, CategoryTreeFacet>();
		// Build the category tree from the category facets
		for (Iterator<Facet> iter = categoryFacets.iterator(); iter.hasNext();) {

			Facet facet = iter.next();
			for (Iterator<FacetItem> iter2 = facet.getItems().iterator(); iter2.hasNext();) {
				FacetItem item = iter2.next();

				// Place all non classification items under their selected schemas
				if (!"Classification".equals(item.getFacetName()) && !"~Classification".equals(item.getFacetName())) {
					if (item.getSchemas() != null) {
						for (String schema : item.getSchemas()) {
							if (selectedSchemas.contains(schema)) {
								if (categoryPathMap.get(schema) == null) {
									CategoryTreeFacet schemaCategoryTreeFacet = new CategoryTreeFacet("Classification", schema);
									categoryPathMap.put(schema, schemaCategoryTreeFacet);
								}
								CategoryTreeFacet schemaCategoryTreeFacet = categoryPathMap.get(schema);

								String facetNameKey = item.getFacetName();
								// A leading "~" is dropped only from the map key, so "~Color" and
								// "Color" share one node under a schema. The node keeps the raw
								// facet name for display. A lone "~" is left as it is.
								if (facetNameKey.startsWith("~") && facetNameKey.length() > 1) {
									facetNameKey = facetNameKey.substring(1);
								}
								if (schemaCategoryTreeFacet.getSubCategories().get(facetNameKey) == null) {
									CategoryTreeFacet facetNameCategoryTreeFacet = new CategoryTreeFacet(item.getFacetName(), item.getFacetName());
									schemaCategoryTreeFacet.getSubCategories().put(facetNameKey, facetNameCategoryTreeFacet);
								}
								CategoryTreeFacet facetNameCategoryTreeFacet = schemaCategoryTreeFacet.getSubCategories().get(facetNameKey);

								// The path is split on "/" and every segment between the root and
								// the last becomes a nested node under the facet node. A path
								// "/A/B/leaf" splits to "", "A", "B", "leaf", so nodes are made for
								// "A" and "B", and the item hangs under "B" by its item name.
								String[] subCategories = item.getPath().split("/");
								if (subCategories.length > 1) {
									for (int i = 1; i < subCategories.length - 1; i++) {
										if (facetNameCategoryTreeFacet.getSubCategories().get(subCategories[i]) == null) {
											CategoryTreeFacet subCategoryTreeFacet = new CategoryTreeFacet(item.getFacetName(), subCategories[i]);
											facetNameCategoryTreeFacet.getSubCategories().put(subCategories[i], subCategoryTreeFacet);
										}
										facetNameCategoryTreeFacet = facetNameCategoryTreeFacet.getSubCategories().get(subCategories[i]);
									}
								}
								// Putting by item name replaces any earlier node with the same
								// name under the same parent, so duplicates keep the last item
								// seen.
								facetNameCategoryTreeFacet.getSubCategories().put(item.getItemName(), new CategoryTreeFacet(item));
							}
						}
					}
				} else {
					CategoryTreeFacet categoryTreeFacet = new CategoryTreeFacet(item);
					categoryPathMap.put(item.getItemName(), categoryTreeFacet);
				}
			}
		}

		Set<String> pathData = new java.util.HashSet<String>();
		// The top level is forced to show the "more" link and to carry the "Classification" id
		// when its first node has no item. Deeper levels pass false for both.
		writeCategories(categoryPathMap, writer, mappings, requestMap, context, hiddenItems, true, pathData, true);
		if (pathData != null && pathData.size() > 0) {
			writer.startElement("input", this);
			writer.writeAttribute("type", "hidden", null);
			writer.writeAttribute("id", "categoryPathData", null);

			StringBuilder pathDataFieldValue = new StringBuilder();
			// The collected paths go into one hidden field, joined by single spaces. A path that
			// holds a space can't be told apart from two paths once joined. The order follows a
			// HashSet, so it isn't fixed.
			for (String path : pathData) {
				pathDataFieldValue.append(path);
				pathDataFieldValue.append(" ");
			}
			writer.writeAttribute("value", pathDataFieldValue.toString().trim(), null);
			writer.endElement("input");
		}

		// Next we write the non category facet nodes
		Set itemSet = new HashSet();
		for (Iterator iter = nonCategoryFacets.iterator(); iter.hasNext();) {

			Facet facet = (Facet) iter.next();

			// Grab the name and write it
			writer.startElement("div", this);
			if (facetNameStyle != null) {
				writer.writeAttribute("class", facetNameStyle, null);
			}
			writer.writeAttribute("id", "facetTitle" + facet.getFacetName(), null);
			writer.writeText(mappings.getMapping(facet.getFacetName(), facet.getFacetName()), "");
			writer.endElement("div");

			// Start a list of all items
			writer.startElement("ul", this);
			if (listStyle != null) {
				writer.writeAttribute("class", listStyle, null);
			}
			writer.writeAttribute("id", facet.getFacetName(), null);

			// Output each item within this facet
			for (Iterator iter2 = facet.getItems().iterator(); iter2.hasNext();) {
				FacetItem item = (FacetItem) iter2.next();

				// Items are keyed by item name plus facet name across all non-category facets, so
				// repeats are written once. Joining the two strings without a separator means
				// different pairs can collide.
				if (!itemSet.contains(item.getItemName() + item.getFacetName())) {

					itemSet.add(item.getItemName() + item.getFacetName());

					// Start the list item within the list
					writer.startElement("li", this);

					if (hiddenItems.contains(item)) {
						writer.writeAttribute("class", "hidden", null);
					}

					// Define the variable we put into the request map
					if (var != null) {
						// var and mapping are set for each item just before the children render,
						// so child expressions read the current item.
						requestMap.put(var, item);
					}

					if (mapping != null) {
						if(mappings != null) {
							requestMap.put(mapping, mappings.getMapping(item.getFacetName(), item.getItemName()));	
						} else {
							requestMap.put(mapping, item.getItemName());
						}
					}

					// Let the children have access
					this.encodeChildren(context, this);

					// End... next item...
					writer.endElement("li");
				}
			}

			// Remove the objects...
			requestMap.remove(var);
			requestMap.remove(mapping);

			// Now render the "more..." link if there are more than maxItems
			// entries
			UIComponent moreComponent = getFacet(MORE_LINK_FACET);
			// The link appears when there are more items than maxItems, counting repeats skipped
			// above. With maxItems left at 0, any non-empty facet shows it.
			if (moreComponent != null && facet.getItems().size() > maxItems) {
				requestMap.put("facetName", facet.getFacetName());
				requestMap.put("moreLinkStyle", "moreLink");
				writer.startElement("li", this);
				writer.writeAttribute("id", facet.getFacetName() + "more", null);
				try {
					moreComponent.encodeBegin(context);
					if (moreComponent.getRendersChildren()) {
						moreComponent.encodeChildren(context);
					}
					moreComponent.encodeEnd(context);
				} catch (IOException e) {
					logger.error("Error while encoding moreLink facet", e);
				}
				requestMap.remove("moreLinkStyle");
				requestMap.remove("facetName");
				writer.endElement("li");
			}

			// End the list
			writer.endElement("ul");
		}

		// Remove the item set...
		itemSet = null;

		// End the div
		writer.endElement("div");
		writer.flush();
	}

	private void writeCategories(Map<String, CategoryTreeFacet> categoryTreeFacetMap, ResponseWriter writer,
		FacetMappings mappings, Map requestMap, FacesContext context, List<FacetItem> hiddenItems,
		boolean forceMoreLink, Set pathData, boolean writeDefaultId) throws IOException {

		if (categoryTreeFacetMap != null && categoryTreeFacetMap.size() > 0) {

			// Write the UL
			writer.startElement("ul", this);

			// Only the first key in sort order decides the id of this list. A first node made from
			// an item gives that item's facet name as the id.
			Iterator<String> keyIter = categoryTreeFacetMap.keySet().iterator();
			if (keyIter.hasNext()) {
				CategoryTreeFacet categoryTreeFacet = categoryTreeFacetMap.get(keyIter.next());
				if (categoryTreeFacet.getItem() != null) {
					writer.writeAttribute("id", categoryTreeFacet.getItem().getFacetName(), null);
				} else {
					if (writeDefaultId) {
						writer.writeAttribute("id", "Classification", null);
					}
				}
			}

			boolean linkLevel = false;
			String facetName = null;
			// Each key gets its list item, and then its subtree is written as a sibling list right
			// after that item, not inside it. Label nodes are written as text through the
			// mappings. Item nodes publish var and mapping and render the children.
			for (Iterator<String> iter = categoryTreeFacetMap.keySet().iterator(); iter.hasNext();) {
				String key = iter.next();

				writer.startElement("li", this);

				CategoryTreeFacet categoryTreeFacet = categoryTreeFacetMap.get(key);
				if (categoryTreeFacet.getDisplayItem() != null) {
					String mappingValue = mappings.getMapping(categoryTreeFacet.getDisplayFacet(), categoryTreeFacet.getDisplayItem());
					writer.writeText(mappingValue, "");
				} else {
					linkLevel = true;
					facetName = categoryTreeFacet.getItem().getFacetName();
					
					if(categoryTreeFacet.getItem().getSchemas() != null) {
						for(String schema : categoryTreeFacet.getItem().getSchemas()) {
							// Each schema adds one entry, for example schema "S", facet "F" and
							// path "/A" give "S/F/A": the path, which begins with "/", is appended
							// right after the facet name.
							StringBuilder pathBuilder = new StringBuilder();
							pathBuilder.append(schema);
							pathBuilder.append("/");
							pathBuilder.append(categoryTreeFacet.getItem().getFacetName());
							pathBuilder.append(categoryTreeFacet.getItem().getPath());
							pathData.add(pathBuilder.toString());
						}
					} else {
						// With no schemas, the path goes in without its first character. A path
						// "/A/B" gives "A/B", and an empty path would throw here.
						pathData.add(categoryTreeFacet.getItem().getPath().substring(1));
					}

					if (hiddenItems.contains(categoryTreeFacet.getItem())) {
						writer.writeAttribute("class", "hidden", null);
					}

					// Define the variable we put into the request map
					if (var != null) {
						requestMap.put(var, categoryTreeFacet.getItem());
					}

					if (mapping != null) {
						if (mappings != null) {
							requestMap.put(mapping,mappings.getMapping(categoryTreeFacet.getItem().getFacetName(), categoryTreeFacet.getItem().getItemName()));
						} else {
							requestMap.put(mapping, categoryTreeFacet.getItem().getItemName());
						}
					}

					// Let the children have access
					this.encodeChildren(context, this);
				}

				writer.endElement("li");

				writeCategories(categoryTreeFacet.getSubCategories(), writer, mappings, requestMap, context, hiddenItems,
					false, pathData, false);
			}

			// var and mapping are taken out of the request map before the "more" link renders, so
			// it can't see the last item. At nested levels the link shows only when this level
			// held item nodes and has more than maxItems keys. The top level always shows it when
			// the facet exists.
			if (linkLevel || forceMoreLink) {
				requestMap.remove(var);
				requestMap.remove(mapping);

				UIComponent moreComponent = getFacet(MORE_LINK_FACET);
				if (moreComponent != null && (categoryTreeFacetMap.size() > maxItems || forceMoreLink)) {

					// When no item node was written at this level, the link falls back to the
					// "Classification" facet name. Both classification spellings use the plain
					// "moreLink" style, and other facets use "categoryMoreLink".
					if (facetName == null) {
						facetName = "Classification";
					}

					if ("~Classification".equals(facetName)
						|| "Classification".equals(facetName)
					) {
						requestMap.put("facetName", "Classification");
						requestMap.put("moreLinkStyle", "moreLink");
					} else {
						requestMap.put("facetName", facetName);
						requestMap.put("moreLinkStyle", "categoryMoreLink");
					}
					writer.startElement("li", this);
					writer.writeAttribute("id", facetName + "more", null);
					try {
						moreComponent.encodeBegin(context);
						if (moreComponent.getRendersChildren()) {
							moreComponent.encodeChildren(context);
						}
						moreComponent.encodeEnd(context);
					} catch (IOException e) {
						logger.error("Error while encoding moreLink facet", e);
					}
					requestMap.remove("moreLinkStyle");
					requestMap.remove("facetName");
					writer.endElement("li");
				}
			}

			writer.endElement("ul");
		}

	}

	private List<FacetItem> getHiddenFacetItems(List<Facet> facets) {

		// Create the list
		List hidden = new ArrayList();

		// If there are more than maxItems items,
		// add the items that are outside the max
		// number of items to the hidden list.
		if (maxItems > 0) {
			for (Iterator<Facet> iter = facets.iterator(); iter.hasNext();) {
				Facet facet = iter.next();
				if (facet.getItems().size() > maxItems) {

					// Copy the list and sort
					List<FacetItem> sortedItems = new ArrayList<FacetItem>(facet.getItems());
					// Items are sorted by count order and everything past the first maxItems is
					// marked hidden, so the markup still holds it with the "hidden" class. A
					// maxItems of 0 or less hides nothing.
					Collections.sort(sortedItems, FacetComparators.FACET_ITEM_COUNT_COMPARATOR);

					// Hide every item past maxItems in this order
					for (int i = maxItems; i < sortedItems.size(); i++) {
						hidden.add(sortedItems.get(i));
					}
				}
			}
		}
		return hidden;
	}

	// Saves the state of this component
	@Override
	public Object saveState(FacesContext context) {

		Object original = super.saveState(context);
		// The slot order must match restoreState, where slot 0 is the superclass state and slot 5
		// is maxItems as an Integer.
		Object[] save = new Object[6];
		save[0] = original;
		save[1] = facetNameStyle;
		save[2] = listStyle;
		save[3] = var;
		save[4] = mapping;
		save[5] = new Integer(maxItems);
		return save;
	}

	// Enables us to restore the state of this component
	public void restoreState(FacesContext context, Object state) {

		// This casts without checks, so the state must be the array built by saveState.
		Object[] myState = (Object[]) state;
		facetNameStyle = (String) myState[1];
		listStyle = (String) myState[2];
		var = (String) myState[3];
		mapping = (String) myState[4];
		maxItems = ((Integer) myState[5]).intValue();
		super.restoreState(context, myState[0]);
	}

	public String getFacetNameStyle() {
		return facetNameStyle;
	}

	public void setFacetNameStyle(String facetNameStyle) {
		this.facetNameStyle = facetNameStyle;
	}

	public String getListStyle() {
		return listStyle;
	}

	public void setListStyle(String listStyle) {
		this.listStyle = listStyle;
	}

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public boolean getRendersChildren() {
		return true;
	}

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
}
