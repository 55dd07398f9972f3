/*
 * Renders a list of search facets as HTML. Each facet gets a heading div and then a ul with one li
 * per distinct item, and each li is filled by encoding this component's children with the current
 * item, and its label, placed in the request map. The value may be a Facet array, a List, or a
 * ListDataModel wrapping a List. When maxItems is positive, items past the first maxItems in count
 * order get the class "hidden". A "moreLink" facet component is rendered after any facet with more
 * than maxItems items. Nothing is written when the AssetManager has no facet mappings set, and the
 * configuration fields survive requests through saveState and restoreState.
 */
package com.ibm.ram.repository.web.jsf.components;

import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.config.IFacetMappingsSet;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.util.FacetComparators;
import com.ibm.ram.repository.assets.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;
import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.model.ListDataModel;

import org.apache.log4j.Logger;

/**
 * JSF component that renders search facets as lists of facet items
 *
 */
public class UIFacetCounts extends UIOutput {
	
    private static Logger logger = Logger.getLogger(UIFacetCounts.class);
    
	private String facetNameStyle = null;
    private String listStyle = null;
    /**
     * Request-map key under which each FacetItem is exposed to the children while its li is
     * encoded.
     */
    private String var = null;
    /**
     * Request-map key for the display label of the current item.
     */
    private String mapping = null;
    /**
     * Items per facet before the rest are marked hidden; zero or less disables hiding.
     */
    private int maxItems = 0;

    /**
     * Name of the JSF facet holding the component rendered as the "more" entry.
     */
    public static final String MORE_LINK_FACET = "moreLink";
    
    public UIFacetCounts() {
        // A null renderer type makes the component write its own markup through the encode methods
        // below.
        setRendererType(null);
    }

    /**
     * Turns the value into a List: null gives null, which encodeBegin treats like an empty list,
     * and any unsupported type is logged and raises IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private List getSearchFacets() {
    	Object val = getValue();
    	if(val == null) {
    		return null;
    	} else if(val instanceof Facet[]) {
    		return Arrays.asList((Facet[])val); 
    	} else if(val instanceof List) {
    		return (List)val;
    	} else if(val instanceof ListDataModel && ((ListDataModel)val).getWrappedData() instanceof List) {
    		return (List)((ListDataModel)val).getWrappedData();
    	} else {
			logger.fatal("Component's value must be: List");
    		throw new IllegalArgumentException("Component's value must be: List");
    	}
    }
    

    /**
     * Takes no input from the request.
     */
    public void decode(FacesContext context) {}

