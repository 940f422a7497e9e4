package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoCFILES
	extends com.velronia.syncrify.cloud.VOCFILES
{

	// Constructor
	public DaoCFILES(Connection connection) {
		dbConn = connection; // hold on to the connection, to be used later.
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoCFILES() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public boolean isValid() {
		return valid;
	}

	// Fetch a row from table
	public boolean fetchByPk(String cLocape, Integer cFolderid) throws SQLException{
	
		if (readOnly) return false;
	
		PreparedStatement ps=null;
		ResultSet rs = null;
		boolean fDataFound = false;
	
		// valid connection available? 
		if (dbConn == null)
			return false;
		
		// is SelectString not loaded yet? 
		if (selectSQLString == null) 
			selectSQLString = getSelectString(); 
	
		try
		{
			// retreive the data
			ps = dbConn.prepareStatement(selectSQLString);
	
			if (cLocape == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, cLocape);
	
			if (cFolderid == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2, cFolderid.intValue());
	
			rs = ps.executeQuery();
			if (rs.next()){
				fillFromResultSet(rs);
				fDataFound = true;
			}
		} catch (SQLException sqle){
			valid = false;
			dirty = false;
			throw sqle; // Propagate more
		} finally { // Cleanup!!
			try {
				if (rs !=null) 
					rs.close();
				if (ps !=null)
					ps.close();
			} catch (SQLException i) {
				// Ignore
			}
		}
		
		//Mark the record as valid and not dirty 
		valid = true;
		dirty = false;
		
		return fDataFound;
	}

	// initializes fields with the new values
	public boolean insert( String pcCfilesFilename , Integer pcCfilesFolderid , String pcCfilesAction , Timestamp pcCfilesUploadedon , Long pcCfilesLmd , Long pcCfilesSize , String pcCfilesMd5) throws SQLException {
		
		FILENAME = pcCfilesFilename;
		FOLDERID = pcCfilesFolderid;
		ACTION = pcCfilesAction;
		UPLOADED_ON = pcCfilesUploadedon;
		LMD = pcCfilesLmd;
		SIZE = pcCfilesSize;
		MD5 = pcCfilesMd5;
		return insert();
	}

	// Insert current row using existing values
	public boolean insert() throws SQLException
	{
		if (readOnly) return false;
	
		if (dbConn == null) return false;
	
		PreparedStatement ps=null;
		try
		{
			// Load insert string
			if (insertSQLString == null) 
			{
				insertSQLString = getInsertString();
			}
			ps = dbConn.prepareStatement(insertSQLString);
	
			// Fill in the parameters
			// Fill in @filename
			if (FILENAME == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1,FILENAME);
	
			// Fill in @folderid
			if (FOLDERID == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2,FOLDERID.intValue());
	
			// Fill in @action
			if (ACTION == null)
				ps.setNull(3, java.sql.Types.CHAR);
			else
				ps.setString(3,ACTION);
	
			// Fill in @uploadedon
			if (UPLOADED_ON == null)
				ps.setNull(4, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(4,UPLOADED_ON);
	
			// Fill in @lmd
			if (LMD == null)
				ps.setNull(5, java.sql.Types.BIGINT);
			else
				ps.setLong(5,LMD.longValue());
	
			// Fill in @size
			if (SIZE == null)
				ps.setNull(6, java.sql.Types.BIGINT);
			else
				ps.setLong(6,SIZE.longValue());
	
			// Fill in @md5
			if (MD5 == null)
				ps.setNull(7, java.sql.Types.CHAR);
			else
				ps.setString(7,MD5);
	
			// Execute the insert
			ps.executeUpdate();
			ps.close();
			
			//Mark the record as valid and not dirty 
			valid = true;
			dirty = false;
			
			//Store the original information, for future where conditions
			org_FILENAME = FILENAME;
			org_FOLDERID = FOLDERID;
			
		} catch (SQLException sqle){
			throw sqle; // Propagate more
		} finally { // Cleanup!
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException i) {
				// Ignore
			}
		}
		return true;
	}

	// Update current row using existing values 
	public boolean post() throws SQLException
	{
		if (readOnly) return false;
	
		if (dbConn == null) return false;
	
		PreparedStatement ps = null;
		try
		{
			// Load update string
			if (updateSQLString == null) 
			{
				updateSQLString = getUpdateString();
			}
			ps = dbConn.prepareStatement(updateSQLString);
			
			// Fill in the parameters
			int cParam=1; // The next parameter 
			
			// Fill in @filename
			if (FILENAME == null)
				ps.setNull(cParam, java.sql.Types.VARCHAR);
			else
				ps.setString(cParam,FILENAME);
			cParam++; // Increment parameter
	
			// Fill in @folderid
			if (FOLDERID == null)
				ps.setNull(cParam, java.sql.Types.INTEGER);
			else
				ps.setInt(cParam,FOLDERID.intValue());
			cParam++; // Increment parameter
	
			// Fill in @action
			if (ACTION == null)
				ps.setNull(cParam, java.sql.Types.CHAR);
			else
				ps.setString(cParam,ACTION);
			cParam++; // Increment parameter
	
			// Fill in @uploadedon
			if (UPLOADED_ON == null)
				ps.setNull(cParam, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(cParam,UPLOADED_ON);
			cParam++; // Increment parameter
	
			// Fill in @lmd
			if (LMD == null)
				ps.setNull(cParam, java.sql.Types.BIGINT);
			else
				ps.setLong(cParam,LMD.longValue());
			cParam++; // Increment parameter
	
			// Fill in @size
			if (SIZE == null)
				ps.setNull(cParam, java.sql.Types.BIGINT);
			else
				ps.setLong(cParam,SIZE.longValue());
			cParam++; // Increment parameter
	
			// Fill in @md5
			if (MD5 == null)
				ps.setNull(cParam, java.sql.Types.CHAR);
			else
				ps.setString(cParam,MD5);
			cParam++; // Increment parameter
	
			// Where clause: the original key values
			if (FILENAME == null)
				ps.setNull(cParam, java.sql.Types.VARCHAR);
			else
				ps.setString(cParam,org_FILENAME);
			cParam++; // Increment parameter
	
			if (FOLDERID == null)
				ps.setNull(cParam, java.sql.Types.INTEGER);
			else
				ps.setInt(cParam,org_FOLDERID.intValue());
			cParam++; // Increment parameter
	
			// Execute the update
			ps.executeUpdate();
			ps.close();
			
			//Mark the record as valid and not dirty 
			valid = true;
			dirty = false;

			//Store the original information, for future where conditions
			org_FILENAME = FILENAME;
			org_FOLDERID = FOLDERID;

		} catch (SQLException sqle){
			throw sqle; // Propagate more
		} finally { // Cleanup!
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException i) {
				// Ignore
			}

		}
		
		
		
		
		return true;

	}

	// Delete current row using existing values 
	public boolean delete() throws SQLException
	{
	
		if (readOnly) return false;
	
		if (dbConn == null) return false;
	
		// Load delete string
		if (deleteSQLString == null) 
			deleteSQLString = getDeleteString();
	
		PreparedStatement ps = null;
		try {
			
			ps = dbConn.prepareStatement(deleteSQLString);
	
			// Fill in the parameters
			//Filename
			if (FILENAME == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1,FILENAME);
	
			//Folderid
			if (FOLDERID == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2,FOLDERID.intValue());
	
			// Execute delete
			ps.executeUpdate();
			ps.close();
			
			valid = false;
			
		} catch (SQLException sqle){
			throw sqle; // Propagate more
		} finally { //Cleanup!!
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException i) {
				// Ignore
			}
		}
		return true;
	}
	
	// Fill the VO class using the data from the resultset
	public void fillFromResultSet(ResultSet rs) throws SQLException {
	
		FILENAME = rs.getString(StringDecoder.xorDecode(""));
		org_FILENAME = FILENAME;// store the unmodified copy
	
		FOLDERID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
		org_FOLDERID = FOLDERID;// store the unmodified copy
	
		ACTION = rs.getString(StringDecoder.xorDecode(""));
	
		UPLOADED_ON = rs.getTimestamp(StringDecoder.xorDecode(""));
	
		LMD = new Long(rs.getLong(StringDecoder.xorDecode("")));
	
		SIZE = new Long(rs.getLong(StringDecoder.xorDecode("")));
	
		MD5 = rs.getString(StringDecoder.xorDecode(""));
	
	}

	// Select SQL Generator
	protected String getSelectString(){
	
	StringBuffer sb = new StringBuffer(512);
	
	sb.append(StringDecoder.xorDecode("")); 
	sb.append(StringDecoder.xorDecode(""));
	sb.append(StringDecoder.xorDecode(""));
	
	return sb.toString();
	}

	// Insert SQL Generator
	protected String getInsertString() {
	
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	}

	// Delete SQL generator
	protected String getDeleteString(){

		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	}

	// Update SQL generator
	protected String getUpdateString(){
	
		StringBuffer sb = new StringBuffer(512);
	
		sb.append(StringDecoder.xorDecode("")); 
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode(""));
		return sb.toString();
	
	}

	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String deleteSQLString = null;
	protected String updateSQLString = null;
	
	protected Connection dbConn;  
	protected boolean readOnly; 
	protected boolean valid; 
}//DaoCFILES over.
