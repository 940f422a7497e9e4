/*
 * Adds nothing to SynusersCursor; its constructor only passes the connection on.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;

public class DefaultSynusersCursor extends SynusersCursor {
	
	public DefaultSynusersCursor(Connection con) {
		super(con);
	}
}
