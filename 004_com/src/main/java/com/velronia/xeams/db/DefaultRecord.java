/*
 * Adds nothing to MailLogList; it only passes the connection through.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class DefaultRecord extends MailLogList{

	public DefaultRecord(Connection connection) {
		super(connection);
	}
	
}
