package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.applet.common.net.ServerAccess;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Posts a JSON-encoded VisualBrowseFavoriteSO naming a favorite by id to
 * "/findAssets/favorite/delete"; the server answers "true" when it deleted the favorite.
 */
public class DeleteFavoriteResponse extends ServerAccess {

	private VisualBrowseFavoriteSO request = null;

	public DeleteFavoriteResponse(URL url) {
		super(url);
	}

	public DeleteFavoriteResponse(VisualBrowseServletAccessor searchServletaccessor) {
		super(searchServletaccessor, VisualBrowseServletAccessor.DELETE_FAVORITE_URI);
	}

	/**
	 * @return the request; the caller sets the id of the favorite to delete
	 */
	public VisualBrowseFavoriteSO getRequest() {
		// Created once and reused, so the id set by the caller is what getResponse sends.
		if (request == null) {
			request = new VisualBrowseFavoriteSO();
		}
		return request;
	}

	/**
	 * Delete the favorite.
	 * 
	 * @return the server's reply, "true" if the favorite was deleted
	 */
	public String getResponse() throws IOException {
		// Each call posts again. If getRequest was never called, an empty favorite is sent.
		InputStreamReader in = new InputStreamReader(this.getResponse(JsonUtil.getGson().toJson(getRequest())), "UTF-8");
		BufferedReader br = new BufferedReader(in);

		StringBuffer buf = new StringBuffer();
		String input;
		// Lines are joined without separators. The trim lets the caller compare the reply with
		// "true".
		while ((input = br.readLine()) != null) {
			buf.append(input);
		}
		br.close();
		return buf.toString().trim();
	}
}
