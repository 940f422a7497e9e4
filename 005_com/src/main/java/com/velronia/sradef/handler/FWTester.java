/*
 * Answers firewall test requests according to a mode parameter. One mode compares a token sent by
 * the caller with SocketRequester.assembleToken and logs any mismatch together with the given IP
 * and the resolved client IP. Another mode writes that token as the raw response body. Any other
 * or missing mode gets a fixed text reply.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.SocketRequester;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Handler for "Test Firewall" link.
 * 
 */
public class FWTester extends BaseRequestHandler {

    private void handleProbe() {
        String ip = request.getParameter(StringDecoder.xorDecode(""));
        String rc;
        // A missing token parameter ends the probe with a text reply before any comparison.
        if ((rc = request.getParameter("")) == null) {
            displayText(StringDecoder
                    .xorDecode(""));
            return;
        }
        String assembledToken = SocketRequester.assembleToken();
        // A matching token gets its own reply, so only mismatching tokens reach the log.
        if (rc.equals(assembledToken)) {
            displayText(StringDecoder
                    .xorDecode(""));
            return;
        }
        LoggingFW.log(20000, this, StringDecoder
                .xorDecode("")
                + ip
                + StringDecoder.xorDecode("")
                + ClientIpResolver.getClientIp(request)
                + StringDecoder.xorDecode("") + rc);

        displayText(StringDecoder
                .xorDecode(""));
    }

    private void writeProbeBody() {
        String body = SocketRequester.assembleToken();
        // The bytes use the platform default charset, and the content length is taken from this
        // array so it matches what is written.
        byte[] b = body.getBytes();
        response.setContentType(StringDecoder
                .xorDecode(""));
        response.setHeader("",
                StringDecoder.xorDecode(""));
        response.setContentLength(b.length);

        try {
            OutputStream os = response.getOutputStream();
            ((ServletOutputStream) os).write(b);
            os.flush();
            os.close();
        } catch (IOException e) {
            // A write failure is only logged, and no error page is attempted on the same response.
            LoggingFW.log(40000, this,
                    StringDecoder.xorDecode("")
                            + e.getMessage());
        }
    }

    @Override
    public boolean handle() {
        String mode;
        // A null mode skips both comparisons and falls through to the default reply.
        if ((mode = request.getParameter(StringDecoder.xorDecode(""))) != null && mode.equals(StringDecoder.xorDecode(""))) {
            handleProbe();
        } else if (mode != null && mode.equals(StringDecoder.xorDecode(""))) {
            writeProbeBody();
        } else {
            displayText(StringDecoder.xorDecode(""));
        }
        return true;
    }
}
