/*
 * Runs a console maintenance loop that reads one command at a time and dispatches it to a database
 * probe (run 1, 10, 100 or 1000 times), a connection-pool report, a garbage collection, an
 * external command or closing idle pooled connections. Each probe borrows a pooled connection and
 * returns it before the next one starts.
 */
package com.velronia.sradef;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.m.ConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * Maintenance commands that are read and executed one at a time.
 */
public class MaintenanceCommands {
	
    /**
     * If no connection can be obtained, the error is logged and the method returns early, before
     * the finally block, because there is nothing to hand back.
     */
    private void testDatabaseConnection() {
		Connection con = null;
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}
		
		try {
		    Statement mStatement = con.createStatement();			
			ResultSet mResultSet = mStatement.executeQuery(StringDecoder.decode("")); //$NON-NLS-1$
			// Only whether the query runs matters; the row's contents are not read.
			mResultSet.next();
		} catch (Exception e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
		    // In finally so the connection goes back to the pool even when the query throws;
		    // otherwise a 1000-probe run could leave the pool exhausted.
		    ConnectionPool.getInstance().retire(con);
		}
		return;
	}
	
    /**
     * Reads one command and runs it.
     *              
     * @return <code>false</code> if the exit command was entered.
     */
	 private boolean handleCommand() {
		
        String cmd = FileUtil.prompt(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		if ( cmd.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
			return false;
		}
		if ( cmd.equals("")) {
			testDatabaseConnection();
		} else if ( cmd.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
			for ( int i=0; i < 10; i++ ) {
				testDatabaseConnection();				
			}
		} else if ( cmd.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
			for ( int i=0; i < 100; i++ ) {
				testDatabaseConnection();				
			}
		} else if ( cmd.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
			for ( int i=0; i < 1000; i++ ) {
				testDatabaseConnection();				
			}
		} else if ( cmd.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
			// Prints how many connections are in use next to the total pool size.
			System.out.println( StringDecoder.decode("")+ConnectionPool.getInstance().countInUse()+StringDecoder.decode("")+ConnectionPool.getInstance().getPoolSize());  //$NON-NLS-1$ //$NON-NLS-2$
		} else if ( cmd.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
			System.gc();
		} else if ( cmd.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
			FileUtil.runCommand(StringDecoder.decode("")); //$NON-NLS-1$
		} else if ( cmd.equals(StringDecoder.decode("")) ) { //$NON-NLS-1$
			ConnectionPool.getInstance().closeIdle();
		} else {
			System.out.println( StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		return true;
	}

	 /** 
	  * Run the command loop.
	  *
	  */
	 private void runCommandLoop() {
		 MaintenanceCommands m = this;
		 // The first command is read in the initializer and each later one in the update; the loop
		 // ends when handleCommand returns false for the exit command.
		 for (boolean bContinue = m.handleCommand(); bContinue; bContinue = m.handleCommand() ) {
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
		} 
	 }
}
