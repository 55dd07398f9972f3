package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.util.UtilitiesCommon;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * class used to setup a parallel writer runnable and pull that data from a reader.
 */

public class ParallelWriterReader extends Reader {

	private static Logger LOGGER = Logger.getLogger(ParallelWriterReader.class);
	private CharBufferPipe pipe;
	private Thread saveThread;
	
	private long bytesWritten=-1, charsRead = -1;
	private CharBuffer readBuffer;
	private boolean eofRead;
	
    
    /**
     * Interface that represents a runnable to be executed to write to a writer in a separate thread.
     *
     */
    public static interface WriterRunnable{
    	/**
    	 * get the name for the parallel input thread that will write data to the stream reader.
    	 * @return the name for the parallel write thread
    	 */
    	public String getThreadName();
    	/**
    	 * run Writer IO in a separate parallel thread
    	 * @param w writer to write to
    	 * @throws IOException error during the write
    	 */
    	public void run(Writer w) throws IOException;
    }
    
    /** 
     * runnable that save a string to a writer
     *
     */
    public static class StringWriterRunnable implements WriterRunnable{
    	private final String threadname;
    	private final String string;
    	
    	/**
    	 * create a new StringWriterRunnable to save a string
    	 * @param threadname name for the parallel save thread
    	 * @param string the string to save. Must not be null.
    	 */
    	public StringWriterRunnable(String threadname, String string){
    		this.threadname = threadname;
    		this.string = string;
    	}
    	
    	public String getThreadName() {
    		return threadname;
    	}
    	
    	public void run(Writer w) throws IOException {
    		w.write(string);
    	}
    }
    
    /**
     * thread used to save a resource to a writer
     *
     */
    public static class XMLResourceWriterRunnable implements WriterRunnable{
    	private final XMLResource res;
    	private final Map<?,?> options;
    	private final String threadName;
    	/**
    	 * create a new XMLResourceWriterRunnable
    	 * @param res the resource to save.
    	 */
    	public XMLResourceWriterRunnable(XMLResource res){
    		this(res, new StringBuilder("Save Resource \"").append(res.getURI()).append("\"").toString());
    	}
    	
    	/**
    	 * @param res
    	 * @param threadName
    	 */
    	public XMLResourceWriterRunnable(XMLResource res, String threadName){
    		this(res, Collections.emptyMap(), threadName);
    	}
    	
    	/** 
    	 * @param res the resource to save
    	 * @param options the options to use for save
    	 */
    	public XMLResourceWriterRunnable(XMLResource res, Map<?,?> options){
    		this(res, options, new StringBuilder("Save Resource \"").append(res.getURI()).append("\"").toString());
    	}
    	/**
    	 * @param res the resource to save.
    	 * @param options the options to use during the save
    	 * @param threadName name for the parallel save thread
    	 */
    	public XMLResourceWriterRunnable(XMLResource res, Map<?, ?> options, String threadName) {
    		this.res = res;
    		this.options = options;
    		this.threadName = threadName;
    	}
    	
		public String getThreadName() {
			return threadName;
		}
		
		public void run(Writer w) throws IOException {
			res.save(w,options);
		}
    	
    }
    /**
     * create a new parallel writer reader for the saving of a resource
     * @param res resource to read with this reader.
     */
    public ParallelWriterReader(XMLResource res){
    	this(new XMLResourceWriterRunnable(res));
    }
    
