/*
 * Callback that hands a single Result object to its receiver.
 */
package com.velronia.commons.callback;

import com.velronia.commons.util.Result;

public interface ResultCallback {
	void onResult(Result result);
}
