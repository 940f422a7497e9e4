/*
 * Runs the normalized sql argument placed between two fixed pieces and returns the first column of
 * each row as a string. SQLException is logged through LoggingFW and turned into a null return
 * rather than being thrown; countRows is overridden to report zero.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PageRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the information from the DBMS as list of strings.
 */


public class StringQueryList extends QueryBase {
	public StringQueryList( java.sql.Connection con ) {
		super( con );
	}

	public List<String> queryStrings( String sql ) {
		sql = new StringBuilder(unnamed.StringDecoder.xorDecode( "" )).append(PageRenderer.normalizeOrEmpty(sql)).append(unnamed.StringDecoder.xorDecode( "" )).toString();
		
		try {
			java.sql.Statement stmt = connection.createStatement();
			java.sql.ResultSet rs = stmt.executeQuery( sql );
			List retValue = new ArrayList();
			while(rs.next()) {
				// Only column 1 is read; any other selected columns are ignored.
				retValue.add(rs.getString(1));
			}
			
			rs.close();
			stmt.close();
			return retValue;
			
		}
		catch ( java.sql.SQLException sqle ) {
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle );
			return null;
		}

	}

	
	// Always reports zero rows
	@Override
	public int countRows( String sql ) throws java.sql.SQLException {
	
		return 0;
	}

}
