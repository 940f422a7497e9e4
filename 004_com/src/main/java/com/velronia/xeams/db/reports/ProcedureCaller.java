/*
 * Calls two stored procedures through CallableStatement. One takes string mailbox and folder ids
 * plus a short 0, and the other takes a single tag id. Each one binds, executes and closes, and
 * any SQLException passes to the caller.
 */
package com.velronia.xeams.db.reports;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class ProcedureCaller {
	
	public void callProcedure(Connection connection, String mailboxId, String deletedFolderId) throws SQLException {
		CallableStatement cs = connection.prepareCall(unnamed.h.k(""));
		
		cs.setString(1, mailboxId);
		cs.setString(2, deletedFolderId);
		cs.setShort(3, (short) 0);
		cs.execute();
		cs.close();
	}

	public void callSingleArgProcedure(Connection connection, String tagId) throws SQLException {
		CallableStatement cs = connection.prepareCall(unnamed.h.k(""));
		
		cs.setString(1, tagId);
		cs.execute();
		cs.close();
	}
}
