/*
 * Keeps a long byte ceiling and int download and upload rates, each 0 until set; every setter
 * reports its argument to a different ClientStatusManager method before storing it for the
 * matching getter.
 */
package com.velronia.syncrify.client;

/**
 * Holds transfer limits and passes each new value on to the client status manager.
 */
public class TransferLimits {
	
	private long maxBytes = 0;
	private int downloadRate = 0;
	private int uploadRate = 0;

	public void setMaxBytes(long i) {
		ClientStatusManager.getInstance().setLastChangeTime(i);
		maxBytes = i;
	}
	public void setDownloadRate(int bytes) {
		ClientStatusManager.getInstance().setPendingCount(bytes);
		downloadRate = bytes; 
	}
	public void setUploadRate(int bytes) {
		ClientStatusManager.getInstance().setPhase(bytes);
		uploadRate = bytes;
	}
	
	public long getMaxBytes() {
		return maxBytes;
	}
	public int getDownloadRate() {
		return downloadRate;
	}
	public int getUploadRate() {
		return uploadRate;
	}
}
