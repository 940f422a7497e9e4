/*
 * Extends DbRecord5 so that each insert or update first stamps the current time, and update also
 * advances the count before saving. Any SQLException is logged and turned into a false result.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public class StatusRecord extends DbRecord5
{
	public StatusRecord() {}
	public StatusRecord(Connection con) {	super(con);	}
	@Override
	public Integer getCount() {
		if( count==null)
			return new Integer(1);
		else
			return count;
	}

	@Override
	public boolean update() {
		try {
			setTimestamp( new java.sql.Timestamp( System.currentTimeMillis()));
			// a count of 1 becomes 2, any other count becomes 3
			if (getCount().intValue() == 1) {
				setCount( new Integer(2));
			} else {
				setCount( new Integer(3));
			}
			return super.update();
		} catch( SQLException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex );
		}
		return false;
	}

	@Override
	public boolean insert() {

		try {
			setTimestamp( new java.sql.Timestamp( System.currentTimeMillis()));
			return super.insert();
		} catch( SQLException ex) {
			LoggingFW.log( 40000, this, ex.getMessage());
		}
		return false;

	}


	


}
