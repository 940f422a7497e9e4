/*
 * Extends DaoREPORTSUMMARY, adding only constructors that hand their arguments upward.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExREPORTSUMMARY extends DaoREPORTSUMMARY {

	public ExREPORTSUMMARY() {
		super();
	}

	public ExREPORTSUMMARY(Connection connection) {
		super(connection);
	}
}
