package com.velronia.udpft;

/**
 * Provides progress indicators on the ongoing file transfer.
 * 
 */
public interface TransferProgress {

	/**
	 * Reset the progress indicators.
	 */
	void reset();
	
	/**
	 * Set the length sent to the remote host so far in bytes.
	 * @param length  Bytes sent.
	 */
	void setBytesSent(long length);
	
	/**
	 * Checks if this transfer is aborted.
	 * @return  True for an aborted transfer, false otherwise.
	 */
	boolean isAborted();
	
	/**
	 * Set the object timestamp.
	 * @param timestamp  The time
	 */
	void setTimestamp (long timestamp);

	/**
	 * Set the packet size.
	 * @param size  The packet size.
	 */
	void setPacketSize (int size);
	
	/**
	 * Set the total bytes to send to the remote host.
	 * @param totalBytes  Total bytes.
	 */
	void setTotalBytes (long totalBytes);
	
	/**
	 * Adds a number of bytes to be sent to the remote host.
	 * @param count  Number of bytes.
	 */
	void addBytes (long count);
	
	/**
	 * Sets the object number of milliseconds elapsed since the beginning of the transmission.
	 * @param value  Elapsed milliseconds.
	 */
	void setElapsedTime (long value);
	
	/**
	 * Increments the number of packets transmitted so far.
	 */
	void onPacket(); 
	
	/**
	 * Set the object file size to send to the remote host.
	 * @param l  The file size.
	 */
	void setSize(long l);
}
