/*
 * Record type that passes its JDBC connection to the ConnectionRecord constructor.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public class DefaultPersistentRecord extends ConnectionRecord {

	public DefaultPersistentRecord(Connection conn) {
		super(conn);
	}

}
