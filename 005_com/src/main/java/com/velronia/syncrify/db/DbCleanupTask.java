/*
 * Runs schema work as a DynamicPagesSchemaSetup subclass. setUpDynamicPages sets the pool's idle
 * timeout, runs one decoded statement through runStatement and then calls createTriggers.
 * runStatement checks its argument with tableExists, borrows a pooled connection, executes and
 * logs the outcome, and releases the connection in a finally once one is obtained. createTriggers
 * assembles multi-line text and passes it, with decoded names, to inherited helpers.
 */
package com.velronia.syncrify.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.util.DynamicPagesSchemaSetup;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DbCleanupTask extends DynamicPagesSchemaSetup
{

  
  /**
   * Runs a statement against the given table if that table exists.
   */
  private void runStatement(final String SQLString) throws VelroniaException
  {
    // The whole argument goes to tableExists; when that returns false, the skip is logged at level
    // 10000 and nothing runs.
    if (! tableExists(SQLString))
    {
      LoggingFW.log(10000, StringDecoder.decode(""), SQLString + StringDecoder.decode(""));
      return;
    }
    
    Connection conn = null;
    try
    {
      conn = ConnectionPool.getInstance().getConnection();
    }
    catch (final SQLException e)
    {
      final String msg = StringDecoder.decode("") + e.getMessage();
      LoggingFW.log(40000, this, msg, e);
      // Without a connection there is nothing to release, so the method returns before the try
      // whose finally releases it.
      return;
    }
    
    try
    {
      final Statement stmt = conn.createStatement();
      // The executed text is a decoded prefix followed by the argument.
      stmt.executeUpdate(StringDecoder.decode("") + SQLString);
      stmt.close();
      LoggingFW.log(20000, this, StringDecoder.decode(""));
    }
    catch (final Exception e)
    {
      // Failures are logged at level 40000 rather than thrown, so setUpDynamicPages still goes on
      // to createTriggers.
      final String msg = StringDecoder.decode("") + e.getMessage();
      LoggingFW.log(40000, this, msg, e);
    }
    finally
    {
      ConnectionPool.getInstance().release(conn);
    }
  }
  
  
  /**
   * Performs the database set up.
   */
  @Override
  public void setUpDynamicPages() throws VelroniaException
  {
    // 2880 minutes equals 48 hours; it is set before the pool is first used below.
    ConnectionPool.setIdleTimeoutMinutes(2880);
    runStatement(StringDecoder.decode(""));
    
    createTriggers();
    
  }
  
  
  /**
   * Builds the definition line by line, creates it if absent and
   * then adds a column if absent.
   */
   private void createTriggers() throws VelroniaException
  {
    final StringBuffer buff = new StringBuffer (110);
    // Every line but the last ends with CR LF, so the text keeps its line breaks.
    buff.append(StringDecoder.decode("")).append("\r\n");
    buff.append(StringDecoder.decode("")).append("\r\n");
    buff.append(StringDecoder.decode("")).append("\r\n");
    buff.append(StringDecoder.decode("")).append("\r\n");
    buff.append(StringDecoder.decode("")).append("\r\n");
    buff.append(StringDecoder.decode(""));
    createTableIfAbsent(StringDecoder.decode(""), buff.toString());
    
    addColumnIfAbsent(StringDecoder.decode(""),StringDecoder.decode(""));

    
  }
  
}
