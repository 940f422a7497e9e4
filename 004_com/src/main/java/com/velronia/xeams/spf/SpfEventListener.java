/*
 * Callback for trace events, each with a numeric level, a payload and a label.
 */
package com.velronia.xeams.spf;

public interface SpfEventListener {

	public void onEvent(int level, Object data, String label);

}
