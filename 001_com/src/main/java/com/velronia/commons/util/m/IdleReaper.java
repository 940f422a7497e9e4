/*
 * Runs an endless background loop that wakes every two minutes and scans the pool's connection
 * records, skipping retired ones. Any record whose checkout time is older than twice the pool's
 * idle timeout is logged with its caller and captured stack. That connection is then retired,
 * which marks it idle in the pool and lowers the pool's in-use count.
 */
package com.velronia.commons.util.m;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

import unnamed.StringDecoder;

class IdleReaper implements Runnable {

	final ConnectionPool pool;
	IdleReaper(ConnectionPool cp) {
		pool = cp;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(2*60*1000);
			} catch(InterruptedException ignoreForNow) {
				/* OK */	
			}
			Enumeration<Connection> enum_ = pool.connectionInfo.keys();
			while ( enum_.hasMoreElements() ) {
				Connection c = enum_.nextElement();
				ConnectionInfo ciItem = pool.connectionInfo.get(c);
				if (ciItem.state == ConnectionInfo.RETIRED) {
					continue;
				}
				// With the default 30-minute idle timeout, a connection checked out more than 60
				// minutes ago passes this test.
				if ( ciItem.checkedOutAt < System.currentTimeMillis() - ConnectionPool.idleTimeoutMillis*2 ) {
					LoggingFW.log(40000,  StringDecoder.decode(""), 
							StringDecoder.decode("") + (ciItem.caller == null? StringDecoder.decode("") : ciItem.caller) + StringDecoder.decode("") + ciItem.stackTrace);
				}
				if ( ciItem.checkedOutAt < System.currentTimeMillis() - ConnectionPool.idleTimeoutMillis*2 ) {
					LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode(""));
					pool.retire(c);
				}
			}
		}
	}

}
