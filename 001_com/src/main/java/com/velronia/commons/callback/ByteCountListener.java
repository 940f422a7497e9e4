/*
 * Callback contract that receives a single long count of copied bytes.
 */
package com.velronia.commons.callback;

public interface ByteCountListener {
	void onBytes(long bytesCopied);
}
