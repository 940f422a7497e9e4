package com.velronia.commons.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DeferredOutputStream extends  OutputThresholdBase {

    private File targetFile;  // The File to write to if the threshold is exceeded.
    private OutputStream outputStream;  // Where the data is actually written.
    private ByteArrayOutputStream memoryBuffer;  // The ByteArrayOutputStream used to buffer the data.

    /** Switches the underlying output stream from a memory based stream to one that is backed by disk. This is the point at which we realise that too much data is being written to keep in memory. */
    @Override
    protected void writeToFile() throws IOException {
    	
        // Save the buffer off and create a file.
        byte[] buf = memoryBuffer.toByteArray();  
        FileOutputStream temp = new FileOutputStream(targetFile);
        temp.write(buf);
        
        // Switch over to the temp file.
        outputStream = temp;

        // Null out the memory buffer, letting JVM know this is eligible for garbage collection.
        memoryBuffer = null;
    }

    /** Creates an instance of DeferredOutputStream that will use a file as backstorage once the amount of data exceeds the given threshold. */
    public DeferredOutputStream( int threshold,  File file) {
        super(threshold);
        targetFile = file;
        memoryBuffer = new ByteArrayOutputStream(threshold);
        outputStream = memoryBuffer;
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return outputStream;
    }
	public byte[] getBytes() {
		if ( memoryBuffer != null)
			return memoryBuffer.toByteArray();
		else
			return null;
	}    
    public File getFile() {
        return targetFile;
    }
    public boolean isInMemory() {
    	return isThresholdExceeded() ? false: true;
    }
       
}
