/*
 * Runs one update statement made from a decoded prefix followed by the decimal text of a sequence
 * id. Returns how many rows the driver reports changed.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class SqlIntUpdater extends SqlRecordList
{
  public SqlIntUpdater(Connection connection) {
    super( connection);
  }

  /**
   * Returns -1 both when connection is null and when the statement fails. In the failure case the
   * id is logged first, and the finally block still closes the statement.
   */
  public int executeUpdate( int accMetersSequenceId) throws VelroniaException{
      Statement preparedStatement = null;
      if( connection==null) {
        return -1;
      }
      String sqlExpression = null;
      int runnerResponse = -1;
      sqlExpression = StringDecoder.decode("")+accMetersSequenceId;
      try {
        preparedStatement = connection.createStatement();
        runnerResponse = preparedStatement.executeUpdate(sqlExpression);
        preparedStatement.close();
      } catch( SQLException ex) {
        LoggingFW.log( 40000, this, StringDecoder.decode("")+accMetersSequenceId );
        return -1;
      } finally {
        try { if( preparedStatement!=null ) preparedStatement.close();} catch( SQLException ex) {}
      }
      return runnerResponse;
  }

}
