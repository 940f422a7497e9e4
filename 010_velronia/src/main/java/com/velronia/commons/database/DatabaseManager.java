/*
 * Registers the embedded Derby JDBC driver once, in the constructor of a lazily created single
 * instance, and offers small helpers that run SQL on a connection the caller supplies and owns.
 * Callers obtain the instance through getInstance, so the driver is registered before
 * getConnection is ever reached. getConnection joins the messages of a chained SQLException into
 * one VelroniaException.
 */
package com.velronia.commons.database;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.jdbc.EmbeddedDriver;

public class DatabaseManager{

	/**
	 * Set on the first getInstance call; there is no synchronization, so it relies on that first
	 * call not racing.
	 */
	private static DatabaseManager instance = null;

	private DatabaseManager(){
		try{
			// A failed registration is only logged, so the instance is still created and later
			// connection attempts fail instead.
			DriverManager.registerDriver( new EmbeddedDriver() );
		}catch( SQLException sex ){
			LoggingFW.log( 40000, this, "" + sex.getMessage() );
		}
	}

	/**
	 * Returns true if the supplied query returns one or more rows or false otherwise.
	 */
	public boolean hasRows( Connection con, String query ) throws SQLException{
		String statement = "" + query + "";
		Statement stm = con.createStatement();
		ResultSet rs = stm.executeQuery( statement );
		// Only the first row is fetched: one call to next() decides the result, true for one row
		// or many.
		boolean hasRows = rs.next();
		rs.close();
		stm.close();
		return hasRows;
	}

	public Connection getConnection( String url ) throws VelroniaException{
		String _url = "" + url + "";
		try{
			return DriverManager.getConnection( _url );
		}catch( SQLException sex ){
			StringBuffer sb = new StringBuffer();
			SQLException next = sex;
			// Walks the whole getNextException chain, starting with the caught exception, so each
			// chained message lands on its own CRLF-terminated line.
			do {
				sb.append( next.getMessage() ).append( "\r\n" );
				next = next.getNextException();
			}while( next != null );
			LoggingFW.log( 40000, this, "" + url + "" + sb.toString() );
			throw new VelroniaException( sb.toString(), sex );
		}
	}

	public static DatabaseManager getInstance(){
		if( instance == null ) instance = new DatabaseManager();
		return instance;
	}

	public void ping(){
		try{

			DriverManager.getConnection( "" );

		}catch( SQLException ex ){
			// An exception with the expected SQL state is not logged.
			if( !ex.getSQLState().equals( "" ) ){
				LoggingFW.log( 40000, this, "" + ex.getMessage() );
			}
		}catch( Throwable th ){
			LoggingFW.log( 40000, this, "" + th.getMessage() );
		}
	}

	public void execute( Connection con, String statement ) throws SQLException{
		Statement stm = con.createStatement();
		stm.executeUpdate( statement );
		stm.close();
	}

	public long queryLong( Connection con, String query ) throws SQLException{
		String statement = "" + query;
		Statement stm = con.createStatement();
		ResultSet rs = stm.executeQuery( statement );
		// Stays -1 when the query returns no rows, so an empty result and a stored value of -1
		// look the same to the caller.
		long num = -1;
		if( rs.next() ) num = rs.getLong( 1 );
		return num;
	}

}
