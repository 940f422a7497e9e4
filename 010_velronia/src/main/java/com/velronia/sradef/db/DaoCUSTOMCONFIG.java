/*
 * A data-access object for one row of a configuration table, keyed by an integer CID and holding
 * four text fields inherited from VOCUSTOMCONFIG. Each of fetchByPk, post, delete and insert
 * builds its SQL on first use, caches it in a field, prepares it on the shared connection, binds
 * parameters by position and closes the statement in a finally block. An instance made without a
 * connection is read-only, and those four methods return false without touching the database.
 * org_CID keeps the key as last loaded or stored, so post can find the row even after CID is
 * changed.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoCUSTOMCONFIG extends VOCUSTOMCONFIG {
	protected Connection dbConn;
	protected String selectSQLString = null;
	protected String updateSQLString = null;
	protected String insertSQLString = null;
	protected String deleteSQLString = null;
	protected boolean valid;
	/**
	 * Set only by the constructors: true for the no-argument one, which also leaves dbConn null.
	 */
	protected boolean readOnly;
	
	/**
	 * CID is not taken here; insert() fills it from the database after the row is written.
	 */
	public boolean insert(String _APPNAME, String _SITENAME, String _PNAME, String _PVALUE) throws SQLException {
		this.APPNAME = _APPNAME;
		this.SITENAME = _SITENAME;
		this.PNAME = _PNAME;
		this.PVALUE = _PVALUE;
		return insert();
	}
	
	public DaoCUSTOMCONFIG(Connection _dbConn) {
		this.dbConn = _dbConn;
		this.readOnly = false;
		this.dirty = false;
		this.valid = false;
	}

	public DaoCUSTOMCONFIG() {
		this.dbConn = null;
		this.readOnly = true;
		this.dirty = false;
		this.valid = false;
	}

	/**
	 * Called at most once per instance, since fetchByPk keeps the result in selectSQLString.
	 */
	protected String getSelectString() {
		StringBuffer qw = new StringBuffer(512);
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		return qw.toString();
	}

	public void fillFromResultSet(ResultSet _rs) throws SQLException
	{
		CID =  _rs.getInt( StringDecoder.decode("") );
		
		// Remembers the loaded key so post() can still target this row if CID is reassigned later.
		org_CID = CID ;
		
		APPNAME = _rs.getString( StringDecoder.decode("") );
		SITENAME = _rs.getString( StringDecoder.decode("") );
		PNAME = _rs.getString( StringDecoder.decode("") );
		PVALUE = _rs.getString( StringDecoder.decode("") );
	}


	protected String getUpdateString() {
		StringBuffer qw = new StringBuffer(512);
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		return qw.toString();
	}



	protected String getDeleteString() {
		StringBuffer qw = new StringBuffer(512);
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		return qw.toString();
	}


	protected String getInsertString() {
		StringBuffer qw = new StringBuffer(512);
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		qw.append( StringDecoder.decode("") );
		return qw.toString();
	}


	/**
	 * Returns true only when a row matched. It returns false when read-only, when there is no
	 * connection, or when nothing matched, and a null key is bound as SQL NULL.
	 */
	public boolean fetchByPk( Integer _CID )  throws SQLException
	{
		if (readOnly)
			return false;
		PreparedStatement ps=null;
		ResultSet results = null;
		boolean res = false;    

		if (dbConn == null)
			return false;

		if (selectSQLString == null)
			selectSQLString = getSelectString();

		try {
			ps= dbConn.prepareStatement (selectSQLString);
			if (_CID  == null)
				ps.setNull(1,  Types.INTEGER);
			else
				ps.setInt(1,  _CID.intValue() );

     
			results = ps.executeQuery();
			if (results.next()) {
				fillFromResultSet( results );
				res = true;
			}    
		} catch (SQLException eX) {
			// On failure the flags are cleared before rethrowing, so isValid() reports false.
			valid = false;
			dirty = false;
			throw eX;
		}finally {
			try {
				if (results != null) {
					results.close();
				}
				if (ps != null ) {
					ps.close();
				}
			} catch (SQLException ign) {}
		}
		// Reached after a successful query even when no row matched, so valid can be true with
		// fields left unchanged.
		valid = true;
		dirty = false;
		return res;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean post()  throws SQLException
	{
    	if (readOnly)
    		return false;
    	
		PreparedStatement ps=null;
		
		if (dbConn == null) {
			return false;
		}
		if (updateSQLString == null) {
			updateSQLString = getUpdateString();
		}
		
		try {
			// Parameters 1 to 4 are the text fields in order, and parameter 5 is the key.
			ps= dbConn.prepareStatement (updateSQLString);
			if (APPNAME == null)
				ps.setNull(1,  Types.VARCHAR);
			else
				ps.setString(1,  APPNAME );
			if (SITENAME == null)
				ps.setNull(2,  Types.VARCHAR);
			else
				ps.setString(2,  SITENAME );
			if (PNAME == null)
				ps.setNull(3,  Types.VARCHAR);
			else
				ps.setString(3,  PNAME );
			if (PVALUE == null)
				ps.setNull(4,  Types.VARCHAR);
			else
				ps.setString(4,  PVALUE );
			
			// The null test is on CID, but the bound value is org_CID, the key as last loaded or
			// stored.
			if (CID == null)
				ps.setNull(5,  Types.INTEGER);
			else
				ps.setInt(5,  org_CID.intValue() );

			ps.executeUpdate();
			ps.close();
		} catch (SQLException eX) {
			throw eX;
		}finally {
			try {
				if (ps != null ) {
					ps.close();
				}
			} catch (SQLException ign) {}
		}
		// Once the update succeeds, the current CID becomes the stored key.
		org_CID = CID;
		valid = true;
		dirty = false;
		return true;
	}	
		
	/**
	 * Returns true whenever the statement runs, because the affected-row count from executeUpdate
	 * is ignored.
	 */
	public boolean delete() throws SQLException
	{
		if (readOnly)
			return false;
		PreparedStatement ps=null;

		if (dbConn == null)
			return false;

		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();

		try {
			ps= dbConn.prepareStatement (deleteSQLString);
			if (this.CID == null)
				ps.setNull(1,  Types.INTEGER);
			else
				ps.setInt(1,  CID.intValue() );

     
			ps.executeUpdate();
			ps.close();
			valid = false;
		} catch (SQLException eX) {
			throw eX;
		}finally {
			try {
				if (ps != null ) {
					ps.close();
				}
			} catch (SQLException ign) {}
		}
		return true;
	}
	
	public boolean insert() throws SQLException
	{
		if (readOnly)
			return false;
		
		PreparedStatement ps=null;
		
		if (dbConn == null)
			return false;
		
		try {
			// Auto-commit is turned off so the insert and the key lookup run in one transaction;
			// the catch rolls both back and restores auto-commit.
			dbConn.setAutoCommit(false);

			if (insertSQLString == null)
				insertSQLString = getInsertString();
	     
			ps= dbConn.prepareStatement (insertSQLString);

			if (this.APPNAME == null)
				ps.setNull(1,  Types.VARCHAR);
			else
				ps.setString(1,  APPNAME );
			if (this.SITENAME == null)
				ps.setNull(2,  Types.VARCHAR);
			else
				ps.setString(2,  SITENAME );
			if (this.PNAME == null)
				ps.setNull(3,  Types.VARCHAR);
			else
				ps.setString(3,  PNAME );
			if (this.PVALUE == null)
				ps.setNull(4,  Types.VARCHAR);
			else
				ps.setString(4,  PVALUE );
			
			ps.executeUpdate();
			ps.close();
			valid = true;
			dirty = false;
			
			// Get the last inserted row.  This should return only 1 row
			Statement st = null;
			ResultSet rs = null;  
			String lid_str_sql = StringDecoder.decode("");
			st = dbConn.createStatement(); 
			rs = st.executeQuery(lid_str_sql); 
			
			// If the lookup returns no row, CID keeps its earlier value and org_CID is still set
			// to it.
			if (rs.next())
				this.CID = new Integer(rs.getInt(1));
			
			rs.close();
			st.close();
			
			this.org_CID = this.CID;
			
			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (SQLException eX) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw eX;
		}finally {
			try {
				if (ps != null ) {
					ps.close();
				}
			} catch (SQLException ign) {}
		}
		return true;		
	}

    /**
     * Reports the dirty flag inherited from the base class, which fetchByPk, post and insert
     * clear.
     */
    @Override
    public boolean isDirty()
    {
    	return dirty;
    }

}
