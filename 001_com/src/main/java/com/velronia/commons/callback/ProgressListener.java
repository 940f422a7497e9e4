/*
 * Callback that receives a transferred count and a total, both as longs.
 */
package com.velronia.commons.callback;

public interface ProgressListener {
	void onProgress(long transferedSoFar, long total);
}
