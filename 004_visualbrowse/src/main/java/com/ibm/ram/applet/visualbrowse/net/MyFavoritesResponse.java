/*
 * Fetches the user's list of favorites. MyFavoritesRequest has no fields, so getFavoritesRequest
 * only acts as a switch, and it must be called before getMyFavoritesResult will contact the
 * server. The empty request goes out as the JSON text of an empty object, and the UTF-8 reply is
 * parsed into a VisualBrowseFavoriteSO array.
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

public class MyFavoritesResponse extends ServerAccess {

	/**
	 * Holds the last parsed array and is returned unchanged, null at first, when no request
	 * exists.
	 */
	private VisualBrowseFavoriteSO[] favoritesResult = null;
    private MyFavoritesRequest myFavoritesRequest = null;

    public static class MyFavoritesRequest{ }


    public MyFavoritesResponse(URL url) {
        super(url);
    }

    public MyFavoritesResponse(VisualBrowseServletAccessor searchServletaccessor) {
        super(searchServletaccessor, "/findAssets/myFavorites");
    }

    public MyFavoritesRequest getFavoritesRequest() {
        if (myFavoritesRequest == null) {
        	myFavoritesRequest = new MyFavoritesRequest();
        }
        return myFavoritesRequest;
    }

    /**
     * gets the favorite json results from the server
     */
    public VisualBrowseFavoriteSO[] getMyFavoritesResult() throws IOException {
    	// Each call with a request queries the server again and overwrites favoritesResult.
    	if (myFavoritesRequest != null) { 
    		InputStreamReader in = new InputStreamReader(this.getResponse(this.getRequestInput()), "UTF-8");
    		BufferedReader br = new BufferedReader(in); 

    		StringBuffer buf = new StringBuffer();
    		String input;
    		while((input = br.readLine()) != null){
    			buf.append(input);
    		}
    		br.close();

    		// An empty body is passed straight to Gson, which returns null for empty input.
    		favoritesResult = JsonUtil.getGson().fromJson(buf.toString(), VisualBrowseFavoriteSO[].class);
    	}
    	return favoritesResult;
    }


    private String getRequestInput() {
        if (myFavoritesRequest != null)
            return JsonUtil.getGson().toJson(myFavoritesRequest);
        return null;
    }

}
