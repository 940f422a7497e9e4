/*
 * Counts the bytes written and calls onThresholdReached once, just before the first write that
 * would take the count past the threshold. Each write, flush and close asks getStream for the
 * destination again, so a subclass may switch streams inside onThresholdReached and the bytes of
 * that write go to the new stream.
 */
package com.velronia.commons.fileupload;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ThresholdingOutputStream extends OutputStream{
    public ThresholdingOutputStream(int threshold){
        thresholdReached = false;
        byteCount = 0L;
        this.threshold = threshold;
    }
    
    public void write(int b) throws IOException{
        checkThreshold(1);
        getStream().write(b);
        byteCount++;
    }
    
    public void write(byte b[]) throws IOException{
        checkThreshold(b.length);
        getStream().write(b);
        byteCount += b.length;
    }
    
    public void write(byte b[], int off, int len) throws IOException{
        checkThreshold(len);
        getStream().write(b, off, len);
        byteCount += len;
    }
    
    public void flush() throws IOException{
        getStream().flush();
    }
    
    /**
     * A failed flush is ignored, so the stream still gets closed.
     */
    public void close() throws IOException{
        try{
            flush();
        }
		catch (IOException e) {
			/* ignore */
		}
        getStream().close();
    }

    public boolean isThresholdExceeded(){
		if (byteCount > threshold) {
			return true;
		} else {
			return false;
		}
	}
    
    protected void checkThreshold(int written) throws IOException{
        // For example, with a threshold of 10 and a byteCount of 8, writing 3 bytes gives 11 > 10,
        // so the callback runs before those bytes are written; a total of exactly 10 never
        // triggers it.
        if(!thresholdReached && byteCount + (long)written > (long)threshold){
            onThresholdReached();
            thresholdReached = true;
        }
    }
    
    protected abstract OutputStream getStream() throws IOException;
    
    protected abstract void onThresholdReached() throws IOException;
    
    public int getThreshold(){
        return threshold;
    }
    
    public long getByteCount(){
        return byteCount;
    }
    
    private int threshold;
    private long byteCount;
    private boolean thresholdReached;
}
