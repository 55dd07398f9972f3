package com.ibm.ram.internal.common.util;

import java.nio.CharBuffer;

/**
 * A {@link BufferPipe} of char buffers.
 */
public class CharBufferPipe extends BufferPipe<CharBuffer> {

	/**
	 * @param size the capacity of each buffer in characters
	 * @param count the number of buffers
	 */
	public CharBufferPipe(int size, int count) {
		super(size, count);
	}

	protected CharBuffer allocate(int size) {
		// Heap buffers of size chars at two bytes each. For example, size 4096 takes 8192 bytes.
		return CharBuffer.allocate(size);
	}
}
