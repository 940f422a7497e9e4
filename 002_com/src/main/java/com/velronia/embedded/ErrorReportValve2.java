package com.velronia.embedded;

import com.velronia.util.security.ThreatMonitor;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

/**
 * We need to extend Valve so we can record events 
 *
 */
public class ErrorReportValve2 extends ErrorReportValve {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void report (Request request, Response response, Throwable throwable) {
		
		try { 
			
            // Nothing to report without an exception
            if (throwable == null) {
            	return;
            }
            
            // Replace the response with a fixed error page
			response.setContentType("");
        	response.setCharacterEncoding("");
        	StringBuffer sb = new StringBuffer();
        	sb.append (StringDecoder.decode (""));
        	sb.append (StringDecoder.decode (""));
        	sb.append (StringDecoder.decode (""));
        	sb.append (StringDecoder.decode (""));
        	sb.append (StringDecoder.decode (""));
            
        	Writer writer = response.getReporter ();
            if (writer != null){
            	writer.write(sb.toString());
                response.finishResponse();
            }
            
            /* We record the event only if the exception is an IllegalArgumentException */
            if (throwable instanceof IllegalArgumentException) {
            	ThreatMonitor.getInstance ().recordEvent (request.getRemoteAddr (), 6);  
	        	
	        	/** 
	        	 * Collect information about the request for the log.  
	        	 */
	        	String requestInfo = "";
	                try { 
	                	requestInfo += StringDecoder.decode ("")+ request.getMethod ();
	                	requestInfo += StringDecoder.decode ("")+ request.getProtocol ();
	                	requestInfo += StringDecoder.decode ("")+ request.getRequestURI ();
	                } catch (Throwable t){
	                	// request details are optional
	                }
        
	                /**
	                 * Log the event 
	                 */
	        	LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("")+ request.getRemoteAddr ()+ StringDecoder.decode ("")+ throwable.getMessage ()+ StringDecoder.decode ("")+ requestInfo);
            } else {
            	/* Log errors that are not IllegalArgumentException errors using IP, error class name and error message */
        		LoggingFW.log (40000, this, StringDecoder.decode ("")+ request.getRemoteAddr ()+ StringDecoder.decode ("")+ throwable.getClass ().getName ()+ StringDecoder.decode ("")+ throwable.getMessage ());
            }
		} catch (Throwable t){ 
			LoggingFW.log (40000, this, StringDecoder.decode ("")+ (request == null? "" : request.getRemoteAddr ())+ StringDecoder.decode ("")+ t.getMessage ());
		}
	}
}
