package com.velronia.commons.derby;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import junit.framework.TestCase;

public class DerbyConnectorTest extends TestCase {

  @Override
  protected void setUp() throws Exception {

    // Databases are created under the build's output folder, so their parent folder is made first.
    File pDir = new File("target/derbySamples");
    if (!pDir.exists()) {
      pDir.mkdirs();
    }
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testCreateConnection() {

    // creation of a connection
    Connection dbConn, dbConn2, dbConn3;
    try {
      // dbConn and dbConn2 open the same database under folder target/derbySamples
      dbConn = DerbyConnector.getInstance().createConnection("target/derbySamples/testSample@sample.example");
      // Opening the same database a second time must succeed and share its data with dbConn.
      dbConn2 = DerbyConnector.getInstance().createConnection("target/derbySamples/testSample@sample.example");

      // A second database; it persists until the build's output folder is cleaned.
      dbConn3 = DerbyConnector.getInstance().createConnection("target/derbySamples/RdbmsCache/testUser@sample.example");
    } catch (VelroniaException e) {
      fail("Unable to connect to DB");
      // fail() throws, so this assignment only satisfies Java's definite-assignment rule for the
      // asserts below.
      dbConn = dbConn2 = dbConn3 = null;
    }
    assertNotNull(dbConn);
    assertNotNull(dbConn2);
    assertNotNull(dbConn3);

    // creation of a table
    String tableName = "TESTTABLE";
    try {
      boolean answer = DerbyConnector.getInstance().checkIfTableExists(dbConn, tableName);
      // Expects the table to be missing; a TESTTABLE left by an aborted run makes this assertion
      // fail.
      assertEquals(false, answer);

      String cts = "CREATE TABLE " + tableName + " (id int, addr varchar(200) )";
      DerbyConnector.getInstance().executeDMLQuery(dbConn, cts);

      answer = DerbyConnector.getInstance().checkIfTableExists(dbConn, tableName);
      assertEquals(true, answer);

      // Insert records.
      int totalRecords = 10;
      for (int i = 0; i < totalRecords; i++) {
        String ins = "INSERT INTO " + tableName + " (id, addr) values (" + i + ", 'Record number: " + i + "')";
        // Rows go through dbConn2 and are counted through dbConn; JDBC's default auto-commit makes
        // them visible across connections.
        DerbyConnector.getInstance().executeDMLQuery(dbConn2, ins);
      }

      // count the records inserted through dbConn2 using dbConn
      long recordCount = DerbyConnector.getInstance().getRecordCountInATable(dbConn, tableName);
      assertEquals(totalRecords, recordCount);


      // drop the table
      String dropTScript = "DROP TABLE " + tableName;
      DerbyConnector.getInstance().executeDMLQuery(dbConn, dropTScript);

      answer = DerbyConnector.getInstance().checkIfTableExists(dbConn, tableName);
      assertEquals(false, answer);

      // the table in dbConn3 is kept; create it if it is missing
      answer = DerbyConnector.getInstance().checkIfTableExists(dbConn3, tableName);
      // This table is never dropped, so on later runs it already exists and creation is skipped.
      if (!answer) {
        DerbyConnector.getInstance().executeDMLQuery(dbConn3, cts);
        answer = DerbyConnector.getInstance().checkIfTableExists(dbConn3, tableName);
      }
      assertEquals(true, answer);

    } catch (SQLException e) {
      e.printStackTrace();
      fail(e.getMessage());
    }

    // Shuts down the whole embedded engine, which also ends all three connections.
    DerbyConnector.getInstance().shutdown();
  }
}
