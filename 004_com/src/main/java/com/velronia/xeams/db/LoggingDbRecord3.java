/*
 * Makes insert catch SQLException, log its message through LoggingFW and return false, so callers
 * get a plain boolean instead of a checked exception.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public class LoggingDbRecord3 extends DbRecord3 {
	
	public LoggingDbRecord3() {
		super();
	}

	public LoggingDbRecord3(Connection connection) {
		super(connection);
	}
	
	@Override
	public boolean insert() {
		try {
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage());
			return false;
		}
	}
}
