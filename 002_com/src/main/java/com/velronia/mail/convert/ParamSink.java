/*
 * Receives a count, a position and string values through three callback methods.
 */
package com.velronia.mail.convert;

public interface ParamSink {

	void onCount(int count);
	void onPosition(int position);
	void onValue(String value);

}
