/*
 * Stamps the current time through setLastUpdated before each insert and update of HoneypotIpDao.
 * Any SQLException from either is turned into a logged message and a false result.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class StampedDbRecord extends HoneypotIpDao {

	public StampedDbRecord() {
		super();
	}
	
	public StampedDbRecord(Connection connection) {
		super( connection );
	}
	
	@Override
	public boolean insert() {
		try {
			setLastUpdated( new Timestamp( System.currentTimeMillis() ) );
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
			return false;
		}
	}
	
	@Override
	public boolean update() {
		try {
			setLastUpdated( new Timestamp( System.currentTimeMillis() ) );
			// A score of 1, or no score, since getScore reports 1 for null, becomes 2; any other
			// value, such as 2 or 5, becomes 3.
			if (getScore().intValue() == 1) {
				setScore( new Integer(2) );
			} else {
				setScore( new Integer(3) ) ;
			}
			return super.update();
		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return false;
		}
	}
	
	@Override
	public Integer getScore() {
		if (score == null) return new Integer(1) ;
		else return score ;
	}
}
