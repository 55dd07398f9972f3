/*
 * Fetches one favorite from the server. The caller first calls getFavoriteRequest and fills in the
 * returned object. getFavorite then sends that request as JSON through the inherited getResponse
 * and parses the UTF-8 reply back into a VisualBrowseFavoriteSO. If getFavoriteRequest was never
 * called, the request field stays null and getFavorite returns null without contacting the server.
 */
package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.applet.common.net.ServerAccess;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class GetFavoriteResponse extends ServerAccess {

	/* The request object - this will be set by the caller of the API */
	private VisualBrowseFavoriteSO favoriteRequest = null;


	public GetFavoriteResponse(URL url) {
        super(url);
    }

	public GetFavoriteResponse(VisualBrowseServletAccessor searchServletaccessor) {
        super(searchServletaccessor, "/findAssets/favorite");
    }

    public VisualBrowseFavoriteSO getFavoriteRequest() {
        // The request is created lazily here, so calling this getter is what makes getFavorite
        // send anything.
        if (favoriteRequest == null) {
        	favoriteRequest = new VisualBrowseFavoriteSO();
        }
        return favoriteRequest;
    }
    
    
    /**
     * Get the favorite JSON from the server.. if not present, return null (empty)
     */
    public VisualBrowseFavoriteSO getFavorite() throws IOException {
    	VisualBrowseFavoriteSO retVal = null;

    	if (favoriteRequest != null) {
    		StringBuffer buf = new StringBuffer();
    		InputStreamReader in = new InputStreamReader(this.getResponse(this.getRequestInput()), "UTF-8");
    		BufferedReader br = new BufferedReader(in);

    		String input;
    		// readLine drops line terminators, so a multi-line body becomes one string, which
    		// still parses as JSON.
    		while((input = br.readLine()) != null){
    			buf.append(input);
    		}
    		br.close();

    		// An empty body gives null instead of a parse attempt.
    		if(buf != null && buf.toString().length() > 0){
    			retVal = JsonUtil.getGson().fromJson(buf.toString(), VisualBrowseFavoriteSO.class);
    		}

    		return retVal;
    	}
		return retVal;

    }


    private String getRequestInput() {
        if (favoriteRequest != null)
            return JsonUtil.getGson().toJson(favoriteRequest);
        return null;
    }



}
