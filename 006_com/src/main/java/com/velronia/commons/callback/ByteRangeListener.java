/*
 * Callback that receives the start and end offsets of a byte range.
 */
package com.velronia.commons.callback;

public interface ByteRangeListener{
	public void onRange(long start, long end);
}
