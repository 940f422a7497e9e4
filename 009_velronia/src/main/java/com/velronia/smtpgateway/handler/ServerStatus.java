/*
 * Serves the SMTP status in two forms. With any format parameter it writes an XML snapshot
 * straight to the response: listener status, accepted and rejected counts, JVM memory bars and
 * queue size. Otherwise it forwards to ServerStatus.jsp with the listener start time.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.smtpgateway.smtp.QueueManager;
import com.velronia.smtpgateway.smtp.SmtpListener;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Displays the status of the SMTP Server. 
 *
 */
public class ServerStatus extends WorkerHandler {

	@Override
	public boolean handle() {
		String format = request.getParameter("format");
		if (format != null) {
			long themax      = Runtime.getRuntime().totalMemory();
			long maxMemory   = Runtime.getRuntime().maxMemory();
			long usedMemory  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			// All percentages are of maxMemory. For example, with max 1000 MB, total 400 MB and
			// free 100 MB, used is 300 MB, which is 30%. Allocated is 40 - 30 = 10%, and free is
			// 100 - 40 = 60%.
			int usedPercent  = (int)(usedMemory * 100/maxMemory);			
			int allocPercent = (int)(themax * 100/maxMemory) - usedPercent;
			int freePercent  = 100 - (usedPercent + allocPercent);
			
			// Bar widths are scaled to a 296 pixel wide memory graph
			int usedWidth    = usedPercent * 296/100;
			// Integer division truncates, so the widths can add up to slightly less than the full
			// bar: 30, 10 and 60 percent give 88, 29 and 177 pixels.
			int allocWidth   = allocPercent * 296/100;
			int freeWidth    = freePercent  * 296/100;
			
			// Byte counts become whole "MB" figures by dividing by 1024000 and truncating the
			// remainder.
			String used      = (usedMemory / 1024000) + " MB";
			String alloc     = (themax / 1024000) + " MB";
			String max       = (maxMemory / 1024000) + " MB";
			
			// The red, green and blue widths carry the used, allocated-but-unused and free
			// portions of memory.
			String xml = "<?xml version='1.0' ?>" + "\r\n" +
				"<message><status>" + SmtpListener.getInstance().getServerStatus() + "</status>" + 
				"<accepted>" + SmtpListener.getInstance().getAcceptedCount() + "</accepted>" +
				"<rejected>" + SmtpListener.getInstance().getRejectedCount() + "</rejected>" +			
				"<redWidth>" + usedWidth + "</redWidth>" +
				"<greenWidth>" + allocWidth + "</greenWidth>" +								
				"<blueWidth>" + freeWidth  + "</blueWidth>" +
				
				"<usedString>" + used + "</usedString>" +
				"<allocString>" + alloc + "</allocString>" +
				"<totalString>" + max  + "</totalString>" +
				"<queueSize>" + QueueManager.getInstance().getQueueSize() + "</queueSize>" +
				"</message>" ;
			response.setContentType("text/xml");
			// no-cache makes each repeated request fetch fresh figures instead of a cached
			// snapshot.
			response.setHeader("Cache-Control", "no-cache");
			ServletOutputStream out;
			try {
				out = response.getOutputStream();
				// getBytes encodes with the platform default charset. A write failure is only
				// logged, and the handler still returns true.
				out.write(xml.getBytes());
				out.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			// The HTML view receives only the formatted start time; the live figures come from the
			// XML form.
			request.setAttribute("serverStartTime", TGlob.formatDate(SmtpListener.getStartTime()));
			dispatchToJsp("ServerStatus.jsp");
		}			
		
		return true;
	}

}
