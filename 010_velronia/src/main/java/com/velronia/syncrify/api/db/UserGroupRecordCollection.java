/*
 * Adds nothing to GroupList; its constructor only hands the connection on.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;

public class UserGroupRecordCollection extends GroupList {

	public UserGroupRecordCollection(Connection con) {
		super(con);
	}

}
