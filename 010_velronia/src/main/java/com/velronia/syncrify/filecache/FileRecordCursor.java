package com.velronia.syncrify.filecache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class FileRecordCursor {
	protected Vector<ExFILE_REC> records;	// data structure to keep all queried data
	protected int position;					// current position in the records
	protected Connection connection;		// DB connection to perform operation on records
	protected final boolean enabled = true;	

	public FileRecordCursor(Connection con){
		this.connection = con;
	}
	
	/**
	 * Moves the cursor one record forward.
	 * 
	 * @return true if the cursor moved
	 */
	public boolean moveNext(){
		if(records == null){
			return false;
			
		}else{
			if(position < records.size() - 1){
				position++;
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * count of FILE_REC records
	 * @return number of loaded records, or -1 if nothing was loaded yet
	 */
	public int size() {
		return records == null? -1 : records.size(); 
	}
	
	/**
	 * Loads all records from database into memory
	 * @return number of records loaded
	 * @throws SQLException 
	 */
	public int loadAll() throws SQLException {
		return query("");
	}
	
	
	/**
	 * Moves the cursor one record back. 
	 * 
	 * @return true if the cursor moved
	 */
	public boolean movePrevious() {
		if(records == null){
			return false;
			
		}else{
			if(position > 0){
				position--;
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Reset position of the cursor at the first record.
	 * 
	 * @return false if nothing was loaded yet, true otherwise
	 */
	public boolean moveToFirst(){
		if(records == null){
			return false;
		}else{
			position = 0;
			return true;
		}
	}

	/**
	 * Set the file position at last record of the loaded result set
	 * @return false if nothing was loaded yet, true otherwise
	 */
	public boolean moveToLast() {
		if(records == null){
			return false;
			
		}else{
			position = records.size() - 1;
			return true;
		}
	}

	/** 
	 * Queries the database to retrieve all records that matches the given condition
	 * 
	 * @param condition if this is blank, then all records will be loaded
	 * @return number of records loaded
	 * @throws SQLException
	 */
	public int query(String condition) throws SQLException {

		Statement statement = null;
		ResultSet resultSet = null;

		String sql = StringDecoder.decode("") ;
		if(condition.trim().length() > 0){
			sql += StringDecoder.decode("") +  condition;
		}

		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql); 

			records = new Vector<ExFILE_REC>(100, 100);

			while (resultSet.next()) 
			{
				ExFILE_REC rec = new ExFILE_REC(connection); 
				rec.fillFromResultSet(resultSet);	// Populate data from this query into the FILE_REC record
				records.addElement(rec);	// Add FILE_REC to the collection
			}

		} catch (SQLException e) {
			throw e;

		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e1) {}
		}

		position = 0;	// Position record pointer at the first record loaded
		return records.size();
	}


	/** 
	 * Returns the current record from the virtual cursor
	 * 
	 * @return a FILE_REC object representing the current record
	 */
	public ExFILE_REC current() {
		if(records == null){
			return null;
		}else{
			return records.elementAt(position);
		}
	}

	public boolean addRecord(String fileName, String folder, Long fileSize,
			Long last_mod, String shaCheckSum, Short userKey, Timestamp last_change)
					throws SQLException {
		ExFILE_REC deletedRecord;

		if ((deletedRecord = new ExFILE_REC(connection)).insert(
				fileName, folder, fileSize, last_mod, shaCheckSum, userKey, last_change)) {
			records.addElement(deletedRecord);
			return true;
		}
		return false;
	}
}
