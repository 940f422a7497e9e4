package com.velronia.commons.database;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * Test cases for Database.
 */
public class DatabaseTest extends TestCase {

	protected void setUp() throws Exception {
		File f;
		if(!(f = new File(unnamed.h.k(""))).exists())
			f.mkdirs(); 
		
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDatabaseOperations() {
        
		Connection 	conn1 = null,
					conn2 = null, 
					conn3 = null;
		try {
			conn1 = Database.getInstance().getConnection(unnamed.h.k(""));
			conn2 = Database.getInstance().getConnection(unnamed.h.k(""));
			conn3 = Database.getInstance().getConnection(unnamed.h.k(""));	
		} catch (VelroniaException ex) {
			fail(unnamed.h.k(""));
		}

		// Setup: Have no table ready, and ping table
		assertNotNull(conn1);
		assertNotNull(conn2);
		assertNotNull(conn3);

		String table = unnamed.h.k("");
		
		try { 
			// Test: Table should be missing
			assertEquals(false, Database.getInstance().queryExists(conn1, table)); 

			// Test: Create the table, and ping it again
			String s = new StringBuilder(unnamed.h.k("")).append(table).append(unnamed.h.k("")).toString();
			Database.getInstance().execute(conn1, s);
			assertEquals(true, Database.getInstance().queryExists(conn1, table));

			// Test: Add 10 rows
			final int ROWS = 10;
			int x = 0; 
			while(x< ROWS) {
				s = new StringBuilder(unnamed.h.k("")).append(table).append(unnamed.h.k("")).append(x).append(unnamed.h.k("")).append(x++).append(unnamed.h.k("")).toString();
				Database.getInstance().execute(conn2, s);
			}
			
			// Test: Check row count
			long n = Database.getInstance().queryLong(conn1, table); 
			assertEquals(ROWS, n);

			// Delete the table
			s = new StringBuilder(unnamed.h.k("")).append(table).toString();
			Database.getInstance().execute(conn1, s);

			// Since the table has been deleted, the query should return false.
			assertEquals(false, Database.getInstance().queryExists(conn1, table));

			boolean exists;
			if(!(exists=Database.getInstance().queryExists(conn3, table))) {
				// Create the table manually.
				Database.getInstance().execute(conn3, new StringBuilder(unnamed.h.k("")).append(table).append(unnamed.h.k("")).toString());
				exists = Database.getInstance().queryExists(conn3, table);
			} 
			assertEquals(true, exists);
		} catch (SQLException sqex) {
			sqex.printStackTrace();
			fail(sqex.getMessage());
		}
		Database.getInstance().probeConnection();
	}
}
