/*
 * Runs a console loop that reads one command at a time and acts on the shared ConnectionPool
 * singleton. A command can ping the database once or 10, 100 or 1000 times, print available versus
 * total connections, request garbage collection, show a message or release idle connections. run
 * repeats processCommand until that returns false, and prints decoded text after each handled
 * command.
 */
package com.velronia.sradef;

import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CommandRunner {

	/*
	 * Companion program for the Connection Pool.
	 * Reads commands one by one and performs them.
	 */
	
	private void run() {
		while (processCommand()) {
			System.out.println(StringDecoder.decode(""));
		}
	}

	/**
	 * Returns early after logging with code 40000 when no connection is obtained, so release only
	 * ever gets a borrowed connection; once borrowed, any query failure is logged and the finally
	 * block still returns it.
	 */
	private void pingDatabase() {
		Connection con = null;
		try {
			con = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}
		try {
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(StringDecoder.decode(""));
			// Only the first row is fetched and its value is not read.
			rs.next();
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		finally {
			ConnectionPool.getInstance().release(con);
		}
	}
	
	private boolean processCommand() {
		String cmd = CommonUtil.readCommand(StringDecoder.decode(""), StringDecoder.decode(""));
		// Only this match stops the loop; every other branch falls through to return true.
		if ( cmd.equals(StringDecoder.decode("")) ) {
			return false;
		}
		
		if ( cmd.equals("") ) {
			pingDatabase();
		} else if ( cmd.equals(StringDecoder.decode("")) ) {
			int nCounter = 0;
			while ( nCounter < 10 ) {
				nCounter++;
				pingDatabase();
			}
		} else if ( cmd.equals(StringDecoder.decode("")) ) {
			int nCounter = 0;
			while ( nCounter < 100 ) {
				nCounter++;
				pingDatabase();
			}
		} else if ( cmd.equals(StringDecoder.decode("")) ) {
			int nCounter = 0;
			while ( nCounter < 1000 ) {
				nCounter++;
				pingDatabase();
			}
		} else if ( cmd.equals(StringDecoder.decode("")) ) {
			// Prints the available count, then a decoded separator, then the pool size.
			System.out.println( new StringBuilder( StringDecoder.decode("") )
			.append(ConnectionPool.getInstance().countAvailable())
			.append(StringDecoder.decode(""))
			.append(ConnectionPool.getInstance().getPoolSize()).toString() );
		} else if ( cmd.equals(StringDecoder.decode("")) ) {
			System.gc();
		} else if ( cmd.equals(StringDecoder.decode("")) )
		{
			CommonUtil.showMessage(StringDecoder.decode(""));
		} else if (cmd.equals(StringDecoder.decode("")) ) {
			ConnectionPool.getInstance().releaseIdle();
		} else {
			System.out.println(StringDecoder.decode(""));
		}
		
		return true;
	}
	
	
}
