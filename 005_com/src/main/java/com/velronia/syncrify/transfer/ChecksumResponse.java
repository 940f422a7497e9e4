package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Presents checksum information of a file
 */
public class ChecksumResponse extends SyncResponse {
	
	/** Length of each data block in bytes. */
	private long blockLength;
	
	/** The local hash algorithm being used */
	private int hashAlgorithm;
	
	/** Length of server file in bytes */
	private long fileSize;
	
	/** Checksum blocks */
	private ChecksumBlock[] blocks;

	@Override
	public int getCode() {
		return 19;
	}

	@Override
	public void writeStatus(OutputStream output, int version, String md5) {
	}

	/**
	 * Setter of fileSize 
	 * @param fileSize New value of fileSize 
	 */ 
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Accessor of hashAlgorithm 
	 * @return hashAlgorithm 
	 */ 
	public int getHashAlgorithm() {
		return hashAlgorithm;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeInt(output, hashAlgorithm);
		writeLong(output, blockLength);
		writeLong(output, fileSize);
	}

	private void readBlocks(InputStream input) {
		DeltaMerger deltaMerger = new DeltaMerger();
		blocks = deltaMerger.readChecksums(input);
	}

	/**
	 * Setter of dataBlockLength 
	 * @param dataBlockLength New value of dataBlockLength 
	 */ 
	public void setBlockLength(long dataBlockLength) {
		this.blockLength = dataBlockLength;
	}

	/**
	 * Setter of hashAlgorithm 
	 * @param hashAlgorithm New value of hashAlgorithm 
	 */ 
	public void setHashAlgorithm(int hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}
	
	/**
	 * Accessor of dataBlockLength 
	 * @return dataBlockLength 
	 */ 
	public long getBlockLength() {
		return blockLength;
	}

	/**
	 * Accessor of blocks 
	 * @return blocks 
	 */ 
	public ChecksumBlock[] getBlocks() {
		return blocks;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void parseBody(String body) {
	}
	
	/**
	 * Constructor
	 * @param sessionId Id of the current session
	 * @param sizeOfBody Size of the body in Bytes 
	 */
	public ChecksumResponse(int sessionId, long sizeOfBody) {
		super(sessionId, sizeOfBody);
	}

	/**
	 * Accessor of fileSize 
	 * @return fileSize 
	 */ 
	public long getFileSize() {
		return fileSize;
	}

	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		hashAlgorithm = readInt(input);
		blockLength = readLong(input);
		fileSize = readLong(input);
		readBlocks(input);
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream input, OutputStream output) throws IOException {
	}

}
