/*
 * Adds two constructors to DaoMAPCATEGORY; one passes its connection up.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ExMAPCATEGORY extends DaoMAPCATEGORY {
	/**
	 * Constructor
	 */
	public ExMAPCATEGORY(Connection connection) {
		super(connection);
	}

	/**
	 * Constructor
	 */
	public ExMAPCATEGORY() {
	}
}
