package com.velronia.commons.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A deferred file output stream. The data stream's contents is cached in memory until the threshold has reached.
 * If that threshold is reached, content is then written to disk.
 */
public class DeferredFileOutputStream extends ThresholdingOutputStream {

	private File file;
	private OutputStream currentStream;
	private ByteArrayOutputStream memoryBuffer;

	/**
	 * If contents were not written to disk, this method can be called to extract the
	 * full contents. 
	 * 
	 * @return byte[]
	 */
	public byte[] getData() {
		if(memoryBuffer != null) return memoryBuffer.toByteArray();
		
		return null;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param threshold	int		The number of bytes that may be cached in memory before it is written to a file.
	 * @param file		File    To which file the contents will be saved when that threshold is reached.
	 */
	public DeferredFileOutputStream(int threshold, File file) {
		super(threshold);
		this.file = file;
		memoryBuffer = new ByteArrayOutputStream(threshold);
		currentStream = memoryBuffer;
	}

	/**
	 * @return File  The file to which the contents are saved once the threshold is reached.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return boolean true if it is not written to a file yet; false otherwise
	 */
	public boolean isInMemory() {
		return !isThresholdExceeded();
	}
	
	@Override
	protected OutputStream getDelegate() throws IOException {
		return currentStream;
	}

	@Override
	protected void onThresholdReached() throws IOException {
		byte[] data = memoryBuffer.toByteArray();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(data);
		currentStream = fos;
		memoryBuffer = null;
	}

}
