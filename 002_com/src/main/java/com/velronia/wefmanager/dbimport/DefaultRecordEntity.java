package com.velronia.wefmanager.dbimport;

import java.sql.Connection;

/**
 * Default record entity, mapping a record to and from a database.
 */

public class DefaultRecordEntity extends RecordEntity {
	/** Constructor used when a database is available. */
	public DefaultRecordEntity(Connection connection) {
		super(connection);
	}

	/** Constructor used when no database is available. */
	public DefaultRecordEntity() {
	}

}
