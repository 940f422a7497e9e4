package com.velronia.syncrify.db;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Dao for the table ACTIVEFILES.
 */
public class DaoACTIVEFILES extends VOACTIVEFILES
{

    // Variables
    protected String selectSQLString = null;
    protected String deleteSQLString = null;
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected boolean readOnly;
    protected boolean valid;
    protected Connection dbConn = null;

    /**
     * Create and initialize a Data Aaccess Object of class DaoACTIVEFILES as a
     * read-only Vo, i.e., a VO that cannot be modified and updated into the
     * data-store
     */

    public DaoACTIVEFILES() {
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * Create and initialize a Data Aaccess Object of class DaoACTIVEFILES using
     * the specified Database Connection. The object is not marked as read-only.
     * If the connection is not open or <code>null</code> all the methods of
     * this dac will fail.
     */
    public DaoACTIVEFILES(Connection conn) {
        dbConn = conn;
        readOnly = false;
        dirty = false;
        valid = false;
    }
    
    /**
     * Insert a new record based on current values in this object's fields. The
     * same connection passed to the constructor is used. This operation always
     * insert a record.
     * 
     * @return true on success
     */
    public boolean insert() throws SQLException {
    	if ( readOnly ) return false;
    	PreparedStatement ps = null;

    	if ( dbConn == null ) return false;
        try {
            if (insertSQLString == null) insertSQLString = getInsertString();
            ps = dbConn.prepareStatement(insertSQLString);
           
            if ( JOBNUMBER == null ) 
				ps.setNull(1, Types.INTEGER);
			else
				ps.setInt(1, JOBNUMBER);

            if ( SEQNUM == null ) 
				ps.setNull(2, Types.INTEGER);
			else
				ps.setInt(2, SEQNUM);

            if ( FILENAME == null ) 
				ps.setNull(3, Types.VARCHAR);
			else
				ps.setString(3, FILENAME);

            if ( ACTION == null ) 
				ps.setNull(4, Types.INTEGER);
			else
				ps.setInt(4, ACTION);

            ps.executeUpdate();
          	ps.close();
			valid = true;
			dirty = false;
			org_JOBNUMBER = JOBNUMBER;
			org_SEQNUM = SEQNUM;
			org_FILENAME = FILENAME;
        } catch (SQLException xc) {
			throw xc;
        } finally {
	        if(ps != null) try{ ps.close();} catch(SQLException xcignore) {}
        }

        return true;
    }

    /**
     * @return Returns the insert's SQL text.
     */
    protected String getInsertString() {
        StringBuffer sqlTxt = new StringBuffer( 512 );
        sqlTxt.append( StringDecoder.decode( "" ));
        sqlTxt.append( StringDecoder.decode( "" ));
        sqlTxt.append( StringDecoder.decode( "" ));
        return sqlTxt.toString();
    }

    /**
     * Modify the actual underlying tuple with the current values in class
     * attributes.
     * 
     * @return true on success
     */
    public boolean post() throws SQLException {
        if (readOnly) return false;
        PreparedStatement ps = null;

        if (dbConn == null) return false;
        try {
            if ( updateSQLString == null ) updateSQLString = getUpdateString();
            ps = dbConn.prepareStatement(updateSQLString);

			if ( JOBNUMBER == null ) 
				ps.setNull(1, Types.INTEGER);
			else
				ps.setInt(1, JOBNUMBER);

			if ( SEQNUM == null ) 
				ps.setNull(2, Types.INTEGER);
			else
				ps.setInt(2, SEQNUM);

			if ( FILENAME == null ) 
				ps.setNull(3, Types.VARCHAR);
			else
				ps.setString(3, FILENAME);

			if ( ACTION == null ) 
				ps.setNull(4, Types.INTEGER);
			else
				ps.setInt(4, ACTION);


			if ( org_JOBNUMBER == null ) 
				ps.setNull(5, Types.INTEGER);
			else
				ps.setInt(5, org_JOBNUMBER);

			if ( org_SEQNUM == null ) 
				ps.setNull(6, Types.INTEGER);
			else
				ps.setInt(6, org_SEQNUM);

			if ( org_FILENAME == null ) 
				ps.setNull(7, Types.VARCHAR);
			else
				ps.setString(7, org_FILENAME);



			ps.executeUpdate();
			ps.close();
			org_JOBNUMBER = JOBNUMBER;
			org_SEQNUM = SEQNUM;
			org_FILENAME = FILENAME;
			valid = true;
			dirty = false;
		} catch (SQLException xc) {
			throw xc;
		} finally {
            if(ps != null) try{ ps.close();} catch(SQLException xcignore) {}
		}
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * @return Returns the update's SQL text.
     */
    protected String getUpdateString() {
        StringBuffer sqlTxt = new StringBuffer( 512 );
        sqlTxt.append( StringDecoder.decode( "" ));
        sqlTxt.append( StringDecoder.decode( "" ));
        sqlTxt.append( StringDecoder.decode( "" ));
        return sqlTxt.toString();
    }

    /**
     * Retrieve the tuple with the specified (pk) primary key.
     * 
     * @return true on success
     */
	public boolean fetchByPk ( Integer JOBNUMBER, Integer SEQNUM, String FILENAME) throws SQLException  {
		if ( this.readOnly ) return false;
		if ( this.dbConn == null ) return false;

		if ( selectSQLString == null ) selectSQLString = getSelectString();

		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean ok = false;

		try {

			ps = dbConn.prepareStatement(selectSQLString);
			if ( JOBNUMBER == null )
				ps.setNull(1, Types.INTEGER);
			else
				ps.setInt(1, JOBNUMBER.intValue());
			if ( SEQNUM == null )
				ps.setNull(2, Types.INTEGER);
			else
				ps.setInt(2, SEQNUM.intValue());
			if ( FILENAME == null )
				ps.setNull(3, Types.VARCHAR);
			else
				ps.setString(3, FILENAME );

			rs = ps.executeQuery();
			if ( rs.next() ) {
				fillFromResultSet(rs);
				ok = true;
            }

        } catch (SQLException xc) {
	        valid = false;
            dirty = false;
            throw xc;
        } finally {
            if (rs != null)
            	try { rs.close(); } catch (SQLException ignore) {}
            if (ps != null)
            	try { ps.close(); } catch (SQLException ignore) {}
        }
        this.valid = true;
        dirty = false;
        return ok;
	}

    /**
     * @return Returns the select's SQL text.
     */
    protected String getSelectString() {
        StringBuffer sqlTxt = new StringBuffer( 512 );
        sqlTxt.append( StringDecoder.decode( "" ));
        sqlTxt.append( StringDecoder.decode( "" ));
        sqlTxt.append( StringDecoder.decode( "" ));
        return sqlTxt.toString();
    }

    /**
     * Delete the tuple identified in this object by the primary key.
     * 
     * @return true on success
     */
	public boolean delete () throws SQLException {
		if ( this.readOnly ) return false;
		if ( this.dbConn == null ) return false;

		if ( deleteSQLString == null ) deleteSQLString = getDeleteString();

		PreparedStatement ps = null;

		try {
			ps = dbConn.prepareStatement(deleteSQLString);

			if ( JOBNUMBER == null )
				ps.setNull(1, Types.INTEGER);
			else
				ps.setInt(1, JOBNUMBER.intValue());

			if ( SEQNUM == null )
				ps.setNull(2, Types.INTEGER);
			else
				ps.setInt(2, SEQNUM.intValue());
			if ( FILENAME == null )
				ps.setNull(3, Types.VARCHAR);
			else
				ps.setString(3, FILENAME);

			ps.executeUpdate();

			ps.close();
			valid = false;

		} catch (SQLException xc) {
            throw xc;
         } finally {
            if (ps != null)
            	try { ps.close(); } catch (SQLException ignore) {}
        }
        return true;
	}
		/**
		* @return Returns the delete's SQL text.
		*/
		protected String getDeleteString() {
			 StringBuffer sqlTxt = new StringBuffer( 512 );
			 sqlTxt.append( StringDecoder.decode( "" ));
			 sqlTxt.append( StringDecoder.decode( "" ));
			 return sqlTxt.toString();
		}

    /** Returns whether the fields were changed since the last load or store. */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /** 
     * Insert a new record by setting all table columns. The same connection
     * passed to the constructor is used. An object of this type must have been
     * previously created and if the previous attempt failed also the
     * constructor <code>DaoACTIVEFILES(Connection conn)</code>
     * must be re-invoked.
     * 
     * @return true on success
     */
	public boolean insert (Integer JOBNUMBER, Integer SEQNUM, String FILENAME, Integer ACTION) throws SQLException {
                  this.JOBNUMBER = JOBNUMBER;
                  this.SEQNUM = SEQNUM;
                  this.FILENAME = FILENAME;
                  this.ACTION = ACTION;
		return insert();
	}

    /**
     * Read values from current resultset into this Java-Bean.
     */
	public void fillFromResultSet (ResultSet rs) throws SQLException {

                    this.JOBNUMBER = new Integer( rs.getInt(StringDecoder.decode( "" ))); 
                    this.org_JOBNUMBER = this.JOBNUMBER;

                    this.SEQNUM = new Integer( rs.getInt(StringDecoder.decode( "" ))); 
                    this.org_SEQNUM = this.SEQNUM;

                    this.FILENAME = rs.getString(StringDecoder.decode( "" )); 
                    this.org_FILENAME = this.FILENAME;

                    this.ACTION = new Integer( rs.getInt(StringDecoder.decode( "" ))); 

	} 
}
