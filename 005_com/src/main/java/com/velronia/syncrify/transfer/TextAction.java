package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Transfers a Text string
 */
public class TextAction extends SyncResponse {
	
	/** Content being transfered */
	private String content;
	
	/**
	 * Get the content being transfered
	 * @return String content Text being transfered
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content ;
	}

	@Override
	public int getCode() {
		return 5;
	}

	/**
	 * Constructor
	 * @param sessionCode Session code
	 * @param contentLength Content length
	 */
	public TextAction(int sessionCode, long contentLength) {
		super(sessionCode, contentLength);
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#parseBody(java.lang.String)
	 */
	@Override
	protected void parseBody(String p) {
	}


	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#readBody(java.io.InputStream)
	 */
	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		content = readString(in, 1024*1024);
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public void writeStatus(OutputStream out, int status, String message) {
		throw new RuntimeException(StringDecoder.xorDecode("")) ;
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#getHeaderText()
	 */
	@Override
	protected String getHeaderText() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeBody(java.io.OutputStream)
	 */
	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeString(out, content);
	}


	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#serve(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream in, OutputStream out) throws IOException {
	}

}
