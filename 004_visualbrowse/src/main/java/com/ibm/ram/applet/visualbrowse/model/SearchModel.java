package com.ibm.ram.applet.visualbrowse.model;

import com.ibm.ram.common.data.UserInformation;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;

import java.util.Observable;

/**
 * The rows of the result table: the found assets, whether each is on the canvas, and the asset or
 * user the rows are related to, if any. Observers are told with no argument when the rows change,
 * and with an ExplorerCheckboxValue when the user ticks or clears a row's "on canvas" box.
 */
public class SearchModel extends Observable {

	/**
	 * Never null: setResults swaps a null argument for an empty array.
	 */
	private SearchAssetInformationSO[] results = new SearchAssetInformationSO[0];

	private boolean[] onCanvas = new boolean[0];

	private SearchAssetInformationSO relatedAsset;

	private UserInformation user;

	/**
	 * A row's "on canvas" box, changed by the user.
	 */
	public static class ExplorerCheckboxValue {
		private final SearchAssetInformationSO assetInformation;
		private final boolean onCanvas;

		public ExplorerCheckboxValue(SearchAssetInformationSO assetInformation, boolean onCanvas) {
			this.assetInformation = assetInformation;
			this.onCanvas = onCanvas;
		}

		public SearchAssetInformationSO getAssetInformation() {
			return assetInformation;
		}

		/**
		 * @return true to put the asset on the canvas, false to remove it
		 */
		public boolean isOnCanvas() {
			return onCanvas;
		}
	}

	/**
	 * @param results the found assets; null for none
	 * @param onCanvas for each asset, whether it is on the canvas
	 * @param related the asset the results are related to, or null
	 * @param user the user who owns the results, or null
	 */
	public synchronized void setResults(SearchAssetInformationSO[] results, boolean[] onCanvas,
			SearchAssetInformationSO related, UserInformation user) {
		this.results = (results == null) ? new SearchAssetInformationSO[0] : results;
		// A null onCanvas becomes all false, one flag per result row.
		this.onCanvas = (onCanvas == null) ? new boolean[this.results.length] : onCanvas;
		this.relatedAsset = related;
		this.user = user;
		// Observable sends nothing unless setChanged is called first.
		setChanged();
		notifyObservers();
	}

	public synchronized SearchAssetInformationSO[] getResults() {
		return results;
	}

	public synchronized boolean isOnCanvas(int row) {
		// A row past the end of onCanvas counts as off the canvas, so the two arrays may differ in
		// length.
		return row < onCanvas.length && onCanvas[row];
	}

	public synchronized SearchAssetInformationSO getRelatedAsset() {
		return relatedAsset;
	}

	public synchronized UserInformation getUser() {
		return user;
	}

	/**
	 * Called when the user ticks or clears the "on canvas" box of a row.
	 */
	public void setOnCanvas(int row, boolean value) {
		SearchAssetInformationSO asset;
		// Only the lookup holds the lock; observers run outside it. A row outside results throws
		// ArrayIndexOutOfBoundsException.
		synchronized (this) {
			asset = results[row];
		}
		setChanged();
		// The stored onCanvas flags stay as setResults left them; only observers learn the new
		// value.
		notifyObservers(new ExplorerCheckboxValue(asset, value));
	}

	/**
	 * Remove all rows.
	 */
	public void clearResultTable() {
		setResults(null, null, null, null);
	}
}
