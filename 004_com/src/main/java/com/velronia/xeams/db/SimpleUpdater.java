/*
 * Deletes rows by numeric id with a plain Statement on the connection inherited from
 * SqlRecordCursor.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SimpleUpdater extends SqlRecordCursor {


	public SimpleUpdater(Connection connection) {
		super(connection);
	}
	/**
	 * Appends banId to the StringDecoder text and returns the number of affected rows. Without a
	 * connection it returns -1; on SQLException it logs the id and returns -1 instead of throwing.
	 */
	public int deleteById(int banId) throws VelroniaException {
		
		
		Statement statement = null;
		int affected = -1;
		if (connection == null){
		    return -1;
		}
				
		String sql = unnamed.StringDecoder.decode("") + banId;
		
		try{			
			statement = connection.createStatement();
			affected = statement.executeUpdate(sql);
			
			// The finally block closes the statement again; this has no further effect.
			statement.close();
			return affected;
		} catch (SQLException e){

			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + banId);
			return -1;
			
		} finally {
			try{if (statement != null) statement.close();}catch(SQLException e){}
		}
	
	}
	
}
