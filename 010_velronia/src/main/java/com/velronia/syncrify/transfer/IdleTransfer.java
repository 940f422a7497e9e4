/*
 * Keep-alive exchange with no body: service calls JobRegistry.touchJob for the client and then
 * answers with a TextResponse. The body read and write methods do nothing, and writeEntry always
 * throws, so this type is used only through service.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.JobRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IdleTransfer extends ProtocolResponse{

	public IdleTransfer( int pid, long timestamp) {
		super( pid, timestamp);
	}
	
	@Override
	protected void writeBody(final OutputStream outputStream) throws IOException {
	}

	@Override
	protected void readBody(final InputStream inputStream) throws VelroniaException, IOException {
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void setDetail(final String detail) {
	}

	@Override
	public int getRevision() { 
		return 17;
	} 
	
	@Override
	public void service( final HttpServletRequest req, final HttpServletResponse resp, final InputStream is, final OutputStream os) throws IOException {
		
		// First, touch the job
		try {
			
			// Any exception here is caught and logged with the client id, so the reply below is
			// still sent.
			JobRegistry.getInstance().touchJob( clientId);
			
		} catch (Exception e) {
			LoggingFW.log( 40000, this, unnamed.G.L("") + clientId + unnamed.G.L("") + e.getMessage());
		}
		
		// Second, send response back
        TextResponse resp2 = new TextResponse( clientId, timestamp);
        resp2.setMessage( "");
        // The client gets the same reply whether or not the touch succeeded.
        resp2.writeHeader( os);
		
        LoggingFW.log( 10000, this, unnamed.G.L(""));
	}

	@Override
	public void writeEntry( OutputStream os, final int fid, final String filePathKeyLegacy) {
		
		// Entry transfer is unsupported for this type; every call fails with an unchecked
		// exception.
		throw new RuntimeException( unnamed.G.L(""));
	}

}
