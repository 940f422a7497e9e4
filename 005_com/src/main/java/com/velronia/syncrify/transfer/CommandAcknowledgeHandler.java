/*
 * Handles a client's acknowledgement by removing its session from the shared SessionRegistry and
 * replying with a TextAction for the same session id. The header and body hooks are empty, so the
 * request carries nothing beyond what the base SyncResponse reads, and writeStatus cannot be used
 * on this type.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SessionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommandAcknowledgeHandler extends SyncResponse {
    public CommandAcknowledgeHandler(int buildNumber, long contentLength) {
        super(buildNumber, contentLength);
    }

    @Override
	public int getCode() {
        return 17;
    }

    @Override
	protected String getHeaderText() {
        return "";
    }

    @Override
	protected void parseBody(String header) {
    }

    /**
     * Removes the session from the registry and sends a confirmation back to the client.
     */
    @Override
    public void serve(HttpServletRequest request, HttpServletResponse resp, InputStream in,
            OutputStream output) throws IOException {
        try {
            // A failure here is only logged, so the confirmation below is still written even when
            // the session could not be removed.
            SessionRegistry.getInstance().removeSession(sessionId);
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.F.c("") + sessionId + unnamed.F.c("") + e.getMessage());
        }
        // Send a confirmation back to the client indicating that server received the acknowledgment
        TextAction ta = new TextAction(sessionId, contentLength);
        ta.setContent("");
        // The reply carries this handler's sessionId and contentLength.
        ta.writeTo(output);
        
        LoggingFW.log(10000, this, unnamed.F.c(""));
    }

    @Override
    protected void readBody(InputStream is) throws VelroniaException, IOException {
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException {
    }
    
    @Override
	public void writeStatus(OutputStream os, int statusCode, String statusMessage) {
    	// Does not support this function
    	throw new RuntimeException(unnamed.F.c(""));
    }
}
