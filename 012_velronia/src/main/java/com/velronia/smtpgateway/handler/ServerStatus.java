/*
 * Reports the running state of the SMTP gateway. A request with a format parameter gets an XML
 * snapshot: server status, accepted and rejected counts, JVM memory figures scaled into three bar
 * widths, and the outbound queue size. Otherwise the status page is shown with the server start
 * time. Both are skipped when the static-IP settings file exists; the request is then handed to
 * the "netconfig" handler instead.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.smtpgateway.queue.OutboundMailQueue;
import com.velronia.smtpgateway.queue.SmtpGatewayHandler;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ServerStatus extends WorkerHandler {

    @Override
    public boolean handle() {

        // The returned value is discarded, so this call does not affect the flow.
        request.getParameter("ctype");

        // If this is static IP, then initialize the system networking part before letting the
        // user do any other operation
        File networkSettings = NetworkConfig.getStaticIPFile();
        // The file's existence alone decides the diversion; its contents are not read here.
        if (networkSettings.exists()) {
            worker.processRequest("netconfig", request, response);
            return true;
        }

        /*
         * With a format parameter, the status data is returned as XML. Without it, the status page is shown.
         */
        String format = request.getParameter("format");

        // Any format value, even an empty one, selects the XML reply.
        if (format != null) {
            long total = Runtime.getRuntime().totalMemory();
            long max = Runtime.getRuntime().maxMemory();
            int usedPercent = 0;
            int allocPercent = 0;
            int unallocPercent = 0;
            int redWidth = 296;
            int greenWidth = 296;
            int blueWidth = 296;

            // Used memory is total minus free. The three percentages split the heap maximum, and
            // each scales a 296-pixel bar with integer division. Example: max 1000 MB, total 400,
            // free 100 gives used 300, so 30%, 10% and 60%, which become widths 88, 29 and 177.
            // Truncation can leave the sum a few pixels short of 296.
            long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            usedPercent = (int) ((used * 100) / max);
            allocPercent = ((int) (total * 100 / max)) - usedPercent;
            unallocPercent = 100 - (allocPercent + usedPercent);
            redWidth = (redWidth * usedPercent) / 100;
            greenWidth = (greenWidth * allocPercent) / 100;
            blueWidth = (blueWidth * unallocPercent) / 100;

            // Each figure is divided by 1,024,000 bytes and truncated to a whole number.
            String usedString = (used / (1024 * 1000)) + " MB";
            String allocString = (total / (1024 * 1000)) + " MB";
            String totalString = (max / (1024 * 1000)) + " MB";

            String xml = "<?xml version='1.0' ?>\r\n" + "<message>" + "<status>"
                    + SmtpGatewayHandler.getInstance().getServerStatus() + "</status>"
                    + "<accepted>" + SmtpGatewayHandler.getInstance().getAcceptedCount() + "</accepted>"
                    + "<rejected>" + SmtpGatewayHandler.getInstance().getRejectedCount() + "</rejected>"

                    + "<redWidth>" + redWidth + "</redWidth>"
                    + "<greenWidth>" + greenWidth + "</greenWidth>"
                    + "<blueWidth>" + blueWidth + "</blueWidth>"

                    + "<usedString>" + usedString + "</usedString>"
                    + "<allocString>" + allocString + "</allocString>"
                    + "<totalString>" + totalString + "</totalString>"
                    + "<queueSize>" + OutboundMailQueue.getInstance().countQueuedFiles() + "</queueSize>"
                    + "</message>";

                // no-cache keeps clients from reusing an old snapshot on repeated requests.
                response.setContentType("text/xml");
                response.setHeader("Cache-Control", "no-cache");

                ServletOutputStream outStream;
                try {
                    outStream = response.getOutputStream();
                    outStream.write(xml.getBytes());
                    // Closing the stream ends the response, so nothing else is written by this
                    // handler.
                    outStream.close();
                } catch (IOException e) {
                    LoggingFW.log(40000, this, e.getMessage(), e);
                }

            } else {
                // Only the page view needs the start time, which is formatted by TGlob before the
                // JSP forward.
                request.setAttribute("serverStartTime", TGlob.formatDate(SmtpGatewayHandler.getStartTime()));
                dispatchToJsp("ServerStatus.jsp");
            }

        return true;
    }
}
