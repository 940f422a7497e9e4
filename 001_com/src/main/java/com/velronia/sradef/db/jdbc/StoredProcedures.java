/*
 * Runs stored procedures and one query over a Connection the caller supplies and keeps open. The
 * SQL text of each call comes from StringDecoder.decode, and parameters are bound by position
 * before execute.
 */
package com.velronia.sradef.db.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class StoredProcedures {
	
	public void runProcedure ( Connection con, String fileName) throws SQLException {
		CallableStatement cs = con.prepareCall(StringDecoder.decode(""));
		CallableStatement x = cs;
		cs.setString(1, fileName);
		cs.execute();
		x.close();
	}
	
	
	
	/**
	 * Collects column 1 of each returned row, in row order; no rows gives an empty list.
	 */
	public List <String> listNames (Connection con) throws SQLException {
		List <String> ret = new ArrayList <String> ();
		String sql = StringDecoder.decode("");

		ResultSet rs = con.createStatement().executeQuery(sql);
		while (rs.next ()) {
			ret.add(rs.getString (1));
		}
		
		return ret;
	}
	
	public void runProcedure(Connection con, String name1, String name2) throws SQLException {
		CallableStatement cs = con.prepareCall(StringDecoder.decode(""));
		cs.setString(1, name1);
		cs.setString(2, name2);
		// The third parameter is bound to the short value zero on every call.
		cs.setShort(3, (short) 0);
		cs.execute();
		cs.close();
	}

}
