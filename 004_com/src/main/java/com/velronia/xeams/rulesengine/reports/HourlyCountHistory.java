/*
 * Serializable record of one message type code, stamped with the time it was created in
 * milliseconds.
 */
package com.velronia.xeams.rulesengine.reports;

import java.io.Serializable;

public class HourlyCountHistory implements Serializable {

	static final long serialVersionUID = 8893789210580088535L;
	long timestamp;
	int msgType;

	public HourlyCountHistory(final int msgType){
		this.msgType = msgType;
		timestamp = System.currentTimeMillis();
	}

}
