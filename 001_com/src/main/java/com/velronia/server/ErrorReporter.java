/*
 * Tomcat error-report valve that replaces the standard error page with a fixed body and logs each
 * fault. report returns at once when there is no fault. Otherwise it writes the body through the
 * response's reporter writer, if one is available, and finishes the response.
 * IllegalArgumentException faults are recorded against the client address and logged at level
 * 10000 with method, protocol and URI. Other faults are logged at level 40000 with the exception
 * class. Any throwable raised inside is caught and logged, never propagated.
 */
package com.velronia.server;

import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

public class ErrorReporter extends ErrorReportValve  {

	@Override
	protected void report(Request request, Response response, Throwable fault ) {
		try {
			// Do nothing if there was no fault
			if ( fault == null ){
				return;
			}
			response.setContentType("");
			response.setCharacterEncoding("");
			
			
			StringBuffer sb				= new StringBuffer ();
			sb.append( StringDecoder.decode("")		);
			sb.append( StringDecoder.decode("")	);
			sb.append( StringDecoder.decode("")			);
			sb.append( StringDecoder.decode("")			);
			sb.append( StringDecoder.decode("")	);
			
			// getReporter gives null when the response already has output, so the body is skipped
			// but the logging below still runs.
			Writer writer = response.getReporter();
			if (writer != null) {
				writer.write(sb.toString());
				response.finishResponse();
			}
			
			if (fault instanceof IllegalArgumentException ){
				UsageTracker.getInstance().recordAccess(request.getRemoteAddr(), 6);
				
				// Prepare information about the request
				String request_info 		= "";
				try {
					// Failures while reading the request details are ignored
					request_info = request_info + StringDecoder.decode("")					+ request.getMethod();
					request_info = request_info + StringDecoder.decode("")				+ request.getProtocol();
					request_info = request_info + StringDecoder.decode("")				+ request.getRequestURI();
				} catch ( Throwable t ){ }
				
				// Write concise information
				LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("")
						+ request.getRemoteAddr() + StringDecoder.decode("") + fault.getMessage() + StringDecoder.decode("") 
						+ request_info );
				
				
			} else {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + request.getRemoteAddr() + StringDecoder.decode("") + fault.getClass().getName() + StringDecoder.decode("") + fault.getMessage() );	
			}
		} catch ( Throwable t ){
			// request can be null here, so an empty string takes the place of the address.
			LoggingFW.log( 40000, this, StringDecoder.decode("") 
					+ ( request == null ? "" : request.getRemoteAddr() )  
					+ StringDecoder.decode("") + t.getMessage() );
		}
		
	}

	
}
