/*
 * Stamps the current time on every insert and update before handing off to the parent's
 * persistence, and on update also moves the sort order forward. SQL failures are logged with code
 * 40000 and reported as false instead of being thrown.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AuditedRecord extends RecordEntity {

	/**
	 * Constructor
	 */
	public AuditedRecord () {
		super();
	}
	/**
	 * Constructor
	 */
	public AuditedRecord (Connection c) {
		super(c);
	}
	/**
	 * The methods adds the current time stamp (all the time). 
	 */
	@Override
	public boolean insert(){
		try {
			// Adds the latest time
			setDate(new Timestamp(System.currentTimeMillis()));
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}
	@Override
	public boolean update() {
		try {
			// Adds the latest time
			setDate(new Timestamp(System.currentTimeMillis()));
			// A null sort order reads as 1, so a record's first update sets 2 and every later
			// update sets 3, since 2 and 3 both fall to the else branch.
			if(getSortOrder().intValue() == 1)
				setSortOrder(new Integer(2));
			else
				setSortOrder(new Integer(3));
			return super.update();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}
	@Override
	public Integer getSortOrder() {
		if(sortOrder == null)
			return new Integer(1);
		return sortOrder;
	}
}
