/*
 * Looks up a string by key asynchronously and delivers it through the callback.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface StringService {
	void lookup(String key,  AsyncCallback<String> callback);
}
