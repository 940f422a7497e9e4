/*
 * Subclass of DaoACCESS_LOG whose only members are constructors delegating to it.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;

public class ExACCESS_LOG extends DaoACCESS_LOG {

	public ExACCESS_LOG( Connection connection ) {
		super(connection);
	}

	public ExACCESS_LOG() {
		super();
	}
}
