/*
 * Stamps the current time on the record before every insert and update and moves a size field
 * through a small progression on update. Any SQLException is logged at level 40000 and turned into
 * a false return. getSize reports 1 while size is null, so an unset size becomes 2 on the first
 * update and 3 on every later one: null, then 2, then 3, then 3.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public class TimestampedRecord2 extends DbRecord7 {
	
	public TimestampedRecord2() {
		super();
	}
	public TimestampedRecord2(Connection conn) {
		super(conn);
	}
	@Override
	public boolean update() {
		try {
			setTimestamp( new java.sql.Timestamp( System.currentTimeMillis() ) );
			if ( getSize().intValue() == 1 ) {
				setSize( new Integer( 2 ) );
			} else {
				setSize( new Integer( 3 ) );
			}
			return super.update();
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		return false;
	}
	
	@Override
	public boolean insert() {
		try {
			setTimestamp( new java.sql.Timestamp( System.currentTimeMillis() ) );
			return super.insert();
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		return false;
	}

	@Override
	public Integer getSize() {
		if ( size == null )
			return new Integer( 1 );
		return size;
	}
}
