/*
 * Adds nothing to DaoDELRET; its constructors only forward to it.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class ExDELRET extends DaoDELRET {

	public ExDELRET() {
	}

	public ExDELRET(Connection conn) {
		super(conn);
	}

}
