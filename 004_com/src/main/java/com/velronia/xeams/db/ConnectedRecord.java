/*
 * Adds nothing to ProfileSettings; both constructors forward straight to its matching
 * constructors.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ConnectedRecord extends ProfileSettings{
    
	public ConnectedRecord() {
		super();
	}
	 public ConnectedRecord(Connection connection){			
			super(connection);	
	 }
}
