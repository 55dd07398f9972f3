package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.applet.common.net.ServerAccess;
import com.ibm.ram.common.data.CategorySchema;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Class to represent request to the servlet to search for schema matching the specified filter.
 *
 */
public class SchemaSearchResponse extends ServerAccess {
    
    /**
     * Filled by the first successful getSearchResult call and returned unchanged afterwards.
     */
    private CategorySchema[] searchResult;
    
    /** The search request object - this will be set by the caller of the API to specify
     * what search parameters we want to search on.
     */
    private SearchSchemaRequest searchSchemaRequest = null;
    
    public static class SearchSchemaRequest {
        private String schema;

        /**
         * @return Returns the schema.
         */
        public String getSchema() {
            return schema;
        }

        /**
         * @param fSchema The schema to set.
         */
        public void setSchema(String fSchema) {
            this.schema = fSchema;
        }

    }

    public SchemaSearchResponse(URL url) {
        super(url);
    }

    public SchemaSearchResponse(VisualBrowseServletAccessor searchServletaccessor) {
        super(searchServletaccessor, "/findAssets/schema");
    }
    
    /**
     * @return Returns the searchSchemaRequest.
     */
    public SearchSchemaRequest getSearchSchemaRequest() {
        if (searchSchemaRequest == null) {
            searchSchemaRequest = new SearchSchemaRequest();
        }
        return searchSchemaRequest;
    }
    
    
    
    
    /**
     * Get the search results from the search servlet.
     *
     * Returns null, indicating empty results from the servlet, if no results
     * for the specified search request.
     */
    public CategorySchema[] getSearchResult() throws IOException {
        if (searchResult == null) {
            // one request; its response is checked and then read
            InputStream response = this.getResponse(this.getRequestInput());
            if (response == null) {
                throw new IOException();
            } else {
                InputStreamReader in = new InputStreamReader(response, "UTF-8");
                BufferedReader br = new BufferedReader(in);
                
                StringBuffer buf = new StringBuffer();
                String input;              
                while((input = br.readLine()) != null){
                    buf.append(input);
                }
                br.close();
                
                // Gson yields null for an empty body, leaving searchResult null so the next call
                // queries the server again.
                searchResult = JsonUtil.getGson().fromJson(buf.toString(), CategorySchema[].class);
            }
        }


        return searchResult;
    }

    private String getRequestInput() {
        // Before getSearchSchemaRequest() has been called there is no request object, and null is
        // passed as the request input.
        if (searchSchemaRequest != null)
            return JsonUtil.getGson().toJson(searchSchemaRequest);
        return null;
    }



}
