package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordList2 {

	protected final boolean enabled = true;
	protected Vector records;
	protected int position;
	protected Connection connection;

	public int size() {
		if ( records == null ) {
			return -1;
		} else {
			return records.size();
		}
	}

	public RecordList2(Connection connection) {
			super();
			this.connection = connection;

	}

	/**********************************************************************************************************************
	 *
	 * NAME: moveLast()
	 * INPUTS: NONE
	 * RETURNS: boolean - true if successful; false otherwise
	 * PURPOSE: To position the record pointer at the last record.
	 * NOTE THAT THE USER HAS TO REFETCH THE CURRENT RECORD. I.E. CALL current() TO GET THE RECORD
	 * WHERE THE POINTER IS NOW POSITIONED AT. CALLING moveLast() ONLY POINTS THE VECTOR
	 * POINTER TO THE LAST RECORD.
	 *
	 **********************************************************************************************************************/
	public boolean moveLast() {

		if (records == null) {
			return false;
		}

		position = records.size() - 1;
		return true;
	}

	/**********************************************************************************************************************
	 *
	 * NAME: moveNext()
	 * INPUTS: none
	 * RETURNS: boolean - true if successful, false otherwise (the most immediate is when there are no more records to go to)
	 * PURPOSE: To position the record pointer at the next record.
	 * NOTE THAT THE USER HAS TO REFETCH THE CURRENT RECORD. I.E. CALL current() TO GET THE RECORD
	 * WHERE THE POINTER IS NOW POSITIONED AT. CALLING moveNext() ONLY POINTS THE VECTOR
	 * POINTER TO THE NEXT RECORD.
	 *
	 **********************************************************************************************************************/
	public boolean moveNext() {

		if (records == null) {
			return false;
		}

		if (position < (records.size() - 1)) {
			position++;
			return true;
		}

		return false;
	}

	/**********************************************************************************************************************
	 *
	 * NAME: moveFirst()
	 * INPUTS: NONE
	 * RETURNS: boolean - true if successful; false otherwise
	 * PURPOSE: To position the record pointer at the first record.
	 * NOTE THAT THE USER HAS TO REFETCH THE CURRENT RECORD. I.E. CALL current() TO GET THE RECORD
	 * WHERE THE POINTER IS NOW POSITIONED AT. CALLING moveFirst() ONLY POINTS THE VECTOR
	 * POINTER TO THE FIRST RECORD.
	 *
	 **********************************************************************************************************************/
	public boolean moveFirst() {

		if (records == null) {
			return false;
		}

		position = 0;
		return true;
	}

	/**********************************************************************************************************************
	 *
	 * NAME: movePrevious()
	 * INPUTS: none
	 * RETURNS: boolean - true if successful, false otherwise (the most immediate is when there are no more records to go to)
	 * PURPOSE: To position the record pointer at the previous record.
	 * NOTE THAT THE USER HAS TO REFETCH THE CURRENT RECORD. I.E. CALL current() TO GET THE RECORD
	 * WHERE THE POINTER IS NOW POSITIONED AT. CALLING movePrevious() ONLY POINTS THE VECTOR
	 * POINTER TO THE PREVIOUS RECORD.
	 *
	 **********************************************************************************************************************/
	public boolean movePrevious() {

		if (records == null) {
			return false;
		}

		if (position > 0) {
			position--;
			return true;
		}
		return false;
	}

	/**********************************************************************************************************************
	 *
	 * NAME: addRecord
	 *
	 * INPUTS: the column values of the new record
	 *
	 * RETURNS: boolean - true if successful; false otherwise
	 * PURPOSE: To add a new ConnectedRecord into the records vector
	 *
	 **********************************************************************************************************************/
	public boolean addRecord(Integer value1, Timestamp value2, Timestamp value3, Integer value4, Integer value5, Integer value6, Integer value7, Integer value8,
			Integer value9, String value10, String value11, Integer value12, Integer value13, String value14, String value15, Integer value16, Integer value17,
			Integer value18, Integer value19, Integer value20, Integer value21, Integer value22, Integer value23, Integer value24, Integer value25, Double value26,
			Integer value27, Integer value28, String value29, Integer value30, String value31, Integer value32, Integer value33, Integer value34, Integer value35,
			Integer value36, Integer value37, Integer value38, Integer value39) throws SQLException {

		ConnectedRecord record = new ConnectedRecord(connection);
		if (record.setValues(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, value16,
				value17, value18, value19, value20, value21, value22, value23, value24, value25, value26, value27, value28, value29, value30, value31, value32, value33,
				value34, value35, value36, value37, value38, value39)) {
			records.addElement(record);
			return true;
		}

		return false;
	}

	/**********************************************************************************************************************
	 *
	 * NAME: current()
	 * INPUTS: NONE
	 * RETURNS: ConnectedRecord - the record at the pointer; null if nothing has been loaded
	 * PURPOSE: To return the ConnectedRecord at where the pointer is pointing to.
	 *
	 **********************************************************************************************************************/
	public ConnectedRecord current() {

		if (records == null) {
			return null;
		}

		return ((ConnectedRecord) records.elementAt(position));
	}

	/**********************************************************************************************************************
	 *
	 * NAME: reload()
	 * INPUTS: NONE
	 * RETURNS: int - number of records retrieved during refresh
	 * PURPOSE: Flushes the entire list and then re-loads it from the database. This
	 * is useful if we know that the data has been updated behind the scenes.
	 *
	 **********************************************************************************************************************/
	public int reload() throws SQLException {
		return queryRecords("");
	}

	/**********************************************************************************************************************
	 *
	 * NAME: queryRecords(String)
	 * INPUTS: String - the WHERE clause containing the condition and sort order
	 * RETURNS: int - number of records retrieved with the query criteria (0 is possible if none matches the criteria)
	 * PURPOSE: Remove the existing records and load the new ones matching the criteria. Note that this does NOT simply
	 * add on to a record set, but totally replaces the var records.
	 *
	 **********************************************************************************************************************/
	public int queryRecords(String whereClause) throws SQLException {

		int count = 0;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = StringDecoder.decode("");

		if (whereClause.trim().length() > 0) {
              sql += (StringDecoder.decode("") + whereClause);
		}

		try {
			stmt = this.connection.createStatement();
			rs = stmt.executeQuery(sql);
			this.records = new Vector(100,100);
			while (rs.next()) {
				ConnectedRecord record = new ConnectedRecord(this.connection);
				record.loadFromResultSet(rs);
				records.addElement(record);
			}
			count = this.records.size();
		}
		catch (SQLException ex1) {
			throw ex1;
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException ex3) {
			}
		}

		this.position = 0;
		return count;
	}
}
