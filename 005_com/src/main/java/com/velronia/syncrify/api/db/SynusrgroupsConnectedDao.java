/*
 * Adds a constructor that hands a JDBC Connection to ExsynusrgroupsCursor.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;

public class SynusrgroupsConnectedDao extends ExsynusrgroupsCursor {

	public SynusrgroupsConnectedDao(Connection parConnection) {
		super(parConnection);
	}
	
}
