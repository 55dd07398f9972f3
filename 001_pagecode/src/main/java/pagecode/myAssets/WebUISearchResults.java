package pagecode.myAssets;

import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.SearchResults;

import java.util.List;

/**
 * Search results for the web pages: their asset list hands out each asset wrapped in a
 * {@link SearchAssetUIWrapper}.
 */
public class WebUISearchResults extends SearchResults {

	public WebUISearchResults(SearchResults results) {
		super(results);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<AbstractSearchAsset> getAssetList() {
		// Each call wraps the results' list anew; the wrapping of each asset happens in
		// WebUISearchResultsList.
		return new WebUISearchResultsList(super.getAssetList());
	}
}
