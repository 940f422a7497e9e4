/*
 * Keeps transfer progress in plain fields: bytes sent, packet count, sizes and times. addBytes
 * accumulates sent bytes, while setBytesSent overwrites them. In verbose mode, which is the
 * default, onPacket prints a marker per packet and setElapsedTime prints the full toString line.
 * isAborted is fixed at false and reset leaves every field unchanged.
 */
package com.velronia.udpft;

import unnamed.StringDecoder;

public class TransferStatistics implements TransferProgress {
	protected boolean enabled;
	protected long totalBytes;
	protected long bytesSent = 0;
	/**
	 * Defaults to the construction time; setStartTime can replace it.
	 */
	protected long startTime = System.currentTimeMillis();
	protected long elapsedTime;
	protected boolean verbose = true;
	protected int packetSize;
	protected int packetCount;
	protected long size;
	protected long timestamp;
	
	public TransferStatistics (boolean enabled2) {
		this.enabled = enabled2;
	}
	@Override
	public boolean isAborted() {
		// Transfers tracked here never report an abort.
		return false;
	}

	@Override
	public void setPacketSize (int value) { this.packetSize = value; }
	
	public int getPacketCount () { return packetCount; }
	
	public void setPacketCount(int n) { packetCount = n; }

	@Override
	public void setSize(long f) {
		this.size = f;
	}	
	
	/**
	 * Has the same effect as setTimestamp.
	 */
	public void setTimestamp2 (long value) {
		this.timestamp = value;
	}
	
	@Override
	public void setTimestamp (long value) { this.timestamp = value; }
	
	@Override
	public void setTotalBytes(long value) {
		this.totalBytes = value;
	}

	/**
	 * In verbose mode, each call prints a progress line, so totalBytes must already be non-zero
	 * (see toString).
	 */
	@Override
	public void setElapsedTime(long value) {
		this.elapsedTime = value;
		if (verbose)
			System.out.println (this.toString());
	}
	
	@Override
	public void addBytes(long value) {
		this.bytesSent += value;
	
	}

	@Override
	public void setBytesSent(long value) {
		this.bytesSent = value;		
	}
	
	@Override
	public void onPacket() {
		packetCount++;
		if (verbose) System.out.print (StringDecoder.decode(""));
	}	
	
	@Override
	public void reset() {
		
	}
	public void setVerbose(boolean value) {
		this.verbose = value;
	}
	public boolean isVerbose() {
		return verbose;
	}
	
	/**
	 * The multiplication happens before the division, so integer math keeps whole percents: 512
	 * bytes sent of 2048 gives 51200/2048 = 25. While totalBytes is 0, this throws
	 * ArithmeticException.
	 */
	@Override
	public String toString() {
		long percent = bytesSent*100/totalBytes;
		final StringBuilder sb = new StringBuilder (StringDecoder.decode(""))
			.append (elapsedTime).append (StringDecoder.decode(""))
			.append (size).append (StringDecoder.decode(""))
			.append (packetCount).append (StringDecoder.decode(""))
			.append (percent).append (StringDecoder.decode(""))
		;
		return sb.toString(); 
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled2) {
		this.enabled = enabled2;
	}
	
	public long getTotalBytes() {
		return totalBytes;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}
	
	public long getSize() { return size; }

	public long getTimestamp() {
		return timestamp;
	}
	public void setStartTime(long value) {
		this.startTime = value;
	}
	public long getBytesSent() {
		return bytesSent;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getPacketSize() {
		return packetSize;
	}
	
	/**
	 * Java picks this overload for short arguments; it stores the same field as the int version.
	 */
	public void setPacketSize (short value) { packetSize = value; }

}
