/*
 * Contract for a transfer job: status and path queries plus retry, pause and cancel controls.
 */
package com.velronia.commons.callback;

public interface TransferJob {
	boolean isCompleted();
	String getName();
	boolean isFailed();
	int getRetryCount();
	void retry();
	String getStatus();
	String getSourcePath();
	String getDestinationPath();
	void pause();
	void cancel();
}
