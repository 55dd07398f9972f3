package com.ibm.ram.internal.common.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a node in the faceted search tree. This node is represented by a
 * series of key-value pairs to restrict the faceted search.
 * 
 */
public class SearchNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SearchNode.class);

	private List textQueries;
	private List facetSelections;
	private List allSelections;
	private List currentFacets;
	private boolean searchArtifacts = false;
	private boolean searchForums = false;
	private boolean searchShadowAssets = false; 
		

	public static final String VERSION_ONE = "1";
	public static final String RAMSEARCH_PREFIX = "ramSearch:(";
	public static final String RAMSEARCH_SUFFIX = ")";
	public static final String PARAM_ASSIGNEMENT = ",";
	public static final String TEXT_PARAM = "txt" + PARAM_ASSIGNEMENT;
	public static final String ARTIFACT_PARAM = "art";
	public static final String FORUM_PARAM = "frm";
	public static final String SHADOW_PARAM = "sdw";
	public static final String DELIM ="$";
	public static final String ESCAPED_DELIM ="\\$";	
	public static final String OLD_DELIM ="|";
	public static final String OLD_ESCAPED_DELIM ="\\|";

	/**
	 * Construct a SearchNode from a string of key-value pairs.
	 * 
	 * @param node
	 */
	public SearchNode(String node) {
		facetSelections = new ArrayList();
		textQueries = new ArrayList();
		allSelections = new ArrayList();
		currentFacets = new ArrayList();
		HashMap primarySelections = new HashMap();
		String facets[];
		List textParameters = new ArrayList();
		List facetParameters = new ArrayList();
		// Only strings wrapped in "ramSearch:(" and ")" are parsed; anything else, including null
		// or empty, leaves every list empty and all three search flags false.
		if (node != null && node.length() > 0 && node.startsWith(SearchNode.RAMSEARCH_PREFIX) && node.endsWith(SearchNode.RAMSEARCH_SUFFIX)) {
			String actualNode = node.substring(SearchNode.RAMSEARCH_PREFIX.length(), node.length() - SearchNode.RAMSEARCH_SUFFIX.length()).trim();

			// The node may arrive URL encoded, so decode it first.
			try {
				// Decoding happens after the prefix and suffix are stripped, so an encoded wrapper
				// is not recognised. A malformed escape leaves the text undecoded instead of
				// failing the whole node.
				actualNode = URLDecoder.decode(actualNode, "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) { // Cannot happen since we're
													   // using UTF-8
			} catch (IllegalArgumentException e){
				// malformed encoding, keep the node as it is
			}
						
			// versioned nodes use "$" as delimiter, older ones use "|"
			if (actualNode.startsWith(SearchNode.VERSION_ONE)) {
				// A leading "1" marks the "$"-delimited form and is dropped before splitting;
				// without the marker the older "|" form is assumed. An unversioned node whose
				// first value begins with "1" is read as versioned.
				actualNode = actualNode.substring(SearchNode.VERSION_ONE.length());
				// split takes a regular expression, so the delimiter must be the escaped form; a
				// bare "$" would match end of input and not split at all.
				facets = actualNode.split(SearchNode.ESCAPED_DELIM);
			} else {
				facets = actualNode.split(SearchNode.OLD_ESCAPED_DELIM);
			}
						
			for (int i = 0; i < facets.length; i++) {
				// TEXT_PARAM includes the trailing comma, so only "txt," counts as text. The other
				// markers are tested by prefix alone, so any facet name beginning with "art",
				// "frm" or "sdw" sets that flag and is not kept as a facet.
				if(facets[i].startsWith(SearchNode.TEXT_PARAM)) {
					textParameters.add(facets[i]);
				}
				else if(facets[i].startsWith(ARTIFACT_PARAM)) {
					searchArtifacts = true;
				}
				else if(facets[i].startsWith(FORUM_PARAM)) {
					searchForums = true;
				}
				else if(facets[i].startsWith(SHADOW_PARAM)) {
					searchShadowAssets = true;
				}
								
				else {
					facetParameters.add(facets[i]);
				}
			}
		}

		Iterator iter = facetParameters.iterator();
		String param;
		while (iter.hasNext()) {
			param = (String) iter.next();
			// Limit 2 splits only at the first comma, so an item value may itself contain commas,
			// e.g. "fTag,a,b" gives name "fTag" and item "a,b".
			String[] tokens = param.split(PARAM_ASSIGNEMENT, 2);
			if (tokens.length < 2) {
				logger.warn("Invalid facet selection: " + param + ". Search node string: " + node);
			} else {
				FacetSelectionSO selection = new FacetSelectionSO(tokens[0], tokens[1]);
				// Keyed by facet name, so a later selection for the same facet replaces an earlier
				// one here, while allSelections keeps every one in input order.
				primarySelections.put(selection.getFacetName(), selection);
				allSelections.add(selection);
			}
		}
				
		// facetSelections holds one selection per facet name in HashMap order, not input order.
		this.facetSelections.addAll(primarySelections.values());
		
		iter = textParameters.iterator();
		while (iter.hasNext()) {
			param = (String) iter.next();
			// Every entry here began with "txt,", so tokens always has two elements; "txt," alone
			// yields an empty query.
			String[] tokens = param.split(PARAM_ASSIGNEMENT, 2);
			this.textQueries.add(tokens[1]);
		}
	}

	/**
	 * The lists are stored as given, not copied, and currentFacets is left null.
	 */
	public SearchNode(List textQueries, List facetSelections, List allSelections, boolean searchArtifacts, boolean searchForums, boolean searchShadowAssets) {
		this.textQueries = textQueries;
		this.facetSelections = facetSelections;		
		this.allSelections = allSelections;
		this.searchArtifacts = searchArtifacts;
		this.searchForums = searchForums;
		this.searchShadowAssets = searchShadowAssets;
	}
	
    /**
     * Builds a throwaway node only to format the given values; text queries are always included.
     */
    public static String toString(List textQueries, List facetSelections, List allSelections, boolean searchArtifacts, boolean searchForums, boolean searchShadowAssets) {
    	SearchNode temp = new SearchNode(textQueries, facetSelections, allSelections, searchArtifacts, searchForums, searchShadowAssets);
    	return temp.toString();
    }
	
	/**
	 * Returns the facet selections that makeup this SearchNode.
	 * 
	 * @return List of facet selections
	 */
	public List getFacetSelections() {
		if (facetSelections == null) {
			facetSelections = new ArrayList();
		}
		return facetSelections;
	}

	/**
	 * Returns query texts for this search node.
	 * 
	 * @return List<String>
	 */
	public List getTextQueries() {
		if (textQueries == null) {
			textQueries = new ArrayList();
		}
		return textQueries;
	}
	
	public boolean isSearchArtifacts() {
		return searchArtifacts;
	}

	public boolean isSearchForums() {
		return searchForums;
	}
	
	public boolean isSearchShadowAssets() {
		return searchShadowAssets;
	}

	@Override
	public String toString() {
		// Includes text queries; use toString(false) to leave them out.
		return this.toString(true);
	}

	/**
	 * Returns a String representing this SearchNode.
	 * 
	 * The string starts with "ramSearch:(" and ends with ")"; it contains a
	 * list of key value pairs that represent this SearchNode; key value pairs
	 * are separated by "$"
	 * 
	 * @param includeTextSearch
	 *            - decides if text search term shall be included in created
	 *            URL
	 * 
	 * @return String representing this SearchNode
	 */
	public String toString(boolean includeTextSearch) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SearchNode.RAMSEARCH_PREFIX);

		// do we want to search text?
		if (includeTextSearch) {
			// Requires textQueries to be non-null, unlike getTextQueries, which replaces null with
			// an empty list.
			Iterator iter = textQueries.iterator();
			String query;
			while (iter.hasNext()) {
				query = (String) iter.next();
				buffer.append(SearchNode.TEXT_PARAM);
				buffer.append(query);
				// if there is any more text to add, then append the delim
				if (iter.hasNext() || this.allSelections.size() > 0) {
					buffer.append(SearchNode.DELIM);
				}
			}
		}

		// now add facet selections
		FacetSelectionSO selection;
		Iterator iter = this.allSelections.iterator();
		while (iter.hasNext()) {
			selection = (FacetSelectionSO) iter.next();
			buffer.append(selection.getFacetName());
			buffer.append(SearchNode.PARAM_ASSIGNEMENT);
			buffer.append(selection.getItem());
			if (iter.hasNext()) {
				buffer.append(SearchNode.DELIM);
			}
		}
		if (isSearchArtifacts()) {
			if (buffer.length() > RAMSEARCH_PREFIX.length()) {
				buffer.append(SearchNode.DELIM);
			}
			buffer.append(ARTIFACT_PARAM);
		}
		if (isSearchForums()) {
			if (buffer.length() > RAMSEARCH_PREFIX.length()) {
				buffer.append(SearchNode.DELIM);
			}
			buffer.append(FORUM_PARAM);
		}
		if (isSearchShadowAssets()) {
			if (buffer.length() > RAMSEARCH_PREFIX.length()) {
				buffer.append(SearchNode.DELIM);
			}
			buffer.append(SHADOW_PARAM);
		}
		// The version marker goes right after the prefix only when something was written. An empty
		// node stays "ramSearch:()", which the constructor reads as the older unversioned form.
		if (buffer.length() > SearchNode.RAMSEARCH_PREFIX.length()) {
			buffer.insert(SearchNode.RAMSEARCH_PREFIX.length(), SearchNode.VERSION_ONE);
		}
		buffer.append(RAMSEARCH_SUFFIX);
		return buffer.toString();
	}

	/**
	 * Returns a list of current facets.
	 * 
	 * @return List<FacetSO> List of current facets
	 */
	public List getCurrentFacets() {
		return currentFacets;
	}

	/**
	 * Returns a list of all selections for this search node. Facet selections
	 * are stored internally in a map with the selection name as a key. A
	 * faceted search requires such a map. However, for client use we have to
	 * return a list of all selections we get as a parameter.
	 * 
	 * @return
	 */
	public List getAllSelections() {
		return allSelections;
	}

		
	/**
	 * Removes the prefix and suffix that are used to delimit a search facet node 
	 * from a search facet specification.
	 * @param nodeString
	 * @return
	 */
	public static String removePrefixAndSuffix(String nodeString) {
		// Unlike the constructor, this does not URL-decode. Null input throws
		// NullPointerException.
		if ( nodeString.startsWith(SearchNode.RAMSEARCH_PREFIX) && nodeString.endsWith(SearchNode.RAMSEARCH_SUFFIX) ) {
			nodeString = nodeString.substring(SearchNode.RAMSEARCH_PREFIX.length());
			nodeString = nodeString.substring(0, nodeString.length()-SearchNode.RAMSEARCH_SUFFIX.length());
		}
		return nodeString.trim();
	}
	
	public static boolean isRAMSearchQuery(String txt){
		if(txt != null){
			if(txt.startsWith(SearchNode.RAMSEARCH_PREFIX) && txt.endsWith(SearchNode.RAMSEARCH_SUFFIX))
				return true;
			else return false;
		}
		else return false;
	}
	
	public static String getTagNode(String tag) {
		
        // Builds a versioned node holding a single tag selection. The tag is appended without
        // encoding, so a "$" or ")" in it changes how the node parses.
        StringBuffer sb = new StringBuffer (SearchNode.RAMSEARCH_PREFIX);
        sb.append(SearchNode.VERSION_ONE);		
		sb.append("fTag");
		sb.append(SearchNode.PARAM_ASSIGNEMENT);
		sb.append(tag);
		sb.append(SearchNode.RAMSEARCH_SUFFIX);		
		return sb.toString();
	}
        
	public static String getNodeLink(String facetName, String facetItem) {
        // The result starts with the version marker but has no prefix or suffix, so it is a
        // fragment for embedding in a node.
        StringBuffer sb = new StringBuffer (SearchNode.VERSION_ONE);
        sb.append(facetName);
        sb.append(SearchNode.PARAM_ASSIGNEMENT);
        sb.append(facetItem);
        return sb.toString();
	}
}
