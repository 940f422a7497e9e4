/*
 * Adds no behavior; passes the connection straight to CustomConfigTable's constructor.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ConnectedQuery extends CustomConfigTable {

 /**
   @param dbConnection DbConnection
 */
 public ConnectedQuery(Connection dbConnection) {
  super(dbConnection);
 }


}
