/*
 * Reads, inserts, updates and deletes one record of PID, SAID, PNAME and PVALUE through a JDBC
 * connection using prepared statements. Each SQL text is built on first use by its get...String
 * method and cached in a field. The valid and dirty flags record whether the fields match the
 * database. org_PID keeps the key the record was loaded or inserted under, and post uses it as the
 * update key, so PID may be changed before posting. The no-argument constructor makes a read-only
 * object whose database methods all return false without touching anything.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoADMINPREF extends VOADMINPREF{
	protected boolean valid;
	protected Connection dbConn;
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public DaoADMINPREF(Connection conn){
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	@Override
	public boolean isDirty(){
		return dirty;
	}
	public boolean isValid(){
		return valid;
	}
	public DaoADMINPREF(){
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}
		/**
		 * Binds PID as the only parameter and fills the fields from the first row. It returns
		 * false when no row matches. On SQLException it clears valid and dirty and rethrows.
		 */
		public boolean fetchByPk(Integer PID) throws SQLException{
		if (readOnly) return false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean result = false;
		if (dbConn == null) return false;
		if (selectSQLString == null){
			selectSQLString = getSelectString();
		}
		try{
			pstmt = dbConn.prepareStatement(selectSQLString);
			if (PID == null){
				pstmt.setNull(1, Types.INTEGER);
			}else{
				pstmt.setInt(1, PID.intValue());
			}
			rs = pstmt.executeQuery();
			if (rs.next()){
				fillFromResultSet(rs);
				result = true;
			}
		}catch(SQLException ex){
			valid = false;
			dirty = false;
			throw ex;
		}finally{
			try{ 
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			}catch(SQLException s){}
		}
		// Reached even when no row matched, so valid becomes true with the fields unchanged.
		valid = true;
		dirty = false;
		return result;
	
	}
	
		/**
		 * Inserts the currently loaded info in this object into the database
		 */
		public boolean insert() throws SQLException{
			if (readOnly) return false;
			PreparedStatement pstmt = null;
			if (dbConn == null) return false;
			try{
				// The insert and the key lookup share one transaction, so a failure in either
				// rolls both back. Autocommit is turned back on in both the commit and rollback
				// paths.
				dbConn.setAutoCommit(false);
				if (insertSQLString == null){
					insertSQLString = getInsertString();
				}
				pstmt = dbConn.prepareStatement(insertSQLString);
				// Binding order is 1 SAID, 2 PNAME, 3 PVALUE and must match the insert text. PID
				// is not bound, because it is read back from the database.
				if (SAID == null){
					pstmt.setNull(1, Types.INTEGER);
				}else{
					pstmt.setInt(1, SAID.intValue());
				}
				if (PNAME == null){
					pstmt.setNull(2, Types.VARCHAR);
				}else{
					pstmt.setString(2, PNAME);
				}
				if (PVALUE == null){
					pstmt.setNull(3, Types.VARCHAR);
				}else{
					pstmt.setString(3, PVALUE);
				}
				pstmt.executeUpdate();
				pstmt.close();
				valid = true;
				dirty = false;
				// Select for the primary key
				Statement stmt = dbConn.createStatement();
				// The first column of the first row becomes PID. If no row comes back, PID keeps
				// its earlier value.
				ResultSet rs = stmt.executeQuery(StringDecoder.decode(""));
				if (rs.next()){
					PID = new Integer(rs.getInt(1));
				}
				rs.close();
				stmt.close();
				
				// Matching org_PID to the new key makes a later post update this row.
				org_PID = PID;
				dbConn.commit();
				dbConn.setAutoCommit(true);
			}catch(SQLException ex){
				dbConn.rollback();
				dbConn.setAutoCommit(true);
				throw ex;
			}finally{
				try{ 
					if (pstmt != null) pstmt.close();
				}catch(SQLException s){}
			}
			return true;
		}
		
		/**
		 * Copies the arguments into the fields and then runs the field-based insert.
		 */
		public boolean insert(Integer aSAID,String aPNAME,String aPVALUE)throws SQLException{	SAID = aSAID;
			PNAME = aPNAME;
			PVALUE = aPVALUE;
			return insert(
			);
		}
	
		/**
		 * Deletes the record, based on the current primary key
		 */
		public boolean delete() throws SQLException{
			if (readOnly) return false;
			PreparedStatement pstmt = null;
			if (dbConn == null) return false;
			if (deleteSQLString == null){
				deleteSQLString = getDeleteString();
			}
			try{
				// Binds PID as the key. It runs without an explicit transaction, and afterwards
				// only valid is cleared, so the field values stay in the object.
				pstmt = dbConn.prepareStatement(deleteSQLString);
				if (PID== null){
					pstmt.setNull(1, Types.INTEGER);
				}else{
					pstmt.setInt(1, PID.intValue());
				}
				pstmt.executeUpdate();
				pstmt.close();
				valid = false;
			}finally{
				try{ 
					if (pstmt != null) pstmt.close();
				}catch(SQLException s){}
			}
			return true;
		}
		
		/**
		 * Binds SAID, PNAME and PVALUE at positions 1 to 3 and takes position 4 from org_PID. For
		 * example, a row loaded with PID 5 whose PID is then set to 9 is updated where the key is
		 * 5, and org_PID becomes 9 afterwards.
		 */
		public boolean post() throws SQLException{
			if (readOnly) return false;
			PreparedStatement pstmt = null;
			if (dbConn == null) return false;
			if (updateSQLString == null){
				updateSQLString = getUpdateString();
			}
			try{
				pstmt = dbConn.prepareStatement(updateSQLString);
				if (SAID == null){
					pstmt.setNull(1, Types.INTEGER);
				}else{
					pstmt.setInt(1, SAID.intValue());
				}
				if (PNAME == null){
					pstmt.setNull(2, Types.VARCHAR);
				}else{
					pstmt.setString(2, PNAME);
				}
				if (PVALUE == null){
					pstmt.setNull(3, Types.VARCHAR);
				}else{
					pstmt.setString(3, PVALUE);
				}
				if (PID == null){
					pstmt.setNull(4, Types.INTEGER);
				}else{
					pstmt.setInt(4, org_PID.intValue());
				}								
				pstmt.executeUpdate();
				pstmt.close();
			}finally{
				try{ 
					if (pstmt != null) pstmt.close();
				}catch(SQLException s){}
			}
			// Re assign the id
			org_PID = PID;
			valid = true;
			dirty = false;
			return true;
		}
		
		/**
		 * Each builder joins decoded fragments. Their placeholders must follow the binding order
		 * used by fetchByPk, insert, post and delete.
		 */
		protected String getUpdateString(){
			StringBuffer sqlString = new StringBuffer(512);
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			return sqlString.toString();
		}
		
		protected String getInsertString(){
			StringBuffer sqlString = new StringBuffer(512);
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			return sqlString.toString();
		}
		
		protected String getDeleteString(){
			StringBuffer sqlString = new StringBuffer(512);
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			return sqlString.toString();
		}
		
		protected String getSelectString(){
			StringBuffer sqlString = new StringBuffer(512);
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			sqlString.append(StringDecoder.decode(""));
			return sqlString.toString();
		}
		
		/**
		 * Reads columns by decoded names. getInt returns 0 for SQL NULL, so PID and SAID are never
		 * null after this call. Setting org_PID here points a following post at this row, and
		 * valid and dirty are left as they were.
		 */
		public void fillFromResultSet(ResultSet rs) throws SQLException{
			PID = new Integer(rs.getInt(StringDecoder.decode("")));
			org_PID = PID;
			SAID = new Integer(rs.getInt(StringDecoder.decode("")));
			PNAME = rs.getString(StringDecoder.decode(""));
			PVALUE = rs.getString(StringDecoder.decode(""));
	
		}
		
}
