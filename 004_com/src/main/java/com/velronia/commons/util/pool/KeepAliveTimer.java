package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.sql.SQLException;

/**
 * This performs a keep alive task by periodically calling each connection within the pool so the connection
 * does not time out under the control of the database  
 */
public class KeepAliveTimer {
	
	public static int keepAliveInterval = 1000 * 60 * 30;
	private static KeepAliveTimer instance = null;

	/**
	 * Starts the keep alive thread
	 */
	public void startKeepAlive() {
		LoggingFW.log(20000, this, StringDecoder.decode("") + (keepAliveInterval/1000) + StringDecoder.decode(""));
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					
					// Wait for the next keep alive check; an interrupt restarts the wait
					try {
						Thread.sleep(keepAliveInterval);
					} catch (InterruptedException e) {
						continue;
					}
					try {
						ConnectionPool.getInstance().refreshConnections();
						LoggingFW.log(20000, this, StringDecoder.decode(""));
					} catch (SQLException e) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	private KeepAliveTimer() {
	}
	
	public static KeepAliveTimer getInstance() {
		if (instance == null) {
			instance = new KeepAliveTimer();
		}
		return instance;
	}

}
