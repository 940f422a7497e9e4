/*
 * Writes a text report of the server start time, the current time and the elapsed running time to
 * the HTTP response. handle() calls displayAnswer(), which sets the content type, wraps the
 * response output stream in a PrintWriter and passes it to displayAnswer(PrintWriter) to fill. The
 * start time comes from the ServerLifecycle singleton, and FileUtils formats both timestamps and
 * the duration. An IOException is logged and not rethrown, so handle() reports the request as
 * handled either way.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.ServerLifecycle;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Reports the server start time, the current time and the time the server has been running.
 */
public class FetchFolders extends BaseRequestHandler {
	
	
	protected void displayAnswer() {
		
		// The content type is set before the output stream is fetched or written, because headers
		// are committed once body bytes are flushed.
		this.response.setContentType(  StringDecoder.decode( "" ) );
		
		// always write straight to the output stream; the buffered branch below is kept but not used
		final boolean isJdk15 = true;
		
		try {
			
			if ( isJdk15){
				
				 final ServletOutputStream out = this.response.getOutputStream();
			     
				 // PrintWriter(OutputStream) encodes with the platform default charset, and the
				 // writer is not closed, so the container keeps ownership of the stream.
				 final PrintWriter writer = new PrintWriter(out);
				 this.displayAnswer(writer);
				 // The flush is needed because PrintWriter buffers internally; without it the
				 // report may never reach the servlet stream.
				 writer.flush();
				 
			}else{
				
				
			      final StringWriter buffer = new StringWriter();
			      final PrintWriter writer = new PrintWriter(buffer);
			      this.displayAnswer(writer);
			      writer.flush();
			      
			      final byte[] bytes = buffer.getBuffer().toString().getBytes();
			      this.response.setContentLength(bytes.length);
			      
			      final OutputStream out = this.response.getOutputStream();
			      out.write( bytes );
			      out.flush();
			}
			
		}catch( final IOException e ){
			
			// The failure is only logged here; the client gets whatever was written before the
			// exception.
			LoggingFW.log( 40000 , this, e.getMessage() );
		}
	}
	
	
	@Override
	public boolean handle() {
		this.displayAnswer();
		return true;
	}
	
	/*
	 * Write the start time, the current time and the elapsed time
	 */
	protected void displayAnswer(final PrintWriter out) {
		
		out.println( StringDecoder.decode( "" ) );
		out.println(  "" );
	
		out.println( StringDecoder.decode( "" ) );
		
		final long startTime = ServerLifecycle.getInstance().getStartTime();
		// The elapsed time is plain subtraction in milliseconds, e.g. a start of 1,000 and a now
		// of 61,000 give 60,000 for formatDuration, so getStartTime must use the same millisecond
		// clock.
		final long now = System.currentTimeMillis();
		
		out.println( StringDecoder.decode( "" ) +  FileUtils.formatTimestamp( startTime ) +  StringDecoder.decode( "" ) );
		out.println( StringDecoder.decode( "" ) +  FileUtils.formatTimestamp( now    ) +  StringDecoder.decode( "" ) );
		out.println( StringDecoder.decode( "" ) +  FileUtils.formatDuration( now - startTime ) + StringDecoder.decode( "" ) );
		
		out.println( StringDecoder.decode( "" ) );
	}
}
