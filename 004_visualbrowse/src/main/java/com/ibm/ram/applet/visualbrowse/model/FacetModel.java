package com.ibm.ram.applet.visualbrowse.model;

import com.ibm.ram.applet.visualbrowse.swing.JURL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * A facet section of the navigation panel: whether it is open and the links of its facet items.
 * There is one per facet: 0 types, 1 communities, 2 ratings, 3 states, 4 tags, 5 categories.
 * Observers are told of every change.
 */
public class FacetModel extends Observable {

	public static final int TYPES = 0;
	public static final int COMMUNITIES = 1;
	public static final int RATINGS = 2;
	public static final int STATES = 3;
	public static final int TAGS = 4;
	public static final int CATEGORIES = 5;

	/**
	 * There is one model per facet for the whole VM. A facet outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final FacetModel[] models = new FacetModel[6];

	private boolean visable = true;

	private List<JURL> urls = Collections.emptyList();

	private FacetModel() {
	}

	/**
	 * @param facet 0 types, 1 communities, 2 ratings, 3 states, 4 tags or 5 categories
	 */
	public static synchronized FacetModel getFacetModel(int facet) {
		// Synchronized so that two threads never create two models for the same facet.
		if (models[facet] == null) {
			models[facet] = new FacetModel();
		}
		return models[facet];
	}

	/**
	 * @return true if the section is open
	 */
	public boolean isVisable() {
		return visable;
	}

	public void setVisable(boolean visable) {
		this.visable = visable;
		forceUpdate();
	}

	/**
	 * @return the links of the facet's items
	 */
	public List<JURL> getURLs() {
		return urls;
	}

	/**
	 * @param urls the links of the facet's items; null for none
	 */
	public void update(List<JURL> urls) {
		// The list is copied, so later changes to the caller's list do not reach this model.
		this.urls = (urls == null) ? Collections.<JURL> emptyList() : new ArrayList<JURL>(urls);
		forceUpdate();
	}

	/**
	 * Tell the observers to show the section again.
	 */
	public void forceUpdate() {
		// Without setChanged, notifyObservers does nothing. Observers are told even when nothing
		// changed.
		setChanged();
		notifyObservers();
	}
}
