/*
 * Callback told a byte count, passed as a long, through onBytes.
 */
package com.velronia.commons.callbacks;

public interface ByteCountListener {
	public void onBytes(long numBytes);
}
