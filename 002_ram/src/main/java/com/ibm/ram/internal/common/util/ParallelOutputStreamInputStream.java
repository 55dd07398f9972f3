package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.util.UtilitiesCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * This class provides an InputStream which will receive the output of the provided run method. The run method
 * will be started in a separate thread. The run method will be given an OutputStream which it can write data to
 * using the normal OutputStream interface. The data written can be read in parallel using the InputStream interface. 
 * @see OutputRunnable 
 */
public class ParallelOutputStreamInputStream extends InputStream {
	
	public interface OutputRunnable {
		
		public void run(OutputStream out) throws IOException;
		
		public String getThreadName();
	}
	
	private static Logger LOGGER = Logger.getLogger(ParallelOutputStreamInputStream.class);

	private ByteBufferPipe pipe;
	
	private Thread saveThread;
	
	private long bytesWritten = -1;
	
	private long bytesRead = -1;
	
	private ByteBuffer readBuffer;
	
	private boolean eofRead;
		
	/**
	 * Create a thread which will run the specified Resource's save method. The InputStream will be linked to the thread.
	 * Closing the InputStream will then close the save thread.
	 * 
	 * @param res the resource being saved
	 */
	public ParallelOutputStreamInputStream(final Resource res) {
		
		this(new OutputRunnable() {

			public void run(OutputStream out) throws IOException {
				res.save(
						out,
						Collections.EMPTY_MAP);
			}

			public String getThreadName() {
				return new StringBuilder().append("Save Resource \"").append(res.getURI()).append("\"").toString();
			}

		});
	}
	
	/**
	 * Create a thread which will run the specified method. The InputStream will be linked to the thread.
	 * Closing the InputStream will then close the thread.
	 * 
	 * @param run the Runnable to excute in the worker thread.
	 */
	public ParallelOutputStreamInputStream(final OutputRunnable run) {
		// Writer and reader share this pipe; its status codes link the two threads.
		pipe = new ByteBufferPipe(1000, 2);
		String tname = run.getThreadName();
		if (UtilitiesCommon.isEmptyString(tname)) {
			tname = "Parallel Output stream thread.";
		}
		// Pipe status codes: -1 still open, 0 closed normally, -23 closed with error, -24 reader closed early
		saveThread = new Thread(tname) {
			// The pipe is captured at construction because close() nulls the outer field while
			// this thread may still run.
			final ByteBufferPipe outPipe;{
				outPipe = pipe;
			}
			
			public void run() {
				OutputStream os = new OutputStream() {
					private ByteBuffer writeBuffer;
					
					private void getBuffer() throws IOException {
						if (writeBuffer != null)
							return;
						// A null buffer means the reader side has stopped; -24 means it closed
						// early on purpose and is not logged as an error.
						writeBuffer = outPipe.getFree(-1);
						if (writeBuffer == null) {
							if (outPipe.getGetStatus() == -24) {
								throw new BufferPipe.ReaderClosedException("Reader closed without error before reading all of the data.");
							} else {
								LOGGER.error(new StringBuilder().append("Read side of parallel output prematurely closed with status ").append(outPipe.getGetStatus()).toString());
								throw new IOException(new StringBuilder().append("Read side of parallel output prematurely closed with status ").append(outPipe.getGetStatus()).toString());
							}
						}
					}
					
					private void putBuffer() {
						if (writeBuffer == null) {
							return;
						}
						if (writeBuffer.position() == 0) {
							return;
						}
						// Data is handed to the reader only while it is still open; otherwise the
						// buffer is recycled unsent.
						if (outPipe.getGetStatus() == -1) {
							writeBuffer.flip();
							// bytesWritten and bytesRead both start at -1, so comparing them in
							// close() is still consistent.
							bytesWritten += writeBuffer.limit();
							outPipe.putFull(writeBuffer);
						} else {
							outPipe.putFree(writeBuffer);
						}
						writeBuffer = null;
					}

					public void write(int b) throws IOException {
						getBuffer();
						writeBuffer.put((byte)b);
						// A buffer is handed over as soon as it fills so the reader can go on in
						// parallel.
						if (!writeBuffer.hasRemaining()) {
							putBuffer();
						}
					}

					public void write(byte[] b, int off, int len) throws IOException {
						while (len > 0) {
							getBuffer();
							int copyAmount = Math.min(writeBuffer.remaining(), len);
							writeBuffer.put(b, off, copyAmount);
							off += copyAmount;
							len -= copyAmount;
							if (!writeBuffer.hasRemaining()) {
								putBuffer();
							}
						}
					}

					public void flush() throws IOException {
						putBuffer();
						super.flush();
					}

					public void close() throws IOException {
						putBuffer();
						super.close();
					}
					
				};
				
				boolean finished = false;
				try {
					run.run(os);
					finished = true;
				} catch (BufferPipe.ReaderClosedException e) {
					// The read side closed the reader, so it isn't an error here.
					LOGGER.info(e.getMessage());
				} catch (IOException e) {
					LOGGER.error("Error writing resource.", e);
				} catch (RuntimeException e) {
					LOGGER.error("Error writing resource.", e);
				} finally {
					try {
						// Closing flushes the last partly filled buffer before the final status is
						// set.
						os.close();
					} catch (BufferPipe.ReaderClosedException e) {
						// Don't care if the read side has closed it.
					} catch (IOException e) {
						LOGGER.error("Error closing writing resource stream.", e);
						finished = false;
					}
					// The put status must be set last: the reader takes 0 as end of data and any
					// other non -1 value as failure.
					if (!finished) {
						// An early reader close is expected, so only other statuses are logged.
						if (outPipe.getGetStatus() != -24) {
							LOGGER.error(new StringBuilder().append("Put side closed with error ").append(outPipe.getGetStatus()).toString());
						}
						outPipe.setPutStatus(-23);
					} else {
						outPipe.setPutStatus(0);
					}
				}
			}
		};
		saveThread.start();
	}

