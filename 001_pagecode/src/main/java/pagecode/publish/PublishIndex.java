package pagecode.publish;

import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.publish.PublishAssetHandler;

import javax.faces.application.FacesMessage;

import pagecode.PageCodeBase;

/**
 * The entry of the publish wizard (pc_PublishIndex, /publish/index.faces?guid=..&amp;v=..): starts the
 * wizard (#{publishAssetHandler}) for the asset version, unless it is already under way for it, and
 * goes to the wizard's first step.
 */
public class PublishIndex extends PageCodeBase {

	/**
	 * @return the wizard's first step, or "error" if there is no such asset
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user may not publish the
	 *             asset
	 */
	@Override
	public String checkRender() {
		IAsset asset = getRAMAsset();
		if (asset == null) {
			facesContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
					WebMessages.getString("publish_asset_not_found"), null)); //$NON-NLS-1$
			return "error"; //$NON-NLS-1$
		}
		// The handler is a managed bean, so it may still hold an asset from an earlier request;
		// the check below relies on that.
		PublishAssetHandler handler = (PublishAssetHandler) getManagedBean("#{publishAssetHandler}"); //$NON-NLS-1$
		IAsset started = handler.getAsset();
		// Both id and version must match to keep the wizard as it is; the same asset at another
		// version starts a new run. A match is left alone so a reload keeps the wizard's progress.
		if (started == null || !started.getId().equals(asset.getId()) || !started.getVersion().equals(asset.getVersion())) {
			handler.initialize(asset);
		}
		return handler.goToAssetFilePage();
	}
}
