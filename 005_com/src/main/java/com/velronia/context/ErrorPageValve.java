/*
 * Catalina valve that replaces the error report for requests ending with an exception. It writes a
 * fixed page built from constant fragments and finishes the response, then records the failure. An
 * IllegalArgumentException also adds the client address to AccessGuard with the value 6 and logs
 * request details at level 10000. Any other exception is logged at level 40000 with its class
 * name.
 */
package com.velronia.context;

import com.velronia.commons.access.AccessGuard;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

public class ErrorPageValve extends ErrorReportValve {

	@Override
	protected void report (Request reqThe, Response respThe, Throwable exThe) {
		try {
			// Nothing is written or logged when the request ended without a throwable.
			if ( exThe == null ) {
				return;
			}
			respThe.setContentType ( "" );
			respThe.setCharacterEncoding ( "" );
			StringBuffer sb = new StringBuffer ();
			sb.append ( StringDecoder.xorDecode ( "" ) );
			sb.append ( StringDecoder.xorDecode ( "" ) );
			sb.append ( StringDecoder.xorDecode ( "" ) );
			sb.append ( StringDecoder.xorDecode ( "" ) );
			sb.append ( StringDecoder.xorDecode ( "" ) );
			Writer writer = respThe.getReporter ();
			// The page is written and the response finished only when a reporter writer exists;
			// the logging below runs either way.
			if ( writer != null ) {
				writer.write ( sb.toString () );
				respThe.finishResponse ();
			}
			if ( exThe instanceof IllegalArgumentException ) {
				AccessGuard.getInstance ().addEntry ( reqThe.getRemoteAddr (), 6 );
				String details = "";
				try {
					// Fields are appended one at a time, so if a getter throws, the details
					// gathered so far are still logged.
					details += StringDecoder.xorDecode ( "" ) + reqThe.getMethod ();
					details += StringDecoder.xorDecode ( "" ) + reqThe.getProtocol ();
					details += StringDecoder.xorDecode ( "" ) + reqThe.getRequestURI ();
				} catch ( Throwable th ) {
					// log whatever details were gathered so far
				}
				LoggingFW.log ( 10000, StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) + reqThe.getRemoteAddr () + StringDecoder.xorDecode ( "" ) + exThe.getMessage () + StringDecoder.xorDecode ( "" ) + details );
			} else {
				LoggingFW.log ( 40000, this, StringDecoder.xorDecode ( "" ) + reqThe.getRemoteAddr () + StringDecoder.xorDecode ( "" ) + exThe.getClass ().getName () + StringDecoder.xorDecode ( "" ) + exThe.getMessage () );
			}
		} catch ( Throwable th ) {
			// Any failure while writing or logging ends here; the null check keeps this fallback
			// from failing on a missing request.
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode ( "" ) + ( reqThe == null ? "" : reqThe.getRemoteAddr () ) + StringDecoder.xorDecode ( "" ) + th.getMessage () );
		}

	}
}
