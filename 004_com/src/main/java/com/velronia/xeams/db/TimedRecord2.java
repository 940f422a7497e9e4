package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * A persistable database record that stamps the current time
 * whenever it is saved or inserted.
 */
public class TimedRecord2 extends com.velronia.xeams.db.Record {

/**
 * Saves the record after setting its timestamp to the current time.
 */
@Override
public boolean save() {
	try {
		setTimestamp( new java.sql.Timestamp( System.currentTimeMillis() ) );
		return super.save();
	} catch (java.sql.SQLException e) {
		LoggingFW.log( 40000, this, e.getMessage(), e );
		return false;
	}
}

/**
 * Inserts the record after setting its timestamp to the current time.
 * The version becomes 2 if it was 1, otherwise 3.
 */
@Override
public boolean insert() {
	try {
		setTimestamp( new java.sql.Timestamp( System.currentTimeMillis() ) );
		if( getVersion().intValue() == 1 ){
			setVersion( new Integer( 2 ) );
		}else{
			setVersion( new Integer( 3 ) );
		}
		return super.insert();
	} catch (java.sql.SQLException e) {
		LoggingFW.log( 40000, this, e.getMessage(), e );
		return false;
	}
}

/**
 * Returns the version number of this record, or 1 if none is set.
 * @return Integer
 */
@Override
public Integer getVersion(){
	if( version == null ){
		return new Integer( 1 );
	}else{
		return version;
	}
}

public TimedRecord2(java.sql.Connection connection) {
	super(connection);
}

public TimedRecord2() {
	super();
}
}
