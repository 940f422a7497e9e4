/*
 * Replaces Tomcat's error report for failed requests. When a Throwable is present, it writes a
 * fixed body assembled from ConstantStrings to the response reporter and then logs the failure.
 * IllegalArgumentException takes a separate path that also records the remote address in BlockList
 * and logs the method, protocol and URI. Any other Throwable is logged with its class name and
 * message, and any failure inside the handler is caught and logged rather than propagated.
 */
package com.velronia.embed;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.security.BlockList;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.ConstantStrings;

public class ErrorReportHandler extends ErrorReportValve {


	protected void report(Request request, Response response, Throwable t) {
		try {
			// A request that ends with only an error status and no Throwable gets neither a body
			// nor a log entry here.
			if (t == null) {
				return;
			}
			response.setContentType("");
			response.setCharacterEncoding(""); 
			StringBuffer sb = new StringBuffer();
			sb.append(ConstantStrings.get(""));
			sb.append(ConstantStrings.get(""));
			sb.append(ConstantStrings.get(""));
			sb.append(ConstantStrings.get(""));
			sb.append(ConstantStrings.get(""));
			Writer writer = response.getReporter();
			// getReporter may return null. The body is written and the response finished only when
			// a writer exists, while the logging below still runs either way.
			if (writer != null) {
				writer.write(sb.toString());
				response.finishResponse();
			}
			// Malformed requests get the sender's address flagged
			if (t instanceof IllegalArgumentException) {
				BlockList.getInstance().add(request.getRemoteAddr(), 6);
				String description = "";
				// The details are gathered in their own try, so a failure reading them still
				// leaves whatever partial description was built for the log.
				try {
					description += ConstantStrings.get("") + request.getMethod();
					description += ConstantStrings.get("") + request.getProtocol();
					description += ConstantStrings.get("") + request.getRequestURI();
				} catch ( Throwable ignore ) {
				}
				LoggingFW.log(10000, ConstantStrings.get(""), 
						ConstantStrings.get("")+ request.getRemoteAddr() + ConstantStrings.get("")+ t.getMessage() 
						+ ConstantStrings.get("") + description );
				return;
			}
			LoggingFW.log(40000, this,
					ConstantStrings.get("")+ request.getRemoteAddr() 
					+ ConstantStrings.get("")+t.getClass().getName() 
					+ ConstantStrings.get("")+t.getMessage());
			return;
		}
		catch(Throwable ignore) {
			// Catching Throwable keeps anything from escaping the valve; only this fallback guards
			// against a null request.
			LoggingFW.log(40000, this,
					ConstantStrings.get("")+( request == null ? "" : request.getRemoteAddr())+ConstantStrings.get("")+ignore.getMessage());
			return;
		}

	}



}
