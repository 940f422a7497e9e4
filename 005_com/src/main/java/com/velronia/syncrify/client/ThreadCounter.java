/*
 * Holds one shared count, set through setCount, which reportAndReset logs and then passes to
 * CommonUtil.sleepQuietly.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class ThreadCounter {

	private int count = 0;


	public void reportAndReset() {

		// do nothing if there is nothing to report
		// -------------------------------------------
		if(count <= 0) return;
		
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + count); //$NON-NLS-1$ //$NON-NLS-2$
		// Runs only when the count is positive; the count is left as it is afterwards.
		CommonUtil.sleepQuietly(count);
		
	}
	
	public void setCount(int count) {
		this.count = count;
		if(count > 0)
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + count + StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Singleton
	private ThreadCounter() {}

	private static ThreadCounter instance = null;
	public static ThreadCounter getInstance() {
		// The single instance is created on the first call and returned on every later one.
		if(instance == null)
			instance = new ThreadCounter();
		return instance;
	}
}
