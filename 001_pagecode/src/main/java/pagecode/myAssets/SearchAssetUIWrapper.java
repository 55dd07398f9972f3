package pagecode.myAssets;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.assets.RAMAsset;

import java.util.Date;

/**
 * An asset found by a search, as the web pages show it: besides what identifies it, its
 * community, its type, its short description and when it was last changed.
 */
public class SearchAssetUIWrapper extends AbstractSearchAsset {

	/**
	 * The getters here read from the wrapped asset.
	 */
	private final AbstractSearchAsset asset;

	public SearchAssetUIWrapper(AbstractSearchAsset asset) {
		this.asset = asset;
	}

	public String getId() {
		return asset.getId();
	}

	public String getVersion() {
		return asset.getVersion();
	}

	public String getName() {
		return asset.getName();
	}

	public boolean isSubmissionAsset() {
		return asset.isSubmissionAsset();
	}

	public int getCommunityId() {
		return asset.getCommunityId();
	}

	public String getStateStr() {
		return asset.getStateStr();
	}

	public ManagementStyle getManagementStyle() {
		return asset.getManagementStyle();
	}

	public String getTypeStr() {
		return asset.getTypeStr();
	}

	private RAMAsset getRAMAsset() {
		// Only an IInternalAsset carries the data behind the community, description and date; for
		// any other asset these are "" or null. Each call makes a new RAMAsset.
		return asset instanceof IInternalAsset ? new RAMAsset(((IInternalAsset) asset).getAssetSDO()) : null;
	}

	/**
	 * @return the name of the asset's community, or "" if it belongs to none
	 */
	public String getCommunityName() {
		RAMAsset ramAsset = getRAMAsset();
		return ramAsset == null || ramAsset.getGroup() == null ? "" : ramAsset.getGroup().getName(); //$NON-NLS-1$
	}

	/**
	 * @return the asset's short description, or ""
	 */
	public String getShortDescription() {
		RAMAsset ramAsset = getRAMAsset();
		String description = ramAsset == null ? null : ramAsset.getAssetSDO().getManifest().getShortDescription();
		return description == null ? "" : description; //$NON-NLS-1$
	}

	/**
	 * @return when the asset was last changed, or null if not known
	 */
	public Date getLastModified() {
		RAMAsset ramAsset = getRAMAsset();
		// The stored value is in milliseconds since the epoch, which is what Date takes.
		return ramAsset == null ? null : new Date(ramAsset.getAssetSDO().getLastModified());
	}
}
