/*
 * Presents a list of search assets to the Web UI as a List by passing each shown method on to the
 * wrapped list. Only get(int) converts an element, casting it to AbstractSearchAsset and returning
 * a new SearchAssetUIWrapper. iterator, listIterator, subList, toArray and set hand back the raw
 * elements, and contains or indexOf compare against raw elements. equals and hashCode are not
 * passed on, so they keep Object's behaviour.
 */
package pagecode.myAssets;

import com.ibm.ram.repository.assets.AbstractSearchAsset;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * WebUISearchResultsList is a List that wraps the result list of search assets in the Web UI context. 
 * The list returns each element wrapped in a SearchAssetUIWrapper object.
 *
 */
@SuppressWarnings("unchecked")
public class WebUISearchResultsList implements List {
	
	/**
	 * The caller's list reference is stored as it is, so changes made through this adapter, or to
	 * the caller's list, are seen by both.
	 */
	private List searchAssetInfoList;
	
	
	/**
	 * @param searchAssetInfoList the list of search assets to wrap
	 */
	public WebUISearchResultsList(List searchAssetInfoList) {
		this.searchAssetInfoList = searchAssetInfoList;
	}

	
	
	public boolean add(Object o) {
		return searchAssetInfoList.add(o);
	}

	public void add(int index, Object element) {
		searchAssetInfoList.add(index, element);
	}

	public boolean addAll(Collection c) {
		return searchAssetInfoList.addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		return searchAssetInfoList.addAll(index, c);
	}

	public void clear() {
		searchAssetInfoList.clear();
	}

	public boolean contains(Object o) {
		return searchAssetInfoList.contains(o);
	}

	public boolean containsAll(Collection c) {
		return searchAssetInfoList.containsAll(c);
	}

	/* 
	 * Wraps the element in a SearchAssetUIWrapper.
	 */
	public Object get(int index) {
		// A new wrapper is made on every call, so two reads of one index give distinct objects. An
		// element that is not an AbstractSearchAsset makes this throw ClassCastException.
		return new SearchAssetUIWrapper((AbstractSearchAsset) searchAssetInfoList.get(index));
	}

	public int indexOf(Object o) {
		return searchAssetInfoList.indexOf(o);
	}

	public boolean isEmpty() {
		return searchAssetInfoList.isEmpty();
	}

	
	public Iterator iterator() {
		return searchAssetInfoList.iterator();
	}

	public int lastIndexOf(Object o) {
		return searchAssetInfoList.lastIndexOf(o);
	}

	public ListIterator listIterator() {
		return searchAssetInfoList.listIterator();
	}

	public ListIterator listIterator(int index) {
		return searchAssetInfoList.listIterator(index);
	}

	public boolean remove(Object o) {
		return searchAssetInfoList.remove(o);
	}

	public Object remove(int index) {
		return searchAssetInfoList.remove(index);
	}

	public boolean removeAll(Collection c) {
		return searchAssetInfoList.removeAll(c);
	}

	public boolean retainAll(Collection c) {
		return searchAssetInfoList.retainAll(c);
	}

	public Object set(int index, Object element) {
		return searchAssetInfoList.set(index, element);
	}

	public int size() {
		return searchAssetInfoList.size();
	}

	public List subList(int fromIndex, int toIndex) {
		return searchAssetInfoList.subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return searchAssetInfoList.toArray();
	}

	public Object[] toArray(Object[] a) {
		return searchAssetInfoList.toArray(a);
	}

}
