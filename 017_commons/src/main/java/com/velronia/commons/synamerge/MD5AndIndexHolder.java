/*
 * Pairs an MD5 digest with a server block index and the client-side match state found for that
 * block. Instances sort by server block index. reset puts the client-side fields back to their
 * starting values and keeps the digest, the server index and the dangling byte count.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.util.DigestUtils;

public class MD5AndIndexHolder implements Comparable<MD5AndIndexHolder> {

	byte[] md5;

	int serverBlockIndex = -1;

	int clientBlockIndex = -2;

	boolean partialMatched = false;

	long startingByteLocationOnClient = -1;
	long danglingByteCount = 0;
	int blockLength = 0;
	
	/**
	 * Equal server indices compare as 0, so two holders for the same server block sort as equal
	 * whatever their client state.
	 */
	public int compareTo(MD5AndIndexHolder o) {
		if (o.serverBlockIndex == this.serverBlockIndex) {
			return 0;
		} else
			return this.serverBlockIndex > o.serverBlockIndex ? 1 : -1;
	}

	/**
	 * This index points to a "block". It should not be confused with a location
	 * on the file.
	 * 
	 * @return the block number, -1 if no starting location is set, -2 if the
	 *         block length is 0
	 */
	public int getBlockNumberOnClientForTheStartingLocation() {
		if (startingByteLocationOnClient < 0)
			return -1;

		if (blockLength == 0)
			return -2;

		// Integer division gives the block that contains the starting byte; for example, a start
		// of 5000 with a length of 2048 gives block 2.
		return (int) (startingByteLocationOnClient / blockLength);
	}

	public boolean isMatch() {
		if (partialMatched && serverBlockIndex == clientBlockIndex)
			return true;
		else
			return false;
	}

	public boolean isPartialMatch() {
		return partialMatched;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ServerBlockIndex: ").append(serverBlockIndex);
		buffer.append(", clientBlockIndex: ").append(clientBlockIndex);
		buffer.append(", starts at: ").append(startingByteLocationOnClient);
		buffer.append(", length: ").append(blockLength);
		buffer.append(", ").append(partialMatched ? "MATCH" : "NOMATCH");
		buffer.append(", ").append(DigestUtils.bytesToHexString(md5));
		return buffer.toString();
	}

	public void reset() {
		partialMatched = false;
		startingByteLocationOnClient = -1;
		blockLength = 0;
		clientBlockIndex = -2;
	}

}
