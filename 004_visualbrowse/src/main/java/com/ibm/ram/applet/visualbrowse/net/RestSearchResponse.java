package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.common.data.AssetInformation;
import com.ibm.ram.common.data.AssetSearchResult;
import com.ibm.ram.common.data.SearchFilter;
import com.ibm.ram.common.data.SearchFilterItem;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.data.SearchNode;
import com.ibm.ram.internal.common.data.SearchRelationshipInformationSO;
import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the search as a GET whose query is encoded in the URL, and keeps a static, class-wide
 * cache of results keyed by that URL so the server can answer 304 Not Modified.
 */
public class RestSearchResponse extends SearchResponse {

    /**
     * Guards getRequestInput so the "?q=" query is appended to url only once per instance.
     */
    private boolean urlContainsInput = false;
    /**
	 * The number of responses to store in the local cache.
	 */
    public final static int MAX_CACHE_SIZE = 30;
    
    /**
     * Local cache of search results. This map is keyed by the request url string.
     */
    protected static Map<String,SearchResultSO> searchResultCache = new HashMap<String, SearchResultSO>();
    /**
     * The Etags associated with different search results. This map is keyed by the request url string.
     */
    protected static Map<String,String> searchEtagCache = new HashMap<String, String>();
    /**
     * The last modified dates associated with different search results. This map is keyed by the request url string.
     */
    protected static Map<String,String> searchModifiedCache = new HashMap<String, String>();
    /**
     * The urls that have been used to query the server. This is used in the replacement caching mechanism.
     */
    protected static Set<String> used = new HashSet<String>();

    /**
     * The constructor.
     * @param url
     */
    public RestSearchResponse(URL url) {
        super(url);
        setupMorpherRegistries();
    }

    /**
     * Constructs a new RestSearchResponse, using a URl derived from the search servlet accessor.
     * @param searchServletaccessor
     */
    public RestSearchResponse(VisualBrowseServletAccessor searchServletaccessor) {
        super(searchServletaccessor, "/rest/search");
        setupMorpherRegistries();
    }

    /**
     * Sets the fieds of an AssetInformation object with the contents of the specified asset object.
     * @param info the AssetInformation object to modify
     * @param asset Object the asset object to copy information from
     * @return the modified AssetInformation object
     */
    protected AssetInformation setAssetInformation(AssetInformation info, Asset asset) {
        info.setAverageRating(asset.getAvgRating());
        info.setCommunityName(JAXButil.toString(asset.getCommunity().getTitle()));
        info.getIdentification().setGUID(asset.getId().getGUID());
        info.setManagementStyle((asset.getManagementStyle()));
        info.setName(JAXButil.toString(asset.getTitle()));
        info.setShortDescription(JAXButil.toString(asset.getDescription()));
        info.setStateName(JAXButil.toString(asset.getState().getTitle()));
        info.setTypeName(JAXButil.toString(asset.getType().getTitle()));
        info.getIdentification().setVersion(asset.getId().getVersion());
        return info;
    }
    
    /**
     * Copies assets from a list of search result entries to an array of AssetInformation objects.
     * @param entries the search result entries to copy
     * @return an array of type AssetInformation, one element per entry.
     */
    @SuppressWarnings("unchecked")
    protected AssetInformation[] copyAssets(List<SearchResultEntry> entries){
        AssetInformation[] result = new AssetInformation[entries.size()];
        for(int i = 0; i < result.length; i++){
            AssetInformation info = new AssetInformation();
            result[i] = setAssetInformation(info, entries.get(i).getAsset());
        }
        return result;
    }

    /**
     * Converts an array of search result objects to an array of asset search result objects.
     * @param entries the list to copy from
     * @return an array of AssetSearchResult objects
     */
    protected AssetSearchResult[] copyAssetsInformation(List<SearchResultEntry> entries){
        AssetSearchResult[] results = new AssetSearchResult[entries.size()];
        for(int i=0; i < results.length; i++){
            results[i] = new AssetSearchResult();
            AssetInformation info = new AssetInformation();
            results[i].setAsset(setAssetInformation(info, entries.get(i).getAsset()));
            results[i].setRelevance(entries.get(i).getRelevance().intValue());
        }
        return results;
    }
    
