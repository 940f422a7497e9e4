/*
 * Tells whether the user applied or dismissed a TaskReportDialog's batch.
 */
package com.velronia.ajaxfe.client;

public interface ReportListener 
{
	public void onApply(TaskBatch batch);
	
	public void onDismiss(TaskBatch batch);
}
