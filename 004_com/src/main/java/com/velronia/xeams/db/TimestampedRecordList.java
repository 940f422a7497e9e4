/*
 * Extends DbRecord so each insert and update stamps the current time before the parent saves, and
 * update also sets rank from its current value. Any SQLException is logged with its stack and
 * returns false.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public class TimestampedRecordList extends DbRecord
{

	public TimestampedRecordList(Connection con) {
		super(con);
	}

	public TimestampedRecordList() {}

	@Override
	public Integer getRank() {
		// A null rank counts as 1, so the first update of a record with no rank sets it to 2.
		if( rank==null)
			return new Integer(1);
		else
			return rank;
	}

	@Override
	public boolean update() {
		try {
			setTimestamp( new java.sql.Timestamp( System.currentTimeMillis()));
			// a rank of 1 becomes 2, any other rank becomes 3
			if( getRank().intValue()==1)
				setRank( new Integer(2));
			else
				setRank( new Integer(3));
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
			LoggingFW.log( 40000, this, ex.getMessage(),ex);
		}
		return false;
	}


}