    /**
     * Converts an array of search result objects to an array of assets of type SearchAssetInformationSO
     * @param entries the list to copy from
     * @return an array of SearchAssetInformationSO objects
     */
    protected SearchAssetInformationSO[] copyAssetsInformationSO(List<SearchResultEntry> entries){
        SearchAssetInformationSO[] results = new SearchAssetInformationSO[entries.size()];
        for(int i = 0; i < results.length; i++){
            results[i] = new SearchAssetInformationSO();
            setAssetInformation(results[i], entries.get(i).getAsset());
            results[i].setRelevance(entries.get(i).getRelevance().intValue());
            results[i].setRelationshipInformation(new SearchRelationshipInformationSO[0]);
        }
        return results;
    }
    
    /**
     * Converts an array of JAXB filter objects to an array of filter objects of type SearchFilter.
     * @param filters the filters to copy from
     * @return an array of SearchFilter objects
     */
    protected SearchFilter[] copyFilters(List<com.ibm.ram.internal.jaxb.SearchFilter> filters){
        SearchFilter[] result = new SearchFilter[filters.size()];
        for(int i=0; i < result.length; i++){
            com.ibm.ram.internal.jaxb.SearchFilter filter = filters.get(i);
            result[i] = new SearchFilter();
            result[i].setDisplayName(filter.getDisplayName());
            result[i].setName(filter.getName());
            if(filter.getItem() != null){
                SearchFilterItem[] items = new SearchFilterItem[filter.getItem().size()];
                result[i].setItems(items);
                for(int j = 0; j < items.length; j++){
                    // The cast is needed because the JAXB item list is used here as an untyped
                    // list.
                    items[j] = copyFilterItem((com.ibm.ram.internal.jaxb.SearchFilterItem) filter.getItem().get(j),
                            result[i].getName());
                }
            }
        }
        return result;
    }
    
    /**
     * Copies a JAXB filter to an object of type SearchFilterItem.
     * @param item the JAXB structure to copy from
     * @param filterName the name of the filter that contains the item
     * @return a SearchFilterItem containing the information copied from item
     */
    protected SearchFilterItem copyFilterItem(com.ibm.ram.internal.jaxb.SearchFilterItem item, String filterName){
        SearchFilterItem copy = new SearchFilterItem();
        copy.setCount(item.getCount());
        copy.setDisplayName(item.getDisplayName());
        copy.setFilterName(filterName);
        copy.setItemName(item.getName());
        return copy;
    }
    
    /**
     * Creates a set of SearchFilterItem objects based on the JAXB tag items.
     * @param filters the JAXB tag items to copy from
     * @return a SearchFilter containing the tag information, or null if there are no tags
     */
    protected SearchFilter copyTags(List<com.ibm.ram.internal.jaxb.SearchFilterItem> filters){
        if(filters == null ||  filters.size() == 0)
            return null;
        SearchFilter tags = new SearchFilter();
        // Tags are presented as one more filter named "fTag" so they can be handled like the other
        // facets.
        tags.setName("fTag");
        tags.setDisplayName("Tags");
        SearchFilterItem[] items = new SearchFilterItem[filters.size()];
        tags.setItems(items);
        for(int j = 0; j < items.length; j++){
            items[j] = copyFilterItem(filters.get(j), tags.getName());
        }
        return tags;
    }
    
    /**
     * Copies an object of type SearchResult (a JAXB object) into an object of type SearchResultSO
     * @param jaxbResult the JAXB object to copy from
     * @return a new SearchResultSO containing the copied information
     */
    protected SearchResultSO copyResult(SearchResult jaxbResult){
        SearchResultSO resultSO = new SearchResultSO();
        resultSO.setSearchAssets(copyAssetsInformationSO(jaxbResult.getAssetEntry()));
        resultSO.setFacets(copyFilters(jaxbResult.getFacet()));
        resultSO.setTags(copyTags(jaxbResult.getTag()));
        // Count and offset are unboxed, so a server reply without them throws NullPointerException
        // here.
        resultSO.setTotalResultsCount(jaxbResult.getCount().intValue());
        resultSO.setIndex(jaxbResult.getOffset().intValue());
        return resultSO;
    }
    
    /**
     * Placeholder for morpher registry setup; currently registers nothing.
     */
    private void setupMorpherRegistries() {
    }
    
    /**
     * Sets the HTTP connection headers for this connection.
     * @param hc the connection to modify
     * @param method the method being used to connect
     */
    @Override
    protected void setHttpConnectionHeaders(HttpURLConnection hc, String method) {
        super.setHttpConnectionHeaders(hc, method);
        // url already includes the "?q=" query at this point, because getRequestInput runs before
        // the connection is opened, so the key matches the one used by cacheResponse.
        String request = url.toString();
        // Conditional headers are sent only for a cached URL; the server can then reply 304 and
        // getSearchResult serves the cached copy.
        if (searchResultCache.containsKey(request)){
            hc.setRequestProperty("If-Modified-Since", searchModifiedCache.get(request));
            hc.setRequestProperty("If-None-Match", searchEtagCache.get(request));
        }
    }

