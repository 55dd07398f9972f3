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
 * Posts a JSON-encoded VisualBrowseFavoriteSO to "/findAssets/favorite/save"; the reply is the id
 * the server gave the favorite.
 */
public class SaveFavoriteResponse extends ServerAccess {

	private VisualBrowseFavoriteSO saveFavoriteRequest = null;

	public SaveFavoriteResponse(URL url) {
		super(url);
	}

	public SaveFavoriteResponse(VisualBrowseServletAccessor searchServletaccessor) {
		super(searchServletaccessor, VisualBrowseServletAccessor.SAVE_FAVORITE_URI);
	}

	/**
	 * @return the favorite to save; the caller fills it
	 */
	public VisualBrowseFavoriteSO getSaveFavoriteRequest() {
		// Created once, so whatever the caller fills in is what getCanvasID sends.
		if (saveFavoriteRequest == null) {
			saveFavoriteRequest = new VisualBrowseFavoriteSO();
		}
		return saveFavoriteRequest;
	}

	/**
	 * Save the favorite.
	 * 
	 * @return the id of the saved favorite
	 * @throws IOException if the server cannot be reached or does not answer with an id
	 */
	public int getCanvasID() throws IOException {
		// Each call posts the favorite again.
		InputStreamReader in = new InputStreamReader(this.getResponse(JsonUtil.getGson().toJson(getSaveFavoriteRequest())), "UTF-8");
		BufferedReader br = new BufferedReader(in);

		StringBuffer buf = new StringBuffer();
		String input;
		while ((input = br.readLine()) != null) {
			buf.append(input);
		}
		br.close();

		try {
			// Surrounding whitespace is dropped, so "42\n" gives 42. An empty or non-numeric reply
			// becomes an IOException that carries the reply text.
			return Integer.parseInt(buf.toString().trim());
		} catch (NumberFormatException e) {
			throw new IOException("Not a favorite id: " + buf); //$NON-NLS-1$
		}
	}
}
