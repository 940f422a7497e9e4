/*
 * Subclass of HoneypotCursor that only forwards its connection.
 */
package com.velronia.xeams.db;

public class SimpleRecord extends HoneypotCursor {
	public SimpleRecord( java.sql.Connection conn )	{
		super( conn );
	}
}
