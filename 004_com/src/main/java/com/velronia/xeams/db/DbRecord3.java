/*
 * Holds one database row in memory (id, name, description, revision) and writes, reads and removes
 * it through prepared statements on the connection given to the constructor. Each SQL text is
 * built on first use and cached in a field. Setters raise dirty, and insert, update and load clear
 * it and set persisted. savedId and savedName keep the key the row had when last written or read,
 * so update can still find that row after setRecordId or setName.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class DbRecord3 {

	//================================================
	
	protected Integer revision ;
	protected String description ;
	
	/**
	 * Key of the row as last inserted, updated or read. update binds these as parameters 5 and 6,
	 * while delete binds the current recordId and name.
	 */
	protected Integer savedId ;  // acts as place holder
	protected String savedName ;
	protected boolean persisted ; // reflects current state in DB
	
	
	//================================================
	protected Integer recordId ;
	protected String name ;

	// internal object states
	protected String findSql = null ;
	protected String insertSql = null ;
	protected String updateSql ;
	protected String deleteSql ;

	protected Connection spareConnection ;
	protected Connection connection ;
	/**
	 * True only for objects made by the no-argument constructor; while set, insert, update, load
	 * and delete return false before any SQL runs.
	 */
	protected boolean detached ;	
	protected boolean dirty ;

	public void setRecordId(Integer recordId)
	{
		this.recordId = recordId ;
		dirty = true ;
	}

	/**
	 * update caches the result in updateSql and binds six parameters to it in a fixed order.
	 */
	private String buildUpdateSql()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		return sql.toString();
	}

	public void markClean()
	{
		dirty = false ;
	}

	private String buildFindSql()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		return sql.toString();
	}

	public Integer getRevision()
	{
		return revision ;
	}

	public String getDescription()
	{
		return description ;
	}

	public String getName()
	{
		return name ;
	}

	/**
	 * Binds recordId, name, description and revision as parameters 1 to 4, sending SQL NULL of the
	 * matching type for a null field. Only after executeUpdate returns does it set persisted,
	 * clear dirty and copy id and name into the saved key. An SQLException is rethrown once the
	 * statement is closed, leaving those flags unchanged.
	 */
	public boolean insert()
	throws SQLException
	{
		if (detached) return false ; else ;
		if (connection == null) return false ; else ; // cannot operate in floating mode

		PreparedStatement ps = null ;
		try
		{
			if (insertSql == null) insertSql = buildInsertSql(); else ;
			ps = connection.prepareStatement( insertSql );

			// start filling values
			
			if (recordId == null)
				{ ps.setNull( 1, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 1, recordId.intValue() ) ; }
			if (name == null)
				{ ps.setNull( 2, java.sql.Types.CHAR ) ; }
            else
                { ps.setString( 2, name ) ; }
			if (description == null)
				{ ps.setNull( 3, java.sql.Types.VARCHAR ) ; }
            else
                { ps.setString( 3, description ) ; }
			if (revision == null)
				{ ps.setNull( 4, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 4, revision.intValue() ) ; }
			
			// end filling values

			ps.executeUpdate();
			ps.close();

		}
		catch (SQLException se) { throw se ; }
		finally
		{
			try { if (ps != null) ps.close(); } catch (SQLException sse) {} ; // do nothing
		}
		
		// reset object states
		persisted = true ;
		dirty = false ;
		
		savedId = recordId ;
		savedName = name ;

		return true ;
	}

	private String buildInsertSql()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		return sql.toString();
	}

    /**
     * The connection stays null, so the object serves only as an in-memory value; insertSql and
     * findSql are already null from their declarations.
     */
    public DbRecord3()
    {  // to allow detached object reside in memory
    	updateSql = null ;
    	deleteSql = null ;

    	spareConnection = null ;
    	connection = null ;
    	detached = true ;
    	dirty = false ;
    	persisted = false ;

    }

	public boolean isDirty() { return dirty ; }

	public void setName(String name)
	{
		this.name = name ;
		dirty = true ;
	}

	/**
	 * Fills parameters 1 to 4 in the same order as insert and the saved key as 5 and 6. Example:
	 * after loading id 7 name "a" and calling setName("b"), it binds "b" at 2 and "a" at 6, then
	 * moves savedName to "b" so a second update uses the new key.
	 */
	public boolean update()
	throws SQLException
	{
		if (detached) return false ; else ;
		if (connection == null) return false ; else ; // cannot operate in floating mode

		PreparedStatement ps = null ;
		
		if (updateSql == null) updateSql = buildUpdateSql(); else ;
		try
		{
			ps = connection.prepareStatement( updateSql );

			// start filling values
			
			if (recordId == null)
				{ ps.setNull( 1, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 1, recordId.intValue() ) ; }
			if (name == null)
				{ ps.setNull( 2, java.sql.Types.CHAR ) ; }
            else
                { ps.setString( 2, name ) ; }
			if (description == null)
				{ ps.setNull( 3, java.sql.Types.VARCHAR ) ; }
            else
                { ps.setString( 3, description ) ; }
			if (revision == null)
				{ ps.setNull( 4, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 4, revision.intValue() ) ; }
			if (recordId == null)
				{ ps.setNull( 5, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 5, savedId.intValue() ) ; }
			if (name == null)
				{ ps.setNull( 6, java.sql.Types.CHAR ) ; }
            else
                { ps.setString( 6, savedName ) ; }
			
			// end filling values

			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException se) { throw se ; }
		finally
		{
			try { if (ps != null) ps.close(); } catch (SQLException sse) {} ; // do nothing
		}

		// reset object states
		savedId = recordId ;
		savedName = name ;
		persisted = true ;
		dirty = false ;
		
		return true ;
	}

	public Integer getRecordId()
	{
		return recordId ;
	}

	/**
	 * Binds the given id and name, not the fields, as parameters 1 and 2 and copies at most the
	 * first matching row into this object; the result tells whether one was found. On SQLException
	 * both flags are cleared before the rethrow; otherwise persisted is set whether or not a row
	 * matched.
	 */
	public boolean load(Integer recordId, String name)
	throws SQLException
	{
		if (detached) return false ; else ;
		if (connection == null) return false ; else ; // cannot operate in floating mode

		PreparedStatement ps = null ;
		ResultSet rs = null ;
		boolean found = false ;
		try
		{
			if (findSql == null) findSql = buildFindSql(); else ;
			ps = connection.prepareStatement( findSql );

			// start filling values

			if (recordId == null)
				{ ps.setNull( 1, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 1, recordId.intValue() ) ; }
			if (name == null)
				{ ps.setNull( 2, java.sql.Types.CHAR ) ; }
            else
                { ps.setString( 2, name ) ; }

			// end filling values

			rs = ps.executeQuery();
			if (rs.next()) {
				loadFromResultSet( rs );
				found = true ;
			}

		}
		catch (SQLException se) {
			persisted = false;
			dirty = false;
			throw se;
		}
		finally
		{
			try { if (rs != null) rs.close(); } catch (SQLException sse) {} ; // do nothing
			try { if (ps != null) ps.close(); } catch (SQLException sse) {} ; // do nothing
		}

		// reset object states
		persisted = true ;
		dirty = false ;

		return found ;
	}

	public void setDescription(String description)
	{
		this.description = description ;
		dirty = true ;
	}

	public boolean isPersisted() { return persisted ; }

	/**
	 * A null connection is accepted; the database methods then return false at their connection
	 * check.
	 */
	public DbRecord3(Connection connection)
	{
		updateSql = null ;
		deleteSql = null ;

		spareConnection = null ;
		this.connection = connection ;
		detached = false ;
		dirty = false ;

		persisted = false ;

	}

	private String buildDeleteSql()
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append( StringDecoder.decode("") ) ;
		sql.append( StringDecoder.decode("") ) ;
		return sql.toString();
	}

	/**
	 * Assigns the fields directly, without raising dirty, and then runs insert, which resets the
	 * flags.
	 */
	public boolean insertValues(Integer recordId, String name, String description, Integer revision)
	throws SQLException
	{
			this.recordId = recordId ;
			this.name = name ;
			this.description = description ;
			this.revision = revision ;
			return insert() ;
	}

	public void setRevision(Integer revision)
	{
		this.revision = revision ;
		dirty = true ;
	}

	/**
	 * Copies the current row into the fields and into the saved key, so a following update targets
	 * this row. getInt yields 0 for SQL NULL, so recordId and revision are never null afterwards,
	 * while name and description may be.
	 */
	public void loadFromResultSet(ResultSet rs)
	throws SQLException
	{
		recordId = new Integer(rs.getInt(StringDecoder.decode(""))) ;
		savedId = recordId ;
		name = rs.getString("") ;
		savedName = name ;
		description = rs.getString("") ;
		revision = new Integer(rs.getInt("")) ;
	}

	/**
	 * Binds the current recordId and name as parameters 1 and 2; on success only persisted is
	 * cleared, and the fields and dirty stay as they were.
	 */
	public boolean delete()
	throws SQLException
	{
		if (detached) return false ; else ;
		if (connection == null) return false ; else ; // cannot operate in floating mode

		if (deleteSql == null) deleteSql = buildDeleteSql(); else ;
		PreparedStatement  ps = null ;
		try
		{
			ps = connection.prepareStatement( deleteSql );

			// fills in values

			if (recordId == null)
				{ ps.setNull( 1, java.sql.Types.INTEGER ) ; }
            else
                { ps.setInt( 1, recordId.intValue() ) ; }

			if (name == null)
				{ ps.setNull( 2, java.sql.Types.CHAR ) ; }
            else
                { ps.setString( 2, name ) ; }

			// end filling values
			
			ps.executeUpdate();
			ps.close();
			
			persisted = false ;
		}
		catch (SQLException se) { throw se ; }
		finally
		{
			try { if (ps != null) ps.close(); } catch (SQLException sse) {} ; // do nothing
		}
		
		return true ;
	}

}
