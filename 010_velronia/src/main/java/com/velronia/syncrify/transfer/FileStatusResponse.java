/*
 * Holds the server's answer about one file: a size, a modification time and an MD5 string.
 * writeBody and readBody share the same order, two longs and then a string. A null md5 is written
 * as an empty string, so a reader receives "" rather than null.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileStatusResponse extends ProtocolResponse {

	private long size;
	private long modTime;
	private String md5;

	/**
	 * As in FileCheckResponse, the job id is stored in the timestamp field.
	 */
	public FileStatusResponse(int clientId, long jobId) {
		this.clientId = clientId;
		this.timestamp = jobId;
	}

	public void setMd5(String string) {
		md5 = string;
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeLong(os, size);
		writeLong(os, modTime);
		writeString(os, md5 == null ? "" : md5);
	}

	@Override
	public int getRevision() {
		return 21;
	}

	@Override
	public void writeEntry(OutputStream out, int pi, String pl) {

	}

	public void setModTime(long l) {
		modTime = l;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream is, OutputStream os) throws IOException {

	}

	public void setSize(long l) {
		size = l;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void setDetail(String line) {
	}

	public long getSize() {
		return size;
	}

	public long getModTime() {
		return modTime;
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		size = readContentLength(is);
		modTime = readContentLength(is);
		// The string is read with the same 1048576 argument that FileCheckResponse uses for each
		// of its strings.
		md5 = readString(is, 1048576);
	}

	public String getMd5() {
		return md5;
	}
}
