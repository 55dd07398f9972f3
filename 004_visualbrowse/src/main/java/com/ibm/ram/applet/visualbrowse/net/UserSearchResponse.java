package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.applet.common.net.ServerAccess;
import com.ibm.ram.common.data.UserInformation;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Perform user search for the specified user identifiers.
 *
 */
public class UserSearchResponse extends ServerAccess {
	
	/**
	 * Holds the last decoded result; it is replaced on each call made after a request exists.
	 */
	private UserInformation[] searchResult;
	
	/** The search request object - this will be set by the caller of the API to specify
	 * what search parameters we want to search on.
	 */
	private UserSearchRequest searchUserRequest = null;
	
	public static class UserSearchRequest {
		private String[] uid;

		/**
		 * @return Returns the uid.
		 */
		public String[] getUid() {
			return uid;
		}

		/**
		 * @param fUid The uid to set.
		 */
		public void setUid(String[] fUid) {
			this.uid = fUid;
		}
    
	}

	public UserSearchResponse(URL url) {
		super(url);
	}

	public UserSearchResponse(VisualBrowseServletAccessor searchServletaccessor) {
		super(searchServletaccessor, "/findAssets/user");
	}
	
	/**
	 * @return Returns the searchUserRequest.
	 */
	public UserSearchRequest getSearchUserRequest() {
		if (searchUserRequest == null) {
			searchUserRequest = new UserSearchRequest();
		}
		return searchUserRequest;
	}
	
	

	
	/**
	 * Get the search result array from the search servlet.
	 */
	public UserInformation[] getSearchResult() throws IOException {
		// Without a request from getSearchUserRequest() no call is made, and the previous result
		// (initially null) is returned.
		if (searchUserRequest != null) {
			InputStreamReader in = new InputStreamReader(this.getResponse(this.getRequestInput()), "UTF-8");
			BufferedReader br = new BufferedReader(in);
			
			StringBuffer buf = new StringBuffer();
			String input;
			while((input = br.readLine()) != null){
				buf.append(input);
			}
			br.close();
			
			// The server reply is expected to be a JSON array of UserInformation, one for each
			// requested uid as the server chooses to return.
			searchResult = JsonUtil.getGson().fromJson(buf.toString(), UserInformation[].class);
		}
		return searchResult;
	}

    private String getRequestInput() {
        if (searchUserRequest != null)
            return JsonUtil.getGson().toJson(searchUserRequest);
        return null;
    }
    
}