	private boolean getBuffer() throws IOException {
		if (eofRead) {
			return true;
		}
		// Keep reading from the current buffer until it is empty.
		if (readBuffer != null && readBuffer.hasRemaining()) {
			return false;
		}
		if (readBuffer != null) {
			pipe.putFree(readBuffer);
			readBuffer = null;
		}
		int pipeStatus;
		// Loops while the writer is still open and getFull yields no buffer.
		for (;;) {
			pipeStatus = pipe.getPutStatus();
			switch (pipeStatus) {
			case -1:
				readBuffer = pipe.getFull(-1);
				if (readBuffer != null) {
					return false;
				}
				break;
			case 0:
				eofRead = true;
				return true;
			default:
				LOGGER.error(new StringBuilder().append("Save of resource terminated early with status ").append(pipeStatus).toString());
				throw new IOException(new StringBuilder().append("Save of resource terminated early with status ").append(pipeStatus).toString());
			}
		}
	}

	public int read() throws IOException {
		try {
			if (getBuffer()) return -1;
			try {
				// Incremented before get(), so the first byte brings -1 to 0, matching
				// bytesWritten.
				bytesRead++;
				return readBuffer.get() & 0xFF;
			} finally {
				// Empty buffers go back to the writer at once so it is not left waiting for free
				// space.
				returnEmptyBuffer();
			}
		} catch (IOException e) {
			// Any read failure marks the get side as failed so the writer stops.
			pipe.setGetStatus(-23);
			throw e;
		}
	}

	private void returnEmptyBuffer() {
		if (readBuffer != null && !readBuffer.hasRemaining()) {
			pipe.putFree(readBuffer);
			readBuffer = null;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			if (getBuffer()) {
				return -1;
			}
			int read = 0;
			// Copies across several buffers until len is met or end of data is reached.
			while (len > 0 && !getBuffer()) {
				int copyAmount = Math.min(len, readBuffer.remaining());
				readBuffer.get(b, off, copyAmount);
				off += copyAmount;
				len -= copyAmount;
				read += copyAmount;
			}
			returnEmptyBuffer();
			bytesRead += read;
			return read;
		} catch (IOException e) {
			pipe.setGetStatus(-23);
			throw e;
		}
	}

	public void close() throws IOException {
		// Catch stray post-mortem closes
		if (pipe == null) {
			return;
		}
		try {
			// The status is only set once; if the read side already failed, nothing is reported
			// here.
			if (pipe.getGetStatus() == -1) {
				if (!eofRead) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Read side closed before reading all of the data.", new RuntimeException());
					}
					pipe.setGetStatus(-24);
				} else if (pipe.getPutStatus() != 0) {
					LOGGER.error(new StringBuilder().append("Read side closed with error due to put site closed with ").append(pipe.getPutStatus()).toString());
					pipe.setGetStatus(-23);
				} else {
					pipe.setGetStatus(0);
				}
				for (;;) {
					try {
						// Waits up to one minute for the writer to finish; an interrupt restarts
						// the full wait.
						saveThread.join(60 * 1000);
						break;
					} catch (InterruptedException e) {
						continue;
					}
				}
				if (saveThread.isAlive()) {
					LOGGER.warn("Save resource thread wouldn't finish in one minute time"); //$NON-NLS-1$
				}
				if (pipe.getGetStatus() != 0
						&& pipe.getGetStatus() != -24) {
					LOGGER.error("Save resource Inputstream did not close successfully"); //$NON-NLS-1$
					throw new IOException("Save resource Inputstream did not close successfully"); //$NON-NLS-1$
				}
				// After a full read, a count mismatch is logged but not thrown.
				if (pipe.getGetStatus() != -24 && bytesWritten != bytesRead) {
					LOGGER.error(new StringBuilder().append("Full amount not read: written=").append(bytesWritten).append(" read=").append(bytesRead).toString());
				}
			}
		} finally {
			saveThread = null;
			pipe = null;
			readBuffer = null;
		}
	}
}
