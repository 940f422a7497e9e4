/*
 * Declares the tail service's client-side calls; each returns immediately and delivers its result
 * later through the given AsyncCallback.
 */
package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>AjaxTailService</code>.
 */
public interface AjaxTailServiceAsync {
	void fetchFileList(AsyncCallback<LogFileHolder[]> callback);
	void greetServer(String input, AsyncCallback<String> callback);
	/**
	 * The TailDataHolder reaches the callback's onSuccess, while any failure goes to onFailure
	 * instead.
	 */
	void watchFile(String sessionId, String selectedFileKey, String textToSearch, int lineCount,	String filter, AsyncCallback<TailDataHolder> callback);
	void fetchInitialParameters(AsyncCallback<InitialParamHolder> callback);
}
