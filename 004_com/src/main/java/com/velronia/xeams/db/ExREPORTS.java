/*
 * Extends DaoREPORTS, adding only constructors that delegate to the parent's.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExREPORTS extends DaoREPORTS {

	public ExREPORTS () {
		super();
	}

    public ExREPORTS(Connection connection) {
       super(connection);
    }

}
