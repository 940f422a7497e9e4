/*
 * Answers a request with a short plain text page giving the server's start time, the current time
 * and the time elapsed between them. handle() calls displayAnswer(), which sets the content type,
 * wraps the response output stream in a PrintWriter and passes it to displayAnswer(PrintWriter) to
 * write the lines. An IOException is only logged, so the client may get a partial page.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.ShutdownManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * A simple test handler
 */
public class FetchFolders extends ServletHelperBase {

	protected void displayAnswer() {
		
		response.setContentType( StringDecoder.decode("") );
		boolean useWriter = true ;
		try {
		if( useWriter ) {
			ServletOutputStream out = response.getOutputStream() ;
		    PrintWriter mywriter =null ;
			displayAnswer( mywriter = new PrintWriter( out ) );
			// PrintWriter buffers its output, so without this flush the written lines may never
			// reach the servlet stream.
			mywriter.flush();
			return ;
		}
		
		StringWriter strOut = new StringWriter() ;
		PrintWriter out = new PrintWriter( strOut ) ;
		displayAnswer( out );
		out.flush();
		// The text is buffered first so the Content-Length can be set from its byte count;
		// getBytes() uses the platform default charset.
		byte[] b = strOut.getBuffer().toString().getBytes() ;
		response.setContentLength( b.length ) ;

		ServletOutputStream out2 = (ServletOutputStream)response.getOutputStream() ;
		out2.write( b );
		out2.flush() ;

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage() ) ;
		}
	}
	
	@Override
	public boolean handle() {
		displayAnswer();
		return true ;
	}

	protected void displayAnswer(PrintWriter out ) {
		out.println( StringDecoder.decode("") );
		out.println("");
		out.println( StringDecoder.decode("") );
		
		// Uptime is measured from the start time ShutdownManager records. For example, a start of
		// 1000 and a current time of 61000 pass 60000 ms to formatDuration.
		long start = ShutdownManager.getInstance().getStartTime();
		long current = System.currentTimeMillis() ;
		out.println( new StringBuilder( StringDecoder.decode("") ).append( FileUtil.formatDate(start)).append( StringDecoder.decode("") ).toString() );
		out.println( new StringBuilder( StringDecoder.decode("") ).append( FileUtil.formatDate(current)).append( StringDecoder.decode("") ).toString() );
		out.println( new StringBuilder( StringDecoder.decode("") ).append( FileUtil.formatDuration(current-start)).append( StringDecoder.decode("") ).toString() );
		out.println( StringDecoder.decode("") );
	}
	
}
