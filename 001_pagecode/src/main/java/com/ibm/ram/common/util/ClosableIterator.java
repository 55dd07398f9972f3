package com.ibm.ram.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An iteration over results that holds resources until it is closed. It can also be used once in a
 * for-each loop.
 */
public interface ClosableIterator<T> extends Iterator<T>, Iterable<T> {

	/**
	 * Frees what the iteration holds.
	 */
	void close();

	/**
	 * An iteration over a copy of a collection, taken when it is made; it holds nothing to free.
	 */
	public static class OfCollection<T> implements ClosableIterator<T> {
		private final Iterator<T> iterator;

		public OfCollection(Collection<? extends T> collection) {
			// Copying up front means later changes to the collection neither show in the iteration
			// nor break it.
			this.iterator = new ArrayList<T>(collection).iterator();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public T next() {
			return iterator.next();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public Iterator<T> iterator() {
			// This returns itself, so a second for-each over the same object finds it already used
			// up.
			return this;
		}

		public void close() {
			// nothing to free
		}
	}
}
