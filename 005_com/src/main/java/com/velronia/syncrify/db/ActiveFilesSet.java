/*
 * Adds no behaviour; it builds an ActiveFilesList over the connection.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class ActiveFilesSet extends ActiveFilesList
{
 public ActiveFilesSet(Connection conn)
 {
   super(conn);
 }
}
