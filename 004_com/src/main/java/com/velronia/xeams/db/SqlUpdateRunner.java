/*
 * Executes one update whose SQL is a decoded prefix with the integer argument appended. Returns
 * the driver's affected-row count, or -1 when there is no connection or an SQLException occurs;
 * the exception is logged with the argument.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class SqlUpdateRunner extends RecordCursor3
{
	public SqlUpdateRunner( Connection connection) {
		super( connection);
	}

	/**
	 * The parameter is only appended to the SQL text as decimal digits; no cursor moves.
	 */
	public int executeUpdate( int position) throws VelroniaException{
		Statement pstmt = null;
		if( connection==null) {
			return -1;
		}
		String strSql = null;
		int nResponse = -1;
		strSql = StringDecoder.decode("")+position;
		try {
			pstmt = connection.createStatement();
			nResponse = pstmt.executeUpdate(strSql);
			pstmt.close();
		} catch( SQLException ex) {
			LoggingFW.log( 40000, this, StringDecoder.decode("")+position );
			return -1;
		} finally {
			try { if( pstmt!=null ) pstmt.close();} catch( SQLException ex) {}
		}
		return nResponse;
	}

}
