/*
 * Callback receiving progress as a count so far, a total and a percent.
 */
package com.velronia.delta;

public interface ProgressListener {
	public void onProgress(int soFar, int total, int percent);
}
