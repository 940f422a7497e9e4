/*
 * Sends a byte total and a file count across the protocol, and reports them to the active job.
 * readBody reads the size through readContentLength and the count through readVersion, the same
 * order in which writeBody writes a long and then an int. service hands both values to the job
 * registered for clientId, capping the size at Integer.MAX_VALUE, and always answers the client
 * with an empty TextResponse.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Carries the total size and the number of files of the server's current activity and
 * passes them on to the active job.
 */

public class FileStats extends ProtocolResponse {

	/**
	 * Kept as a long, but narrowed to an int when handed to the job.
	 */
	private long size;

	/** Total number of files */
	private int count;

	public void setSize(long size) {
		this.size = size;
	}
	
    /**
     * Both arguments are passed straight to ProtocolResponse.
     */
    public FileStats(int tid, long clientId){
    	super(tid, clientId);
    }


	/* Overridden Methods */

    @Override
	public int getRevision() {
		return 24;
	}

    @Override
	protected void writeBody(OutputStream os) throws IOException {
		writeLong(os, size);
		writeInt(os, count);
	}
    
    @Override
	public void service(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, InputStream toServer,
			OutputStream toClient) throws IOException {

    	SyncTaskStatus stsTask = JobRegistry.getInstance().getActiveJob(clientId);
    	if (stsTask != null){
    		stsTask.setCurrent(count);
    		// A size over the int range is capped and logged at level 30000: 3,000,000,000 becomes
    		// 2,147,483,647.
    		if (size > Integer.MAX_VALUE){
          		LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(size).toString());
    			stsTask.setCurrentTotal(Integer.MAX_VALUE);
        	}else {
          		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(size).append(StringDecoder.decode("")).append(clientId).toString());
        		stsTask.setCurrentTotal((int)size);
        	}
    	}else {
    		// Without an active job the values are dropped with a log line, but the reply below is
    		// still sent.
    		LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(clientId).append(StringDecoder.decode("")).toString());
    	}

        
    	// The client always gets this acknowledgement, whether or not a job was found.
    	TextResponse textResponse = new TextResponse(clientId, 0);
    	textResponse.setMessage("");
    	textResponse.send(toClient);
	}
    
    @Override
	protected void setDetail(String detail) {
		/* Not used at this time */
	}
    
    @Override
	protected void readBody(InputStream dis) throws VelroniaException, IOException {
        size = readContentLength(dis);
        count = readVersion(dis);
	}

    /**
	 * The version information is used as the file count.
	 */
	public int getBuildVersion() {
		return count;
	}

	public void setCount(int fileCount) {
		count = fileCount;
	}
	
	@Override
	public void writeEntry(OutputStream os, int count, String fileName) {
		
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public long getSize(){
    	return size;
    }
}
