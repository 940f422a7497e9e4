package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Obtains a pooled database connection, runs the handler with it and always
 * returns the connection to the pool afterwards.
 */
abstract public class SynaManDbHandler extends SynaManHandler {

	/**
	 * Your implementation of database work goes here.
	 * @param c the pooled connection
	 * @throws SQLException
	 */
	abstract protected boolean handle( Connection c ) throws SQLException;
	
	@Override
	public boolean handle(){
		Connection conn = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
		}catch( SQLException e ){
			LoggingFW.log( 40000, this,  StringDecoder.decode("") + e.getMessage());
			displayInternalServerError();
			return true;
		}
	
		try{
			handle( conn );
		}catch( Throwable t ){
			LoggingFW.log( 40000, this,  StringDecoder.decode("") + t.getMessage());
			return true;
		}finally{
			ConnectionPool.getInstance().release( conn );
		}
		return true;
	}
	

}
