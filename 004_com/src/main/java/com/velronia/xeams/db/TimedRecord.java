/*
 * Stamps the update time with the current clock before each insert or update and advances a sort
 * order on every update. Any SQLException from the parent is logged and turned into a false
 * result.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimedRecord extends DbRecord2 {

	/*********************************************************************************************************************
	 * On update the sort order 1 is turned to 2, any other sort order to 3
	 ********************************************************************************************************************/
    public TimedRecord(Connection connection) {
        super(connection);
    }
    
    public TimedRecord() {
    	super();
	}

    
    @Override
    public Integer getSortOrder() {
    	// A null sort order reads as 1, so a record never given one moves to 2 on its first
    	// update, then to 3 on the next, and stays at 3.
    	if ( this.sortOrder == null ) {
    		return new Integer(1);
    	} else {
        	return this.sortOrder;
    	}
    }
    
	@Override
	public boolean insert() {
		try {
			setUpdatedAt( new Timestamp(System.currentTimeMillis()) );
			return super.insert();
		} catch ( SQLException ex ) {
			// Logged at level 40000 with the message and the exception; callers see only false.
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		}
	}

	@Override
	public boolean update() {		
		try {
			setUpdatedAt( new Timestamp(System.currentTimeMillis()) );
			Integer sortOrder = getSortOrder();
			if ( sortOrder.intValue() == 1 ) {
				setSortOrder(new Integer(2));
			} else {
				setSortOrder(new Integer(3)); 
			}
			return super.update();
		} catch ( SQLException ex ) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		}
	}
    
}
