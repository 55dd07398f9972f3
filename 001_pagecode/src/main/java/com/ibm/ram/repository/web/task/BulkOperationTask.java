package com.ibm.ram.repository.web.task;

import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

/**
 * A bulk operation: the assets chosen to change at once, each with what the user may do to it, and
 * the messages to show on the bulk operation page when it next opens.
 */
public class BulkOperationTask implements ITask {

	private static final Logger LOGGER = Logger.getLogger(BulkOperationTask.class);

	/**
	 * An asset version of the task, by its number, with what the user may do to it.
	 */
	public static class AssetIdVersionWrapper {
		private final int dbId;
		private final boolean canView;
		private final boolean canUpdate;
		private final boolean canDelete;
		private final boolean canChangePermissions;

		/**
		 * The rights are read once, here; an asset already held keeps them until replaceAsset
		 * makes a new wrapper for it.
		 */
		AssetIdVersionWrapper(IUser user, IAsset asset) {
			AssetManager manager = AssetManager.getInstance();
			// The asset must be an IInternalAsset, or this cast throws ClassCastException.
			this.dbId = ((IInternalAsset) asset).getAssetSDO().getId();
			this.canView = manager.canReadDiscussion(user, asset);
			this.canUpdate = manager.canUpdate(user, asset);
			this.canDelete = manager.canDelete(user, asset);
			this.canChangePermissions = manager.canChangePermissions(user, asset);
		}

		/**
		 * @return the number of the asset version
		 */
		public int getDbId() {
			return dbId;
		}

		public boolean isCanView() {
			return canView;
		}

		public boolean isCanUpdate() {
			return canUpdate;
		}

		public boolean isCanDelete() {
			return canDelete;
		}

		public boolean isCanChangePermissions() {
			return canChangePermissions;
		}
	}

	private final List<AssetIdVersionWrapper> assets = new ArrayList<AssetIdVersionWrapper>();

	private final List<FacesMessage> facesMessages = new ArrayList<FacesMessage>();

	/**
	 * @return the asset versions of the task, in the order added; callers lock the list while
	 *         they use it
	 */
	public List<AssetIdVersionWrapper> getAssets() {
		return assets;
	}

	/**
	 * Adds the assets found that the task does not hold yet, and a message telling how many.
	 */
	public void addAssets(IUser user, SearchResults results) {
		int added = 0;
		// The duplicate check and the add happen under the list's lock, so two calls cannot both
		// add the same version.
		synchronized (assets) {
			for (AbstractSearchAsset found : results.getAssets()) {
				try {
					// Hits that are not internal assets are fetched again with the user's rights,
					// which throws if the asset is gone.
					IAsset asset = found instanceof IInternalAsset ? (IAsset) found : AssetManager.getInstance()
							.getAsset(user, found);
					// Duplicates are found by the version's number, so a version found by two
					// searches is held once.
					if (indexOf(((IInternalAsset) asset).getAssetSDO().getId()) < 0) {
						assets.add(new AssetIdVersionWrapper(user, asset));
						added++;
					}
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					LOGGER.debug(e.getMessage()); // deleted since found
				}
			}
		}
		// Counts only the versions added now: a search of 5 hits with 2 already held reports 3,
		// and 0 is reported too.
		facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(WebMessages
				.getString("message_bulk_assets_added"), new Integer(added)), null)); //$NON-NLS-1$
	}

	/**
	 * Gives the first position of the number, or -1. A linear scan, so addAssets costs hits times
	 * held assets.
	 */
	private int indexOf(int dbId) {
		for (int i = 0; i < assets.size(); i++) {
			if (assets.get(i).getDbId() == dbId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the asset version from the task, if it holds it.
	 */
	public void removeAsset(int dbId) {
		// Removes every entry with the number, not only the first.
		for (Iterator<AssetIdVersionWrapper> i = assets.iterator(); i.hasNext();) {
			if (i.next().getDbId() == dbId) {
				i.remove();
			}
		}
	}

	/**
	 * Puts an asset version in the place of the one with the number given (as after an update),
	 * with what the user may now do to it.
	 */
	public void replaceAsset(IUser user, int dbId, IAsset asset) {
		int i = indexOf(dbId);
		if (i >= 0) {
			assets.set(i, new AssetIdVersionWrapper(user, asset));
		} else {
			// A number not held is appended, not ignored.
			assets.add(new AssetIdVersionWrapper(user, asset));
		}
	}

	/**
	 * @return the messages to show, or null if there are none
	 */
	public FacesMessage[] getFacesMessages() {
		// Gives null, not an empty array, when there are no messages.
		return facesMessages.isEmpty() ? null : facesMessages.toArray(new FacesMessage[facesMessages.size()]);
	}

	public void clearFacesMessage() {
		facesMessages.clear();
	}
}