    /**
     * create a new ParallelWriterReader from the specified runnable
     * @param runnable the write runnable to run at the start of the reader.
     */
    public ParallelWriterReader(WriterRunnable runnable){
    	// Buffer capacity is 1000 characters, so one write of 2500 characters hands over three
    	// buffers: 1000, 1000, then 500 when the writer is flushed or closed.
    	pipe = new CharBufferPipe(1000, 2);
    	String tname = runnable.getThreadName();
    	if(UtilitiesCommon.isEmptyString(tname)){
    		tname = "Parallel Writer thread.";
    	}
    	// The thread is started from the constructor, so writing begins before the first read and
    	// blocks once no free buffer is available.
    	saveThread = new Thread(tname) {	
    		final CharBufferPipe outpipe = pipe;
    		
			@Override
    		public void run(){
				Writer wrtr = new Writer(){
					private CharBuffer writeBuffer;
					private void getBuffer() throws IOException{
						if(writeBuffer != null)
							return;
						// Waits for a free buffer; a null result means the read side has closed,
						// and this is turned into an exception so the runnable stops writing.
						writeBuffer = outpipe.getFree(-1);
						if(writeBuffer == null){
							// -24: the read side was closed without error
							if(outpipe.getGetStatus()==-24){
								throw new BufferPipe.ReaderClosedException("Reader closed without error before reading all of the data.");
							}
							LOGGER.error(new StringBuilder("Read side of parallel output prematurely closed with status ").append(outpipe.getGetStatus()).toString());
							throw new IOException(new StringBuilder("Read side of parallel output prematurely closed with status ").append(outpipe.getGetStatus()).toString());
						}
					}
					private void putBuffer(){
						if(!(writeBuffer==null || writeBuffer.position()==0)){
							// -1: the read side is still open
							if(outpipe.getGetStatus()==-1){
								writeBuffer.flip();
								// Counts characters rather than bytes; close() compares this total
								// with charsRead.
								bytesWritten += writeBuffer.limit();
								outpipe.putFull(writeBuffer);
							}else{
								outpipe.putFree(writeBuffer);
							}
							writeBuffer = null;
						}
					}
					@Override
					public void write(int c) throws IOException {
						getBuffer();
						writeBuffer.put((char) c);
						if(!writeBuffer.hasRemaining()){
							putBuffer();
						}
					}
					@Override
					public void write(char[] cbuf, int off, int len) throws IOException {
						while(len>0){
							getBuffer();
							int copyAmount = Math.min(writeBuffer.remaining(), len);
							writeBuffer.put(cbuf, off, copyAmount);
							off+=copyAmount;
							len-=copyAmount;
							if(!writeBuffer.hasRemaining()){
								putBuffer();
							}
						}
					}
					@Override
					public void write(String str, int off, int len) throws IOException {
						while(len>0){
							getBuffer();
							int copyAmount = Math.min(writeBuffer.remaining(), len);
							// CharBuffer.put(String, start, end) takes an end index, not a length,
							// so off+copyAmount is passed.
							writeBuffer.put(str, off, off+copyAmount);
							off+=copyAmount;
							len-=copyAmount;
							if(!writeBuffer.hasRemaining()){
								putBuffer();
							}
						}
					}
					
					@Override
					public void flush() throws IOException {
						putBuffer();
					}
					@Override
					public void close() throws IOException {
						putBuffer();
					}
				};
    			// Stays false unless the runnable returns normally; the finally block uses it to
    			// choose the put status the reader will see.
    			boolean finished = false;
    			try{
    				runnable.run(wrtr);
    				finished = true;
    			}catch(BufferPipe.ReaderClosedException e){
    				LOGGER.info(e.getMessage());
    			}catch(IOException e){
    				LOGGER.error("Error writing.", e);
    			}catch(RuntimeException e){
    				LOGGER.error("Error writing.", e);
    			}finally{
    				try{
    					// Closing pushes the last partial buffer to the reader; this must happen
    					// before the put status is set, or the reader may reach end of data before
    					// that buffer arrives.
    					wrtr.close();
    				}catch(BufferPipe.ReaderClosedException e){
    					//no need to report error if closed
    				}catch(IOException e){
    					finished = false;
    					LOGGER.error("Error closing writing resource stream.", e);
    				}
    				// -23 marks an aborted write and makes the reader's getBuffer() throw, while 0
    				// lets the reader report end of data after the remaining buffers.
    				if (!finished) {
    					//someone closed the input
    					if (outpipe.getGetStatus() != -24)
    						LOGGER.error(new StringBuilder("Put side closed with error status ").append(outpipe.getGetStatus()).toString());
    					outpipe.setPutStatus(-23);
					} else {
						outpipe.setPutStatus(0);
					}
    			}
			}

				
			};
    		saveThread.start();
		
    }
    
    

