/*
 * Walks the entries of an Atom feed in order and unwraps the first content item of each entry into
 * a T. The iterator is its own Iterable, so every for-each loop over it shares one position; call
 * reset() to start again from the first entry.
 */
package com.ibm.ram.internal.jaxb.util;

import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.atom.FeedType;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBElement;

public class FeedIterator<T> implements Iterator<T>, Iterable<T> {

	private FeedType fFeed;
	/**
	 * Index of the next entry to return; only next() advances it and only reset() rewinds it.
	 */
	private int fEntyPointer = 0;

	public FeedIterator(FeedType feed) {
		this.fFeed = feed;
	}

	public int getSize() {
		return (fFeed != null && fFeed.getEntry() != null) ? fFeed.getEntry().size() : 0;
	}

	@Override
	public boolean hasNext() {
		if (fFeed != null && fFeed.getEntry() != null && fFeed.getEntry().size() > fEntyPointer) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException("Reached the end of the feed");
		}
		EntryType entry = fFeed.getEntry().get(fEntyPointer++);
		// Only the first content item is read, and the pointer has already moved on if that item
		// is not a JAXBElement and the call fails.
		Object element = entry.getContent().getContent().get(0);
		if (element instanceof JAXBElement) {
			return ((JAXBElement<T>) element).getValue();
		}
		throw new RAMRuntimeException("Feed did not contain a JAXBElement as expected : " + element);
	}

	@Override
	public void remove() {
		// Unmodifiable Collection
		throw new UnsupportedOperationException("Unmodifiable Collection");
	}

	/**
	 * @return the fFeed
	 */
	public FeedType getFeed() {
		return fFeed;
	}

	public void reset() {
		this.fEntyPointer = 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<T> iterator() {
		return this;
	}
}
