package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * Runs a single update statement selected by an update type.
 */
public class UpdateExecutor extends DbBase {
	
	public UpdateExecutor (Connection cIn) {
		super (cIn);
	}
	
	public int runUpdate (int updType) throws VelroniaException {
		if (this.connection == null) {
			return -1;	// we have not been successful
		}
		
		
		int result = -1;
		Statement stmt = null;
		String sql = StringDecoder.decode("")+updType;
		
		try		{
			stmt = this.connection.createStatement();
			result = stmt.executeUpdate(sql);
			stmt.close();
			
		} catch (java.sql.SQLException sqle)	{
			LoggingFW.log(40000, this, StringDecoder.decode("")+updType);

		} finally	{
			// always close the resources
			try	{
				if (stmt != null)	{
					stmt.close();
				}
			} catch (SQLException eIn)	{
				// ignore; we tried to close, we cannot do much otherwise.
				
			}
			
		} // end of finally
		
		return result;
	}
}