    /* (non-Javadoc)
	 * @see java.io.Reader#close()
	 */
	@Override
	public void close() throws IOException {
		if(pipe!=null){
			try{
				// Only the first close on an open pipe sets the get status and waits for the
				// writer; later calls do nothing because pipe is null.
				if(pipe.getGetStatus()==-1){
					if(!eofRead){
						if (LOGGER.isInfoEnabled())
						LOGGER.info("Read side closed before reading all of the data.", new RuntimeException());
						// -24 tells the writer the reader stopped early, so the writer ends with a
						// ReaderClosedException and logs it at info level.
						pipe.setGetStatus(-24);
					}else if(pipe.getPutStatus()!=0){
						//there was an error on the input stream so reflect that to the user.
						LOGGER.error(new StringBuilder("Read side closed with error due to put site closed with ").append(pipe.getPutStatus()).toString());
						pipe.setGetStatus(-23);
					}else{
						pipe.setGetStatus(0);
					}
					boolean joined = false;
					// Interrupts are ignored here, so close() always waits up to a minute for the
					// write thread before checking the final status.
					while(!joined){
						try{
							saveThread.join(60*1000);
							joined=true;
						}catch(InterruptedException e){
						}
					}
					if(saveThread.isAlive()){
						LOGGER.warn("Save resource thread wouldn't finish in one minute time");
					}
					if(pipe.getGetStatus()!= 0){
						LOGGER.error("Save resource Inputstream did not close successfully");
						throw new IOException("Save resource Inputstream did not close successfully");
					}
					// Cannot be true at this point, because the preceding check already threw for
					// any status other than 0.
					if(pipe.getGetStatus()!=-24 && bytesWritten!=charsRead)
						LOGGER.error(new StringBuilder("Full amount not read: written=").append(bytesWritten).append(" read=").append(charsRead).toString());
				}
				
			}finally{
				saveThread=null;
				pipe=null;
				readBuffer=null;
			}
		}
	}

    /**
     * Returns true only at end of data. Returns false with readBuffer holding at least one
     * character, and throws if the writer ended with an error status.
     */
    private boolean getBuffer() throws IOException{
    	if(eofRead) return true;
    	
    	if(readBuffer!=null && readBuffer.hasRemaining())
    		return false;
    	if(readBuffer!=null){
    		pipe.putFree(readBuffer);
    		readBuffer=null;
    	}
    	
    	// Loops because getFull may return null while the writer is still open; the put status is
    	// then checked again, so a finished writer ends the wait.
    	for(;;){
    		int pipeStatus = pipe.getPutStatus();
    		switch(pipeStatus){
    		case -1:
    			// write side still open
    			readBuffer = pipe.getFull(-1);
    			if(readBuffer!=null) return false;
    			break;
    		case 0:
    			// write side finished successfully
    			eofRead = true;
    			return true;
    		default:
    			LOGGER.error(new StringBuilder("Save of resource terminated early with status ").append(pipeStatus).toString());
    			throw new IOException(new StringBuilder("Save of resource terminated early with status ").append(pipeStatus).toString());
    		}
    	}
    }
    
    /* (non-Javadoc)
	 * @see java.io.Reader#read()
	 */
	@Override
	public int read() throws IOException {
		try{
			if(getBuffer()){
				return -1;
			}
			try{
				// charsRead starts at -1, the same as bytesWritten, so the two totals still match
				// when every character has been read.
				charsRead++;
				return readBuffer.get();
			}finally{
				returnEmptyBuffer();
			}
		}catch(IOException e){
			// Marks the read side as failed so the write thread stops instead of waiting for free
			// buffers.
			pipe.setGetStatus(-23);
			throw e;
		}
	}
	
	private void returnEmptyBuffer(){
		if(readBuffer!=null && !readBuffer.hasRemaining()){
			pipe.putFree(readBuffer);
			readBuffer=null;
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Reader#read(java.nio.CharBuffer)
	 */
	@Override
	public int read(CharBuffer target) throws IOException {
		try{
			if(getBuffer()){
				return -1;
			}
			int read = 0;
			// Keeps copying across buffers until the target is full (copyAmount 0) or end of data;
			// getBuffer() also refills readBuffer between passes.
			while(!getBuffer()){
				int copyAmount=readBuffer.read(target);
				if(copyAmount==-1)
					continue;
				else if(copyAmount==0) 
					break;
				else 
					read+=copyAmount;
			}
			returnEmptyBuffer();
			charsRead+=read;
			return read;
		}catch(IOException e){
			pipe.setGetStatus(-23);
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.Reader#read(char[], int, int)
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		try{
			if(getBuffer()){
				return -1;
			}
			int read = 0;
			// May span several pipe buffers in one call. When end of data is reached partway, the
			// characters already copied are returned and the next call returns -1.
			while(len>0 && !getBuffer()){
				int copyAmount = Math.min(len, readBuffer.remaining());
				readBuffer.get(cbuf, off, copyAmount);
				off+=copyAmount;
				len-=copyAmount;
				read+=copyAmount;
			}
			returnEmptyBuffer();
			charsRead+=read;
			return read;
		}catch(IOException e){
			pipe.setGetStatus(-23);
			throw e;
		}
	}

}
