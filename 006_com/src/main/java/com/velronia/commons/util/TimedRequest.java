/*
 * Tags a pooled task with startTime, which the test sets just before queuing it; the test argument
 * passed to the constructor is not stored.
 */
package com.velronia.commons.util;

class TimedRequest extends ThreadValueHolder {
	// ~ Instance fields
	// ===========================================================================================
	long startTime;

	// ~ Constructors
	// ===========================================================================================
	TimedRequest(ConcurrentRequestTest test) {
		super();
	}
}
