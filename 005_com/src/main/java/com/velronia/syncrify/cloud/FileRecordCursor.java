package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class FileRecordCursor {
	protected Vector<ExCFILES> rows;										// Null until rows are loaded
	protected final boolean enabled = true;
	protected Connection connection;
	protected int position;												// 0 Based index to the current record
	
	public FileRecordCursor(Connection connection) {
		this.connection = connection;
	}
	
	
	public ExCFILES getCurrent() {
		if( rows == null ) return null;
		return rows.elementAt(position);
	}

	
	public boolean moveToFirst() {
		if( rows == null ) return false;
		position = 0;
		return true;
	}

	
	public boolean moveToLast() {
		if( rows == null ) return false;
		position = rows.size() - 1;
		return true;
	}
	
	
	public boolean moveToNext() {
		if( rows == null ) return false;
		if( position < rows.size() - 1 ) {			// Not yet at the last record
			position++;
			return true;
		} else {
			return false;									// Moot (he's already at the last record)
		}
	}
	
	
	public boolean moveToPrevious() {
		if( rows == null ) return false;
		if( position > 0 ) { 						// Anywhere but the 1st
			position--;
			return true;
		} else {
			return false;									// Moot (he's already at the 1st record)
		}
	}

	
	/**
	 * @param condition condition appended to the query, or blank for all records
	 * @return total number of records loaded
	 * @throws SQLException
	 */
	public int loadRows(String condition) throws SQLException {
		Statement statement = null;
		ResultSet rs = null;
		String sql = StringDecoder.xorDecode("");
		if( condition.trim().length() > 0 ) sql += StringDecoder.xorDecode("") + condition;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			rows = new Vector<ExCFILES>( 100, 100);		// Initial capacity 100, grows by 100
			while(rs.next() ) {
				ExCFILES exCFILES = new ExCFILES(this.connection);
				exCFILES.fillFromResultSet(rs);		// Copy the current row into the record
				rows.add(exCFILES);									// and added as an element of the vector
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				/* ignored */
			}
		}
		position = 0;
		return rows.size();
	}

	
	public int loadAll() throws SQLException {
		return loadRows("");
	}
	
	
	public int getSize() {
		if( rows == null ) return -1;
		return rows.size();
	}
	
	
	public boolean insertRow(String for_ACTION
			, Integer for_FOLDERID
			, String for_FILENAME
			, Timestamp for_UPLOADED_ON
			, Long for_SIZE
			, Long for_LMD
			, String for_MD5) throws SQLException {
		// Create record and have it inserted into the DB
		ExCFILES record = new ExCFILES(this.connection);
		if( record.insert(for_ACTION 
				, for_FOLDERID 
				, for_FILENAME 
				, for_UPLOADED_ON 
				, for_SIZE 
				, for_LMD 
				, for_MD5) ) {
			rows.add(record);
			return true;
		} else {
			// Not created :-(
			return false;
		}
	}

}
