/*
 * Holds a sync response that tells how a target file is to be sent: a mode, a block size, the
 * target length, a signature and, in checksum mode only, an array of checksum blocks. readBody
 * fills the fields from a stream, and the setters fill them before writeBody sends them. writeBody
 * sends the four leading fields in the same order that readBody reads them.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeltaChecksumMessage extends SyncResponse {
	
	/**
	 * Stays MODE_NONE until setMode or readBody sets it; readBody compares it with MODE_CHECKSUM
	 * to decide whether blocks follow the signature.
	 */
	private int				mode				= MODE_NONE;
	public static final int	MODE_NONE			= 0;
	public static final int	MODE_FULL			= 1;
	public static final int	MODE_DELTA			= 2;
	public static final int	MODE_CHECKSUM		= 3;
	
	private int				blockSize;
	/**
	 * Starts as an empty string, so writeBody has a value to write even if setSignature is never
	 * called.
	 */
	private String			signature			= "";
	private long			length;
	/**
	 * Stays null unless a MODE_CHECKSUM body has been read; checkFreeSpace returns this array as
	 * it stands.
	 */
	private ChecksumBlock[]	blocks;

	public DeltaChecksumMessage(int code, long contentLength) {
		super(code, contentLength);
	}

	public ChecksumBlock[ ] checkFreeSpace() {
		return blocks;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public long getContentLength() {
		return contentLength;
	}
	
	public String computeVersion() {
		return signature;
	}

	public long getLength() {
		return length;
	}

	public int getMode() {
		return mode;
	}

	
	/**
	 * Format: mode / block size / length of the target file / signature / checksum blocks (checksum mode only)
	 */
	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		// The read order must match writeBody's write order, or every later field is parsed from
		// the wrong bytes.
		mode = readInt(is);
		blockSize = readInt(is);
		length = readLong(is);
		signature = readString(is, 1048576);
		// Only checksum mode has blocks after the signature; in the other modes the body ends with
		// the signature.
		if (mode == MODE_CHECKSUM) {
			readBlocks(is);			
		}
	}
	
	
	/**
	 * Reads checksum blocks from the network stream.
	 * @param is is the network input stream
	 */
	private void readBlocks(InputStream is) {
		// Each read uses a new DeltaMerger, and its result replaces any earlier array.
		blocks = new DeltaMerger().readChecksums(is);
	}

	@Override
	protected void parseBody(String serverResponse) {}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream is, OutputStream os) throws IOException {}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeInt(os, mode);
		writeInt(os, blockSize);
		writeLong(os, length);
		writeString(os, signature);
	}

	@Override
	public void writeStatus(OutputStream os, int code, String text) {}

	@Override
	public void setContentLength(long length) {
		this.contentLength = length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	@Override
	public int getCode() {
		// Always returns 3, whatever code was passed to the constructor.
		return 3;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

}
