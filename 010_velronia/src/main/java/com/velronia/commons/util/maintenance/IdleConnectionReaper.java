package com.velronia.commons.util.maintenance;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

/**
 * IdleConnectionReaper:
 * 
 * Thread that runs through the connection states, looking for connections
 * that have been borrowed for longer than twice maxIdleMillis and returns 
 * them to the pool.
 */
class IdleConnectionReaper implements Runnable {
	
	final ConnectionPool pool;

	/**
	 * Creates instance of the reaper
	 * @param pool
	 */
	IdleConnectionReaper(ConnectionPool pool) {
		this.pool = pool;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(120000); // check every 2 minutes
			} catch (InterruptedException e) {}

			Enumeration allConnections = ((ConnectionPool)pool).connectionStates.keys();
			Connection con;
			
			
			while(allConnections.hasMoreElements()) {
				con = (Connection)allConnections.nextElement();
				ConnectionState connectionState = (ConnectionState)pool.connectionStates.get(con);

				
				if (connectionState.state == ConnectionState.STATE_RETURNED) {
					// This is a connection that has been returned back
					// to the pool ... 
					continue;
				}
				

				/*
				 * System didn't reclaim connection ... probably the creator went way ...
				 */
				if (connectionState.lastUsed < System.currentTimeMillis() - (ConnectionPool.maxIdleMillis * 2)) {
					
					StringBuffer sb = new StringBuffer(unnamed.G.L(""));
					sb.append(connectionState.label == null? unnamed.G.L("") : connectionState.label);
					sb.append(unnamed.G.L(""));
					sb.append(connectionState.stackTrace);
					
					
					LoggingFW.log(40000, unnamed.G.L(""),
							sb.toString());
								
					
				}
				
				
				if (connectionState.lastUsed < System.currentTimeMillis() - (ConnectionPool.maxIdleMillis * 2)) {
					LoggingFW.log(30000, unnamed.G.L(""), unnamed.G.L(""));
					pool.returnConnection(con);
					continue;
				}
			}
		}
	}
}
