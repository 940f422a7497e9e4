package com.velronia.commons.fileupload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An output stream that calls onThresholdReached() once, before the number of
 * bytes written would exceed the threshold. Bytes are always written to the
 * stream returned by getDelegate(). </p>
 * 
 *
 */
public abstract class ThresholdingOutputStream extends OutputStream {
	
	private int threshold;	
	private boolean thresholdExceeded;
	private long bytesWritten;
	
	public int getThreshold() {
		return threshold;
	}
	
	protected void checkThreshold(int count) throws IOException {
		if(bytesWritten+count > threshold && !thresholdExceeded) {
			onThresholdReached();
			thresholdExceeded = true;
		}
	}

	protected abstract void onThresholdReached() throws IOException;

	protected abstract OutputStream getDelegate() throws IOException;

	/**
	 * @param threshold - maximum number of bytes before the onThresholdReached() method is called
	 */
	public ThresholdingOutputStream(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public void close() throws IOException {
	   try {
		   flush();
	   } catch (IOException e) {
		   // a failed flush does not prevent closing the delegate
	   }
	   getDelegate().close();
	}
	
	public long getBytesWritten() {return bytesWritten;}
	public boolean isThresholdExceeded() { return (bytesWritten > threshold); }
	@Override
	public void flush() throws IOException {
		getDelegate().flush();
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkThreshold(len);
		getDelegate().write(b, off, len);
		bytesWritten += len;
	}
	@Override
	public void write(byte[] b) throws IOException {
		checkThreshold(b.length);
		getDelegate().write(b);
		bytesWritten += b.length;
	}
	@Override
	public void write(int b) throws IOException {
		checkThreshold(1);
		getDelegate().write(b);
		bytesWritten++;
	}	
	
}
