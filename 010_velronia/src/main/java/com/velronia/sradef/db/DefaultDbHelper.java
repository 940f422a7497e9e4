/*
 * Gives a MapCategoryList bound to the given JDBC connection, adding no behaviour of its own.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class DefaultDbHelper extends MapCategoryList  {
	
	public DefaultDbHelper(Connection dbConn){
		super(dbConn);
	}

}
