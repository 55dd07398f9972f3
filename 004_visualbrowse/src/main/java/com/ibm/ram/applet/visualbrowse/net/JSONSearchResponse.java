package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Posts the search request as JSON to "/findAssets/" and decodes the reply as a SearchResultSO.
 */
public class JSONSearchResponse extends SearchResponse {

	public JSONSearchResponse(URL url) {
		super(url);
	}

	public JSONSearchResponse(VisualBrowseServletAccessor searchServletaccessor) {
		super(searchServletaccessor, VisualBrowseServletAccessor.ASSETS_URI);
	}

	/**
	 * The search is sent once; later calls return the same result.
	 */
	public SearchResultSO getSearchResult() throws IOException {
		// Only a null result triggers a request, so once a result is stored every later call
		// returns it without asking the server.
		if (searchResult == null) {
			InputStreamReader in = new InputStreamReader(this.getResponse(this.getRequestInput()), "UTF-8");
			BufferedReader br = new BufferedReader(in);

			StringBuffer buf = new StringBuffer();
			String input;
			while ((input = br.readLine()) != null) {
				buf.append(input);
			}
			br.close();

			// Cancel is checked only after the whole reply is read. A cancelled call stores
			// nothing, so a later call sends the search again.
			if (isCancel())
				return null;

			searchResult = JsonUtil.getGson().fromJson(buf.toString(), SearchResultSO.class);
		}
		return searchResult;
	}
}
