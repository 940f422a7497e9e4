/*
 * Maps one row's columns onto fields and moves them between the object and the database through
 * JDBC prepared statements, each built lazily and cached on the instance. Setters mark the object
 * dirty, while insert, update and fetchByCodeAndProfile clear that flag and set persisted. insert
 * and update also record the code and profile id just written, and update binds those saved values
 * as its last two parameters so it reaches the stored row even after the key fields change. Every
 * database method returns false without touching the database when the object is read-only or has
 * no connection, and rethrows any SQLException after closing the statement.
 */
package com.velronia.xeams.db;

import unnamed.StringDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcRecord {
	
	/**
	 * Each statement text stays null until the first call that needs it, is then built once by the
	 * matching build method and is reused for every later call on this object.
	 */
	protected String insertSql=null, fetchSql=null, updateSql=null, deleteSql=null;
	protected Connection backupConnection=null;
	/**
	 * Every statement is prepared on this connection, and each database method returns false when
	 * it is null.
	 */
	protected Connection connection=null;
	
	/**
	 * readOnly is fixed by the constructor used; persisted becomes true after a successful insert,
	 * update or fetch and false after delete or a failed fetch.
	 */
	protected boolean readOnly, dirty, persisted;
	
	/***********************************************************************************************
 	 * Construct a read-only object without a connection. 
 	 ***********************************************************************************************/
	public JdbcRecord() {
		// With no connection and readOnly set, insert, update, fetchByCodeAndProfile and delete
		// all return false before building any statement.
		deleteSql=null;
		
		backupConnection=null;
		connection=null;
		readOnly=true;
		dirty=false;
		persisted=false;

	}
	
	/***********************************************************************************************
 	 * Construct the object by passing in a connection. 
 	 ***********************************************************************************************/
	public JdbcRecord(Connection connection) {
		deleteSql=null;
		
		
		backupConnection=null;
		// readOnly is false here, so the database methods run whenever this reference is non-null.
		this.connection=connection;
		readOnly=false;
		dirty=false;
		persisted=false;
		
	}
	
	public boolean isPersisted() {
		// Reflects only the last database call made through this object, not whether the row still
		// exists.
		return persisted;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
 	/**
 	 * Column values of the row; any of them may be null, and the database methods then bind SQL
 	 * NULL with the type used for that column's position.
 	 */
 	protected Timestamp lastUpdated;

 	protected Integer kind;

 	protected String code;

 	protected Integer profileId;

 	protected Integer priority;

 	protected String address;

 	protected String label;

 	protected Integer score;

 	/**
 	 * Key values as last loaded or written; update binds them as parameters 9 and 10 so it
 	 * addresses the stored row even after setCode or setProfileId change the current values.
 	 */
 	protected Integer lastSavedId;
 	protected String lastSavedCode;
 	
 	
	/***********************************************************************************
	 *  Clears the dirty flag.
 	 ***********************************************************************************/
 	public void clearDirty() {
 		// Lets a caller mark the in-memory values as matching the database without writing
 		// anything.
 		dirty=false;
 	} 
	
	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
	public void setLastUpdated(
 		Timestamp input_) {
 		this.lastUpdated = input_;
 		// Every setter marks the object dirty, even when the new value equals the old one or is
 		// null.
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setKind(
 		Integer input_) {
 		this.kind = input_;
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setCode(
 		String input_) {
 		this.code = input_;
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setProfileId(
 		Integer input_) {
 		this.profileId = input_;
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setPriority(
 		Integer input_) {
 		this.priority = input_;
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setAddress(
 		String input_) {
 		this.address = input_;
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setLabel(
 		String input_) {
 		this.label = input_;
 		dirty=true;
 	}

	/***********************************************************************************
	 *  Set attributes.
 	 ***********************************************************************************/
 	public void setScore(
 		Integer input_) {
 		this.score = input_;
 		dirty=true;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
	public Timestamp getLastUpdated() {
 		return lastUpdated;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public Integer getKind() {
 		return kind;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public String getCode() {
 		return code;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public Integer getProfileId() {
 		return profileId;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public Integer getPriority() {
 		return priority;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public String getAddress() {
 		return address;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public String getLabel() {
 		return label;
 	}

	/***********************************************************************************
 	 * Get attributes.
 	 ***********************************************************************************/
 	public Integer getScore() {
 		return score;
 	}

 	/***********************************************************************************
	 *  Sets all values and inserts a record.
 	 ***********************************************************************************/
	public boolean insertRecord(
 		String code_, 
		Integer profileId_, 
		Integer priority_, 
		String address_, 
		String label_, 
		Integer score_, 
		Timestamp lastUpdated_,
		Integer kind_) throws SQLException {
 		
 		// Fields are assigned directly rather than through the setters, so dirty is not raised
 		// here; a successful insert clears it anyway.
 		this.code = code_;
 		this.profileId = profileId_;
 		this.priority = priority_;
 		this.address = address_;
 		this.label = label_;
 		this.score = score_;
 		this.lastUpdated = lastUpdated_;
 		this.kind = kind_;

		// If insert returns false for a read-only object or a missing connection, the fields keep
		// the new values. A subclass override of insert runs here instead of this one.
		return insert();
		
 	}

	/***********************************************************************************
 	 * Build select
 	 ***********************************************************************************/
 	private String buildSelectSql() {
		
		// fetchByCodeAndProfile binds the code as parameter 1 and the profile id as parameter 2,
		// so this text must hold exactly those two placeholders in that order.
		StringBuffer buffer=new StringBuffer(512);
        buffer.append(StringDecoder.decode(""));

        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        
        return buffer.toString();
	}

	/***********************************************************************************
 	 * Build insert
 	 ***********************************************************************************/
	private String buildInsertSql() {
		
		// insert binds eight parameters in the order code, profileId, priority, address, label,
		// score, lastUpdated, kind, which this text must match.
		StringBuffer buffer=new StringBuffer(512);
        buffer.append(StringDecoder.decode(""));

        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        
        return buffer.toString();
        
	}	
	
	/***********************************************************************************
 	 * Build update
 	 ***********************************************************************************/
	private String buildUpdateSql() {
		
		// update binds the same eight values as insert and then the saved code and profile id as
		// parameters 9 and 10, so this text needs ten placeholders in that order.
		StringBuffer buffer=new StringBuffer(512);
        buffer.append(StringDecoder.decode(""));

        buffer.append(StringDecoder.decode(""));

        buffer.append(StringDecoder.decode(""));

        
        return buffer.toString();
	}	
	
	/***********************************************************************************
 	 * Build delete sql
 	 ***********************************************************************************/
	private String buildDeleteSql() {
		
		// delete binds the current code and profile id as parameters 1 and 2.
		StringBuffer buffer=new StringBuffer(512);
        buffer.append(StringDecoder.decode(""));

        buffer.append(StringDecoder.decode(""));
        
        return buffer.toString();

	}	
	 
 	
	/***********************************************************************************
 	 * Load from result set
     ***********************************************************************************/
    public void loadFromResultSet(ResultSet rs) throws SQLException {
        
		// JDBC getInt returns 0 for SQL NULL, so profileId, priority, score and kind come back as
		// 0 rather than null, while getString and getTimestamp give null.
		this.code=rs.getString("");
		// Saving the loaded keys lets a later update find this row even if the fields are then
		// changed.
		this.lastSavedCode=this.code;
		this.profileId=new Integer(rs.getInt(StringDecoder.decode("")));
		this.lastSavedId=this.profileId;
		this.priority=new Integer(rs.getInt(""));
		this.address=rs.getString(StringDecoder.decode(""));
		this.label=rs.getString(StringDecoder.decode(""));
		this.score=new Integer(rs.getInt(""));
		this.lastUpdated=rs.getTimestamp(StringDecoder.decode(""));
		this.kind=new Integer(rs.getInt(""));
		
    }

	/***********************************************************************************
	 * Inserts a row in the table. 
 	 ***********************************************************************************/
	public boolean insert() throws SQLException {

		// readOnly is checked before the connection, so a read-only object returns false without
		// looking at any other state.
		if(this.readOnly) return false;
		
        PreparedStatement stmt = null;
        
        if(connection==null) return false;
        
        try {
        
        	// Built on the first insert only; later inserts on this object reuse the cached text.
        	if(insertSql==null) insertSql=buildInsertSql();
        	
            stmt=connection.prepareStatement(insertSql);
            // code
            if(this.code==null) stmt.setNull(1, Types.VARCHAR); else stmt.setString(1, this.code);
            // profileId
            if(this.profileId==null) stmt.setNull(2, Types.INTEGER); else stmt.setInt(2, this.profileId.intValue());
            // priority
            if(this.priority==null) stmt.setNull(3, Types.INTEGER); else stmt.setInt(3, this.priority.intValue());
            // address
            if(this.address==null) stmt.setNull(4, Types.CHAR); else stmt.setString(4, this.address);
            // label
            if(this.label==null) stmt.setNull(5, Types.CHAR); else stmt.setString(5, this.label);
            // score
            if(this.score==null) stmt.setNull(6, Types.INTEGER); else stmt.setInt(6, this.score.intValue());
            // lastUpdated
            if(this.lastUpdated==null) stmt.setNull(7, Types.TIMESTAMP); else stmt.setTimestamp(7, this.lastUpdated);
            // kind
            if(this.kind==null) stmt.setNull(8, Types.INTEGER); else stmt.setInt(8, this.kind.intValue());
            
            // The statement is closed here and again in the finally block; closing an already
            // closed JDBC statement has no effect.
            stmt.executeUpdate();
            stmt.close();
            
            // Set state 
            persisted=true;
            dirty=false;
            // Recording the keys just written makes a following update target this row.
            lastSavedCode = this.code;
            lastSavedId = this.profileId;
            
            return true;
        }
        catch (SQLException ex) {
        	
            // The exception is rethrown unchanged, and persisted, dirty and the saved keys keep
            // their earlier values.
            throw ex;
        }
        
        finally
        {
            // Errors from close are swallowed so they can neither replace the original exception
            // nor turn a successful write into a failure.
            try {
                if (stmt != null) stmt.close();
            }
            catch (SQLException ignore) {
            }
        }
        
	}

	/***********************************************************************************
	 * Update a row in the table. 
 	 ***********************************************************************************/
	public boolean update() throws SQLException {

		// Same guards as insert: read-only or no connection returns false with no statement
		// prepared.
		if(this.readOnly) return false;
		
        PreparedStatement stmt = null;
        
        if(connection==null) return false;
        
        try {
        	
        	// Built on the first update and cached for later calls.
        	if(updateSql==null) updateSql=buildUpdateSql();
        	
            stmt=connection.prepareStatement(updateSql);
            
            // code
            if(this.code==null) stmt.setNull(1, Types.VARCHAR); else stmt.setString(1, this.code);
            // profileId
            if(this.profileId==null) stmt.setNull(2, Types.INTEGER); else stmt.setInt(2, this.profileId.intValue());
            // priority
            if(this.priority==null) stmt.setNull(3, Types.INTEGER); else stmt.setInt(3, this.priority.intValue());
            // address
            if(this.address==null) stmt.setNull(4, Types.CHAR); else stmt.setString(4, this.address);
            // label
            if(this.label==null) stmt.setNull(5, Types.CHAR); else stmt.setString(5, this.label);
            // score
            if(this.score==null) stmt.setNull(6, Types.INTEGER); else stmt.setInt(6, this.score.intValue());
            // lastUpdated
            if(this.lastUpdated==null) stmt.setNull(7, Types.TIMESTAMP); else stmt.setTimestamp(7, this.lastUpdated);
            // kind
            if(this.kind==null) stmt.setNull(8, Types.INTEGER); else stmt.setInt(8, this.kind.intValue());
            
            // Assuming primary keys have been changed, you need to use previously saved values 
            
            // code
            if(this.code==null) stmt.setNull(9, Types.VARCHAR); else stmt.setString(9, this.lastSavedCode);
            // profileId
            if(this.profileId==null) stmt.setNull(10, Types.INTEGER); else stmt.setInt(10, this.lastSavedId.intValue());
            
            // The affected-row count is not read, so true means the statement ran, not that a row
            // matched the saved keys.
            stmt.executeUpdate();
            stmt.close();
            
            // Set state 
            persisted=true;
            dirty=false;
            // After a successful update the saved keys move to the current values, so the next
            // update addresses the row under its new key. For example, setCode from A to B then
            // update binds B as the new value and A as the saved key, after which B becomes the
            // saved key.
            this.lastSavedCode = this.code;
            this.lastSavedId = this.profileId;
            
            return true;
        }
        catch (SQLException ex) {
        	
            throw ex;
        }
        
        finally
        {
            try {
                if (stmt != null) stmt.close();
            }
            catch (SQLException ignore) {
            }
        }
      
	}

	/***********************************************************************************
	 * Fetch a row by code and profile id.
 	 ***********************************************************************************/
	public boolean fetchByCodeAndProfile(
		String code,
		Integer profileId) throws SQLException {

		// The lookup uses the passed code and profile id, not the fields, which are only
		// overwritten when a row is found.
		if(this.readOnly) return false;
		
        PreparedStatement stmt = null;
        
        boolean result=false;
        // Kept outside the try so the finally block can close it.
        ResultSet rs=null;
        
        if(connection==null) return false;
        
        try {
        
        	// Built on the first fetch and reused afterwards.
        	if(this.fetchSql==null) fetchSql=buildSelectSql();
        	
            stmt=connection.prepareStatement(fetchSql);
        
            // code
            if(code==null) stmt.setNull(1, Types.VARCHAR); else stmt.setString(1, code);
            // profileId
            if(profileId==null) stmt.setNull(2, Types.INTEGER); else stmt.setInt(2, profileId.intValue());
            
            rs=stmt.executeQuery();
            
            // Only the first returned row is loaded; any further rows are ignored.
            if(rs.next()) {
            	
            	loadFromResultSet(rs);
            	
            	result=true;
            }
            
        }
        catch (SQLException ex) {
        	
        	// On failure both flags are cleared before the exception is rethrown, leaving whatever
        	// field values were already present.
        	persisted=false;
        	dirty=false;
            throw ex;
        }
        
        finally
        {
            try {
            	// The result set is closed before its statement; a failure closing either is
            	// ignored.
            	if (rs!=null) rs.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException ignore) {
            }
        }
        
        // These flags are set whenever the query ran without error, whether or not a row matched;
        // the returned result tells whether the fields were loaded.
        persisted=true;
        dirty=false;
        
        return result;
	}
	
	/***********************************************************************************
 	 * Delete the row matching the current code and profile id.
 	 ***********************************************************************************/
	public boolean delete() throws SQLException {

		// A read-only object never issues a delete.
		if(this.readOnly) return false;
		
        PreparedStatement stmt = null;
        
        if(connection==null) return false;
        
        try {
        	
        	// Built on the first delete and cached for later calls.
        	if(deleteSql==null) {
        		
        		deleteSql=buildDeleteSql();
        	}
        	
            // The row is chosen by the current code and profile id, not by the saved keys that
            // update uses.
            stmt=connection.prepareStatement(deleteSql);
            // code
            if(this.code==null) stmt.setNull(1, Types.VARCHAR); else stmt.setString(1, this.code);
            // profileId
            if(this.profileId==null) stmt.setNull(2, Types.INTEGER); else stmt.setInt(2, this.profileId.intValue());
            
            // As with update, the affected-row count is not checked, so true is returned even when
            // no row matched.
            stmt.executeUpdate();
            stmt.close();
            
            // Set state 
            persisted=false;
            
            return true;
        }
        catch (SQLException ex) {
        	
            throw ex;
        }
        
        finally
        {
            try {
                // Close errors are ignored here as in the other methods.
                if (stmt != null) stmt.close();
            }
            catch (SQLException ignore) {
            }
        }
        
	}
	
}
