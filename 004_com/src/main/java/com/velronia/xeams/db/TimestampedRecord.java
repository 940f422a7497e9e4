/*
 * Stamps the current time as the modification time before every insert and update, then delegates
 * to BaseRecord; SQL errors are logged and returned as false.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimestampedRecord extends BaseRecord {

	public TimestampedRecord(Connection connection) {
		super(connection);
	}

	public TimestampedRecord() {
		super();
	}

	@Override
	public boolean insert() {
		try {
			setModifiedAt(new Timestamp(System.currentTimeMillis()));
			return super.insert();
		} catch (SQLException exception) {
			LoggingFW.log(40000, this, exception.getMessage(), exception);
		}
		return false;
	}
	@Override
	public Integer getPosition() {
		// A record with no position set reads as 1.
		if( null == position ) return new Integer(1);
		return position;
	}

	@Override
	public boolean update() {
		try {
			setModifiedAt(new Timestamp(System.currentTimeMillis()));
			// On update, position 1 becomes 2 and any other value, including 2, becomes 3.
			setPosition( getPosition().intValue()==1 ? new Integer(2) : new Integer(3));
			return super.update();
		} catch (SQLException exception) {
			LoggingFW.log(40000, this, exception.getMessage(), exception);
		}
		return false;
	}
}
