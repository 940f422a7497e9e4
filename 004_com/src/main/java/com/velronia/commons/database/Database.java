package com.velronia.commons.database;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * Access to an embedded Derby database.
 */
public class Database {
	private static Database instance = null;
	
	/**
	 * Execute the given SQL update statement. 
	 * @param con 	database connection
	 * @param sql	SQL statement
	 * @throws SQLException	thrown if anything goes wrong during execution
	 */
	public void execute(final Connection con, final String sql) throws SQLException{
		Statement stmt;
		(stmt = con.createStatement()).executeUpdate(sql);
		stmt.close();
	}
	
	/**
	 * Return a connection to the database corresponding to the given server name, 
	 * which could be a directory path. 
	 * @param serverName	name of the server
	 * @return Connection		a connection to the database
	 * @throws VelroniaException thrown if unable to get connection to the server
	 */
	public Connection getConnection(final String serverName) throws VelroniaException{
		String name = new StringBuilder(unnamed.h.k("")).append(serverName).append(unnamed.h.k("")).toString();
		try {
			return DriverManager.getConnection(name);
		} catch(SQLException ex) {
			StringBuffer msg = new StringBuffer();
			SQLException x = ex;
			do {
				msg.append(x.getMessage()).append("\r\n");
			} while((x=x.getNextException()) != null);
			
			LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(serverName).append(unnamed.h.k("")).append(msg.toString()).toString());
			throw new VelroniaException(msg.toString(), x);
		}
	}
	/**
	 * Returns the shared instance of Database, creating it on first use 
	 * @return instance of Database
	 */
	public static Database getInstance() {
		if(instance == null) {
			instance = new Database();
		}
		return instance;
	}
	
	//  *****************************************     Constructor    *****************************************	

	/**
	 * Creates instance of Database and registers a default embedded driver
	 * @see org.apache.derby.jdbc.EmbeddedDriver
	 */
	private Database() {
		try { 
			DriverManager.registerDriver(new EmbeddedDriver());
		} catch(SQLException ex) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(ex.getMessage()).toString());
		}
	}
	/**
	 * Requests a connection with a fixed URL. An SQLException with the expected 
	 * SQL state is ignored; any other failure is logged.  
	 * @see com.velronia.commons.util.logging.LoggingFW
	 */
	public void probeConnection() {
		try { 	
			DriverManager.getConnection(unnamed.h.k(""));
		} catch(SQLException ex) {
			if(!ex.getSQLState().equals(unnamed.h.k(""))) {
				LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(ex.getMessage()).toString());
			} 
		} catch(Throwable ex) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(ex.getMessage()).toString());
		}
	}
	/**
	 * Runs a query built from the given text and returns the first column of the first row as a long value. Returns -1 if none found. 
	 * @param con			database connection
	 * @param sqlQuery		text appended to the query
	 * @return long			first column of the first row as a long value 
	 * @throws SQLException	thrown if anything goes wrong during query execution
	 */
	public long queryLong(final Connection con, final String sqlQuery) throws SQLException {
		String query = new StringBuilder(unnamed.h.k("")).append(sqlQuery).toString();
		long n = -1;
		ResultSet rs = con.createStatement().executeQuery(query); 
		if(rs.next()) 
			n = rs.getLong(1);
		return n;
	}
	/**
	 * Runs a query built from the given text and returns true if anything is retrieved.
	 * @param con			database connection
	 * @param sqlQuery		text placed into the query
	 * @return boolean		true if query returns any results, false otherwise
	 * @throws SQLException	thrown if anything goes wrong during query execution
	 */
	public boolean queryExists(final Connection con, final String sqlQuery) throws SQLException {
		String query = new StringBuilder(unnamed.h.k("")).append(sqlQuery).append(unnamed.h.k("")).toString();
		Statement stmt = null; 
		ResultSet rs = (stmt=con.createStatement()).executeQuery(query);
		boolean exists = rs.next();
		rs.close();
		stmt.close();
		return exists;
	}
}
