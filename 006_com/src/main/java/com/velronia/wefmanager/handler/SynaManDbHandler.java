/*
 * Base for handlers that work on the database: handle borrows a pooled connection, passes it to
 * the subclass's handle(Connection) and returns it to the pool in a finally block. If borrowing
 * fails, a server error is shown instead.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * A wrapper for building servlets that will run SQL on the database.
 */

public abstract class SynaManDbHandler extends SynaManHandler {

	protected abstract boolean handle (Connection conn) throws SQLException;
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean handle () {				
		Connection conn = null;		
		try {
			conn = ConnectionPool.getInstance().getConnection ();			
			
		} catch (SQLException se) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") + se.getMessage());
			displayInternalServerError ();
			return true;
		}
		
		try {
			// The subclass result is ignored, and any Throwable is only logged.
			handle (conn);
			
		} catch (Throwable t) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") + t.getMessage() );			
		
		} finally {
			ConnectionPool.getInstance().releaseConnection (conn);
		}
		return true;
	}
}
