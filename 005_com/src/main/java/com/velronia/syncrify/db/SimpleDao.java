/*
 * Adds nothing to RecordCursor beyond a constructor taking a connection.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class SimpleDao extends RecordCursor
{
  public SimpleDao(Connection conn)
  {
    super(conn);
  }
}
