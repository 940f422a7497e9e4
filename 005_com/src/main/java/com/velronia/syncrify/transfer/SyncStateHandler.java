/*
 * Carries an enabled flag and a timestamp as message code 28. readBody and writeBody encode the
 * flag as int 1 or 0 followed by the long timestamp, while serving, header parsing and status
 * writing do nothing.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncStateHandler extends SyncResponse {

	private boolean enabled;
	private long timestamp;

	@Override
	protected void parseBody(String vStr) {
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		// Only the value 1 reads as enabled; 0 or any other int gives false.
		enabled = (readInt(is) == 1);
		timestamp = readLong(is);
	}

	public void setEnabled(boolean vEnabled) {
		enabled = vEnabled;
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeInt(out, (enabled) ? 1 : 0);
		writeLong(out, timestamp);
	}

	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream in, OutputStream out) throws IOException {
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int getCode() {
		return 28;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public SyncStateHandler(int sessionId, long contentLength) {
		// The contentLength argument is ignored, and the superclass always receives 0.
		super(sessionId, 0);
	}


	@Override
	public void writeStatus(OutputStream out, int count, String errMessages) {
	}

}
