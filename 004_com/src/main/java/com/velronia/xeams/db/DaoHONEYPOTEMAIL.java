/*
 * Persists one honeypot e-mail record (key HIP plus EMAIL, DATEADDED and PROFILEID inherited from
 * VOHONEYPOTEMAIL) through JDBC with fetch, insert, update and delete operations. Each operation
 * builds its SQL text lazily on first use and caches it in a field, then binds the record's fields
 * positionally into a prepared statement. The valid flag tracks whether the fields match a
 * database row, and org_HIP keeps the key as last loaded or saved, so post can locate the row by
 * it.
 */
package com.velronia.xeams.db;

import unnamed.StringDecoder;

public class DaoHONEYPOTEMAIL extends VOHONEYPOTEMAIL
	{
	/**
	 * Null until first use; the protected get...String methods fill these, so a subclass can
	 * supply different statements.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected java.sql.Connection dbConn = null;
	/**
	 * Stays true unless the connection constructor runs, making every database method return false
	 * without touching the database.
	 */
	protected boolean readOnly = true;
	protected boolean valid = false;

	public DaoHONEYPOTEMAIL()
		{
		// With this constructor readOnly remains true and dbConn null, so the object only holds
		// values.
		dirty = false;
		}

	public DaoHONEYPOTEMAIL(java.sql.Connection in_dbConn)
		{
		dbConn = in_dbConn;
		readOnly=false;
		dirty = false;
		valid = false;
		}

	@Override
	public boolean isDirty()
		{
		return dirty;
		}
					
	public boolean isValid()
		{
		return valid;
		}

	protected String getSelectString()
		{
		StringBuffer SQLString = new StringBuffer(512);
		 SQLString.append(StringDecoder.k("")); 
		SQLString.append(StringDecoder.k("")); 
		SQLString.append(StringDecoder.k("")); 


		return SQLString.toString();				
		}

	public boolean fetchByPk(Integer in_HIP) throws java.sql.SQLException
		{
		// Returns false both when read-only and when there is no connection, so false does not
		// tell these cases from "no row found".
		if (readOnly)
			return false;

		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		boolean result = false;

		if (dbConn == null)
			return result;


		//Initialize select statement
		if (selectSQLString == null)
			selectSQLString = getSelectString();

		try
			{
			ps = dbConn.prepareStatement(selectSQLString);
		 		// The key is the statement's only parameter, bound as SQL NULL when in_HIP is
		 		// null.
		 		if(in_HIP==null) { ps.setNull(1, java.sql.Types.INTEGER); }else { ps.setInt(1, in_HIP.intValue()); }

			rs = ps.executeQuery();
			if (rs.next())
				{
				fillFromResultSet(rs);

				result = true;
				}
			}
		catch (java.sql.SQLException sqe)
			{
			valid = false;
			dirty = false;
			// The flags are cleared before rethrowing so a half-filled object is not reported
			// valid.
			throw sqe;
			}
		finally
			{
			try
				{
				if (rs != null)
					{
					rs.close();
					}
				if (ps != null)
					{
					ps.close();
					}
				}
			catch (java.sql.SQLException dontcare) { }
			}

		// Reached whether or not a row matched, so valid becomes true even when this returns
		// false.
		valid = true;
		dirty = false;
		return result;
		}

	protected String getInsertString()
		{
		StringBuffer SQLString = new StringBuffer(512);
		 SQLString.append(StringDecoder.k("")); 
		SQLString.append(StringDecoder.k(""));
		SQLString.append(StringDecoder.k(""));
		return SQLString.toString();				
		}

	public boolean insert(String in_EMAIL,
		java.sql.Timestamp in_DATEADDED,
		Integer in_PROFILEID) throws java.sql.SQLException
		{
		EMAIL = in_EMAIL;
		DATEADDED = in_DATEADDED;
		PROFILEID = in_PROFILEID;

		return insert();
		}

	public boolean insert(
		) throws java.sql.SQLException
		{
		if (readOnly)
			return false;

		java.sql.PreparedStatement ps = null;

		if (dbConn == null)
			return false;

		try
			{
			// Auto-commit is switched off so the insert and the key read-back below commit or roll
			// back together.
			dbConn.setAutoCommit(false);
			//Initialize insert statement
			if (insertSQLString == null)
				insertSQLString = getInsertString();

			ps = dbConn.prepareStatement(insertSQLString);

		 		if(EMAIL==null) { ps.setNull(1, java.sql.Types.VARCHAR); }else { ps.setString(1, EMAIL); }
		 		if(DATEADDED==null) { ps.setNull(2, java.sql.Types.TIMESTAMP); }else { ps.setTimestamp(2, DATEADDED); }
		 		if(PROFILEID==null) { ps.setNull(3, java.sql.Types.INTEGER); }else { ps.setInt(3, PROFILEID.intValue()); }
			ps.executeUpdate();
			ps.close();

			valid = true;
			dirty = false;

			// Read back the generated key
			String queryText1 = StringDecoder.k("");
			java.sql.Statement stmt = dbConn.createStatement();
			java.sql.ResultSet rs = stmt.executeQuery(queryText1);
			if (rs.next())
				{
				// HIP changes only if the read-back query returns a row; otherwise it keeps its
				// previous value.
				HIP = new Integer(rs.getInt(1));

				}
			rs.close();
			stmt.close();
			org_HIP = HIP;

			dbConn.commit();
			dbConn.setAutoCommit(true);
			}
		catch (java.sql.SQLException sqe)
			{
			// Rolls back the insert and restores auto-commit before the exception reaches the
			// caller.
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw sqe;
			}
		finally
			{
			try
				{
				if (ps != null)
					{
					ps.close();
					}
				}
			catch (java.sql.SQLException dontcare) { }
			}
		return true;
		}

	protected String getUpdateString()
		{
		StringBuffer updateString = new StringBuffer(512);
		updateString.append(StringDecoder.k(""));
		updateString.append(StringDecoder.k(""));
		updateString.append(StringDecoder.k(""));
		return updateString.toString();			
		}

	/**
	 * Runs with the connection's current auto-commit setting; on SQLException the flags are left
	 * unchanged.
	 */
	public boolean post(
		) throws java.sql.SQLException
		{
		if (readOnly)
			return false;

		java.sql.PreparedStatement ps = null;

		if (dbConn == null)
			return false;

		//Initialize update string
		if (updateSQLString == null)
			updateSQLString = getUpdateString();

		try
			{
			ps = dbConn.prepareStatement(updateSQLString);

		 		if(EMAIL==null) { ps.setNull(1, java.sql.Types.VARCHAR); }else { ps.setString(1, EMAIL); }
		 		if(DATEADDED==null) { ps.setNull(2, java.sql.Types.TIMESTAMP); }else { ps.setTimestamp(2, DATEADDED); }
		 		if(PROFILEID==null) { ps.setNull(3, java.sql.Types.INTEGER); }else { ps.setInt(3, PROFILEID.intValue()); }
		 		// The row is located by org_HIP, the key as last fetched or inserted, so if HIP
		 		// was changed since then the old key still finds the row.
		 		if(HIP==null) { ps.setNull(4, java.sql.Types.INTEGER); }else { ps.setInt(4, org_HIP.intValue()); }

			ps.executeUpdate();
			}
		finally
			{
			try
				{
				if (ps != null)
					{
					ps.close();
					}
				}
			catch (java.sql.SQLException dontcare) { }
			}
		// After a successful update the current key becomes the reference key for later calls.
		org_HIP = HIP;
		valid = true;
		dirty = false;
		return true;
		}

	protected String getDeleteString()
		{
		StringBuffer deleteString = new StringBuffer(512);
		deleteString.append(StringDecoder.k(""));
		deleteString.append(StringDecoder.k(""));
		return deleteString.toString();			
		}

	public boolean delete(
		) throws java.sql.SQLException
		{
		if (readOnly)
			return false;

		java.sql.PreparedStatement ps = null;

		if (dbConn == null)
			return false;

		//Initialize delete string
		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();

		try
			{
			ps = dbConn.prepareStatement(deleteSQLString);

		 		if(HIP==null) { ps.setNull(1, java.sql.Types.INTEGER); }else { ps.setInt(1, HIP.intValue()); }
			ps.executeUpdate();

			ps.close();
			// Clearing ps keeps the finally block from closing the statement a second time.
			ps = null;
			valid = false;
			}
		finally
			{
			try
				{
				if (ps != null)
					{
					ps.close();
					}
				}
			catch (java.sql.SQLException dontcare) { }
			}
		// Returns true however many rows the delete affected, including none.
		return true;
		}

	public void fillFromResultSet(java.sql.ResultSet rs)
		throws java.sql.SQLException
		{
		// ResultSet.getInt returns 0 for SQL NULL, so HIP and PROFILEID are never null after this
		// method.
		HIP = new Integer(rs.getInt(StringDecoder.k("")));
		org_HIP = HIP;
		EMAIL = rs.getString(StringDecoder.k(""));
		DATEADDED = rs.getTimestamp(StringDecoder.k(""));
		PROFILEID = new Integer(rs.getInt(StringDecoder.k("")));
		}
	}
