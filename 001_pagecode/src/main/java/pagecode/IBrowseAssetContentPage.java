package pagecode;

import com.ibm.ram.common.util.ManifestAccessor;

/**
 * A page that shows the content (the artifacts) of an asset.
 */
public interface IBrowseAssetContentPage {

	/**
	 * @return the manifest of the asset whose artifacts are shown
	 */
	ManifestAccessor getManifestAccessor();
}
