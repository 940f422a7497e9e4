/*
 * Public mutable record of three byte counts and a description, empty by default.
 */
package com.velronia.syncrify.client;

public class BackupStats {
	public long bytesTotal;
	public long bytesCopied;
	public long bytesSkipped;
	public String description = "";
}
