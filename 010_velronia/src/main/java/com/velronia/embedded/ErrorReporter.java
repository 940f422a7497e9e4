/*
 * Replaces Tomcat's default error report. When a request ends with a throwable, it writes a fixed
 * body through the response's reporter writer and then logs the failure with LoggingFW. An
 * IllegalArgumentException also adds the client address to AccessGuard with the value 6 and is
 * logged at level 10000 with the request line. Any other throwable is logged at level 40000 with
 * its class name.
 */
package com.velronia.embedded;

import com.velronia.commons.access.AccessGuard;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

public class ErrorReporter extends ErrorReportValve {

	@Override
	protected void report(Request request, Response response, Throwable thr) {
		try {
			// With no throwable, this method writes nothing and logs nothing.
			if (thr == null) {
				return;
			}
			response.setContentType("");
			response.setCharacterEncoding("");
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			Writer writer = response.getReporter();
			// getReporter can return null. The body is then skipped, but the failure is still
			// logged below.
			if (writer != null) {
				writer.write(sb.toString());
				response.finishResponse();
			}
			
			if (thr instanceof IllegalArgumentException) {
				AccessGuard.getInstance().addEntry(request.getRemoteAddr(), 6);
				String msg = "";
				// Reading the method, protocol or URI can fail on a malformed request. Whatever
				// was appended to msg before the failure is kept.
				try {
					msg = msg + StringDecoder.decode("") + request.getMethod();
					msg = msg + StringDecoder.decode("") + request.getProtocol();
					msg = msg + StringDecoder.decode("") + request.getRequestURI();
				} catch (Throwable t) {
					// Don't care
				}
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")
						+ request.getRemoteAddr()
						+ StringDecoder.decode("") + thr.getMessage() + StringDecoder.decode("")
						+ msg);
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ request.getRemoteAddr() + StringDecoder.decode("") + thr.getClass().getName()
						+ StringDecoder.decode("") + thr.getMessage());
			}
		} catch (Throwable th) {
			// Any failure while writing or logging is caught here, so report itself never throws.
			// Only this path checks request for null.
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ (request == null ? "" : request.getRemoteAddr()) + StringDecoder.decode("")
					+ th.getMessage());
		}
	}

}
