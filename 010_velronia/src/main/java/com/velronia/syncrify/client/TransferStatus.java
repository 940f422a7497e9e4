/*
 * Public progress fields for a transfer; statusText starts as an empty string.
 */
package com.velronia.syncrify.client;

public class TransferStatus {
	public long bytesDone;
	public long bytesTotal;
	public long elapsedMillis;
	public String statusText = "";
}
