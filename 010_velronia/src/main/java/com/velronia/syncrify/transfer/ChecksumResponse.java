/*
 * Models a reply holding a code, a size, a modification time and an array of checksum blocks.
 * readBody fills all four from the stream in that order, and a new DeltaSyncEngine parses the
 * blocks. writeBody emits only the code and the two longs.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaSyncEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChecksumResponse extends ProtocolResponse {

	private long size;
	private long modTime;
	private int code;

	public void setSize(long size) {
		this.size = size;
	}

	public void setCode(int status) {
		this.code = status;
	}

	public ChecksumResponse(int clientId, long jobId) {
		super(clientId, jobId);
	}

	@Override
	protected void setDetail(String line) {
	}

	public long getSize() {
		return size;
	}

	public int getRevision() {
		return 19;
	}

	public ChecksumBlock[] checkQuota() {
		return blocks;
	}

	/**
	 * Stays null until readBody runs; checkQuota returns this array reference as it is.
	 */
	private ChecksumBlock blocks[];

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		// The read order fixes the wire layout: the code via readVersion, then size and modTime
		// each via readContentLength, then the checksum blocks.
		code = readVersion(is);
		size = readContentLength(is);
		modTime = readContentLength(is);
		readChecksums(is);
	}

	@Override
	public void writeEntry(OutputStream out, int pi, String pl) {

	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream is, OutputStream os) throws IOException {

	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeInt(os, code);
		writeLong(os, size);
		writeLong(os, modTime);
	}

	public void setModTime(long l) {
		modTime = l;
	}

	private void readChecksums(InputStream is) {
		DeltaSyncEngine dse = new DeltaSyncEngine();
		blocks=dse.readChecksumBlocks(is);
	}

	public long getModTime() {
		return modTime;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}
	
	/**
	 * Returns the value readBody obtained through readVersion, or whatever setCode last stored.
	 */
	public int getBuildVersion() {
		return code;
	}

}
