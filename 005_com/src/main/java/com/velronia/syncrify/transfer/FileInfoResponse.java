package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Type 21: the server's answer to a {@link FileQueryRequest}: the size, the modification time and the checksum of
 * the file on the server (all empty when the file does not exist). Written from its callers, the response factory
 * of {@link SyncResponse} and FileQueryRequest.
 */
public class FileInfoResponse extends SyncResponse {

	private long size;
	private long modifiedTime;
	private String checksum;

	public FileInfoResponse(int sessionId, long contentLength) {
		super(sessionId, contentLength);
	}

	@Override
	public int getCode() {
		return 21;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeLong(os, size);
		writeLong(os, modifiedTime);
		writeString(os, checksum == null ? "" : checksum);
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		size = readLong(is);
		modifiedTime = readLong(is);
		checksum = readString(is, 1048576);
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
