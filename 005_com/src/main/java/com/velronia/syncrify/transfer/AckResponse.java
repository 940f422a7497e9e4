package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Type 33: an acknowledgement without a body, which the server reads and leaves unanswered. Written from its caller,
 * the response factory of {@link SyncResponse}.
 */
public class AckResponse extends SyncResponse {

	public AckResponse(int sessionId, long contentLength) {
		super(sessionId, contentLength);
	}

	@Override
	public int getCode() {
		return 33;
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
	}

	@Override
	protected void parseBody(String body) {
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public void writeStatus(OutputStream os, int status, String message) {
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse res, InputStream is, OutputStream os) throws IOException {
	}
}
