/*
 * Holds one row's eight column values in memory, loads them from a ResultSet or by a name-and-id
 * lookup, and writes them back through prepared insert, update and delete statements. Each
 * statement's SQL is assembled on first use from decoded fragments and cached in a field. Setters
 * raise the modified flag, which a successful load, insert or update clears. Load and save also
 * snapshot the key pair (name, record id) so that a later update can find the stored row even
 * after the key fields have been changed. A record built without a connection refuses every
 * database operation by returning false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

public class DbRecord6 {

	/**
	 * Cached SQL text, null until the matching build method first runs; each is built at most once
	 * per instance.
	 */
	protected String deleteSql;
	protected String updateSql;
	protected String insertSql;
	
	protected Connection spareConnection;
	protected Connection connection;
	
	/**
	 * Set only by the no-argument constructor; every database method checks it first and returns
	 * false without touching JDBC.
	 */
	protected boolean hasNoConnection;
	/**
	 * Raised by every setter and cleared by a successful load, insert or update; create and
	 * populate leave it unchanged.
	 */
	protected boolean modified;
	protected boolean persisted;
	/**
	 * Key values as of the last load or save; update binds these as parameters 9 and 10 so a
	 * changed name or id still targets the stored row.
	 */
	protected String previousName;
	protected Integer originalId;
	
	protected Integer recordId;
	protected Integer groupId;
	protected String name;
	protected String description;
	protected Integer sequence;
	protected Integer quota;
	protected java.sql.Timestamp modifiedAt;
	protected Integer position;

	/**
	 * Binds name and recordId as parameters 1 and 2 of the cached delete SQL, with a typed null
	 * for a null value, and clears persisted once the statement has run; SQL errors propagate
	 * after the statement is closed.
	 */
	public boolean delete() throws SQLException {
		if ( hasNoConnection ) {
			return false;
		}
		PreparedStatement ps = null;
		if ( connection == null ) {
			return false;
		}
		if ( deleteSql == null )
			deleteSql = buildDeleteSql();

		try {
			ps = connection.prepareStatement( deleteSql );
			if ( name == null )
				ps.setNull( 1, Types.VARCHAR );
			else
				ps.setString( 1, name );
			if ( recordId == null )
				ps.setNull( 2, Types.INTEGER );
			else
				ps.setInt( 2, recordId.intValue() );
			ps.executeUpdate();
			ps.close();
			persisted = false;
			return true;
		} catch ( SQLException e )	{
			throw e; 
		} finally {
			try {
				if ( ps != null )
					ps.close();
			} catch ( SQLException ee ) {}
		}
	}
	public String getDescription() {
		return description;
	}
	public java.sql.Timestamp getModifiedAt() {
		return modifiedAt;
	}
	public String getName() {
		return name;
	}
	public Integer getGroupId() {
		return groupId;
	}
	public Integer getPosition() {
		return position;
	}
	public Integer getQuota() {
		return quota;
	}
	public Integer getRecordId() {
		return recordId;
	}
	public Integer getSequence() {
		return sequence;
	}
	public boolean isModified() {
		return modified;
	}
	public boolean isPersisted() {
		return persisted;
	}
	/**
	 * Reads each column by label and snapshots the key pair, so a later update matches this row;
	 * flags are left for the caller to set.
	 */
	public void populate( ResultSet rs ) throws SQLException {
		name 	= rs.getString( "" );
		previousName	= name;
		// JDBC getInt returns 0 for SQL NULL, so the Integer fields filled here are never null
		// after a load, unlike the String and Timestamp fields.
		recordId		= new Integer( rs.getInt( StringDecoder.decode("") ) );
		originalId = recordId;
		groupId 	= new Integer( rs.getInt( "" ) );
		description = rs.getString( StringDecoder.decode("") );
		sequence 	= new Integer( rs.getInt( StringDecoder.decode("") ) );
		quota 	= new Integer( rs.getInt( "" ) );
		modifiedAt = rs.getTimestamp( StringDecoder.decode("") );
		position 	= new Integer( rs.getInt( "" ) );
	}
	protected String selectSql = null;
	private String buildSelectSql() {
		StringBuffer s = new StringBuffer( 512 );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		return s.toString();
	}
	
	/**
	 * Runs the cached select with the given name and id and fills this record from the first row
	 * only; the loop breaks after one row, so the return value is true only when at least one row
	 * matched.
	 */
	public boolean loadByNameAndId( String thisName,Integer thisId) throws SQLException {
		if ( hasNoConnection ) {
			return false;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean ret = false;
		if ( connection == null ) {
			return ret;
		}
		if ( selectSql == null )
			selectSql = buildSelectSql();

		try {
			ps = connection.prepareStatement( selectSql );
			if ( thisName == null )
				ps.setNull( 1, Types.VARCHAR );
			else
				ps.setString( 1, thisName );
			if ( thisId == null )
				ps.setNull( 2, Types.INTEGER );
			else
				ps.setInt( 2, thisId.intValue() );
			rs = ps.executeQuery();
			while ( rs.next() ) {
				this.populate( rs );
				ret = true;
				break;
			}
		} catch ( SQLException e )	{
			persisted = false;
			modified = false;
			throw e; 
		} finally {
			try {
				if ( rs != null )
					rs.close();
				if ( ps != null )
					ps.close();
			} catch ( SQLException ee ) {}
		}
		persisted 	= true;
		modified 	= false;
		return ret;
	}
	
	/**
	 * Connectionless instance: hasNoConnection makes insert, update, delete and load return false
	 * at once.
	 */
	public DbRecord6() {
		super();
		insertSql	= null;
		updateSql	= null;
		deleteSql	= null;
		spareConnection	= null;
		connection	= null;
		hasNoConnection	= true;
		modified 	= false;
		persisted 	= false;
	}
		
	public DbRecord6( Connection c ) {
		super();
		insertSql 	= null;
		updateSql 	= null;
		deleteSql = null;
		spareConnection = null;
		connection 	= c;
		hasNoConnection = false;
		modified 	= false;
		persisted 	= false;
	}
	
	private String buildInsertSql() {
		StringBuffer s = new StringBuffer( 512 );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		return s.toString();
	}
	
	private String buildUpdateSql() {
		StringBuffer s = new StringBuffer( 512 );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		return s.toString();		
	}
	
	private String buildDeleteSql() {
		StringBuffer s = new StringBuffer( 512 );
		s.append( StringDecoder.decode("") );
		s.append( StringDecoder.decode("") );
		return s.toString();				
	}
	
	/**
	 * Binds the eight fields in the fixed order name, recordId, groupId, description, sequence,
	 * quota, modifiedAt, position, which must match the placeholders of the insert SQL; update
	 * reuses this order for its first eight parameters.
	 */
	public boolean insert() throws SQLException {
		if ( hasNoConnection )
			return false;
		PreparedStatement ps = null;
		if ( connection == null ) {
			return false;
		}
		try {
			if ( insertSql == null )
				insertSql 	= buildInsertSql();
			ps = connection.prepareStatement( insertSql );
			if ( name == null )
				ps.setNull( 1, Types.VARCHAR );
			else
				ps.setString( 1,name);
			if ( recordId == null )
				ps.setNull( 2, Types.INTEGER );
			else
				ps.setInt( 2,recordId.intValue() );
			if ( groupId == null )
				ps.setNull( 3, Types.INTEGER );
			else
				ps.setInt( 3,groupId.intValue() );
			// The null type for description is CHAR, while name uses VARCHAR.
			if ( description == null )
				ps.setNull( 4, Types.CHAR );
			else
				ps.setString( 4,description);
			if ( sequence == null )
				ps.setNull( 5, Types.INTEGER );
			else
				ps.setInt( 5,sequence.intValue());
			if ( quota == null )
				ps.setNull( 6, Types.INTEGER );
			else
				ps.setInt( 6,quota.intValue() );
			if ( modifiedAt == null )
				ps.setNull( 7, Types.TIMESTAMP );
			else
				ps.setTimestamp( 7,modifiedAt);
			if ( position == null )
				ps.setNull( 8, Types.INTEGER );
			else
				ps.setInt( 8,position.intValue());
			ps.executeUpdate();
			ps.close();
			persisted 	= true;
			modified 	= false;
			// After a successful insert the stored key equals the current fields, so the next
			// update matches this row.
			previousName 	= name;
			originalId = recordId;
		} catch ( SQLException e ) {
			throw e;
		} finally {
			try {
				if ( ps != null )
					ps.close();
			} catch ( SQLException ee ) {}
		}		
		return true;
	}
	
	/**
	 * Parameters 1 to 8 carry the new values and 9 to 10 the remembered key. For example, after
	 * loading name "a" with id 5 and calling setName("b"), the update writes "b" into the row
	 * still matched by "a" and 5.
	 */
	public boolean update() throws SQLException {
		if ( hasNoConnection )
			return false;
		PreparedStatement ps = null;
		if ( connection == null ) {
			return false;
		}
		try {
			if ( updateSql == null )
				updateSql 	= buildUpdateSql();
			ps = connection.prepareStatement( updateSql );
			if ( name == null )
				ps.setNull( 1, Types.VARCHAR );
			else
				ps.setString( 1,name);
			if ( recordId == null )
				ps.setNull( 2, Types.INTEGER );
			else
				ps.setInt( 2,recordId.intValue() );
			if ( groupId == null )
				ps.setNull( 3, Types.INTEGER );
			else
				ps.setInt( 3,groupId.intValue());
			if ( description == null )
				ps.setNull( 4, Types.CHAR );
			else
				ps.setString( 4,description);
			if ( sequence == null )
				ps.setNull( 5, Types.INTEGER );
			else
				ps.setInt( 5,sequence.intValue() );
			if ( quota == null )
				ps.setNull( 6, Types.INTEGER );
			else
				ps.setInt( 6,quota.intValue() );
			if ( modifiedAt== null )
				ps.setNull( 7, Types.TIMESTAMP );
			else
				ps.setTimestamp( 7,modifiedAt);
			if ( position== null )
				ps.setNull( 8, Types.INTEGER );
			else
				ps.setInt( 8,position.intValue() );
			// the key columns are matched against the values last loaded or saved
			if ( name == null )
				ps.setNull( 9, Types.VARCHAR );
			else
				ps.setString( 9,previousName);
			if ( recordId == null )
				ps.setNull( 10, Types.INTEGER );
			else
				ps.setInt( 10,originalId.intValue() );
			ps.executeUpdate();
			ps.close();
			// Refreshing the snapshot lets a second update match the key that was just written.
			previousName= name;
			originalId = recordId;
			persisted 	= true;
			modified 	= false;
		} catch ( SQLException e ) {
			throw e;
		} finally {
			try {
				if ( ps != null )
					ps.close();
			} catch ( SQLException ee ) {}
		}
		return true;
	}
	
	/**
	 * Overwrites every field without raising modified and returns insert's result; with no
	 * connection it returns false but the fields stay assigned.
	 */
	public boolean create(
		String name,
		Integer recordId,
		Integer groupId,
		String description,
		Integer sequence,
		Integer quota,
		java.sql.Timestamp modifiedAt,
		Integer position ) throws SQLException
	{
		this.name = name;
		this.recordId = recordId;
		this.groupId = groupId;
		this.description = description;
		this.sequence = sequence;
		this.quota = quota;
		this.modifiedAt = modifiedAt;
		this.position = position;
		return insert();
	}

	/**
	 * Each setter only stores the value and raises modified; nothing is written until update or
	 * insert is called.
	 */
	public void setDescription(String v) {
		description = v;
		modified = true;
	}
	public void setGroupId(Integer v) {
		groupId = v;
		modified = true;
	}
	public void setModifiedAt(java.sql.Timestamp v) {
		modifiedAt = v;
		modified = true;
	}
	public void setName(String v) {
		name = v;
		modified = true;
	}
	public void setPosition(Integer v) {
		position = v;
		modified = true;
	}
	public void setQuota(Integer v) {
		quota = v;
		modified = true;
	}
	public void setRecordId(Integer v) {
		recordId = v;
		modified = true;
	}
	public void setSequence(Integer v) {
		sequence = v;
		modified = true;
	}
	public void clearModified() {
		modified = false;
	}
}
