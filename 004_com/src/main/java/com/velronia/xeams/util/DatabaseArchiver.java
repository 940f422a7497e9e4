/*
 * Archives the database into a per-weekday directory using a pooled connection. archive() borrows
 * a connection and makes sure the directory exists. It then runs the table-archiving procedures
 * and a procedure given the directory's absolute path, and a finally block returns the connection
 * to the pool. Errors are logged rather than thrown.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.db.reports.ProcedureCaller;
import unnamed.StringDecoder;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseArchiver {
	private static DatabaseArchiver instance = null;
	
	private DatabaseArchiver(){}

	
	public void archive(){
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return;
		}
		
		// The folder name ends with the value from TGlob.calculateWeekday(), so runs on the same
		// weekday reuse the folder.
		File path = new File(StringDecoder.decode("") + TGlob.calculateWeekday());
		if(!path.exists()){
			if(!path.mkdirs()){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}
		
		try{
			// archiveTables logs its own SQLExceptions, so the path procedure still runs after a
			// table procedure fails.
			archiveTables(conn);
			ProcedureCaller pc = new ProcedureCaller();
			pc.callSingleArgProcedure(conn, path.getAbsolutePath());
		}catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return;
		}finally{
			ConnectionPool.getInstance().release(conn);
		}
	}

	public static DatabaseArchiver getInstance(){
		if(instance == null){
			instance = new DatabaseArchiver();
		}
		return instance;
	}
	
	public String getLabel(){
		return StringDecoder.decode("");
	}
		
    /**
     * Calls the archiving procedures; failures are only logged.
     * @param conn
     */
    private void archiveTables(Connection conn){
    	try{
	    	ProcedureCaller pc = new ProcedureCaller();
	    	// One try covers all four calls, so a failure in one skips the calls after it.
	    	pc.callProcedure(conn, "SYSTEM", StringDecoder.decode(""));
	    	pc.callProcedure(conn, "SYSTEM", StringDecoder.decode(""));
	    	pc.callProcedure(conn, "SYSTEM", StringDecoder.decode(""));
	    	pc.callProcedure(conn, "SYSTEM", StringDecoder.decode(""));
    	}catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
    }
}
