package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * DbCleanupTask
 *
 * Task to cleanup some tables at continuous intervals.
 *
 */

public class DbCleanupTask implements ScheduledTask {

	private static DbCleanupTask instance 		= null;


    /**
     * purgeOld
     *
     * Runs a cleanup statement for entries older than the given number
     * of days. The day count is made negative before it is used.
     *
     * @param   conn the database connection
     * @param   days the number of days
     */
	public  void purgeOld(Connection conn, int days) {
    	StringBuffer sb  = new StringBuffer(255);

        if (days > 0)
        	days = -1 * days;

        Statement stmt   = null;
		int updateCount  = 0;

		try {

        	sb.append(StringDecoder.decode("")).append("\r\n");
            sb.append(StringDecoder.decode("")).append("\r\n");
            sb.append(StringDecoder.decode("")).append(days).append(StringDecoder.decode("")).append("\r\n");

	        stmt   			= conn.createStatement();
            updateCount 	= stmt.executeUpdate(sb.toString());
    		stmt.close();

    		LoggingFW.log(10000, this, updateCount + StringDecoder.decode(""));

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
    }


	public static DbCleanupTask getInstance() {
    	if (instance == null)
        	instance 	= new DbCleanupTask();

    	return instance;
    }

	/**
	 * resetTables
	 *
	 * Runs two update statements; the second one is skipped if the first fails.
	 *
	 */
	public void resetTables(Connection conn) {
		String firstSql		= StringDecoder.decode("");
        String secondSql	= StringDecoder.decode("");
        Statement stmt;

        try {
        	stmt   	= conn.createStatement();
        	stmt.executeUpdate(firstSql);
        	stmt.close();

        	stmt   	= conn.createStatement();
        	stmt.executeUpdate(secondSql);
        	stmt.close();
        } catch (SQLException e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }
	}



	/**
     * Constructor 	DbCleanupTask
     */
    private DbCleanupTask() {
		TaskScheduler.getInstance().addTask(this);
    } //end DbCleanupTask

    @Override
    public String getScheduledTaskName() {
    	return 	StringDecoder.decode("");
    } //end getScheduledTaskName()

	/**
     * Function runScheduledTask()
     *  Runs periodically and does nothing while shutting down.
     *
     */
    @Override
    public void runScheduledTask(boolean shuttingDown) {
    	if (shuttingDown)
        	return;

        Connection conn;
        try {
            conn     = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
            return;
        }

        try {
        	 resetTables(conn);
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return;
        } finally {
            ConnectionPool.getInstance().release(conn);
    	}
    }


}
