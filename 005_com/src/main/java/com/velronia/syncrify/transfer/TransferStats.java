/*
 * Carries a long count and an int value between peers and applies them to the job registered for
 * the session. The receiving side's serve sets the job's pass number from the int and its total
 * file count from the long. It then always replies with an empty text action, whether or not a job
 * was found.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class TransferStats extends SyncResponse{
	private long timestamp; 
	private int priority;

 	public TransferStats(int a, long b) {super(a, b);}

 	/**
	 * Header text for console output
	 */
	@Override
	protected String getHeaderText(){return "";}
	
	public int 	getPriority(){ return priority;}
			
	public long getTimestamp(){ return this.timestamp;}

	@Override
	protected void parseBody( final String a){}
	
	@Override
	public int getCode(){return 24;}
	
	@Override
	protected void readBody( final InputStream a) throws VelroniaException, IOException{
		// Fields are read in the same order writeBody writes them, long then int; changing either
		// side alone would misalign the stream.
		this.timestamp = readLong(a);
		this.priority  = readInt(a);
	}
	
	public void setPriority( int a){priority = a;}

	public void setTimestamp( long a){this.timestamp = a;}
	
	@Override
	public void writeStatus(OutputStream outputStream, int response, String message){}
	
	@Override
	protected void writeBody( final OutputStream a) throws IOException{
		writeLong( a, timestamp);
		writeInt( a, priority);
	}
	
	
	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream inputStream, OutputStream outputStream) throws IOException{
		SyncJob secM;
		if ( (secM = SessionRegistry.getInstance().expireSession(sessionId)) != null){
			secM.setPassNumber(priority);
			// Large counts are clamped rather than cast: 3000000000 becomes 2147483647 instead of
			// wrapping to a negative int.
			if ( timestamp > Integer.MAX_VALUE){
				LoggingFW.log(30000, this, StringDecoder.decode("")+timestamp);
				secM.setTotalFiles( Integer.MAX_VALUE);
			}
			else{
				LoggingFW.log(10000, this, StringDecoder.decode("") +timestamp+StringDecoder.decode("")+sessionId);
				secM.setTotalFiles( (int) timestamp);
			}
		}
		else{
			LoggingFW.log(30000, this, StringDecoder.decode("")+sessionId+StringDecoder.decode(""));
		}
		
		// Sent even when no job matched, so the sender always gets a reply.
		TextAction ta = new TextAction(sessionId, 0);
		ta.setContent("");
		ta.writeTo(outputStream);
	}
}
