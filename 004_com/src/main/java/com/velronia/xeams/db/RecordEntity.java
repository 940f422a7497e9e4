/*
 * Maps one database row, identified by a string key and a parent id, to fields, and reads or
 * writes that row with prepared statements. Each setter marks the object dirty; insert and update
 * clear the flag and store the current key and parent as savedKey and originalParentId, which
 * update then uses to find the row even after the key or parent has changed. Each SQL text is
 * built on first use and kept in its field for later calls. An object made without a connection is
 * detached, and every database method then returns false without touching a connection.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class RecordEntity{
	
	/**
	 * Built by loadByKeyAndParent on first use, then reused.
	 */
	protected String selectSql = null;
	
	
	protected Connection spareConnection;
	protected Connection connection;
	
	/**
	 * True only for objects made by the no-argument constructor; every database method checks it
	 * first and returns false when it is set.
	 */
	protected boolean detached;
	/**
	 * Set by every setter; cleared by insert, update, a completed load and clearDirty.
	 */
	protected boolean dirty;
	protected boolean saved;
	
	/**
	 * Key as it stands in the database, set by loadFromResultSet, insert and update, and bound by
	 * update to locate the row.
	 */
	protected java.lang.String savedKey;
	
	protected String key;
	
	
	
	protected Integer groupId; 
	/**
	 * Parent id as it stands in the database, kept together with savedKey so that update can find
	 * a row whose parent has been changed in memory.
	 */
	protected Integer originalParentId;
	protected Integer parentId; 
	protected java.lang.String name; 
	protected Integer level; 
	protected java.sql.Timestamp date; 
	protected Integer sortOrder; 
	
    /**
     * Built by insert on first use and reused.
     */
    protected String insertSql = null; 
    
	/**
	 * Built by update on first use and reused.
	 */
	protected String updateSql = null;
	
	/**
	 * Built by deleteRecord on first use and reused.
	 */
	protected String deleteSql; 
	
	/**
	 * @return Returns the dirty.
	 */
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * @return Returns the name.
	 */
	public java.lang.String getName() {
		return name;
	}
	/**
	 * @param date The date to set.
	 */
	public void setDate(java.sql.Timestamp date) {
		this.date = date;
		dirty = true;
	}
	/**
	 * @return Returns the level.
	 */
	public Integer getLevel() {
		return level;
	}
	/**
	 * @param parentId The parentId to set.
	 */
	public void setParentId(Integer parentId) {
		this.parentId = parentId;
		dirty = true;
	}
	/**
	 * Builds the query text from StringDecoder output; loadByKeyAndParent binds the key as
	 * parameter 1 and the parent id as parameter 2.
	 */
	private String buildSelectSql() {		
		
		StringBuffer temp = new StringBuffer(512);
		temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
		temp.append(unnamed.StringDecoder.decode(""));
		temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
							
		return temp.toString();
		
	}
	/**
	 * @param groupId The group_id to set.
	 */
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
		dirty = true;
	}
	
	/**
	 * Assigns the fields directly rather than through the setters, so dirty is not set, then
	 * returns the result of insert, which is false for a detached object or a missing connection.
	 */
	public boolean setFieldsAndInsert(java.lang.String key, 
									  Integer parentId,
									  Integer groupId,
									  java.lang.String name, 
									  Integer level,
									  java.sql.Timestamp date,
									  Integer sortOrder) throws SQLException{
		
        
		
		this.key=key;
        this.parentId=parentId;
        this.groupId=groupId;
        this.name=name;
        this.level=level;
        this.date=date;
        this.sortOrder=sortOrder;
        
        return insert();
	}
	/**
	 * @param level The level to set.
	 */
	public void setLevel(Integer level) {
		this.level = level;
		dirty = true;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(java.lang.String name) {
		this.name = name;
		dirty = true;
	}
	
	/**
	 * insert binds seven parameters in this order: key, parent id, group id, name, level, date,
	 * sort order.
	 */
	private String buildInsertSql() {		
		StringBuffer temp = new StringBuffer(512);
		temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
		temp.append(unnamed.StringDecoder.decode(""));
		temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
                	
		return temp.toString();
		
	}
	/**
	 * @return Returns the group_id.
	 */
	public Integer getGroupId() {
		return groupId;
	}
	/**
	 * update binds the same seven values as insert, then the saved key as parameter 8 and the
	 * original parent id as parameter 9.
	 */
	private String buildUpdateSql() {		
		
		StringBuffer temp = new StringBuffer(512);
		temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
		temp.append(unnamed.StringDecoder.decode(""));
		temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
		
		return temp.toString();
		
	}
	/**
	 * @return Returns the key.
	 */
	public java.lang.String getKey() {
		return key;
	}
	/**
	 * Returns false without running SQL when detached or without a connection; otherwise rethrows
	 * database errors, and returns true after executeUpdate whatever the number of rows changed.
	 */
	public boolean update() throws SQLException{
		if (detached){
		    return false;
		}
		
		PreparedStatement statement = null;
		
		if (connection == null){
		    return false;
		}
		
		if (updateSql == null){
		    updateSql = buildUpdateSql();
		}
		
		try{
	
			statement = connection.prepareStatement(updateSql);
	
			// A null field is bound with setNull and its JDBC type, because calling intValue on a
			// null Integer would throw.
			if (key == null){
			    statement.setNull(1, java.sql.Types.VARCHAR);
			}else{
			    statement.setString(1,key);
			}
	
			if (parentId == null){
			    statement.setNull(2, java.sql.Types.INTEGER);
			}else{
			    statement.setInt(2,parentId.intValue());
			}
	
			if (groupId == null){
			    statement.setNull(3, java.sql.Types.INTEGER);
			}else{
			    statement.setInt(3,groupId.intValue());
			}
	
			if (name == null){
			    statement.setNull(4, java.sql.Types.CHAR);
			}else{
			    statement.setString(4,name);
			}
	
			if (level == null){
			    statement.setNull(5, java.sql.Types.INTEGER);
			}else{
			    statement.setInt(5,level.intValue());
			}
	
			if (date == null){
			    statement.setNull(6, java.sql.Types.TIMESTAMP);
			}else{
			    statement.setTimestamp(6,date);
			}
	
			if (sortOrder == null){
			    statement.setNull(7, java.sql.Types.INTEGER);
			}else{
			    statement.setInt(7,sortOrder.intValue());
			}
	
			// the row is located by the key and parent it was loaded or saved with
			if (savedKey == null){
			    statement.setNull(8, java.sql.Types.VARCHAR);
			}else{
			    statement.setString(8,savedKey);
			}
	
			if (originalParentId == null){
			    statement.setNull(9, java.sql.Types.INTEGER);
			}else{
			    statement.setInt(9,originalParentId.intValue());
			}
	
			statement.executeUpdate();
	
			// The finally block closes the statement again; a second close on a JDBC statement has
			// no effect.
			statement.close();
		} catch (SQLException e){
			throw e;
		}finally{
		    try{if (statement != null) statement.close();}catch(SQLException e){}			    
		}
		
		// Reached only after executeUpdate succeeds, so the locator moves to the new values:
		// change the key from A to B and call update, and the row found by A is written; a second
		// update then finds it by B.
		savedKey = key;
		originalParentId = parentId;
		saved = true;
		dirty = false;
	
		return true;
	}
	/**
	 * @return Returns the parentId.
	 */
	public Integer getParentId() {
		return parentId;
	}
	/**
	 * @param sortOrder The sortOrder to set.
	 */
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
		dirty = true;
	}
    
    /**
     * Copies one row's columns into the fields and sets savedKey and originalParentId to match
     * them, leaving dirty and saved unchanged. getInt returns 0 for SQL NULL, so parent, group,
     * level and sort order become 0 rather than null.
     */
    public void loadFromResultSet(ResultSet rs) throws SQLException{
	    
        this.key = rs.getString(""); //$NON-NLS-1$
        this.savedKey = key;
        this.parentId = new Integer(rs.getInt(unnamed.StringDecoder.decode(""))); //$NON-NLS-1$
        this.originalParentId = parentId;
        this.groupId = new Integer(rs.getInt("")); //$NON-NLS-1$
        this.name = rs.getString(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
        this.level = new Integer(rs.getInt("")); //$NON-NLS-1$
        this.date = rs.getTimestamp(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
        this.sortOrder = new Integer(rs.getInt("")); //$NON-NLS-1$
    
    }
    public boolean isSaved() {
        return saved;
    }
    /**
     * @return Returns the date.
     */
    public java.sql.Timestamp getDate() {
        return date;
    }
    
    
    /**
     * Uses the same guards as update; on success it marks the object saved, clears dirty and
     * stores the key and parent as the locator, so a later update finds the row just inserted.
     */
    public boolean insert() throws SQLException{
	    
	    if (detached){
	        return false;
	    }
	    
	    PreparedStatement statement = null;
	
	    if (connection == null){
	        return false;
	    }
	
	    try{
	
	        // Built inside the try, so an error during the build still passes through the finally
	        // block.
	        if (insertSql == null){
	            insertSql = buildInsertSql();
	        }
	
	        statement = connection.prepareStatement(insertSql);
	
	        if (key == null){
	            statement.setNull(1, java.sql.Types.VARCHAR);
	        }else{
	            statement.setString(1,key);
	        }
	
	        if (parentId == null){
	            statement.setNull(2, java.sql.Types.INTEGER);
	        }else{
	            statement.setInt(2,parentId.intValue());
	        }
	
	        if (groupId == null){
	            statement.setNull(3, java.sql.Types.INTEGER);
	        }else{
	            statement.setInt(3,groupId.intValue());
	        }
	
	        if (name == null){
	            statement.setNull(4, java.sql.Types.CHAR);
	        }else{
	            statement.setString(4,name);
	        }
	
	        if (level == null){
	            statement.setNull(5, java.sql.Types.INTEGER);
	        }else{
	            statement.setInt(5,level.intValue());
	        }
	
	        if (date == null){
	            statement.setNull(6, java.sql.Types.TIMESTAMP);
	        }else{
	            statement.setTimestamp(6,date);
	        }
	
	        if (sortOrder == null){
	            statement.setNull(7, java.sql.Types.INTEGER);
	        }else{
	            statement.setInt(7,sortOrder.intValue());
	        }
	
	        // If this throws, saved, dirty and the locator fields keep their earlier values.
	        statement.executeUpdate();
	
	        statement.close();
	
	        saved = true;
	        dirty = false;
	        savedKey = key;
	        originalParentId = parentId;

	        return true;
	    } catch (SQLException e){
	        throw e;
	    }finally{
		try{if (statement != null) statement.close();}catch(SQLException e){}
	    }
	    
	}
    /**
     * @return Returns the sortOrder.
     */
    public Integer getSortOrder() {
        return sortOrder;
    }
	
    /**
     * With no connection the object is detached, and every database method returns false.
     */
    public RecordEntity(){
		
	deleteSql = null;
	spareConnection = null;
	connection = null;
		
	detached = true;
	dirty = false;
	saved = false;
		
    }
    /**
     * A non-null connection lets the database methods run; a null one still makes them return
     * false.
     */
    public RecordEntity(Connection connection){			
		
	deleteSql = null;
	spareConnection = null;
	this.connection = connection;
		
	detached = false;
	dirty = false;
	saved = false;
		
    }
    /**
     * deleteRecord binds the key as parameter 1 and the parent id as parameter 2.
     */
    private String buildDeleteSql() {		
		
	StringBuffer temp = new StringBuffer(512);
	temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
	temp.append(unnamed.StringDecoder.decode("")); //$NON-NLS-1$
		
	return temp.toString();
		
    }
    /**
     * Lets callers mark in-memory values as matching the database without writing them.
     */
    public void clearDirty() {
        dirty = false;
    }
    /**
     * @param key The key to set.
     */
    public void setKey(java.lang.String key) {
        this.key = key;
        dirty = true;
    }
    /**
     * Returns true when a row matched and was copied in through loadFromResultSet, and false when
     * the object is detached, has no connection or finds no row. Only the first matching row is
     * read.
     */
    public boolean loadByKeyAndParent(java.lang.String key, Integer parentId) throws SQLException{
	    
        if (detached){
	        return false;
	    }
	
	    PreparedStatement statement = null;
	    ResultSet rs = null;
	    boolean result = false;
	
	    if (connection == null){
	        return false;
	    }
	
	    if (selectSql == null){
	        selectSql = buildSelectSql();
	    }
	
	    try{
	
	        statement = connection.prepareStatement(selectSql);
	
	        if (key == null){
	            statement.setNull(1, java.sql.Types.VARCHAR);
	        } else {
	            statement.setString(1, key);
	        }
		        
	        if (parentId == null){
	            statement.setNull(2, java.sql.Types.INTEGER);
	        }else{
	            statement.setInt(2, parentId.intValue());
	        }
		        
	        rs = statement.executeQuery();
	
	        if (rs.next()){
	            loadFromResultSet(rs);
	            result = true;
	        }
	
	    } catch (SQLException e){
	        // On a database error, saved and dirty are reset before the exception is rethrown.
	        saved = false;
	        dirty = false;
	        throw e;
	    }finally{
	        try{
	            if (rs != null) rs.close();
	            if (statement != null) statement.close();
	        }catch(SQLException e){}
	    }
	        
	    saved = true;
	    dirty = false;
	        
	    return result;
	}
    /**
     * Finds the row by the current key and parentId and clears saved after executeUpdate. Returns
     * true even when no row matched, and false when the object is detached or has no connection.
     */
    public boolean deleteRecord() throws SQLException{
		
	if (detached){
	    return false;
	}
		
	PreparedStatement statement = null;
		
	if (connection == null){
	    return false;
	}
		
	if (deleteSql == null){
	    deleteSql = buildDeleteSql();
	}
		
	try{			
			
		statement = connection.prepareStatement(deleteSql);
			
		if (key == null){
		    statement.setNull(1, java.sql.Types.VARCHAR);
		}else{
		    statement.setString(1, key);
		}
			
		if (parentId == null){
		    statement.setNull(2, java.sql.Types.INTEGER);
		}else{
		    statement.setInt(2, parentId.intValue());
		}
	
		statement.executeUpdate();
		statement.close();
			
		saved = false;
	} catch (SQLException e){
		throw e;
	}finally{
	    try{if (statement != null) statement.close();}catch(SQLException e){}
	}
		
	return true;
		
    }
}
