package com.ibm.ram.internal.common.util;

import java.nio.ByteBuffer;

/**
 * A {@link BufferPipe} of byte buffers.
 */
public class ByteBufferPipe extends BufferPipe<ByteBuffer> {

	/**
	 * @param size the capacity of each buffer in bytes
	 * @param count the number of buffers
	 */
	public ByteBufferPipe(int size, int count) {
		super(size, count);
	}

	protected ByteBuffer allocate(int size) {
		// Heap buffers of size bytes each. For example, size 8192 and count 4 take 32768 bytes.
		return ByteBuffer.allocate(size);
	}
}
