/*
 * Lazily created singleton. Once start2 is called, it launches a thread that never ends: each
 * cycle sleeps keepAliveMillis, then asks the connection pool to run its test query on every idle
 * connection, logging success or an SQL failure.
 */
package com.velronia.commons.util.m;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class KeepAlive {
	public static int keepAliveMillis = 30*60*1000;
	
    private static KeepAlive instance = null;

    public static KeepAlive getInstance() {
        if ( instance == null ) {
        	instance = new KeepAlive();
        }
        return instance;
    }

    private KeepAlive() {
    }

	public void start2() {
		LoggingFW.log(20000, this, StringDecoder.decode("")+(keepAliveMillis/1000)+StringDecoder.decode(""));
		Runnable r = new Runnable() {
			@Override
			public void run() {
				while ( true ) {
					// wake up every keepAliveMillis and ping the idle pool connections
					try {
						Thread.sleep(keepAliveMillis);
						try {
							// The pool must be initialized before the first wake-up, because
							// getInstance returns null until then.
							ConnectionPool.getInstance().keepAlive();
							LoggingFW.log(20000, this, StringDecoder.decode(""));
						} catch(SQLException e) {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
						}
					} catch ( InterruptedException iex ) {
					}
				}
			}
		};
		new Thread(r).start();
	}

}
