/*
 * Gives MapCategoryList's behaviour under another class name, passing the connection straight
 * through.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class DbTableAccess extends MapCategoryList {

	public DbTableAccess(Connection conn) {
		super(conn);
	} /* DbTableAccess */

}
