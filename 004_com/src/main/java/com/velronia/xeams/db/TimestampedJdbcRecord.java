package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimestampedJdbcRecord extends JdbcRecord {
	
	/***********************************************************************************
 	 * Construct a read-only object without a connection. 
 	 ***********************************************************************************/
	public TimestampedJdbcRecord() {
		super();
		
	}
	
	/***********************************************************************************
 	 * Construct the object by passing in a connection. 
	 ***********************************************************************************/
	public TimestampedJdbcRecord(Connection connection) {
		super(connection);
	}
	
	/***********************************************************************************
 	 * Update a row in the table, stamping the time and setting the kind to 2 when it
 	 * was 1, otherwise to 3. 
 	 ***********************************************************************************/
	@Override
	public boolean update() {
		try {
		
			setLastUpdated(new Timestamp(System.currentTimeMillis()));
			if(getKind().intValue()==1) {
				
				setKind(new Integer(2));
				
			}
			else {
				
				setKind(new Integer(3));
			}
			
			return super.update();
		}
		catch (SQLException e){
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	/***********************************************************************************
 	 * Stamp the time and insert a row.
 	 ***********************************************************************************/
	@Override
	public boolean insert() {
		
		try {
			
			setLastUpdated(new Timestamp(System.currentTimeMillis()));
			
			return super.insert();
		}
		catch (SQLException e){
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}
	

	/**
	 * Gets the kind, defaulting to 1 when not set
	 */
	@Override
	public Integer getKind() {
		
		if(this.kind==null) {
			
			return new Integer(1);
		}
		
		return this.kind;
	}
	

}