    /**
     * Caches the results of the search.
     * @param searchResult the result object to cache
     */
    protected void cacheResponse(SearchResultSO searchResult) {
        // When the cache is full, one entry is evicted before the new one is added: the first key
        // in HashMap iteration order that is not in used, or the last key if all are used.
        if(searchResultCache.size() >= MAX_CACHE_SIZE){
            Iterator<String> itr = searchResultCache.keySet().iterator();
            String key = itr.next();
            while(used.contains(key) && itr.hasNext())
                key = itr.next();
            
            // The scan reached the end, so most keys are marked used; when used holds more than 15
            // keys (30 / 2) it is cleared so later scans can find unused keys again.
            if(!itr.hasNext()){
                if(used.size() > (MAX_CACHE_SIZE / 2))
                    used.clear();
            }
            
            searchResultCache.remove(key);
            searchEtagCache.remove(key);
            searchModifiedCache.remove(key);
        }
        String request = url.toString();
        String eTag = connection.getHeaderField("Etag");
        String LastMod = connection.getHeaderField("Last-Modified");
        // only add the results to the cache if the headers are not null. We need the headers to reuse the results
        if (eTag != null && LastMod != null){
            searchResultCache.put(request, searchResult);
            searchEtagCache.put(request, eTag);
            searchModifiedCache.put(request, LastMod);
            used.add(request);
        }
    }

    /**
     * Retrieves a <code>SearchResultSO</code> object from the cache.
     * @return the cached result that was requested. Null if the result is not in the cache.
     */
    protected SearchResultSO getCachedResult() {
        String key = url.toString();
        // Marks the key as used so eviction prefers other entries.
        used.add(key);
        return searchResultCache.get(url.toString());
    }

    /**
     * Gets the search result from the REST service.
     * @return the search result from the REST service.
     * @throws IOException if the REST service could not be reached.
     */
    @Override
    public SearchResultSO getSearchResult() throws IOException {
        // The result is fetched once per instance; later calls return the stored object.
        if (searchResult == null) {
            InputStream stream = this.getResponse(this.getRequestInput());
            // 304 means the cached copy is still current; getCachedResult can still return null if
            // that entry has since been evicted by another instance.
            if(this.connection.getResponseCode() == 304){
                stream.close();
                return getCachedResult();
            } else if (stream != null) {
                InputStreamReader in = new InputStreamReader(stream, "UTF-8");
                BufferedReader br = new BufferedReader(in);
                
                StringBuffer buf = new StringBuffer();
                String input;              
                while((input = br.readLine()) != null){
                    buf.append(input);
                }
                br.close();
                
                // Cancellation is checked after each slow step (read, parse) so a cancelled search
                // returns null and is neither stored nor cached.
                if(isCancel())
                    return null;
                
                SearchResult result = (SearchResult) JsonUtil.getGson().fromJson(buf.toString(), SearchResult.class);
                
                if(isCancel())
                    return null;
                
                searchResult = copyResult(result);
                cacheResponse(searchResult);
            } else {
                System.out.println("Input stream is null, can not read response from server");
            }
        }
        return searchResult;
    }
    
    /**
     * The main difference in this implementation is this method. Instead of using POST parameters, 
     * it builds and sets the URL it is connecting to.
     * @return always null, since there is no request input
     */
    @Override
    protected String getRequestInput(){       
        // Rewrites url to base + "?q=" + the URL-encoded SearchNode; nothing goes in the request
        // body, so null is returned.
        if(!urlContainsInput){
            String requestUrl = this.url.toString() + "?q=";
            SearchRequest searchRequest = getSearchRequest();
            
            SearchNode node = new SearchNode(searchRequest.getTextQueries(), searchRequest.getFacetSelections(), searchRequest.getAllSelections(),
                    searchRequest.isSearchArtifacts(), searchRequest.isSearchForums(), searchRequest.isSearchShadowAssets());
            
            try{
                // encoded, so spaces, '$', '*' and parentheses of the node are a valid query
                requestUrl = requestUrl + URLEncoder.encode(node.toString(), StandardCharsets.UTF_8);
                url = new URL(requestUrl);
            } catch (MalformedURLException ex){
                // The MalformedURLException is rethrown unchecked, so callers of getSearchResult
                // see IllegalArgumentException rather than IOException.
                throw new IllegalArgumentException("Invalid URL");
            }
            urlContainsInput = true;
        }
        return null;
    }

}
