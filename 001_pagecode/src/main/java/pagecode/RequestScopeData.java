package pagecode;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.repository.assets.IAsset;

import java.util.Map;

import javax.faces.context.FacesContext;

/**
 * Values shared by the page beans of one request: they are kept in the request map of the current
 * faces request, so they go with the request.
 */
public class RequestScopeData {

	/**
	 * The keys have a package-style prefix so they do not clash with other attributes of the same
	 * request map.
	 */
	private static final String ASSET_KEY = "com.ibm.ram.requestScopeData.asset"; //$NON-NLS-1$
	private static final String MANIFEST_ACCESSOR_KEY = "com.ibm.ram.requestScopeData.manifestAccessor"; //$NON-NLS-1$

	/**
	 * Needs a current faces request: outside one, FacesContext.getCurrentInstance() returns null
	 * and no value can be read or set.
	 */
	private static Map<String, Object> getRequestMap() {
		return FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
	}

	/**
	 * @return the asset the request is about, or null if none was set
	 */
	public static IAsset getAsset() {
		return (IAsset) getRequestMap().get(ASSET_KEY);
	}

	public static void setAsset(IAsset asset) {
		getRequestMap().put(ASSET_KEY, asset);
	}

	/**
	 * @return the manifest the request shows, or null if none was set
	 */
	public static ManifestAccessor getManifestAccessor() {
		return (ManifestAccessor) getRequestMap().get(MANIFEST_ACCESSOR_KEY);
	}

	public static void setManifestAccessor(ManifestAccessor accessor) {
		getRequestMap().put(MANIFEST_ACCESSOR_KEY, accessor);
	}

	/**
	 * After this, getManifestAccessor returns null again for the rest of the request.
	 */
	public static void removeManifestAccessor() {
		getRequestMap().remove(MANIFEST_ACCESSOR_KEY);
	}
}
