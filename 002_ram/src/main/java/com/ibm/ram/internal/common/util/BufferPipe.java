package com.ibm.ram.internal.common.util;

import java.io.IOException;
import java.nio.Buffer;
import java.util.LinkedList;

/**
 * A pipe of NIO buffers between a writer (put side) thread and a reader (get side) thread. The
 * writer takes free buffers, fills them and puts them back as full; the reader takes full
 * buffers, empties them and puts them back as free.
 * <p>
 * Each side has a status: -1 while open, 0 when it closed normally, any other value (for example
 * -23 closed with error, -24 reader closed early) when it stopped abnormally. Setting a status wakes
 * up the other side. The put status is reported as -1 for as long as full buffers are waiting to be
 * read, so the reader sees the writer's final status only after taking all of its data.
 */
public abstract class BufferPipe<T extends Buffer> {

	/**
	 * Thrown on the write side when the reader closed (status -24) before reading all of the data.
	 */
	public static class ReaderClosedException extends IOException {
		private static final long serialVersionUID = 1L;

		public ReaderClosedException(String message) {
			super(message);
		}
	}

	/**
	 * All buffers are made in the constructor and only move between these lists and the two sides.
	 * Both lists are guarded by this object's lock.
	 */
	private final LinkedList<T> free = new LinkedList<T>();
	private final LinkedList<T> full = new LinkedList<T>();
	private int getStatus = -1;
	private int putStatus = -1;

	/**
	 * @param size the capacity of each buffer
	 * @param count the number of buffers in the pipe
	 */
	protected BufferPipe(int size, int count) {
		for (int i = 0; i < count; i++) {
			free.add(allocate(size));
		}
	}

	/**
	 * @return a new buffer of the given capacity
	 */
	protected abstract T allocate(int size);

	/**
	 * Takes a cleared free buffer for writing.
	 * 
	 * @param timeout milliseconds to wait, negative to wait without limit
	 * @return the buffer, or null if the get side is no longer open, on time-out or on interrupt
	 */
	public synchronized T getFree(long timeout) {
		T buffer = take(free, true, timeout);
		if (buffer != null) {
			// clear resets position and limit so the writer gets the whole capacity. The old
			// content is not erased.
			buffer.clear();
		}
		return buffer;
	}

	/**
	 * Takes a full (flipped) buffer for reading.
	 * 
	 * @param timeout milliseconds to wait, negative to wait without limit
	 * @return the buffer, or null if no full buffer is left and the put side is no longer open, on
	 *         time-out or on interrupt
	 */
	public synchronized T getFull(long timeout) {
		return take(full, false, timeout);
	}

	/**
	 * Gives back a buffer that the reader has emptied (or the writer did not send).
	 */
	public synchronized void putFree(T buffer) {
		free.add(buffer);
		notifyAll();
	}

	/**
	 * Hands a filled and flipped buffer to the reader.
	 */
	public synchronized void putFull(T buffer) {
		full.add(buffer);
		notifyAll();
	}

	public synchronized int getGetStatus() {
		return getStatus;
	}

	public synchronized void setGetStatus(int status) {
		getStatus = status;
		notifyAll();
	}

	/**
	 * @return -1 while the put side is open or full buffers are still waiting, otherwise the status
	 *         the put side closed with
	 */
	public synchronized int getPutStatus() {
		return full.isEmpty() ? putStatus : -1;
	}

	public synchronized void setPutStatus(int status) {
		putStatus = status;
		notifyAll();
	}

	private T take(LinkedList<T> queue, boolean forWriter, long timeout) {
		// A negative timeout sets no end. A timeout of 0 returns at once: a buffer if one is
		// ready, otherwise null.
		long end = timeout < 0 ? 0 : System.currentTimeMillis() + timeout;
		for (;;) {
			// The writer gets nothing once the reader's status is not -1, even if free buffers
			// remain. The reader still drains full buffers after the writer has closed.
			if (forWriter ? getStatus != -1 : (queue.isEmpty() && putStatus != -1)) {
				return null;
			}
			if (!queue.isEmpty()) {
				return queue.removeFirst();
			}
			try {
				if (timeout < 0) {
					wait();
				} else {
					// The time left is recomputed after each wake-up, because notifyAll also wakes
					// threads waiting on the other list.
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						return null;
					}
					wait(left);
				}
			} catch (InterruptedException e) {
				// Restore the interrupt flag so the caller can still see it after the null return.
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
