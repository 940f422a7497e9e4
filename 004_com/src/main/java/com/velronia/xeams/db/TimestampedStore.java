/*
 * Extends DbRecord4 so that update and insert first stamp the current time as the modified time
 * and then defer to the parent. Any SQLException is logged and the method returns false.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimestampedStore extends DbRecord4 {

	public TimestampedStore() {
		super();
	}
	public TimestampedStore( Connection con) {
		super( con);
	}
	@Override
	public boolean update() {
		boolean isOk = false;
		try {
			setModifiedTime( new Timestamp( System.currentTimeMillis()));
			isOk = super.update();
	
		} catch(SQLException sqle) {
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
		}
		return isOk;
	}
	
	@Override
	public boolean insert() {
		boolean isOk = false;
		try {
			setModifiedTime( new Timestamp( System.currentTimeMillis()));
			// A null rank or a rank of 1 becomes 2; any other rank, such as 5, becomes 3.
			if( getRank().intValue() == 1) {
				setRank( new Integer( 2));
			} else {
				setRank( new Integer( 3));
			}
			isOk = super.insert();

		} catch(SQLException sqle) {
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
		}
		return isOk;
	}
	
	@Override
	public Integer getRank( ) {
		// Reporting null as 1 lets insert call intValue without a null check.
		if( rank == null) {
			return new Integer( 1);
		} else {
			return rank;
		}
	}
}
