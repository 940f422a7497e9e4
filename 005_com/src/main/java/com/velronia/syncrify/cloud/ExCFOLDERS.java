package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

public class ExCFOLDERS extends DaoCFOLDERS {

	public ExCFOLDERS () {
		super();
	}

	public ExCFOLDERS (Connection itsConnection) {
		super(itsConnection);
	}

	/**
	 * Searches the table row from the database given the relative path
	 * @param itsRelPath The relative path in the Cloud where the object should live
	 * @return true if found, false otherwise
	 * @throws SQLException
	 */
	public boolean fetchByRelPath (String itsRelPath) throws SQLException {
		if (readOnly)
			return false;

		java.sql.PreparedStatement selectStmt      = null;
		java.sql.ResultSet         result          = null;    
		boolean                    recordFetched   = false;  

		if (dbConn == null)
			return false;

		try {
			String SQL = StringDecoder.xorDecode("");
			selectStmt = dbConn.prepareStatement(SQL);
			//Set RELPATH
			if (itsRelPath == null) 
				selectStmt.setNull(1 , Types.VARCHAR);
			else
				selectStmt.setString(1 , itsRelPath);

			result = selectStmt.executeQuery();

			// now just move the record 
			if (result.next())
			{
				fillFromResultSet(result);
				recordFetched = true;
			}
		}
		catch(java.sql.SQLException sqlex) {
			// record not in sync with the database, the caller should reload
			valid = false;
			dirty = false;
			throw sqlex;
		}
		finally
		{
			try {
				if (result != null)
					result.close();
				if (selectStmt != null)
					selectStmt.close();
			}
			catch(java.sql.SQLException sqlexc){  }
		}
		// record in sync with the database
		valid = true;
		dirty = false;
		return (recordFetched);
	}

	/**
	 * Make a CSV string from this object
	 */
	public String saveToCSV () {
		String sep = StringDecoder.xorDecode("");
		String quotes = "";

		return quotes + FOLDERID + quotes + sep + 
				quotes + RELPATH + quotes;
	}

}
