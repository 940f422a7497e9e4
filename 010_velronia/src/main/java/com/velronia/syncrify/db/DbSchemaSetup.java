/*
 * Schema installer run through the inherited install hook. It raises the shared pool's idle
 * timeout, conditionally runs one decoded update, then builds a multi-line statement. It hands
 * that statement and a follow-up to the inherited runIfAbsent and executeIfCountZero helpers.
 * Failures in runUpdate are logged and swallowed rather than thrown.
 */
package com.velronia.syncrify.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.util.DynamicPagesInstaller;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DbSchemaSetup extends DynamicPagesInstaller
{
	@Override
	public void install() throws VelroniaException
	{
		// 48*60 = 2880 minutes, that is 48 hours.
		ConnectionPool.setIdleTimeoutMinutes( 48*60);
		
		
		runUpdate( StringDecoder.decode("") );		
		createNavTable();
	}
	//---------------------------------------------------------
	// Helper utilities
	//---------------------------------------------------------
	private void runUpdate( String query ) throws VelroniaException
	{
		// The update runs only when tableExists accepts the query; otherwise it is logged at level
		// 10000 and skipped.
		if( !tableExists( query ) )
		{
			LoggingFW.log(10000, StringDecoder.decode(""), query + StringDecoder.decode("") );
			return;
		}
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getSharedInstance().getConnection();
		}
		catch (SQLException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
			// Returning here skips the finally below, so no connection is handed back when none
			// was obtained.
			return;
		}
		
		try
		{
			Statement st = conn.createStatement();
			st.executeUpdate(StringDecoder.decode("") + query );
			st.close();
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}
		catch( Exception e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return;
		}
		finally
		{
			ConnectionPool.getSharedInstance().returnConnection(conn);
		}
	}
	
	private void createNavTable() throws VelroniaException
	{
		StringBuffer sb = new StringBuffer(110);
		sb.append( StringDecoder.decode("") ).append("\r\n");
		sb.append( StringDecoder.decode("") ).append("\r\n");
		sb.append( StringDecoder.decode("") ).append("\r\n");
		sb.append( StringDecoder.decode("") ).append("\r\n");
		sb.append( StringDecoder.decode("") ).append("\r\n");
		sb.append( StringDecoder.decode("") );
		runIfAbsent( StringDecoder.decode(""), sb.toString() );
		executeIfCountZero( StringDecoder.decode(""), StringDecoder.decode("") );
	}
}
