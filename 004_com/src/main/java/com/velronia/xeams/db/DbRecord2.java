/*
 * Maps one database row to seven fields and keeps the row and the fields in step through insert,
 * load, update and delete, each run as a prepared statement on the connection given to the
 * constructor. The row is keyed by name plus recordId. The SQL text for each operation is built on
 * first use and kept for the life of the instance. The dirty flag follows setter calls, and the
 * persisted flag follows database success. savedName and savedRecordId hold the key as it was last
 * loaded or saved, so that update can still find a row whose key was changed through the setters.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DbRecord2 
{
	/**
	 * With a connection the record is enabled, and both flags start false until an operation
	 * succeeds.
	 */
	public DbRecord2( Connection conn)	{ 
		connection = conn; 
		disabled = false; 
		dirty = false; 
		persisted = false; 
	}
	
	// Without a connection the record is disabled and all database operations return false
	public DbRecord2() 					{ connection = null; 
   									 disabled = true;
									 dirty = false;
									 persisted = false; }

	
	/**
	 * Each setter marks the record dirty. Only clearDirty, a successful insert or update, or a
	 * completed load clear it again.
	 */
	public void setName( String v) 						{  name = v;  dirty = true; }
	public void setRecordId( Integer v) 				{  recordId = v; dirty = true;  }
	public void setRevision( Integer v) 				{  revision = v; dirty = true; }
	public void setLabel( String v) 					{  label = v; dirty = true;  }
	public void setGroupId( Integer groupId) 			{  this.groupId = groupId; dirty = true;  }
	public void setUpdatedAt( Timestamp ts) 				{  updatedAt = ts; dirty = true;  }
	public void setSortOrder( Integer sortOrder) 		{  this.sortOrder = sortOrder; dirty = true;  }

	public String getName() 							{  return name;  }
	public Integer getRecordId() 						{  return recordId;  }
	public Integer getRevision() 						{  return revision;  }
	public String getLabel() 							{  return label;  }
	public Integer getGroupId() 						{  return groupId;  }
	public Timestamp getUpdatedAt() 					{  return updatedAt;  }
	public Integer getSortOrder() 						{  return sortOrder;  }
	
	public void clearDirty() 							{  dirty = false;  }
	public boolean isDirty() 							{  return dirty;  }
	public boolean isPersisted() 						{  return persisted;  }
	  
	
	protected Integer recordId;
	protected String name;
	/**
	 * These hold the key as last loaded, inserted or updated. update binds them as its last two
	 * parameters, so after setName the statement still targets the old row.
	 */
	protected String savedName;
	protected Integer savedRecordId;
	protected Integer revision;
	protected Timestamp updatedAt;
	protected Integer groupId;
	protected Integer sortOrder;
	protected String label;
	
	protected boolean dirty;
	/**
	 * disabled is set only by the no-argument constructor and is never cleared, so that instance
	 * never reaches the database.
	 */
	protected boolean disabled;
	
	protected Connection connection = null;
	protected Connection spareConnection = null;
	

	// SQL Statements
	protected String selectSql = null;
	/**
	 * Each SQL string stays null until its operation first runs, then the matching build method
	 * fills it once and it is reused.
	 */
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;
	protected boolean persisted;


	/**
	 * load binds two parameters into this text: name first, then recordId.
	 */
	private String buildSelectSql()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * delete binds two parameters into this text: name, then recordId.
	 */
	private String buildDeleteSql()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * update binds nine parameters: the seven field values, then the saved name and recordId.
	 */
	private String buildUpdateSql()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	/**
	 * insert binds seven parameters in field order: name, recordId, revision, label, groupId,
	 * updatedAt, sortOrder.
	 */
	private String buildInsertSql()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	
	/**
	 * Assigns the fields directly without marking them dirty, then delegates to insert. The new
	 * values stay in the fields even if insert returns false or throws.
	 */
	public boolean insertWith(String name, Integer recordId, Integer revision, String label, Integer groupId, Timestamp updatedAt, Integer sortOrder) throws SQLException		
	{
		this.name = name;
		this.recordId = recordId; 			
		this.revision = revision; 			
		this.label = label; 
		this.groupId = groupId; 
		this.updatedAt = updatedAt; 
		this.sortOrder = sortOrder;
		return insert();
	}

	/**
	 * Returns false without any database work when disabled or without a connection. Otherwise it
	 * returns true once executeUpdate finishes, whatever row count it reports. A null field is
	 * bound as SQL NULL with the column's JDBC type, and label uses CHAR.
	 */
	public boolean insert() throws SQLException		
	{
		if (disabled)
			return false;
		
		if (connection == null)
			return false;		
		
		PreparedStatement ps = null;
		try
		{
			if (insertSql == null)
				insertSql = buildInsertSql();
			ps = connection.prepareStatement(insertSql);
			if (name == null) ps.setNull( 1, Types.VARCHAR); else ps.setString(1, name );
			if (recordId == null) ps.setNull( 2, Types.INTEGER); else ps.setInt(2, recordId );
			if (revision == null) ps.setNull( 3, Types.INTEGER); else ps.setInt(3, revision );
			if (label == null) ps.setNull( 4, Types.CHAR); else ps.setString(4, label );
			if (groupId == null) ps.setNull( 5, Types.INTEGER); else ps.setInt(5, groupId );
			if (updatedAt == null) ps.setNull( 6, Types.TIMESTAMP); else ps.setTimestamp(6, updatedAt );
			if (sortOrder == null) ps.setNull( 7, Types.INTEGER); else ps.setInt(7, sortOrder );
			ps.executeUpdate();
			ps.close();
			persisted = true;
			dirty = false;			
			// Records the inserted key so that a later update can locate this row.
			savedName = name;
			savedRecordId = recordId;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{			
			try { if (ps != null) ps.close(); } catch (SQLException ignored) { }
		}
		return true;
	}


	/**
	 * Returns true only when the query yields a row, and only that first row is copied in through
	 * populate.
	 */
	public boolean load( String name, Integer recordId) throws SQLException		
	{
		if (disabled)
			return false;
		
		if (connection == null)
			return false;

		boolean found = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		if (selectSql == null)
			selectSql = buildSelectSql();
			 
		try
		{
			ps = connection.prepareStatement(selectSql);
			if (name==null) ps.setNull( 1, Types.VARCHAR); else ps.setString(1, name );			
			if (recordId==null) ps.setNull( 2, Types.INTEGER); else ps.setInt(2, recordId );
			rs = ps.executeQuery();
			if( rs.next())	{ populate( rs ); found = true; }
		}
		catch (SQLException e)
		{
			// On failure both flags are reset to false before the exception propagates.
			persisted = false;
			dirty = false;			
			throw e;
		}
		finally
		{
			try { if (rs!=null) rs.close(); if (ps!=null) ps.close(); } catch (SQLException ignored) { }
		}
		// Reached after any query that did not throw, so persisted becomes true even when found is
		// false.
		persisted = true;
		dirty = false;			
		return found;
		
	}
	
	/**
	 * Copies the current row's columns into the fields and also resets the saved key. getInt
	 * returns 0 for SQL NULL, so a NULL groupId, for example, becomes 0 rather than null.
	 */
	public void populate( ResultSet rs) throws SQLException
	{
		this.name = rs.getString( "" );
		savedName = name;
		this.recordId  = new Integer( rs.getInt(StringDecoder.decode("")));
		savedRecordId = recordId;
		this.revision  = new Integer( rs.getInt( ""));
		this.label = rs.getString(StringDecoder.decode(""));
		this.groupId  = new Integer( rs.getInt(""));
		this.updatedAt = rs.getTimestamp(StringDecoder.decode(""));
		this.sortOrder = new Integer(rs.getInt(""));
	}

	/**
	 * Returns false when disabled or without a connection, otherwise true after executeUpdate,
	 * with no check of the row count.
	 */
	public boolean update() throws SQLException		
	{
		if (disabled)
			return false;
		
		if (connection == null)
			return false;		
		
		PreparedStatement ps = null;
		try
		{
			if (updateSql == null)
				updateSql = buildUpdateSql();
			ps = connection.prepareStatement(updateSql);
			if (name == null) ps.setNull( 1, Types.VARCHAR); else ps.setString(1, name );
			if (recordId == null) ps.setNull( 2, Types.INTEGER); else ps.setInt(2, recordId );
			if (revision == null) ps.setNull( 3, Types.INTEGER); else ps.setInt(3, revision );
			if (label == null) ps.setNull( 4, Types.CHAR); else ps.setString(4, label );
			if (groupId == null) ps.setNull( 5, Types.INTEGER); else ps.setInt(5, groupId );
			if (updatedAt == null) ps.setNull( 6, Types.TIMESTAMP); else ps.setTimestamp(6, updatedAt );
			if (sortOrder == null) ps.setNull( 7, Types.INTEGER); else ps.setInt(7, sortOrder );
			
			// Key values as last loaded or saved
			if (name == null) ps.setNull( 8, Types.VARCHAR); else ps.setString(8, savedName );
			if (recordId == null) ps.setNull( 9, Types.INTEGER); else ps.setInt(9, savedRecordId);
			ps.executeUpdate();
			ps.close();			
			// After success the saved key moves to the current values. For example, load("a",1)
			// then setName("b") then update matches "a",1 and leaves savedName as "b" for the next
			// update.
			savedName = name;
			savedRecordId = recordId;			
			persisted = true;
			dirty = false;			
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try { if (ps!=null) ps.close(); } catch (SQLException ignored) { }
		}
		return true;
	}

	/**
	 * Matches on the current name and recordId, not the saved key. It clears persisted but leaves
	 * the field values and dirty unchanged, and it returns true even if no row was removed.
	 */
	public boolean delete() throws SQLException		
	{
		if (disabled)
			return false;
		
		if (connection == null)
			return false;

		PreparedStatement ps = null;
		try
		{
			if (deleteSql == null)
				deleteSql = buildDeleteSql();
			ps = connection.prepareStatement(deleteSql);

			if (name == null) ps.setNull( 1, Types.VARCHAR); else ps.setString(1, name );
			if (recordId == null) ps.setNull( 2, Types.INTEGER); else ps.setInt(2, recordId );
			ps.executeUpdate();
			ps.close();		
			persisted = false;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try { if (ps!=null) ps.close(); } catch (SQLException ignored) { }
		}
		return true;
	}

}