    /**
     * The component argument is ignored and this component's own children are encoded in order. An
     * IOException is logged and not rethrown, so it stops the remaining children of that item but
     * not the rest of the list.
     */
    public void encodeChildren(FacesContext context, UIComponent component) {
    	try {
	        for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
	            /*
	             * now encode every child
	             */
	
	            UIComponent child = (UIComponent) iterator.next();
	            child.encodeBegin(context);
	            //take care of rendersChildren
	            if (child.getRendersChildren()) {
	                child.encodeChildren(context);
	            }
	            child.encodeEnd(context);
	        }
    	} catch(IOException e) {
			logger.error("Error while encoding children", e);
    	}
    }

    /**
     * The children are encoded once per item from encodeBegin, so none are left to encode here.
     */
    public void encodeChildren(FacesContext context) {}

    /**
     * All markup, including closing tags, is already written in encodeBegin.
     */
    public void encodeEnd(FacesContext context) throws IOException {}

    public void encodeBegin(FacesContext context) throws IOException {
        if (!isRendered()) {
            return;
        }
        ResponseWriter writer = context.getResponseWriter();
        
        List facets = getSearchFacets();
        if (facets != null && !facets.isEmpty()) {
        	// Hidden items are computed once, across all facets, before any output.
        	List hiddenItems = getHiddenFacetItems(facets);
            IFacetMappingsSet facetMappingSet = AssetManager.getInstance().getFacetMappingsSet();
        	FacetMappings facetMappings = null;
        	if(facetMappingSet != null) {
        		facetMappings = facetMappingSet.getMappings();
	            Map requestMap = context.getExternalContext().getRequestMap();
	            writer.startElement("div", this);
	            if (getId() != null) {
	                writer.writeAttribute("id", getId(), null);
	            }
	
				//iterate facets
	            Set itemSet = new HashSet();
				// itemSet spans all facets and keys each item by item name followed by facet name,
				// so a repeated item such as "java" in facet "lang" (key "javalang") gets a single
				// li.
				for (Iterator iter = facets.iterator(); iter.hasNext();) {
					Facet facet = (Facet) iter.next();
	            	writer.startElement("div", this);
	            	if(facetNameStyle != null) {
		                writer.writeAttribute("class", facetNameStyle, null);
	            	}
	            	writer.writeText(facetMappings.getMapping(facet.getFacetName(), facet.getFacetName()), "");
	            	writer.endElement("div");
	            	
	            	writer.startElement("ul", this);
		            if(listStyle != null) {
		                writer.writeAttribute("class", listStyle, null);
		            }
	                // The raw facet name becomes the ul id, and the more entry's id adds "more" to
	                // it.
	                writer.writeAttribute("id", facet.getFacetName(), null);
	                
				
					for (Iterator itemIter = facet.getItems().iterator(); itemIter.hasNext();) {
						FacetItem item = (FacetItem) itemIter.next();
			            if(!itemSet.contains(item.getItemName() + item.getFacetName())) {
				            itemSet.add(item.getItemName() + item.getFacetName());
				            writer.startElement("li", this);
				            if(hiddenItems.contains(item)) {
				            	writer.writeAttribute("class", "hidden", null);	
				            }
				            // The item is put in the request map before the children are encoded
				            // so their expressions can resolve the current item.
				            if(var != null) {
				            	requestMap.put(var, item);
				            }
				            if(mapping != null) {
				            	if(facetMappings != null) {
				            		// With the mapping set present this branch is the one taken,
				            		// so the label comes from the facet mappings.
				            		requestMap.put(mapping, facetMappings.getMapping(item.getFacetName(), item.getItemName()));
				            	} else {
				            		requestMap.put(mapping, item.getItemName());
				            	}
				            }
				            // Children are encoded once per item here, which is why the
				            // no-argument encodeChildren is empty.
				            encodeChildren(context, this);
				            writer.endElement("li");
			            }
					}
	                //remove vars from request map
		        	requestMap.remove(var);
		        	// Removing both keys after each facet keeps the last item from leaking into
		        	// the more link or later page content.
		        	requestMap.remove(mapping);
					
	                /*show more link */
		            UIComponent moreComponent = getFacet(MORE_LINK_FACET);
		            // The count includes duplicates skipped above. With maxItems 5 and 8 items, 3
		            // items are hidden and the link is shown; with maxItems 0, every non-empty
		            // facet shows it.
		            if(moreComponent != null && facet.getItems().size() > maxItems) {
		            	// Tells the more component which facet it belongs to; removed again once
		            	// it is encoded.
		            	requestMap.put("facetName", facet.getFacetName());
			            writer.startElement("li", this);
			            writer.writeAttribute("id", facet.getFacetName() + "more", null);
				        try {
				            moreComponent.encodeBegin(context);
				            // Render children, if any
				            if (moreComponent.getRendersChildren()) {
				                moreComponent.encodeChildren(context);
				            }
				            moreComponent.encodeEnd(context);
				        } catch(IOException e) {
							logger.error("Error while encoding moreLink facet", e);
				        }
		            	requestMap.remove("facetName");
			            writer.endElement("li");
		            }
					
		            writer.endElement("ul");
				}
				itemSet = null;
	            writer.endElement("div");
	            writer.flush();
        	}
        }
    }

	/**
	 * For each facet with more than maxItems items, sorts a copy with FACET_ITEM_COUNT_COMPARATOR
	 * and collects everything from index maxItems onward. The facet's own order is kept for
	 * rendering, so hidden items can sit between visible ones. With maxItems 2 and four items, the
	 * two at sorted positions 2 and 3 are hidden.
	 */
	private List getHiddenFacetItems(List facets) {
		List hiddenList = new ArrayList();
		if(maxItems > 0) {
			for (Iterator iter = facets.iterator(); iter.hasNext();) {
				Facet facet = (Facet) iter.next();
				if(facet.getItems().size() > maxItems) {
					List items = new ArrayList(facet.getItems());
					Collections.sort(items, FacetComparators.FACET_ITEM_COUNT_COMPARATOR);
					for(int ii = maxItems; ii < items.size(); ii++) {
						hiddenList.add(items.get(ii));
					}
				}
			} 
		}
		return hiddenList;
	}

	public Object saveState(FacesContext context) {
        Object original = super.saveState(context);
        // Index 0 holds the superclass state, and restoreState must read the same six positions.
        Object[] save = new Object[6];
        save[0] = original;
        save[1] = facetNameStyle;
        save[2] = listStyle;
        save[3] = var;
        save[4] = mapping;
        save[5] = new Integer(maxItems);
        return save;
    }
    
    public void restoreState(FacesContext context, Object state ){
        Object[] myState = (Object[]) state;
        facetNameStyle = (String)myState[1];
        listStyle = (String)myState[2];
        var = (String)myState[3];
        mapping = (String)myState[4];
        // Unboxes the saved Integer back into the primitive field.
        maxItems = (Integer)myState[5];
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

    /**
     * Returning true makes JSF call the empty encodeChildren(context) instead of encoding children
     * itself.
     */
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


	/**
	 * Also decides when the more link appears, since that test compares item counts against this
	 * value.
	 */
	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
}
