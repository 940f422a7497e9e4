/*
 * Answers connectivity checks chosen by an action parameter. It either logs a report sent by a
 * client or writes the probe message itself as the response body. Both paths compare against or
 * send SocketClient.buildProbeMessage(), and any other action gets fixed text.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class FWTester extends BaseRequestHandler {
    @Override
    public boolean handle() {
        final String action = request.getParameter(StringDecoder.decode(""));
        // Null actions and unknown actions both get the default text.
        if (action != null && action.equals(StringDecoder.decode(""))) {
            logClientReport();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            writeProbeResponse();
        } else {
            displayText(StringDecoder.decode(""));
        }

        return true;
    }
    
    private void logClientReport() {
        final String port = request.getParameter(StringDecoder.decode(""));
        final String report = request.getParameter("");

        // A missing report, a report equal to the probe message, and any other report each get
        // their own fixed reply.
        if (report == null) {
            displayText(StringDecoder.decode(""));
        } else if (report.equals(SocketClient.buildProbeMessage())) {
            displayText(StringDecoder.decode(""));
        } else {
            // Only a report that differs from the probe message is logged, together with the port
            // and the client address.
            LoggingFW.log(20000, this, StringDecoder.decode("") + port + StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + report);
            displayText(StringDecoder.decode(""));
        }
    }
    
    private void writeProbeResponse() {
        // getBytes() uses the platform default charset. The content length is set from this byte
        // count, not from the string length.
        byte[] data = SocketClient.buildProbeMessage().getBytes();
        response.setContentType(StringDecoder.decode(""));
        response.setHeader("", StringDecoder.decode(""));
        response.setContentLength(data.length);
        
        try {
            // Write the bytes to the stream
            final OutputStream out = response.getOutputStream();
            final ServletOutputStream outs = (ServletOutputStream) out;
            outs.write(data);
            // The stream is flushed and closed after the single write. An IOException is only
            // logged.
            outs.flush();
            outs.close();
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
        }
    }
    
}
